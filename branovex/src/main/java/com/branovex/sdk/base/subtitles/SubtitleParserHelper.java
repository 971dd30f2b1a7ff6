/*
 * Bridges a player's subtitle track to a native subtitle parser and renderer. Format changes,
 * samples, playback positions, flushes and disposal are posted as messages to a Handler on the
 * supplied looper, so all parsing and helper replacement run on that one thread. handleFormat
 * picks a per-format Helper from the sample MIME type and tells the native side which type to
 * expect. The renderer thread borrows input buffers straight from the current helper through
 * dequeueInputBuffer, fills them and hands them back through enqueueInputBuffer. A format must be
 * handled before samples, positions or flushes have any effect, because all of them are dropped
 * while no helper exists.
 */
package com.branovex.sdk.base.subtitles;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.sdk.base.subtitles.buffer.BaseSubtitleInputBuffer;
import com.branovex.sdk.base.subtitles.utilities.ParsableByteArray;
import com.branovex.sdk.base.subtitles.utilities.SubtitleFormat;
import com.branovex.sdk.base.subtitles.utilities.Util;
import com.branovex.sdk.subtitles.ImagePool;
import com.branovex.sdk.subtitles.SubtitlesRenderContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

@SuppressWarnings("JniMissingFunction")
public class SubtitleParserHelper implements Handler.Callback {

    private static final String TAG = "SubtitleParserHelper";

    /**
     * Type codes passed to the native side through setType and setTypeAndData; handleFormat maps
     * each supported MIME type to one of them, and each helper's flush sends its own code again.
     */
    static final int TYPE_UNKNOWN = -1;
    static final int TYPE_WEBVTT = 0;
    static final int TYPE_SRT = 1;
    static final int TYPE_TTML = 2;
    static final int TYPE_CEA608 = 3;
    static final int TYPE_MP4_WEBVTT = 4;
    static final int TYPE_IMAGE_POOL = 5;
    static final int TYPE_TTX = 6;
    static final int TYPE_DVB = 7;

    /**
     * Source-retention IntDefs only let lint check the arguments of the matching native setters;
     * they have no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EDGE_TYPE_NONE, EDGE_TYPE_OUTLINE, EDGE_TYPE_DROP_SHADOW, EDGE_TYPE_RAISED, EDGE_TYPE_DEPRESSED})
    public @interface EdgeType {
    }

    static final int EDGE_TYPE_NONE = 0;
    static final int EDGE_TYPE_OUTLINE = 1;
    static final int EDGE_TYPE_DROP_SHADOW = 2;
    static final int EDGE_TYPE_RAISED = 3;
    static final int EDGE_TYPE_DEPRESSED = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TEXT_ALIGN_DEFAULT, TEXT_ALIGN_LEFT, TEXT_ALIGN_CENTER, TEXT_ALIGN_RIGHT, TEXT_ALIGN_START, TEXT_ALIGN_END, TEXT_ALIGN_AUTO})
    public @interface TextAlign {
    }

    static final int TEXT_ALIGN_DEFAULT = 0;
    static final int TEXT_ALIGN_LEFT = 1;
    static final int TEXT_ALIGN_CENTER = 2;
    static final int TEXT_ALIGN_RIGHT = 3;
    static final int TEXT_ALIGN_START = 4;
    static final int TEXT_ALIGN_END = 5;
    static final int TEXT_ALIGN_AUTO = 6;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DISPLAY_ALIGN_DEFAULT, DISPLAY_ALIGN_BEFORE, DISPLAY_ALIGN_CENTER, DISPLAY_ALIGN_AFTER, DISPLAY_ALIGN_AUTO})
    public @interface DisplayAlign {
    }

    static final int DISPLAY_ALIGN_DEFAULT = 0;
    static final int DISPLAY_ALIGN_BEFORE = 1;
    static final int DISPLAY_ALIGN_CENTER = 2;
    static final int DISPLAY_ALIGN_AFTER = 3;
    static final int DISPLAY_ALIGN_AUTO = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({IMAGE_SCALE_FILL, IMAGE_SCALE_WIDTH_BOTTOM, IMAGE_SCALE_WIDTH_TOP, IMAGE_SCALE_FIT})
    public @interface ScalingMode {
    }
    static final int IMAGE_SCALE_FILL = 0;
    static final int IMAGE_SCALE_WIDTH_BOTTOM = 1;
    static final int IMAGE_SCALE_WIDTH_TOP = 2;
    static final int IMAGE_SCALE_FIT = 3;

    /**
     * Message codes sent to parserHandler and dispatched in handleMessage, so that the work they
     * stand for runs in posting order on the parser looper.
     */
    private static final int MSG_FORMAT = 0;
    private static final int MSG_SAMPLE = 1;
    private static final int MSG_DISPOSE = 2;
    private static final int MSG_POSITION = 3;
    private static final int MSG_FLUSH = 4;

