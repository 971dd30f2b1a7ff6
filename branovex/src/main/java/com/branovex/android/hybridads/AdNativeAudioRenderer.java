/*
 * Sends compressed ad audio samples to a remote tuner player service instead of decoding them
 * locally. The constructor allocates a named shared-memory input buffer and registers it with the
 * service. render() reads the stream format once, configures the service with that format and the
 * ad surface, and then reports each sample read into shared memory by its size and timestamp. A
 * zero-size report marks end of stream; it is sent once per stream until onStreamChanged clears
 * the flag. The playback position is queried from the service, and the shared memory is freed in
 * onRelease.
 */
package com.branovex.android.hybridads;

import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.hybridads.ui.HybridAdView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.tunerhal.aidl.IPlayerService;
import com.branovex.android.tunerhal.aidl.ServiceParameters;
import com.branovex.android.tunerhal.aidl.dvb.ByteArray;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.audio.AudioProcessor;
import com.branovex.media3.decoder.CryptoConfig;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.audio.AudioRendererEventListener;
import com.branovex.media3.exoplayer.audio.DecoderAudioRenderer;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;

import java.util.ArrayList;
import java.util.List;

public class AdNativeAudioRenderer extends DecoderAudioRenderer<AdNativeAudioDecoder> {

    private static final String TAG = "AdNativeAudioRenderer";
    private AdNativeDecoder decoder = null;
    private long currentPositionUs;
    private final IPlayerService tunerhalPlayerService;
    /**
     * Shared-memory buffer registered with the remote service; every sample is read into this one
     * buffer, and the service is told its size.
     */
    private DecoderInputBuffer inputBuffer;
    /**
     * Carries flags only, no sample data; it is used to read the format and to check for the
     * end-of-stream flag.
     */
    private final DecoderInputBuffer flagsOnlyBuffer;
    private final PlayerConfig playerConfig;
    private final int playerServiceInstance;
    private final long splicePts;
    private final long adDuration;
    @Nullable
    private Format inputFormat;
    private boolean inputEndOfStream;
    private HybridAdView hybridAdView;


