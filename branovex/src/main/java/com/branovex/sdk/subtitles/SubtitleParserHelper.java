package com.branovex.sdk.subtitles;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.branovex.media3.common.Format;
import com.branovex.media3.extractor.text.SubtitleInputBuffer;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.MimeTypes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class SubtitleParserHelper implements Handler.Callback {

    private static final String TAG = "SubtitleParserHelper";

    static final int TYPE_WEBVTT = 0;
    static final int TYPE_SRT = 1;
    static final int TYPE_TTML = 2;


    static final int EDGE_TYPE_NONE = 0;
    static final int EDGE_TYPE_OUTLINE = 1;
    static final int EDGE_TYPE_DROP_SHADOW = 2;
    static final int EDGE_TYPE_RAISED = 3;
    static final int EDGE_TYPE_DEPRESSED = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface EdgeType {}

    static final int IMAGE_SCALE_FILL = 0;
    static final int IMAGE_SCALE_WIDTH_BOTTOM = 1;
    static final int IMAGE_SCALE_WIDTH_TOP = 2;
    static final int IMAGE_SCALE_FIT = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ScalingMode {}


    // Stores the reference to the native CC core module
    private long handle;

    // Initialize the native subtitle core module
    static {
        nativeInit();
    }

    private final Handler parserHandler;
    private final Handler rendererHandler;

    private static final int MSG_FORMAT = 0;
    private static final int MSG_SAMPLE = 1;
    private static final int MSG_DISPOSE = 2;
    private final ImagePool imagePool;


    private SubtitleInputBuffer inputBuffer;
    private int type = TYPE_WEBVTT;
    private String baseUrl;
    private boolean parsing;


    /**
     * @param parserHandlerLooper Looper of the thread the parsing is done on
     */
    public SubtitleParserHelper(@NonNull Looper parserHandlerLooper, Handler rendererHandler) {
        this.rendererHandler = rendererHandler;
        this.parserHandler = new Handler(parserHandlerLooper, this);
        this.imagePool = new ImagePool();
        createInstance();
        flush();
    }

    ImagePool imagePool() {
        return imagePool;
    }

    /**
     * Disposes the parser once all messages have been handled
     */
    synchronized void disposeWhenReady() {
        parserHandler.obtainMessage(MSG_DISPOSE).sendToTarget();
    }

    /**
     * Initialize the JNI module
     */
    private static native void nativeInit();

    public synchronized void flush() {
        inputBuffer = new SubtitleInputBuffer();
        parsing = false;
        clearPool();
    }

    public synchronized boolean isParsing() {
        return parsing;
    }

    public synchronized SubtitleInputBuffer getInputBuffer() {
        return inputBuffer;
    }

    public void setFormat(Format format) {
        parserHandler.obtainMessage(MSG_FORMAT, format).sendToTarget();
    }

    public synchronized void startParseOperation(String baseUrl) {
        Assertions.checkState(!parsing);
        this.baseUrl = baseUrl;
        parsing = true;
        parserHandler.obtainMessage(MSG_SAMPLE, inputBuffer).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FORMAT:
                handleFormat((Format) msg.obj);
                break;
            case MSG_SAMPLE:
                SubtitleInputBuffer inputBuffer = (SubtitleInputBuffer) msg.obj;
                handleSample(inputBuffer);
                break;
            case MSG_DISPOSE: {
                disposeInstance();
            }
        }
        return true;
    }

    private void handleFormat(Format format) {
        if (format == null) {
            return;
        }

        if (MimeTypes.TEXT_VTT.equals(format.sampleMimeType)) {
            type = TYPE_WEBVTT;
        } else if (MimeTypes.APPLICATION_TTML.equals(format.sampleMimeType)) {
            type = TYPE_TTML;
        } else if ("text/plain".equals(format.sampleMimeType)) {
            type = TYPE_SRT;
        } else {
            Log.d(TAG, "Unknown mime type for subtitle track: " + format.sampleMimeType);
        }
    }


    private void handleSample(SubtitleInputBuffer inputBuffer) {
        Exception error = null;
        try {
            long timeUs = inputBuffer.timeUs;
            if (inputBuffer.subsampleOffsetUs != Format.OFFSET_SAMPLE_RELATIVE) {
                timeUs = inputBuffer.subsampleOffsetUs;
            }

            parse(type, new String(inputBuffer.data.array(), 0, inputBuffer.data.limit()), baseUrl, timeUs);
        } catch (Exception e) {
            error = e;
            Log.w(TAG, "Failed to parse subtitle sample", error);
        }
        synchronized (this) {
            //Atomically check if this is the current inputBuffer and clear flag
            if (this.inputBuffer == inputBuffer) {
                parsing = false;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disposeInstance();
    }

    //Creates the native instance and stores it in handle.
    private native void createInstance();

    //Disposes the native instance,handle will be invalid after this call
    private native void disposeInstance();

    /**
     * Parses the given subtitle data string and prepares the render model for rendering.
     *
     * @param subtitleType                         Defines the subtitle format, one of the TYPE_ constants
     * @param subtitleString                       String containing the raw subtitle data
     * @param baseURI                              The document base URI, used to resolve relative URLs in the input subtitle data.
     * @param presentationOffsetRebasedMicroSeconds A presentation offset to offset all subtitle event times with, based on the current rebased media time in microseconds (e.g. from exoplayer)
     */
    native void parse(int subtitleType, String subtitleString, String baseURI, long presentationOffsetRebasedMicroSeconds) throws Exception;

    native void clearPool();

    //Start functions interacting with the native renderer

    public native boolean updateRenderModel(long mediaTimeMs);


    /**
     * Makes the native renderer execute the render operations on the given render context.
     */
    public native void render(SubtitlesRenderContext renderContext, ImagePool imagePool);

    /**
     * Set the global font scale for rendering.
     *
     * @param fontScale the new font scale
     */
    public native void setRenderFontScale(float fontScale);

    /**
     * Sets the font size override to use for the video subtitles
     * Overrides any default font size defined in the document with the selected font size.
     * Setting -1 will disable the override and use the default size from the document.
     *
     * @param fontSizePx   the font size in pixels or -1 for not overriding any default size from the document
     * @param enableSystem should enable the system caption scaling
     */
    public native void setRenderFontSize(int fontSizePx, boolean enableSystem);

    /**
     * Sets the color override to use for the foreground text color.
     * Overrides any default color defined in the document.
     *
     * @param color        the color to set
     */
    public native void setRenderForegroundColor(int color, boolean enableSystem);

    /**
     * Sets the color override to use for the background text color.
     * Overrides any default color defined in the document.
     *
     * @param color the color to set
     */
    public native void setRenderBackgroundColor(int color, boolean enableSystem);

    /**
     * Sets the color override to use for the edge type.
     * see {@link #setRenderEdgeType(int)}
     *
     * @param color the color to set
     */
    public native void setRenderEdgeColor(int color, boolean enableSystem);

    /**
     * Sets the color override to use for the window background color.
     * This is usually only used by ttml documents.
     * Overrides any default color defined in the document
     *
     * @param color the color to set
     */
    public native void setRenderWindowColor(int color, boolean enableSystem);

    /**
     * Sets the color override to use for the region background color.
     * This is usually only used by ttml documents.
     * Overrides any default color defined in the document
     *
     * @param color the color to set
     */
    public native void setRenderRegionColor(int color, boolean enableSystem);

    public native void setRenderEdgeType(@EdgeType int edgeType);

    /**
     * Sets the bottom margin of the subtitles
     *
     * @param marginPx the margin value
     */
    public native void setRenderBottomMargin(int marginPx);

    /**
     * Sets the top margin of the subtitles
     *
     * @param marginPx the margin value
     */
    public native void setRenderTopMargin(int marginPx);

    /**
     * Sets the left margin of the subtitles
     *
     * @param marginPx the margin value
     */
    public native void setRenderLeftMargin(int marginPx);

    /**
     * Sets the right margin of the subtitles
     *
     * @param marginPx the margin value
     */
    public native void setRenderRightMargin(int marginPx);

    public native void enableRenderAutoFlowText(boolean enable);

    public native void enableRenderDrawOnCanvasArea(boolean enable);

    public native void enableDebugRendering(boolean enable);


    public native void setImageScalingMode(@ScalingMode int scalingMode);
}
