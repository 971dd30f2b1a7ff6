package com.branovex.media3.exoplayer.source.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.IPTVComponent;
import com.branovex.android.player.IPTVPlugin;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.analytics.IptvAnalyticsListener;
import com.branovex.testing.Idle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** IPTV: a transport stream made here is sent over UDP on 127.0.0.1 and played through IPTVPlugin. */
@RunWith(RobolectricTestRunner.class)
public class IptvPlaybackTest {

    /**
     * The PAT that run sends on PID 0 points at PMT_PID, and the PMT lists the video and audio
     * PIDs, so the demuxer finds the streams through these values.
     */
    static final int PMT_PID = 0x100;
    static final int VIDEO_PID = 0x101;
    static final int AUDIO_PID = 0x102;

    /**
     * A stream of PAT, PMT (H.264 video, MPEG audio in English) and PES packets, sent until
     * stopped; with rtp, each datagram gets an RTP header and every tenth sequence number is skipped.
     */
    static final class TsSender extends Thread {
        final int port;
        final boolean rtp;
        /**
         * volatile so that the test thread's stop = true is seen by the loop in run without
         * further synchronisation.
         */
        volatile boolean stop;
        /**
         * One 4-bit continuity counter per PID. Indexing by the 13-bit PID means 0x2000 slots
         * cover every PID; packet() bumps the slot and keeps only its low four bits.
         */
        final int[] continuity = new int[0x2000];

        TsSender(int port, boolean rtp) {
            this.port = port;
            this.rtp = rtp;
            // A daemon thread cannot keep the JVM alive if it is left running; tearDown still
            // stops it and joins it.
            setDaemon(true);
        }

        @Override
        public void run() {
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress local = InetAddress.getLoopbackAddress();
                for (int frame = 0; !stop; frame++) {
                    ByteArrayOutputStream datagram = new ByteArrayOutputStream();
                    if (rtp) {
                        // One sequence value is skipped every ten frames: frames 0 to 9 send 0 to
                        // 9, frame 10 sends 11 and frame 20 sends 22. The receiver therefore sees
                        // a gap of one packet in every ten, and the RTP test expects its first
                        // loss report to be 1. The number goes big-endian into bytes 2 and 3 of
                        // the 12-byte header.
                        int sequence = frame + frame / 10;
                        datagram.write(new byte[] {(byte) 0x80, 33, (byte) (sequence >> 8), (byte) sequence,
                                0, 0, 0, 0, 0, 0, 0, 1});
                    }
                    // PAT and PMT are repeated every tenth frame, together with the IDR slice
                    // flagged for random access, so a receiver that joins mid-stream can start
                    // within ten frames.
                    if (frame % 10 == 0) {
                        datagram.write(section(0, pat()));
                        datagram.write(section(PMT_PID, pmt()));
                    }
                    // PTS runs on the 90 kHz clock. It starts at 90_000, which is one second, and
                    // steps by 3600 ticks, which is 40 ms and matches the sleep below, so
                    // timestamps advance at real-time pace.
                    long pts = 90_000 + frame * 3600L;
                    // H.264: an IDR slice every 10 frames, else a non-IDR slice.
                    byte[] nal = {0, 0, 0, 1, (byte) (frame % 10 == 0 ? 0x65 : 0x41), (byte) 0x88, 0x40, 0x10};
                    datagram.write(pes(VIDEO_PID, 0xE0, pts, nal, frame % 10 == 0));
                    // An MPEG-1 layer III frame header (128 kbit/s, 44.1 kHz) with a little data.
                    datagram.write(pes(AUDIO_PID, 0xC0, pts, new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 0, 0, 0, 0}, false));
                    byte[] bytes = datagram.toByteArray();
                    socket.send(new DatagramPacket(bytes, bytes.length, local, port));
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                // Once stop is set, an exception from the socket or from sleep is ignored; before
                // that, it is rethrown as an AssertionError on this sender thread.
                if (!stop) {
                    throw new AssertionError(e);
                }
            }
        }

