/*
 * Sends the compressed video samples of an ad to a remote player service rather than decoding them
 * in this process. The constructor creates a shared-memory input buffer and registers it with the
 * service. render() then works in stages. It first reads the stream format and configures the
 * service with it and with size limits from getCodecMaxValues. After that, each call reads one
 * sample into the shared buffer and signals the sample's length and time. Last, it signals end of
 * stream with a zero-length buffer. A format change found mid-stream sets formatSet, so the next
 * sample is preceded by the new initialization data. Releasing the renderer releases the shared
 * memory, and releasing the decoder closes the remote ad player.
 */
package com.branovex.android.hybridads;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.hybridads.ui.HybridAdView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.tunerhal.aidl.IPlayerService;
import com.branovex.android.tunerhal.aidl.dvb.ByteArray;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.VideoSize;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.decoder.CryptoConfig;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.decoder.VideoDecoderOutputBuffer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.video.DecoderVideoRenderer;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hands the video samples of an ad to the tuner HAL player service, which decodes and renders them natively.
 */
public class AdNativeVideoRenderer extends DecoderVideoRenderer {

  /**
   * Also returned by getName, so it names the renderer in the player errors thrown from render().
   */
  private static final String TAG = "AdNativeVideoRenderer";

  /**
   * Receives configuration, shared memory and buffer-ready signals; every call can throw
   * RemoteException, which render() turns into an ExoPlaybackException.
   */
  private final IPlayerService tunerhalPlayerService;
  private final PlayerConfig playerConfig;
  private final boolean rendererUsesSharedMemory;
  /**
   * Capacity of the shared region; ensureSpaceForWrite asks for exactly this much before
   * initialization data is written into it.
   */
  private final int sharedMemorySizeInBytes;
  private final long splicePts;
  private final long adDuration;
  /**
   * Identifies this ad player on the service and is passed with every remote call.
   */
  private final int playerServiceInstance;
  private final HybridAdView hybridAdView;
  /**
   * Samples are read straight into this shared region, and the service reads the same bytes once
   * it is told their length.
   */
  private DecoderInputBuffer inputBuffer;
  /**
   * Holds no sample data, so it can read a format or an end-of-stream flag without writing into
   * the shared region.
   */
  private final DecoderInputBuffer flagsOnlyBuffer;
  /**
   * Set when a format arrives mid-stream; the next started render() writes that format's
   * initialization data ahead of the next sample.
   */
  private boolean formatSet;
  /**
   * Ensures the zero-length end-of-stream signal is sent once per stream; onStreamChanged clears
   * it.
   */
  private boolean inputEndOfStream;
  private long firstFramePts = Long.MIN_VALUE;
  private long maxAdPts = -1;
  /**
   * Time of the last sample handed to the service; only logged when input ends.
   */
  private long lastPts = 0;
  private AdNativeDecoder decoder = null;

  /**
   * Cleared on every start, so the first-frame event fires again after a restart.
   */
  private boolean renderedFirstFrame;
  @Nullable
  private Surface mSurface;
  private CodecMaxValues maxVal;
  /**
   * Headroom over a format's own max input size; getCodecMaxValues caps the scaled value by the
   * size estimate.
   */
  private static final float INITIAL_FORMAT_MAX_INPUT_SIZE_SCALE_FACTOR = 1.5f;
  // Long edge length in pixels for standard video formats, in decreasing in order.
  private final static int[] STANDARD_LONG_EDGE_VIDEO_PX =
          new int[] {1920, 1600, 1440, 1280, 960, 854, 640, 540, 480};
  /**
   * Null until render() reads the first format; while it stays null, each render() call tries
   * again.
   */
  @Nullable
  private Format inputFormat;
  private final VideoRendererEventListener.EventDispatcher eventDispatcher;

