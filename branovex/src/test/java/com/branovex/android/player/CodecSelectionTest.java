/*
 * Verifies how a configured decoder name narrows the player's choice of decoders. setUp registers
 * two H.264 decoders and one AAC decoder with ShadowMediaCodecList and then creates the SDK, the
 * server and the player. Each test opens the DASH VOD stream with a config and reads the decoder
 * lists from the controller's DefaultMediaCodecSelector. tearDown resets the shadow codec list so
 * the registered codecs do not leak into other tests.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.branovex.android.SdkTestSupport;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodecSelectionTest {

    private LocalServer server;
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        // The codecs are added before the SDK and the player are created, so any codec list read
        // during their setup already contains them.
        for (String name : new String[]{"dec.avc.a", "dec.avc.b"}) {
            addDecoder(name, MimeTypes.VIDEO_H264);
        }
        addDecoder("dec.aac", MimeTypes.AUDIO_AAC);
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD);
        controller = new PlayerView(RuntimeEnvironment.getApplication()).getPlayerController();
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SdkTestSupport.reset();
        ShadowMediaCodecList.reset();
    }

    @Test
    public void theConfiguredDecoderIsTheOnlyOneOfferedForItsType() throws Exception {
        // The secure variant's name falls back to the decoder without the suffix.
        open(new PlayerConfig.Builder(server.url("/a.mpd")).videoCodec("dec.avc.b.secure"));

        // dec.avc.a is registered but absent from the result, so the configured name filters the
        // list rather than reordering it.
        assertEquals(List.of("dec.avc.b"), decoders(MimeTypes.VIDEO_H264));
        // AAC has no configured decoder and keeps its only registered one.
        assertEquals(List.of("dec.aac"), decoders(MimeTypes.AUDIO_AAC));
    }

    @Test
    public void theVideoDecoderNameWinsOverAnEntryForTheMimeType() throws Exception {
        ArrayList<com.branovex.android.player.MediaCodecInfo> infos = new ArrayList<>();
        infos.add(new com.branovex.android.player.MediaCodecInfo(MimeTypes.VIDEO_H264, "dec.avc.b"));
        // The mediaCodecInfos entry maps H.264 to dec.avc.b while videoCodec names dec.avc.a, so
        // the two settings conflict.
        open(new PlayerConfig.Builder(server.url("/a.mpd")).mediaCodecInfos(infos).videoCodec("dec.avc.a"));

        assertEquals(List.of("dec.avc.a"), decoders(MimeTypes.VIDEO_H264));
    }

    private void open(PlayerConfig.Builder builder) {
        controller.open(builder.get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
    }

    private List<String> decoders(String mimeType) throws Exception {
        Format format = new Format.Builder().setSampleMimeType(mimeType).build();
        List<String> names = new ArrayList<>();
        // The cast expects the controller's selector to be DefaultMediaCodecSelector; any other
        // selector would throw ClassCastException.
        for (MediaCodecInfo info : ((DefaultMediaCodecSelector) controller.getMediaCodecSelector())
                .getDecoderInfos(format, false, false)) {
            names.add(info.name);
        }
        return names;
    }

    private static void addDecoder(String name, String mimeType) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
        // Empty profile levels and colour formats give a decoder that is matched only by its MIME
        // type.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(mediaFormat)
                        .setProfileLevels(new CodecProfileLevel[0])
                        .setColorFormats(new int[0])
                        .build())
                .build());
    }
}