    static {
        // Runs once when the class is loaded, before any constructor can call createInstance.
        nativeInit();
    }

    private final Handler rendererHandler;
    /**
     * Every public mutator posts to this handler instead of acting directly, so helper and native
     * calls stay on the looper's thread.
     */
    private final Handler parserHandler;
    private final ImagePool imagePool;

    private long handle;

    /**
     * Written on the caller's thread before the sample message is posted and read on the parser
     * thread when that message is handled; with several samples queued, each parse sees the most
     * recently written value, not the one sent with its own sample.
     */
    private String baseUrl;

    /**
     * createInstance runs last, after the handler and image pool exist.
     */
    public SubtitleParserHelper(@NonNull Looper looper, Handler rendererHandler) {
        this.rendererHandler = rendererHandler;
        parserHandler = new Handler(looper, this);
        imagePool = new ImagePool();
        createInstance();
    }

    public ImagePool imagePool() {
        return imagePool;
    }

    /**
     * Because the request is queued, every message posted before it is handled first; only then
     * are the helper released and the native instance disposed.
     */
    public synchronized void disposeWhenReady() {
        parserHandler.obtainMessage(MSG_DISPOSE).sendToTarget();
    }

    private static native void nativeInit();

    /**
     * Queued like the other requests, so samples posted earlier are still handed to the helper
     * before it resets.
     */
    public void flush() {
        parserHandler.obtainMessage(MSG_FLUSH).sendToTarget();
    }

    /**
     * One implementation exists per subtitle format; dequeueInputBuffer is called on the
     * renderer's thread, while the other methods run on the parser thread from handleMessage.
     */
    private interface Helper {
        /**
         * Returns an input buffer from the renderers thread.
         *
         * @return The new input buffer, or {@code null} if an input buffer was not immediately
         * available.
         */
        @Nullable
        BaseSubtitleInputBuffer dequeueInputBuffer();

        void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer holder, boolean parse);

        void onPlayerPositionUpdated(long positionUs);

        /**
         * Drops pending input and resets the native parser state.
         */
        void flush();

