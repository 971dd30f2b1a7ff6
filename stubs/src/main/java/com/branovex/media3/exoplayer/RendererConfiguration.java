/* Stand-in for the media3 fork's RendererConfiguration (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import androidx.annotation.Nullable;

/** How a renderer is set up for a selection: only whether it tunnels. */
public final class RendererConfiguration {

    public static final RendererConfiguration DEFAULT = new RendererConfiguration(false);

    public final boolean tunneling;

    public RendererConfiguration(boolean tunneling) {
        this.tunneling = tunneling;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof RendererConfiguration && ((RendererConfiguration) obj).tunneling == tunneling;
    }

    @Override
    public int hashCode() {
        return tunneling ? 1 : 0;
    }
}