        byte[] pat() {
            return new byte[] {0x00, 0, 0, 0x00, 0x01, (byte) 0xC1, 0, 0, 0x00, 0x01,
                    (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID};
        }

        byte[] pmt() {
            return new byte[] {0x02, 0, 0, 0x00, 0x01, (byte) 0xC1, 0, 0,
                    (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                    0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                    0x03, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 6,
                    0x0A, 4, 'e', 'n', 'g', 0};
        }

        /** One TS packet with a PSI section (section length and CRC filled in here). */
        byte[] section(int pid, byte[] table) {
            // The section length counts the bytes after the three-byte header plus the four CRC
            // bytes; the 12-byte PAT gives 12 - 3 + 4 = 13. The length's high bits are ORed into
            // table[1] below fixed top bits, and the low byte goes into table[2].
            int length = table.length - 3 + 4;
            table[1] = (byte) (0xB0 | length >> 8);
            table[2] = (byte) length;
            // The CRC covers the table after the length bytes are written, so those two writes
            // have to come first.
            int crc = crc32(table);
            // Byte 0 stays zero as the pointer field, so the section starts right after it. The
            // table follows, then the CRC, most significant byte first.
            byte[] payload = new byte[1 + table.length + 4];
            System.arraycopy(table, 0, payload, 1, table.length);
            for (int i = 0; i < 4; i++) {
                payload[1 + table.length + i] = (byte) (crc >> (24 - 8 * i));
            }
            return packet(pid, payload, false, (byte) 0xFF);
        }

        /** One TS packet holding a whole PES packet with a PTS. */
        byte[] pes(int pid, int streamId, long pts, byte[] data, boolean randomAccess) {
            // 14 header bytes: the start code prefix 00 00 01, the stream id, a 2-byte length, two
            // flag bytes, a header data length of 5, and then the five PTS bytes.
            byte[] payload = new byte[14 + data.length];
            payload[2] = 1;
            payload[3] = (byte) streamId;
            // The PES length counts everything after the length field: three header bytes, five
            // PTS bytes and the data. The 8-byte NAL or audio data used here gives 16.
            int pesLength = 8 + data.length;
            payload[4] = (byte) (pesLength >> 8);
            payload[5] = (byte) pesLength;
            payload[6] = (byte) 0x80;
            payload[7] = (byte) 0x80;
            payload[8] = 5;
            // The 33-bit PTS is split over five bytes as groups of 3, 15 and 15 bits, each
            // followed by a marker bit set to 1. The shifts by 29, 22, 14 and 7 and the final left
            // shift by 1 move each group into place.
            payload[9] = (byte) (0x21 | (pts >> 29) & 0x0E);
            payload[10] = (byte) (pts >> 22);
            payload[11] = (byte) (0x01 | (pts >> 14) & 0xFE);
            payload[12] = (byte) (pts >> 7);
            payload[13] = (byte) (0x01 | (pts << 1) & 0xFE);
            System.arraycopy(data, 0, payload, 14, data.length);
            return packet(pid, payload, randomAccess, (byte) 0);
        }

        /** A TS packet; a short payload is preceded by adaptation field stuffing. */
        byte[] packet(int pid, byte[] payload, boolean randomAccess, byte unusedFill) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) (0x40 | pid >> 8);
            packet[2] = (byte) pid;
            // Every payload built in this class is under 184 bytes, so the gap before it becomes
            // an adaptation field whose length byte holds stuffing - 1. A 22-byte PES payload
            // gives stuffing 162 and a length byte of 161.
            int stuffing = 184 - payload.length;
            // After the 0x47 sync byte, the header sets payload-unit-start with the PID's high
            // bits, then the low PID byte, then adaptation-plus-payload control with this PID's
            // continuity counter, which is then advanced.
            packet[3] = (byte) (0x30 | continuity[pid]++ & 0x0F);
            packet[4] = (byte) (stuffing - 1);
            if (stuffing > 1) {
                // Only the IDR video packets ask for the random-access flag. The field bytes from
                // 6 up to the payload are 0xFF stuffing.
                packet[5] = (byte) (randomAccess ? 0x40 : 0);
                for (int i = 6; i < 4 + stuffing; i++) {
                    packet[i] = (byte) 0xFF;
                }
            }
            // The payload starts at 4 + stuffing and so ends exactly at byte 188.
            System.arraycopy(payload, 0, packet, 4 + stuffing, payload.length);
            return packet;
        }