        void release();
    }

    /**
     * Returns an input buffer from the renderers thread.
     *
     * @return The new input buffer, or {@code null} if an input buffer was not immediately
     * available.
     */
    @Nullable
    public BaseSubtitleInputBuffer dequeueInputBuffer() {
        // Reads the helper field on the caller's thread without posting, so this returns null
        // before the first format has been handled, after an unknown MIME type, and after
        // disposal.
        return helper != null ? helper.dequeueInputBuffer() : null;
    }

    public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, @NonNull String baseUrl, boolean parse) {
        this.baseUrl = baseUrl;
        // The parse flag travels as arg1, 1 for true and 0 for false, and handleMessage turns it
        // back into a boolean.
        parserHandler.obtainMessage(MSG_SAMPLE, parse ? 1 : 0, 0, buffer).sendToTarget();
    }

    public void setFormat(SubtitleFormat format) {
        // A null format releases the current helper and leaves none in its place once the message
        // is handled.
        parserHandler
                .obtainMessage(MSG_FORMAT, format)
                .sendToTarget();
    }

    public void updatePlayerPosition(long playerPositionUs) {
        // The position is boxed into obj as a Long and unboxed again in handleMessage.
        parserHandler
                .obtainMessage(MSG_POSITION, playerPositionUs)
                .sendToTarget();
    }

    /**
     * Runs on the caller's thread, not through the handler. It switches the native type to WebVTT
     * and appends the given text after a fixed header that ends in a cue timing line, with a
     * trailing newline, offset 0 and an empty base URL.
     */
    public void initializeWithWebvtt(String webvtt) throws Exception {
        setType(TYPE_WEBVTT);
        final String header = "WEBVTT\n\n1\n00:00:00.000 --> 00:00:1.000\n";
        parseString(header+webvtt+"\n", "", 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FORMAT:
                handleFormat((SubtitleFormat) msg.obj);
                break;
            case MSG_SAMPLE:
                handleSample((BaseSubtitleInputBuffer) msg.obj, msg.arg1 == 1);
                break;
            // The helper is released before the native instance is disposed, and helper is left
            // null, so later sample, position or flush messages do nothing.
            case MSG_DISPOSE:
                releaseHelper();
                disposeInstance();
                break;
            case MSG_POSITION: {
                handlePosition((Long) msg.obj);
                break;
            }
            case MSG_FLUSH: {
                handleFlush();
            }
        }
        return true;
    }

    /**
     * Nulling the field makes dequeueInputBuffer return null from now on.
     */
    private void releaseHelper() {
        if (helper != null) {
            helper.release();
            helper = null;
        }
    }

    /**
     * Sample MIME types recognised by handleFormat; plain text is the one that selects the SRT
     * helper.
     */
    public static final String MIME_TYPE_VTT = "text/vtt";
    public static final String MIME_TYPE_MP4_VTT = "application/x-mp4-vtt";
    public static final String MIME_TYPE_TTML = "application/ttml+xml";
    public static final String MIME_TYPE_SRT = "text/plain";
    public static final String MIME_TYPE_CEA608 = "application/cea-608";
    public static final String MIME_TYPE_DVBSUBS = "application/dvbsubs";
    public static final String MIME_TYPE_DVBTTX = "application/dvbttx";

    /**
     * Replaced only on the parser thread, in handleFormat and releaseHelper, but read from the
     * renderer's thread by dequeueInputBuffer.
     */
    @Nullable
    private Helper helper;

    /**
     * The old helper is always released first. An unknown MIME type is only logged, leaving helper
     * null and the native type unchanged, so later samples are dropped until a supported format
     * arrives.
     */
    private void handleFormat(SubtitleFormat format) {
        releaseHelper();

        if (format != null) {
            if (MIME_TYPE_VTT.equals(format.sampleMimeType)) {
                helper = new WebVttHelper();
                setType(TYPE_WEBVTT);
            } else if (MIME_TYPE_MP4_VTT.equals(format.sampleMimeType)) {
                helper = new Mp4WebVttHelper();
                setType(TYPE_MP4_WEBVTT);
            } else if (MIME_TYPE_TTML.equals(format.sampleMimeType)) {
                helper = new TtmlHelper();
                setType(TYPE_TTML);
            } else if (MIME_TYPE_SRT.equals(format.sampleMimeType)) {
                helper = new SrtHelper();
                setType(TYPE_SRT);
            } else if (MIME_TYPE_CEA608.equals(format.sampleMimeType)) {
                helper = new Cea608Helper();
                setType(TYPE_CEA608);
            } else if (MIME_TYPE_DVBTTX.equals(format.sampleMimeType)) {
                // TTX and DVB helpers keep the initialization data so that their flush can pass it
                // to setTypeAndData again.
                helper = new TtxSubsHelper(format.initializationData);
                setTypeAndData(TYPE_TTX, format.initializationData);
            } else if (MIME_TYPE_DVBSUBS.equals(format.sampleMimeType)) {
                helper = new DvbSubsHelper(format.initializationData);
                setTypeAndData(TYPE_DVB, format.initializationData);
            } else {
                Log.e(TAG, "Unknown mime type for subtitle track: "+format.sampleMimeType);
            }
        }
    }

    /**
     * Samples arriving while no helper is set are dropped without returning the buffer anywhere.
     */
    private void handleSample(BaseSubtitleInputBuffer holder, boolean parse) {
        if (helper != null) {
            helper.enqueueInputBuffer(holder, parse);
        }
    }

    private void handlePosition(long positionUs) {
        if (helper != null) {
            helper.onPlayerPositionUpdated(positionUs);
        }
    }

    private void handleFlush() {
        if (helper != null) {
            helper.flush();
        }
    }

    private native void createInstance();

    private native void disposeInstance();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disposeInstance();
    }

    native void setType(int type);

    native void setTypeAndData(int type, @NonNull List<byte[]> initializationData);

    native void parseString(String inputMarkup, String baseUrl, long offsetUs) throws Exception;

    native void parseStringSubsamples(byte[] inputMarkup, int[] subsamples, long offsetUs) throws Exception;

    native void parseByteArray(byte[] inputMarkup, long offsetUs) throws Exception;

    //
    // subtitle rendering
    //

    native void addImageSubtitle(String id, float x, float y, float width, float height, int streamWidth, int streamHeight, long offsetUs) throws Exception;

    native void clearPool();

    native boolean updateRenderModel(long positionUs);

    native void render(SubtitlesRenderContext context, ImagePool images);

    native void setRenderFontScale(float scale);

    native void setRenderFontSize(int size, boolean isAbsolute);

    native void setRenderForegroundColor(int color, boolean overrideExisting);

    native void setRenderBackgroundColor(int color, boolean overrideExisting);

    native void setRenderEdgeColor(int color, boolean overrideExisting);

    native void setRenderEdgeThickness(int thickness, boolean overrideExisting);

    native void setRenderEdgeBlurRadius(int radius, boolean overrideExisting);

    native void setRenderWindowColor(int color, boolean overrideExisting);

    native void setRenderRegionColor(int color, boolean overrideExisting);

    native void setTextAlign(@TextAlign int align);

    native void setDisplayAlign(@DisplayAlign int align);

    native void setRegionAutoSizedToFit(boolean vertical, boolean horizontal);

    native void setRenderEdgeType(@EdgeType int edgeType);

    native void setRenderBottomMargin(int margin);

    native void setRenderTopMargin(int margin);

    native void setRenderLeftMargin(int margin);

    native void setRenderRightMargin(int margin);

    native void enableRenderAutoFlowText(boolean enable);

    native void enableRenderDrawOnCanvasArea(boolean use);

    native void enableDebugRendering(boolean debug);

    native void setImageScalingMode(@ScalingMode int mode);

    /**
     * Shares one input buffer between the renderer and parser threads. isInputBufferDequeued is
     * true from dequeue until the matching enqueue, and while it is set dequeueInputBuffer returns
     * null. The parse runs on the parser thread inside enqueueInputBuffer.
     */
    private abstract class BaseHelper implements Helper {
        protected int type;
        @NonNull
        protected final BaseSubtitleInputBuffer inputBuffer = new BaseSubtitleInputBuffer();
        protected volatile boolean isInputBufferDequeued;

        protected BaseHelper(int type) {
            this.type = type;
        }

        @Nullable
        @Override
        public synchronized BaseSubtitleInputBuffer dequeueInputBuffer() {
            if (isInputBufferDequeued) {
                // the input buffer is already dequeued but not queued again
                return null;
            }
            isInputBufferDequeued = true;
            // Resets sampleDurationUs to the same sentinel that parseBoxes treats as an unknown
            // duration, so a value from the previous sample does not carry over.
            inputBuffer.sampleDurationUs = C.TIME_UNSET;
            return inputBuffer;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer inputBuffer, boolean parse) {
            // A buffer enqueued without a prior dequeue is ignored entirely and does not reset the
            // flag.
            if (isInputBufferDequeued) {
                if (parse) {
                    // Long.MAX_VALUE marks an unset subsample offset. For example,
                    // subsampleOffsetUs equal to Long.MAX_VALUE with timeUs 5000000 gives an
                    // offset of 5000000.
                    long offsetUs = inputBuffer.subsampleOffsetUs == Long.MAX_VALUE ? inputBuffer.timeUs : inputBuffer.subsampleOffsetUs;
                    try {
                        // With more than one subsample the raw array and subsample table go to the
                        // native side. Otherwise the bytes up to the buffer limit are decoded as a
                        // String in the platform default charset.
                        if (inputBuffer.subsamples != null && inputBuffer.subsamples.length > 1) {
                            parseStringSubsamples(inputBuffer.data.array(), inputBuffer.subsamples, offsetUs);
                        } else {
                            parseString(new String(inputBuffer.data.array(), 0, inputBuffer.data.limit()), baseUrl, offsetUs);
                        }
                    } catch (Exception e) {
                        // the parsing failed, ignoring
                    }
                }
                // Cleared even when parse is false or parsing throws, so the buffer can be
                // dequeued again.
                isInputBufferDequeued = false;
            }
        }

        @Override
        public void onPlayerPositionUpdated(long positionUs) { }

        @Override
        public void flush() {
            // Also clears the dequeued flag, so a buffer the renderer still holds can be handed
            // out again after a flush; setType is then sent again with this helper's type.
            clearPool();
            isInputBufferDequeued = false;
            setType(type);
        }

        @Override
        public void release() { }
    }

    private class WebVttHelper extends BaseHelper {
        WebVttHelper() {
            super(TYPE_WEBVTT);
        }
    }

    private class TtmlHelper extends BaseHelper {
        TtmlHelper() {
            super(TYPE_TTML);
        }
    }

    private class SrtHelper extends BaseHelper {
        SrtHelper() {
            super(TYPE_SRT);
        }
    }

    /**
     * The parse gets a copy trimmed to the buffer limit, because parseByteArray receives no length
     * and the backing array may be longer than the sample.
     */
    private class TtxSubsHelper extends BaseHelper {

        private List<byte[]> initializationData;

        TtxSubsHelper(@NonNull List<byte[]> initializationData) {
            super(TYPE_TTX);
            this.initializationData = initializationData;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer inputBuffer, boolean parse) {
            if (isInputBufferDequeued) {
                if (parse) {
                    long offsetUs = inputBuffer.timeUs;
                    try {
                        parseByteArray(Arrays.copyOfRange(inputBuffer.data.array(), 0, inputBuffer.data.limit()), offsetUs);
                    } catch (Exception e) {
                        // the parsing failed, ignoring
                    }
                }
                isInputBufferDequeued = false;
            }
        }

        @Override
        public void flush() {
            clearPool();
            isInputBufferDequeued = false;
            // Sends the stored initialization data again along with the type, where the base flush
            // would send only the type.
            setTypeAndData(type, initializationData);
        }
    }

    private class DvbSubsHelper extends BaseHelper {

        private List<byte[]> initializationData;

        DvbSubsHelper(@NonNull List<byte[]> initializationData) {
            super(TYPE_DVB);
            this.initializationData = initializationData;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer inputBuffer, boolean parse) {
            if (isInputBufferDequeued) {
                if (parse) {
                    long offsetUs = inputBuffer.timeUs;
                    try {
                        // Same exact-length copy as the TTX helper; only the type code sent to the
                        // native side differs.
                        parseByteArray(Arrays.copyOfRange(inputBuffer.data.array(), 0, inputBuffer.data.limit()), offsetUs);
                    } catch (Exception e) {
                        // the parsing failed, ignoring
                    }
                }
                isInputBufferDequeued = false;
            }
        }

        @Override
        public void flush() {
            clearPool();
            isInputBufferDequeued = false;
            setTypeAndData(type, initializationData);
        }
    }

    /**
     * Keeps a pool of ten input buffers. Enqueued samples wait in a time-ordered queue and are
     * parsed only once the reported player position reaches them, after which they return to the
     * pool. dequeueInputBuffer returns null while all ten are out or queued.
     */
    private class Cea608Helper implements Helper {
        private static final int NUM_INPUT_BUFFERS = 10;

        private final LinkedList<CeaInputBuffer> availableInputBuffers;
        private final PriorityQueue<CeaInputBuffer> queuedInputBuffers;

        /**
         * Increments on every enqueue and is stamped onto each buffer as the tie-breaker for equal
         * timestamps; flush resets it to zero.
         */
        private long queuedInputBufferCount;

        Cea608Helper() {
            availableInputBuffers = new LinkedList<>();
            queuedInputBuffers = new PriorityQueue<>();
            for (int i = 0; i < NUM_INPUT_BUFFERS; i++) {
                availableInputBuffers.add(new CeaInputBuffer());
            }
        }

        @Nullable
        @Override
        public synchronized BaseSubtitleInputBuffer dequeueInputBuffer() {
            if (availableInputBuffers.isEmpty()) {
                return null;
            }
            BaseSubtitleInputBuffer inputBuffer = availableInputBuffers.pollFirst();
            inputBuffer.sampleDurationUs = C.TIME_UNSET;
            return inputBuffer;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer baseInputBuffer, boolean parse) {
            if (!(baseInputBuffer instanceof CeaInputBuffer)) {
                // should not happen
                return;
            }
            CeaInputBuffer inputBuffer = (CeaInputBuffer) baseInputBuffer;
            // The counter is stamped even on buffers that go straight back to the pool.
            inputBuffer.queuedInputBufferCount = queuedInputBufferCount++;
            // Decode-only samples and samples sent with parse false are never parsed and return to
            // the pool at once.
            if (parse && !inputBuffer.isDecodeOnly()) {
                queuedInputBuffers.add(inputBuffer);
            } else {
                // The lock is needed because dequeueInputBuffer polls the same list from the
                // renderer's thread.
                synchronized (this) {
                    availableInputBuffers.add(inputBuffer);
                }
            }
        }

        @Override
        public void onPlayerPositionUpdated(long positionUs) {
            // Drains, in time order, every queued buffer due by the given position. For example,
            // queued times of 1 s, 2 s and 3 s with a position of 2.5 s parse the first two and
            // leave the 3 s buffer queued.
            while (!queuedInputBuffers.isEmpty() && queuedInputBuffers.peek().timeUs <= positionUs) {
                CeaInputBuffer inputBuffer = queuedInputBuffers.poll();
                long offsetUs = inputBuffer.timeUs;
                try {
                    parseByteArray(Arrays.copyOfRange(inputBuffer.data.array(), 0, inputBuffer.data.limit()), offsetUs);
                } catch (Exception e) {
                    // the parsing failed, ignoring
                }
                synchronized (this) {
                    availableInputBuffers.add(inputBuffer);
                }
            }
        }

        @Override
        public synchronized void flush() {
            while(!queuedInputBuffers.isEmpty()) {
                CeaInputBuffer inputBuffer = queuedInputBuffers.poll();
                availableInputBuffers.add(inputBuffer);
            }
            queuedInputBufferCount = 0;
            clearPool();
            setType(TYPE_CEA608);
        }

        @Override
        public void release() { }
    }

    /**
     * Orders end-of-stream buffers after all others, then by ascending timeUs, then by enqueue
     * order. Only the sign of the long delta is returned, so large time differences are never
     * narrowed to int.
     */
    private static final class CeaInputBuffer extends BaseSubtitleInputBuffer implements Comparable<CeaInputBuffer> {
        private long queuedInputBufferCount;

        @Override
        public int compareTo(@NonNull CeaInputBuffer o) {
            if (isEndOfStream() != o.isEndOfStream()) {
                return isEndOfStream() ? 1 : -1;
            }
            long delta = timeUs - o.timeUs;
            if (delta == 0) {
                delta = queuedInputBufferCount - o.queuedInputBufferCount;
                if (delta == 0) {
                    return 0;
                }
            }
            return delta > 0 ? 1 : -1;
        }
    }

    /**
     * Turns box-structured WebVTT samples into plain WebVTT text and passes it to parseString. It
     * uses the same single-buffer flag as BaseHelper, but parses a sample even if it was not
     * dequeued first.
     */
    private class Mp4WebVttHelper implements Helper {

        /**
         * Each box header is a 4-byte size followed by a 4-byte type, and the size counts the
         * header itself.
         */
        private final int BOX_HEADER_SIZE = 8;

        /**
         * Cue end time used when a sample's duration is the unknown sentinel.
         */
        private final long WEBVTT_FALLBACK_DURATION_US = 60000000; //60s
        private final long MICROS_PER_MILLISECOND = 1000L;
        private final long MILLIS_PER_SECOND = 1000L;
        private final long SECONDS_PER_MINUTE = 60L;
        private final long MINUTES_PER_HOUR = 60L;

        /**
         * Box type codes built from their four-character names with Util.getIntegerCodeForString,
         * compared against the type read from each box header.
         */
        private final int TYPE_payl = Util.getIntegerCodeForString("payl");
        private final int TYPE_sttg = Util.getIntegerCodeForString("sttg");
        private final int TYPE_vttc = Util.getIntegerCodeForString("vttc");

        private final BaseSubtitleInputBuffer inputBuffer = new BaseSubtitleInputBuffer();
        private final ParsableByteArray sampleData = new ParsableByteArray();

        private boolean isInputBufferDequeued = false;

        Mp4WebVttHelper() { }

        @Nullable
        @Override
        public synchronized BaseSubtitleInputBuffer dequeueInputBuffer() {
            if (isInputBufferDequeued) {
                // the input buffer is already dequeued but not queued again
                return null;
            }
            isInputBufferDequeued = true;
            inputBuffer.sampleDurationUs = C.TIME_UNSET;
            return inputBuffer;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer inputBuffer, boolean parse) {
            // A null result from parseBoxes means a malformed sample, which is skipped without
            // calling the native parser.
            if (parse) {
                try {
                    final String webvtt = parseBoxes(inputBuffer);
                    if (webvtt != null) {
                        // Same offset rule as BaseHelper: an unset subsample offset falls back to
                        // timeUs.
                        long offsetUs = inputBuffer.subsampleOffsetUs == Long.MAX_VALUE ? inputBuffer.timeUs : inputBuffer.subsampleOffsetUs;
                        parseString(webvtt, baseUrl, offsetUs);
                    }
                } catch (Exception e) {
                    // the parsing failed, ignoring
                }
            }
            // Cleared under the lock that dequeueInputBuffer also takes, even when parsing fails
            // or parse is false.
            synchronized (this) {
                isInputBufferDequeued = false;
            }
        }

        @Override
        public void onPlayerPositionUpdated(long positionUs) { }

        @Override
        public void flush() {
            clearPool();
            isInputBufferDequeued = false;
            setType(TYPE_MP4_WEBVTT);
        }

        /**
         * Builds a WebVTT document with one cue per cue box, each timed from zero to the sample
         * duration. Settings boxes extend the timing line, payload boxes become cue text, and
         * other top-level boxes are skipped. Returns null on any malformed size, but returns just
         * the header when no cue box is found.
         */
        @Nullable
        private String parseBoxes(@NonNull BaseSubtitleInputBuffer inputBuffer) {
            String sample = "WEBVTT\n\n";

            // Negative durations are clamped to zero. For example, 2500000 µs yields the timing
            // line "00:00:00.000 --> 00:00:02.500".
            long sttgDurationUs = inputBuffer.sampleDurationUs == C.TIME_UNSET ? WEBVTT_FALLBACK_DURATION_US : Math.max(0L, inputBuffer.sampleDurationUs);
            // Reads the sample in place from the buffer's backing array, stopping at its limit.
            sampleData.reset(inputBuffer.data.array(), inputBuffer.data.limit());
            while (sampleData.bytesLeft() > 0) {
                if (sampleData.bytesLeft() < BOX_HEADER_SIZE) {
                    Log.e(TAG, "Invalid Mp4 WebVTT Top Level box header");
                    return null;
                }
                int boxSize = sampleData.readInt();
                int boxType = sampleData.readInt();
                // Rejects a size smaller than its own header or one whose body would run past the
                // end of the sample.
                if (boxSize < BOX_HEADER_SIZE || boxSize - BOX_HEADER_SIZE > sampleData.bytesLeft()) {
                    Log.e(TAG, "Invalid Mp4 WebVTT Top Level box size");
                    return null;
                }
                if (boxType == TYPE_vttc) {
                    int remainingBoxBytes = boxSize - BOX_HEADER_SIZE;

                    // cue timing line spanning the sample duration
                    final String timeString = "00:00:00.000 --> " + formatWebVttTimestamp(sttgDurationUs);
                    sample += timeString;

                    while (remainingBoxBytes > 0) {
                        if (remainingBoxBytes < BOX_HEADER_SIZE) {
                            Log.e(TAG, "Invalid Mp4 WebVTT vtt cue box header");
                            return null;
                        }
                        final int innerBoxSize = sampleData.readInt();
                        final int innerBoxType = sampleData.readInt();
                        // remainingBoxBytes tracks how much of the enclosing cue box is still
                        // unread, so a child box cannot spill into the next top-level box.
                        remainingBoxBytes -= BOX_HEADER_SIZE;

                        if (innerBoxSize < BOX_HEADER_SIZE) {
                            Log.e(TAG, "Invalid Mp4 WebVTT vtt cue box size");
                            return null;
                        }
                        final int payloadLength = innerBoxSize - BOX_HEADER_SIZE;
                        // The payload must fit both inside the cue box and inside the sample data.
                        if (payloadLength > remainingBoxBytes || payloadLength > sampleData.bytesLeft()) {
                            Log.e(TAG, "Invalid Mp4 WebVTT vtt cue box size");
                            return null;
                        }
                        // Decodes the payload as UTF-8 in place at the current position, then
                        // advances past it.
                        final String boxPayload = Util.fromUtf8Bytes(sampleData.data, sampleData.getPosition(), payloadLength);
                        sampleData.skipBytes(payloadLength);
                        remainingBoxBytes -= payloadLength;

                        if (innerBoxType == TYPE_sttg) {
                            // Settings go on the same line as the timing, separated by a space.
                            sample += " " + boxPayload.trim();
                        }
                        if (innerBoxType == TYPE_payl) {
                            sample += '\n';
                            sample += boxPayload.trim();
                            // Every cue must end in a blank line. A payload of "Hello" gets "\n\n"
                            // appended, and an empty payload leaves a single "\n" that gets one
                            // more.
                            if (!sample.endsWith("\n\n")) {
                                if (!sample.endsWith("\n")) {
                                    sample += '\n';
                                }
                                sample += '\n';
                            }
                        }
                    }
                } else {
                    // Unrecognised top-level boxes are skipped by their body length, which the
                    // size check above has already bounded.
                    sampleData.skipBytes(boxSize - BOX_HEADER_SIZE);
                }
            }

            return sample;
        }

        /**
         * Splits microseconds into fields by successive division, then removes the carried part
         * from each. For example, 3723456000 µs gives 3723456 ms, 3723 s, 62 min and 1 h, which
         * reduce to 456 ms, 3 s and 2 min, formatted as "01:02:03.456". Locale.US keeps the digits
         * ASCII.
         */
        private String formatWebVttTimestamp(long us) {
            long ms = us / MICROS_PER_MILLISECOND;
            long ss = ms / MILLIS_PER_SECOND;
            long mm = ss / SECONDS_PER_MINUTE;
            long hh = mm / MINUTES_PER_HOUR;

            ms -= ss * MILLIS_PER_SECOND;
            ss -= mm * SECONDS_PER_MINUTE;
            mm -= hh * MINUTES_PER_HOUR;

            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hh, mm, ss, ms);
        }

        @Override
        public void release() { }
    }
}