  public AdNativeVideoRenderer(AdNativeDecoder decoder, final IPlayerService tunerhalPlayerService, final boolean rendererUsesSharedMemory, final int sharedMemorySizeInBytes, long allowedJoiningTimeMs,
                               @Nullable Handler eventHandler, PlayerConfig playerConfig, @Nullable VideoRendererEventListener eventListener, final int maxDroppedFramesToNotify, final int playerServiceInstance, final long splicePts, final long adDuration, HybridAdView hybridAdView) throws BranovexPlayerException {
    super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    this.flagsOnlyBuffer = DecoderInputBuffer.newNoDataInstance();
    this.decoder = decoder;
    this.tunerhalPlayerService = tunerhalPlayerService;
    this.rendererUsesSharedMemory = rendererUsesSharedMemory;
    this.sharedMemorySizeInBytes = sharedMemorySizeInBytes;
    this.playerConfig = playerConfig;
    eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
    // Multiplies before dividing so integer division loses less; for example 90000 becomes
    // 1000000, which is a 90 kHz tick count expressed in microseconds.
    this.splicePts = (splicePts * 100) / 9;
    this.adDuration = (adDuration * 100) / 9;
    this.playerServiceInstance = playerServiceInstance;
    this.hybridAdView = hybridAdView;
    // The region must exist and be known to the service before any sample is read, so it is
    // created and registered here.
    this.inputBuffer = DecoderInputBuffer.newSharedMemoryInstance("decoderSharedMemVideo", sharedMemorySizeInBytes);
    try {
      this.tunerhalPlayerService.setVideoSharedMemory(playerServiceInstance, this.inputBuffer.shmemRegion);
    } catch (RemoteException e) {
      throw new BranovexPlayerException(2, 5, e.getMessage(), e);
    }
    this.inputEndOfStream = false;
  }