        /** CRC-32/MPEG-2 of PSI sections. */
        static int crc32(byte[] data) {
            // Bitwise, most significant bit first: the register starts at all ones, each byte is
            // XORed into its top eight bits and shifted out through the polynomial, and the result
            // is returned without a final inversion.
            int crc = 0xFFFFFFFF;
            for (byte b : data) {
                crc ^= (b & 0xFF) << 24;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
                }
            }
            return crc;
        }
    }

    /**
     * Fatal errors from the controller. The tests wait for either playback or an error, so a
     * failure shows up as an assertion on this list rather than as a wait that never ends.
     */
    final List<BranovexPlayerException> errors = new ArrayList<>();
    /**
     * registries and savedContents are parallel lists: entry i of savedContents is the copy of the
     * live object at entry i of registries.
     */
    final List<Object> registries = new ArrayList<>();
    final List<Object> savedContents = new ArrayList<>();
    PlayerController controller;
    TsSender sender;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"trackRendererPlugins", "playerPlugins", "playerControllerPlugins", "pluginRegistry"}) {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            Object registry = field.get(null);
            registries.add(registry);
            // Maps and other collections are copied shallowly into new containers, so tearDown can
            // clear each live registry and refill it with these entries.
            savedContents.add(registry instanceof Map ? new java.util.HashMap<>((Map<?, ?>) registry) : new ArrayList<>((Collection<?>) registry));
        }
        PlayerSDK.register(new IPTVPlugin());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(BranovexPlayerException ex) {
                errors.add(ex);
            }
        });
    }

    @After
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tearDown() throws Exception {
        controller.release();
        if (sender != null) {
            // The sender stops at its next loop check; each frame sleeps 40 ms, so join waits
            // about one frame.
            sender.stop = true;
            sender.join();
        }
        SdkTestSupport.reset();
        // Registries are refilled in place, because the static fields still refer to the same
        // objects that were snapshotted.
        for (int i = 0; i < registries.size(); i++) {
            Object registry = registries.get(i);
            if (registry instanceof Map) {
                ((Map) registry).clear();
                ((Map) registry).putAll((Map) savedContents.get(i));
            } else {
                ((Collection) registry).clear();
                ((Collection) registry).addAll((Collection) savedContents.get(i));
            }
        }
    }

    static int freeUdpPort() throws Exception {
        // Binding port 0 on loopback makes the system pick a free port. The socket is closed on
        // return so the player can bind that port number.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void udpTransportStreamReportsItsTracksAndPlays() throws Exception {
        int port = freeUdpPort();
        sender = new TsSender(port, false);
        sender.start();
        controller.open(new PlayerConfig.Builder("udp://127.0.0.1:" + port).get());

        // Waiting for either condition lets the next assertion print any error instead of waiting
        // for a Playing state that would never come.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !errors.isEmpty());
        assertEquals(List.of(), errors);
        // The stream carries one H.264 video stream and one audio stream whose PMT entry carries
        // the language, and it never ends, so the player reports it as live.
        assertEquals(1, controller.getVideoQualities().size());
        List<AudioTrack> audio = controller.getAudioTracks();
        assertEquals(1, audio.size());
        assertEquals("eng", audio.get(0).getLanguage());
        assertTrue(controller.isLive());
    }

    @Test
    public void rtpHeadersAreRemovedAndLostPacketsReportedToTheIptvComponentsDispatcher() throws Exception {
        List<Long> lost = new ArrayList<>();
        IptvAnalyticsListener.EventDispatcher dispatcher = new IptvAnalyticsListener.EventDispatcher();
        dispatcher.addListener(new Handler(Looper.getMainLooper()), new IptvAnalyticsListener() {
            @Override
            public void onIptvPacketsLost(long lostPacketCount) {
                lost.add(lostPacketCount);
            }
        });
        // The dispatcher is installed on the IPTV component before open, so losses during this
        // playback reach the listener above.
        controller.getComponent(IPTVComponent.class).setEventDispatcher(dispatcher);
        int port = freeUdpPort();
        sender = new TsSender(port, true);
        sender.start();
        controller.open(new PlayerConfig.Builder("rtp://127.0.0.1:" + port).get());

        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing && !lost.isEmpty() || !errors.isEmpty());
        assertEquals(List.of(), errors);
        assertEquals(1, controller.getAudioTracks().size());
        // The first report is the single packet skipped at sequence 10.
        assertEquals(Long.valueOf(1), lost.get(0));
    }

    @Test
    public void aReorderedRtpPacketIsNotCountedAsLostTwice() throws Exception {
        List<Long> lost = new ArrayList<>();
        IptvAnalyticsListener.EventDispatcher dispatcher = new IptvAnalyticsListener.EventDispatcher();
        dispatcher.addListener(new Handler(Looper.getMainLooper()), new IptvAnalyticsListener() {
            @Override
            public void onIptvPacketsLost(long lostPacketCount) {
                lost.add(lostPacketCount);
            }
        });
        IptvDataSource source = new IptvDataSource(RuntimeEnvironment.getApplication(), null, 10, 1480, 0, 5000);
        source.addAnalyticsListner(dispatcher);
        int port = freeUdpPort();
        source.open(new DataSpec(Uri.parse("rtp://127.0.0.1:" + port)));
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sequence 1 arrives after 2. The jump from 0 to 2 counts as one lost packet, and the
            // late 1 must not add a second report, so the list has to hold exactly one 1.
            for (int sequence : new int[] {0, 2, 1, 3}) {
                // Each datagram is a 12-byte RTP header with only the first byte and the low
                // sequence byte set, followed by a 188-byte TS packet that holds only its sync
                // byte.
                byte[] datagram = new byte[12 + 188];
                datagram[0] = (byte) 0x80;
                datagram[3] = (byte) sequence;
                datagram[12] = 0x47;
                socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
            }
        }
        for (int i = 0; i < 4; i++) {
            // Each read returns 188 bytes, which is the TS packet without its 12-byte RTP header.
            assertEquals(188, source.read(new byte[188], 0, 188));
        }
        source.close();
        // Loss events are delivered through a Handler on the main looper, so that looper is idled
        // before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1L), lost);
    }

    @Test
    public void silentStreamEndsInAReceptionTimeout() throws Exception {
        // Nothing is ever sent to this port, so with a 100 ms read timeout the reception fails
        // quickly.
        NetworkConfiguration network = new NetworkConfiguration.Builder().readTimeoutMs(100).get();
        controller.open(new PlayerConfig.Builder("udp://127.0.0.1:" + freeUdpPort()).networkConfiguration(network).get());

        Idle.until(() -> !errors.isEmpty());
        // The timeout may be the direct cause or one level deeper. The assertion message prints
        // the cause so a failure shows what was thrown instead.
        assertTrue(String.valueOf(errors.get(0).getCause()), errors.get(0).getCause() instanceof SocketTimeoutException
                || errors.get(0).getCause().getCause() instanceof SocketTimeoutException);
    }
}
