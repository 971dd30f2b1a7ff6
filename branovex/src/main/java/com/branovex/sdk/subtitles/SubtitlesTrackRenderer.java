/*
 * A renderer for text tracks that reads subtitle samples from the stream and passes them to a
 * SubtitleParserHelper running on its own "textParser" HandlerThread, while feeding the playback
 * position to SubtitlesView. onEnabled creates the thread and helper and attaches them to the
 * view, and onDisabled detaches them and stops the thread, so render relies on running between the
 * two and checks STATE_STARTED. Each render call first updates the view's model, then reads at
 * most one sample when the helper is idle and starts a parse with a base URL taken from the
 * current subtitle track. Style changes are forwarded to the view.
 */
package com.branovex.sdk.subtitles;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.extractor.text.SubtitleInputBuffer;

class SubtitlesTrackRenderer extends BaseRenderer implements Handler.Callback, SubtitlesStyleObserver {

    private static final String TAG = "SubtitlesTrackRenderer";

    /**
     * A shared instance to which supportsFormat and supportsMixedMimeTypeAdaptation delegate.
     */
    @NonNull
    public static RendererCapabilities RENDERER_CAPABILITIES = new SubtitlesRendererCapabilities();

    @NonNull
    private final SubtitlesView view;

    @NonNull
    private final Handler textRendererHandler;

    @NonNull
    private final PlayerController playerController;

    /**
     * Created in onEnabled and set back to null in onDisabled, as is parserHelper.
     */
    private HandlerThread parserThread;

    private SubtitleParserHelper parserHelper;

    private final FormatHolder formatHolder;

    /**
     * Set once an end-of-stream buffer has been read, and cleared in onPositionReset so that
     * reading resumes after a seek.
     */
    private boolean inputStreamEnded;

    public SubtitlesTrackRenderer(@NonNull SubtitlesView view, @NonNull Looper textRendererLooper, @NonNull PlayerController playerController) {
        super(C.TRACK_TYPE_TEXT);
        this.view = view;
        this.textRendererHandler = new Handler(textRendererLooper, this);
        this.playerController = playerController;
        this.formatHolder = new FormatHolder();
    }

    @Override
    public String getName() {
        return TAG;
    }

    public final int supportsFormat(Format mediaFormat) throws ExoPlaybackException {
        return RENDERER_CAPABILITIES.supportsFormat(mediaFormat);
    }

    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return RENDERER_CAPABILITIES.supportsMixedMimeTypeAdaptation();
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        if (parserHelper != null) {
            // Only the first format is passed on, and a stream change before onEnabled is ignored
            // because the helper is still null.
            parserHelper.setFormat(formats[0]);
        }
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
        super.onEnabled(joining, mayRenderStartOfStream);
        parserThread = new HandlerThread("textParser");
        parserThread.start();
        // The helper works on the parser thread's looper and is given the renderer's handler.
        parserHelper = new SubtitleParserHelper(parserThread.getLooper(), textRendererHandler);
        view.setJNIHelper(parserHelper);
        view.setImagePool(parserHelper.imagePool());
    }

    @Override
    protected void onDisabled() {
        // Detaching the helper first makes later onDraw and update calls skip rendering, so the
        // invalidate leaves the view empty.
        view.setJNIHelper(null);
        view.setImagePool(null);
        view.postInvalidate();
        parserHelper.disposeWhenReady();
        parserHelper = null;
        // From API 18, quitSafely lets messages that are already due finish before the looper
        // stops, while the older quit drops them.
        if (Build.VERSION.SDK_INT >= 18) {
            parserThread.quitSafely();
        } else {
            parserThread.quit();
        }
        parserThread = null;
        super.onDisabled();
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        inputStreamEnded = false;
        if (parserHelper != null) {
            parserHelper.flush();
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (getState() != STATE_STARTED) return;

        // Update the render model.
        view.update(positionUs);

        // Try to read some data
        if (!inputStreamEnded && !parserHelper.isParsing()) {
            // Reads wait until the helper is not parsing, then clear and refill its input buffer.
            SubtitleInputBuffer buffer = parserHelper.getInputBuffer();
            buffer.clear();
            int result = readSource(formatHolder, buffer, 0);
            if (result == C.RESULT_BUFFER_READ) {
                if (buffer.isEndOfStream()) {
                    inputStreamEnded = true;
                } else {
                    // Copies the subsample offset from the current format onto the buffer, and
                    // flip prepares the written data for reading.
                    buffer.subsampleOffsetUs = formatHolder.format.subsampleOffsetUs;
                    buffer.flip();
                }
                // A parse is started for every buffer read, including the end-of-stream one.
                String baseUrl = null;
                SubtitleTrack subtitleTrack = playerController.getSubtitleTrack();
                if (subtitleTrack != null) {
                    baseUrl = subtitleTrack.getUrl();
                    if (baseUrl != null) {
                        // Keeps everything before the last slash, so "a/b/c.vtt" becomes "a/b",
                        // and a URL with no slash becomes "".
                        int slashIndex = baseUrl.lastIndexOf("/");
                        baseUrl = slashIndex >= 0 ? baseUrl.substring(0, slashIndex) : "";
                    }
                }
                // A missing track or track URL falls back to an empty base and logs an error.
                if (baseUrl == null) {
                    baseUrl = "";
                    Log.e(TAG, "Base URL is null");
                }
                parserHelper.startParseOperation(baseUrl);
            }
        }
    }

    @Override
    public boolean isEnded() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onStyleChange(SubtitlesStyle style) {
        view.onStyleChange(style);
    }
}
