/* Stand-in for the media3 fork's RenderersFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import android.os.Handler;

import com.branovex.media3.exoplayer.audio.AudioRendererEventListener;
import com.branovex.media3.exoplayer.metadata.MetadataOutput;
import com.branovex.media3.exoplayer.text.TextOutput;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;

/** Builds the renderers of a player. */
public interface RenderersFactory {

    Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
            AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput,
            MetadataOutput metadataRendererOutput);
}