    public AdNativeAudioRenderer(
            AdNativeDecoder decoder,
            IPlayerService tunerhalPlayerService,
            boolean enableSharedMem,
            int audioMemorySize,
            @Nullable Handler eventHandler,
            PlayerConfig playerConfig,
            @Nullable AudioRendererEventListener eventListener,
            int playerServiceInstance,
            long splicePts,
            long adDuration,
            HybridAdView hybridAdView) throws BranovexPlayerException {

        super(eventHandler, eventListener, new AudioProcessor[0]);
        this.flagsOnlyBuffer = DecoderInputBuffer.newNoDataInstance();
        this.decoder = decoder;
        this.tunerhalPlayerService = tunerhalPlayerService;
        this.playerConfig = playerConfig;
        // Multiplying before dividing keeps integer precision: for example 900 becomes 90000 / 9 =
        // 10000. Inputs above Long.MAX_VALUE / 100 overflow during the multiplication.
        this.splicePts = (splicePts * 100) / 9;
        this.adDuration = (adDuration * 100) / 9;
        this.playerServiceInstance = playerServiceInstance;
        this.hybridAdView = hybridAdView;

        // The service must know the region before any sample is signalled, which is why the region
        // is registered during construction.
        inputBuffer = DecoderInputBuffer.newSharedMemoryInstance("decoderSharedMemAudio", audioMemorySize);
        try {
            tunerhalPlayerService.setAudioSharedMemory(playerServiceInstance, inputBuffer.shmemRegion);

        } catch (RemoteException e) {
            // A failed registration aborts construction, so a renderer never exists without its
            // shared memory registered.
            throw new BranovexPlayerException(2, 2, e.getMessage(), e);
        }
        this.inputEndOfStream = false; /* set once end of stream has been signalled to the remote service */
        Log.d(TAG, "Constructor Called");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected int supportsFormatInternal(Format format) {
        // Reports the same support value for every format, so this check never tells formats
        // apart.
        Log.d(TAG, "Called supports Format Internal");
        return 52;
    }

    @Override
    protected AdNativeAudioDecoder createDecoder(Format format, @Nullable CryptoConfig cryptoConfig) {
        // The decoder pools are 16 input and 16 output buffers with a 1024-byte initial input
        // size; neither the format nor the crypto config is consulted.
        return new AdNativeAudioDecoder(16, 16, 1024);
    }


    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        // Clearing the flag before the base call lets the new stream send its own end-of-stream
        // signal.
        inputEndOfStream = false;
        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    @NonNull
    @Override
    protected Format getOutputFormat(@NonNull AdNativeAudioDecoder decoder) {
        // Relies on render() having already read inputFormat, and the assert is only checked when
        // assertions are enabled. The output is described as 16-bit PCM with the input's channel
        // count and sample rate.
        assert inputFormat != null;
        return new Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setChannelCount(inputFormat.channelCount)
                .setSampleRate(inputFormat.sampleRate)
                .setPcmEncoding(C.ENCODING_PCM_16BIT)
                .build();
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        Log.d(TAG, "Audio OnStarted Called!!");
    }

    @Override
    public boolean isReady() {
        // Always ready, so the player never waits on this renderer for buffering.
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {


        FormatHolder formatHolder = getFormatHolder();
        // The format is read only until one arrives. After that, this block is skipped on every
        // call.
        if (inputFormat == null) {
            flagsOnlyBuffer.clear();
            //auto fill in the given formatholder - important to know the codec kind
            int result = readSource(formatHolder, flagsOnlyBuffer, SampleStream.FLAG_REQUIRE_FORMAT);
            if (result == C.RESULT_FORMAT_READ) {
                // The base class is told of the format first. Then the service receives the ad
                // surface, the MIME type, sample rate, channel count, initialization data and max
                // input size.
                onInputFormatChanged(formatHolder);
                this.inputFormat = formatHolder.format;

                Log.d(TAG, "read format:" + inputFormat.toString());
                try {
                    this.tunerhalPlayerService.configureAdAudio(playerServiceInstance,
                            this.hybridAdView.getAdSurface(),
                            inputFormat.sampleMimeType,
                            inputFormat.sampleRate,
                            inputFormat.channelCount,
                            getParceleableByteArray(inputFormat.initializationData),
                            inputFormat.maxInputSize);
                } catch (RemoteException e) {
                    // Remote failures surface as renderer playback errors with an unspecified
                    // error code.
                    throw ExoPlaybackException.createForRenderer(e, getName(), 0, null, 0, false, PlaybackException.ERROR_CODE_UNSPECIFIED);
                }
            }
        }

        // Before the renderer is started only the format is read; no samples are taken from the
        // stream.
        if (getState() != STATE_STARTED) {
            return;
        }

        // feed the decoder
        int result = readSource(formatHolder, inputBuffer, 0);
        if (result == C.RESULT_BUFFER_READ) {
            try {
                if (inputBuffer.data != null){
                    // Once flipped, the data limit is the sample's byte count, so a 512-byte frame
                    // is signalled as size 512 with its timeUs. The buffer is then unmapped,
                    // cleared and its data dropped before the next read.
                    inputBuffer.flip();
                    int size = inputBuffer.data.limit();
                    tunerhalPlayerService.signalAdAudioBufferReady(playerServiceInstance, 0, 0, size, inputBuffer.timeUs);
                    inputBuffer.unmapByteBuffer();
                    inputBuffer.clear();
                    inputBuffer.data = null;
                }
            } catch (RemoteException e) {
                throw ExoPlaybackException.createForRenderer(e, getName(), 0, null, 0, false, PlaybackException.ERROR_CODE_UNSPECIFIED);
            }
        }
        else if (result == C.RESULT_NOTHING_READ) {
            // Nothing available yet, try again on the next render call
            return;
        }
        else {
            // Any other result, such as a format read, leaves no sample to signal. The buffer is
            // reset the same way, and it is unmapped only if it is shared memory.
            if (inputBuffer.isSharedMemoryBuffer()) {
                inputBuffer.unmapByteBuffer();
            }
            inputBuffer.data = null;
            inputBuffer.clear();
        }

        // Once the end of stream has been signalled, this check is skipped until onStreamChanged
        // clears the flag.
        if (!inputEndOfStream) {
            // we are still reading
            // need to check for EOS; a peek, so the next sample stays in the stream
            result = readSource(formatHolder, flagsOnlyBuffer, SampleStream.FLAG_PEEK | SampleStream.FLAG_OMIT_SAMPLE_DATA);
            if (result == C.RESULT_BUFFER_READ && flagsOnlyBuffer.isEndOfStream()) {
                Log.d(TAG, "End of stream");
                try {
                    // A report with size 0 and timestamp 0 tells the service the stream ended, and
                    // setting inputEndOfStream stops it being sent twice.
                    tunerhalPlayerService.signalAdAudioBufferReady(playerServiceInstance, 0, 0, 0, 0);
                } catch (RemoteException e) {
                    throw ExoPlaybackException.createForRenderer(e, getName(), 0, null, 0, false, PlaybackException.ERROR_CODE_UNSPECIFIED);
                }
                inputEndOfStream = true;
            }
        }
    }

    @Override
    public long getPositionUs() {
        // The service is queried for the ad's position only while the renderer is started, the ad
        // view says the ad has started and a format is known. Otherwise, or if the remote call
        // fails, 0 is returned.
        long currentPositionUs = 0;
        if (getState() == Renderer.STATE_STARTED && this.hybridAdView.isAdStarted() && this.inputFormat != null ){
            try {
                currentPositionUs = tunerhalPlayerService.getPosition(this.playerServiceInstance , ServiceParameters.CONTENT_TYPE_AD);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to get Position from Remote Service -" + e.getMessage());
            }

            return currentPositionUs;
        }
        Log.d(TAG, "currentPositionUs in Audio Renderer - Ad= " + currentPositionUs + " state =  " + getState());
        return currentPositionUs;

    }

    @Override
    protected void onRelease() {
        Log.d(TAG, "onRelease called");
        // The shared region is freed before the base class handles the release; a stop (pause)
        // keeps it, as it is registered with the service only once.
        if (inputBuffer.isSharedMemoryBuffer()) {
            inputBuffer.releaseSharedMemoryBuffer();
        }
        super.onRelease();
    }


    /**
     * Wraps each initialization-data array, in order, in a ByteArray for the remote call; an empty
     * list yields an empty list.
     */
    private List<ByteArray> getParceleableByteArray(List<byte[]> initialData) {
        final List<ByteArray> parcel = new ArrayList<>(initialData.size());
        for (int index = 0; index < initialData.size(); index++) {
            parcel.add(ByteArray.builder().setBytes(initialData.get(index)).build());
        }
        return parcel;
    }
}