  @NonNull
  @Override
  public String getName() {
    return TAG;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @SuppressLint("WrongConstant")
  @Override
  public final int supportsFormat(@NonNull Format format) {
    String mimeType = format.sampleMimeType;
    int vWidth = format.width;
    int vHeight = format.height;
    // Only AVC and HEVC pass this check; anything else is unsupported before any device codec is
    // queried.
    if (!"video/avc".equalsIgnoreCase(mimeType) && !"video/hevc".equalsIgnoreCase(mimeType)) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    MediaFormat mformat = MediaFormat.createVideoFormat(mimeType, vWidth, vHeight);
    MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
    // Returns null when no codec on the device accepts this mime type at this width and height,
    // for example a size above every decoder's limit.
    String codecName = mcl.findDecoderForFormat(mformat);
    if (codecName == null) {
      Log.i(TAG, "could not find codec for " + mformat);
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    // Supported formats are reported as adaptive and seamless, with tunneling not supported.
    return RendererCapabilities.create(
            C.FORMAT_HANDLED, ADAPTIVE_SEAMLESS, TUNNELING_NOT_SUPPORTED);
  }

  @Override
  protected AdNativeVideoDecoder createDecoder(
          Format format, @Nullable CryptoConfig cryptoConfig)
          throws  AdNativeVideoDecoderException {
    return new AdNativeVideoDecoder( /* numInputBuffers= */ 4, /* numOutputBuffers= */ 4, 2*1024*1024);
  }

  @Override
  protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
          throws AdNativeVideoDecoderException {
    if (decoder == null) {
      throw new AdNativeVideoDecoderException(
              "Failed to render output buffer to surface: decoder is not initialized.");
    }
    Log.d(TAG, "renderOutputBufferToSurface");
    // The buffer is returned at once without drawing, because configureAdVideo gives the service
    // the ad surface to render on.
    outputBuffer.release();
  }

  @Override
  protected void setDecoderOutputMode(int outputMode) {
    Log.d(TAG, "setDecoderOutputMode:"+outputMode);
  }

  @Override
  protected void onStarted() {
    super.onStarted();
    this.renderedFirstFrame = false;
    Log.d(TAG, "Video OnStarted Called!!");
  }

  @Override
  protected void onStreamChanged(
          Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId)
          throws ExoPlaybackException {
    // Cleared before the base class switches streams, so the new stream's end can be signalled
    // again.
    this.inputEndOfStream = false;
    super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
  }

  @Override
  public boolean isReady(){
    // Returning true on every call means the player never waits on this renderer to buffer.
    return true;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    long[] currentPts = {1L};
    FormatHolder formatHolder = getFormatHolder();
    // Until a format is known, FLAG_REQUIRE_FORMAT into the flags-only buffer returns only the
    // format, so no sample is consumed into shared memory.
    if(this.inputFormat == null) {
      flagsOnlyBuffer.clear();
      int result = readSource(formatHolder, flagsOnlyBuffer, SampleStream.FLAG_REQUIRE_FORMAT);
      if(result == C.RESULT_FORMAT_READ) {
        //Handle Initial Format here
        onInputFormatChanged(formatHolder);
        // Kept so later calls skip this block and so a format change can supply initialization
        // data.
        this.inputFormat = formatHolder.format;
        // Listeners get the size, rotation and pixel ratio before the service is configured.
        eventDispatcher.videoSizeChanged(new VideoSize(
                this.inputFormat.width,
                this.inputFormat.height,
                this.inputFormat.rotationDegrees,
                this.inputFormat.pixelWidthHeightRatio));
        try {
          // Each color field goes to the service as -1, and the HDR info as null bytes, when the
          // format has no color info.
          int colorTransfer = -1;
          int colorRange = -1;
          int colorSpace = -1;
          byte[] hdrStaticInfo = null;
          if(this.inputFormat.colorInfo != null){
            colorTransfer =this.inputFormat.colorInfo.colorTransfer;
            colorRange = this.inputFormat.colorInfo.colorRange;
            colorSpace = this.inputFormat.colorInfo.colorSpace;
            hdrStaticInfo = this.inputFormat.colorInfo.hdrStaticInfo;
          }
          this.maxVal = getCodecMaxValues(this.inputFormat, getStreamFormats());
          // Triples the estimate. For example, 1920x1080 H.264 with no declared maximum gives
          // 120*68*256 = 2088960 pixels, 2088960*3/4 = 1566720 bytes, and 4700160 after tripling.
          int maxInputSize = this.maxVal.inputSize*3;
          Log.d(TAG, "read format:" + this.inputFormat.toString() + " Max Values = " + maxVal.width + "/" + maxVal.height + "/" + maxVal.inputSize);
          // A RemoteException here becomes a renderer error reported as an unsupported format.
          this.tunerhalPlayerService.configureAdVideo(
                  this.playerServiceInstance,
                  this.hybridAdView.getAdSurface(),
                  this.inputFormat.sampleMimeType,
                  this.inputFormat.width,
                  this.inputFormat.height,
                  getParceleableByteArray(this.inputFormat.initializationData),
                  this.inputFormat.frameRate,
                  this.inputFormat.rotationDegrees,
                  colorTransfer,
                  colorRange,
                  colorSpace,
                  ByteArray.builder().setBytes(hdrStaticInfo).build(),
                  maxVal.width,
                  maxVal.height,
                  maxInputSize);
        } catch (RemoteException e) {
          throw ExoPlaybackException.createForRenderer(
                  e, getName(), 0, null, C.FORMAT_UNSUPPORTED_TYPE, false, PlaybackException.ERROR_CODE_UNSPECIFIED);
        }
      }
    }

    // The format step above runs in any state so the service is configured early; samples are read
    // only while started.
    if (getState() != STATE_STARTED) {
      return;
    }

    // The new initialization data goes into the shared buffer first, so it reaches the service in
    // the same region as the next sample read after it.
    if(this.formatSet) {
      inputBuffer.ensureSpaceForWrite(this.sharedMemorySizeInBytes);
      assert(this.inputBuffer.data != null);
      for(int i=0; i<Objects.requireNonNull(this.inputFormat).initializationData.size(); i++) {
        byte[] data = this.inputFormat.initializationData.get(i);
        this.inputBuffer.data.put(data);
      }
      this.formatSet = false;
    }
    // At most one sample is read and signalled per render() call.
    int result = readSource(formatHolder, this.inputBuffer, 0);
    if(result == C.RESULT_NOTHING_READ) {
      return;
    } else if(result == C.RESULT_BUFFER_READ) {
      try {
        if(this.inputBuffer.data != null) {
          // Once flipped, the limit is the number of bytes written, sent as the length at offset 0
          // along with the sample time.
          this.inputBuffer.flip();
          int length = this.inputBuffer.data.limit();
          this.lastPts = this.inputBuffer.timeUs;
          this.tunerhalPlayerService.signalAdVideoBufferReady(playerServiceInstance, 0, 0, length, this.inputBuffer.timeUs);
          // Each sample handed over counts as both queued and rendered, since decoded frames are
          // never seen here.
          decoderCounters.renderedOutputBufferCount++;
          decoderCounters.queuedInputBufferCount++;
          decoderCounters.ensureUpdated();
          // After the signal, the buffer is unmapped, cleared and its data reference dropped, so
          // the next readSource starts from an empty buffer.
          inputBuffer.unmapByteBuffer();
          this.inputBuffer.clear();
          this.inputBuffer.data = null;
          // Fires when the first sample is handed to the service, not when a frame is actually
          // shown.
          if (!renderedFirstFrame) {
            eventDispatcher.renderedFirstFrame(mSurface);
            renderedFirstFrame = true;
          }
        }
      } catch (RemoteException e) {
        throw ExoPlaybackException.createForRenderer(
                e, getName(), 0, null, C.FORMAT_UNSUPPORTED_TYPE, false, PlaybackException.ERROR_CODE_UNSPECIFIED);
      }
    } else if(result == C.RESULT_FORMAT_READ) {
      Log.d(TAG, "FORMAT CHANGED MIDWAY ");
      // Only recorded; the service is not reconfigured. formatSet makes the next started render()
      // write the new initialization data before the next sample.
      onInputFormatChanged(formatHolder);
      inputFormat = formatHolder.format;
      this.formatSet = true;
      //Format Read Muxed in data stream
    } else if(result == C.RESULT_END_OF_INPUT) {
      // Zero length and zero time form the end-of-stream signal, sent only if not already sent for
      // this stream.
      if(!this.inputEndOfStream) {
        try {
          this.tunerhalPlayerService.signalAdVideoBufferReady(this.playerServiceInstance, 0, 0, 0, 0);
        } catch (RemoteException e) {
          throw ExoPlaybackException.createForRenderer(
                  e, getName(), 0, null, C.FORMAT_UNSUPPORTED_TYPE, false, PlaybackException.ERROR_CODE_UNSPECIFIED);
        }
      }
      this.inputEndOfStream = true;
      Log.d(TAG, "End of Input at PTS " + this.lastPts);
    } else {
      // Any other read result drops whatever is mapped and empties the buffer.
      if (this.inputBuffer.isSharedMemoryBuffer()) {
        this.inputBuffer.unmapByteBuffer();
      }
      this.inputBuffer.data = null;
      this.inputBuffer.clear();
    }

    // A peek into the flags-only buffer finds an end-of-stream flag that follows a sample, and
    // leaves a next sample or format in the stream. The service then gets the zero-length signal
    // in the same render() call.
    if(!this.inputEndOfStream) {
      result = readSource(formatHolder, flagsOnlyBuffer, SampleStream.FLAG_PEEK | SampleStream.FLAG_OMIT_SAMPLE_DATA);
      if(result == C.RESULT_BUFFER_READ && flagsOnlyBuffer.isEndOfStream()) {
        Log.d(TAG, "End of stream");
        try {
          this.tunerhalPlayerService.signalAdVideoBufferReady(this.playerServiceInstance, 0, 0, 0, 0);
        } catch (RemoteException e) {
          throw ExoPlaybackException.createForRenderer(
                  e, getName(), 0, null, C.FORMAT_UNSUPPORTED_TYPE, false, PlaybackException.ERROR_CODE_UNSPECIFIED);
        }
        this.inputEndOfStream = true;
      }
    }
  }

  @Override
  protected void onRelease() {
    Log.d(TAG, "onRelease called");
    // The shared region is released before the base class releases; a stop (pause) keeps it, as
    // it is registered with the service only once.
    if (this.inputBuffer.isSharedMemoryBuffer()) {
      this.inputBuffer.releaseSharedMemoryBuffer();
    }
    super.onRelease();
  }

  @Override
  protected void releaseDecoder() {
    // The base class releases first, then the remote ad player for this instance is closed; a
    // failure is only logged, so release still completes.
    super.releaseDecoder();
    if(tunerhalPlayerService != null) {
      try {
        tunerhalPlayerService.closeAdPlayer(this.playerServiceInstance);
      } catch (RemoteException e) {
        Log.e(TAG,"Unable to get Close AD with Remote Service -" + e.getMessage());
      }
    }
  }

  @Override
  public void handleMessage(int messageType, @Nullable Object message) {
    if (messageType == Renderer.MSG_SET_VIDEO_OUTPUT) {
      // Only the output surface message is handled, and no message is passed on to the base class.
      this.mSurface = (Surface) message;
      Log.d(TAG, "HandleMessage: MSG_SET_VIDEO_OUTPUT");
    }
  }

  private List<ByteArray> getParceleableByteArray(List<byte[]> byteArrayList) {
    // Wraps each byte array in a ByteArray in the same order; an empty list gives an empty list.
    List<ByteArray> arrayList = new ArrayList<>(byteArrayList.size());
    for(int i=0; i<byteArrayList.size(); i++) {
      arrayList.add(ByteArray.builder().setBytes(byteArrayList.get(i)).build());
    }
    return arrayList;
  }

  /**
   * Returns the maximum width, height and input buffer size expected when decoding a format.
   *
   * <p>If only one stream format exists, the values of {@code format} are used. Otherwise, they are
   * inferred from the maximum of the values of the video stream formats, and from the capabilities
   * of the decoder.
   *
   * @param format The {@link Format}.
   * @param streamFormats The possible stream formats.
   * @return The {@link CodecMaxValues}; the input size is {@link Format#NO_VALUE} if it cannot be
   *     determined.
   */
  protected CodecMaxValues getCodecMaxValues(Format format, Format[] streamFormats) {
    int maxWidth = format.width;
    int maxHeight = format.height;
    int maxInputSize = getMaxInputSize(format);
    // With one format, its own size is used. For example, a declared max of 100000 bytes becomes
    // 150000, which stays below the 1566720 estimate for 1080p H.264.
    if (streamFormats.length == 1) {
      // The single entry in streamFormats must correspond to the format for which the codec is
      // being configured.
      if (maxInputSize != Format.NO_VALUE) {
        int codecMaxInputSize =
                getCodecMaxInputSize(format.sampleMimeType, format.width, format.height);
        if (codecMaxInputSize != Format.NO_VALUE) {
          maxInputSize =
                  Math.min(
                          (int) (maxInputSize * INITIAL_FORMAT_MAX_INPUT_SIZE_SCALE_FACTOR),
                          codecMaxInputSize);
        }
      }
      return new CodecMaxValues(maxWidth, maxHeight, maxInputSize);
    }

    boolean haveUnknownDimensions = false;
    for (Format streamFormat : streamFormats) {
      // Only formats whose mime type contains "video" raise the limits, so audio formats are
      // skipped; a format with a null mime type throws here.
      if(streamFormat.sampleMimeType.contains("video")) {
        // Set if any video format lacks a width or a height; its NO_VALUE then never wins the max.
        haveUnknownDimensions |= streamFormat.width == Format.NO_VALUE || streamFormat.height == Format.NO_VALUE;
        maxWidth = Math.max(maxWidth, streamFormat.width);
        maxHeight = Math.max(maxHeight, streamFormat.height);
        maxInputSize = Math.max(maxInputSize, getMaxInputSize(streamFormat));
        Log.d(TAG, "Stream Foramt = " + streamFormat);
      }
    }

    if (haveUnknownDimensions) {
      com.branovex.media3.common.util.Log.w(TAG, "Resolutions unknown. Codec max resolution: " + maxWidth + "x" + maxHeight);
      // When sizes are unknown, a larger standard size with the same aspect ratio is tried and the
      // input size is recomputed for it.
      Point codecMaxSize = getCodecMaxSize(format);
      if (codecMaxSize != null) {
        maxWidth = Math.max(maxWidth, codecMaxSize.x);
        maxHeight = Math.max(maxHeight, codecMaxSize.y);
        maxInputSize =
                Math.max(
                        maxInputSize, getCodecMaxInputSize(format.sampleMimeType, maxWidth, maxHeight));
        Log.w(
                TAG,
                "Codec max resolution adjusted to: " + maxWidth + "x" + maxHeight);
      }
    }

    return new CodecMaxValues(maxWidth, maxHeight, maxInputSize);
  }

  /**
   * Returns a maximum video size to use when configuring a codec for {@code format} in a way that
   * will allow possible adaptation to other compatible formats that are expected to have the same
   * aspect ratio, but whose sizes are unknown.
   *
   * @param format The format for which the codec is being configured.
   * @return The maximum video size to use, or null if the size of {@code format} should be used.
   */
  private static Point getCodecMaxSize(Format format) {
    // For example, 1280x720 gives a ratio of 0.5625, so 1920 pairs with 1080. Rounding to
    // multiples of 16 gives 1920x1088, which is returned if 2088960 pixels fits the decodable
    // limit.
    boolean isVerticalVideo = format.height > format.width;
    int formatLongEdgePx = isVerticalVideo ? format.height : format.width;
    int formatShortEdgePx = isVerticalVideo ? format.width : format.height;
    float aspectRatio = (float) formatShortEdgePx / formatLongEdgePx;
    for (int longEdgePx : STANDARD_LONG_EDGE_VIDEO_PX) {
      int shortEdgePx = (int) (longEdgePx * aspectRatio);
      // The list runs largest first, so once a candidate is not larger on both edges, no later one
      // is, and null is returned.
      if (longEdgePx <= formatLongEdgePx || shortEdgePx <= formatShortEdgePx) {
        // Don't return a size not larger than the format for which the codec is being configured.
        return null;
      } else {
        // Return the largest size that's supported by the device.
        try {
          longEdgePx = Util.ceilDivide(longEdgePx, 16) * 16;
          shortEdgePx = Util.ceilDivide(shortEdgePx, 16) * 16;
          // Every candidate is checked against the device's largest decodable H.264 frame,
          // whatever the format's own mime type.
          if (longEdgePx * shortEdgePx <= MediaCodecUtil.maxH264DecodableFrameSize()) {
            return new Point(isVerticalVideo ? shortEdgePx : longEdgePx,
                    isVerticalVideo ? longEdgePx : shortEdgePx);
          }
        } catch (MediaCodecUtil.DecoderQueryException e) {
          // A failed decoder query gives null, which keeps the sizes already found.
          return null;
        }
      }
    }
    return null;
  }

  private static int getMaxInputSize(Format format) {
    // For example, a declared max of 50000 with initialization entries of 30 and 10 bytes gives
    // 50040.
    if (format.maxInputSize != Format.NO_VALUE) {
      // The format defines an explicit maximum input size. Add the total size of initialization
      // data buffers, as they may need to be queued in the same input buffer as the largest sample.
      int totalInitializationDataSize = 0;
      int initializationDataCount = format.initializationData.size();
      for (int i = 0; i < initializationDataCount; i++) {
        totalInitializationDataSize += format.initializationData.get(i).length;
      }
      return format.maxInputSize + totalInitializationDataSize;
    } else {
      // Calculated maximum input sizes are overestimates, so it's not necessary to add the size of
      // initialization data.
      return getCodecMaxInputSize(format.sampleMimeType, format.width, format.height);
    }
  }

  private static int getCodecMaxInputSize(String sampleMimeType, int width, int height) {
    // Any unknown dimension gives NO_VALUE, which callers treat as undetermined.
    if (width == Format.NO_VALUE || height == Format.NO_VALUE) {
      // We can't infer a maximum input size without video dimensions.
      return Format.NO_VALUE;
    }
    int maxPixels;
    int minCompressionRatio;
    // The result is maxPixels*3/(2*ratio): 1.5 bytes per pixel for 4:2:0, divided by the
    // compression ratio. For example, H.265 at 1920x1080 gives 2073600*3/8 = 777600.
    switch (sampleMimeType) {
      case MimeTypes.VIDEO_H263:
      case MimeTypes.VIDEO_MP4V:
        maxPixels = width * height;
        minCompressionRatio = 2;
        break;
      case MimeTypes.VIDEO_H264:
        // H.264 rounds each dimension up to whole 16-pixel macroblocks; for example, a height of
        // 1080 becomes 68 blocks, or 1088 pixels.
        maxPixels = Util.ceilDivide(width, 16) * Util.ceilDivide(height, 16) * 16 * 16;
        minCompressionRatio = 2;
        break;
      case MimeTypes.VIDEO_VP8:
        maxPixels = width * height;
        minCompressionRatio = 2;
        break;
      case MimeTypes.VIDEO_H265:
      case MimeTypes.VIDEO_VP9:
        maxPixels = width * height;
        minCompressionRatio = 4;
        break;
      default:
        // Leave the default max input size.
        return Format.NO_VALUE;
    }
    // Estimate the maximum input size assuming three channel 4:2:0 subsampled input frames.
    return (maxPixels * 3) / (2 * minCompressionRatio);
  }

  /** Stores the maximum values expected to be used when decoding a format. */
  protected static final class CodecMaxValues {

    /**
     * Width and height include any widening to a standard size; inputSize may be NO_VALUE.
     */
    public final int width;
    public final int height;
    public final int inputSize;

    public CodecMaxValues(int width, int height, int inputSize) {
      this.width = width;
      this.height = height;
      this.inputSize = inputSize;
    }
  }
}
