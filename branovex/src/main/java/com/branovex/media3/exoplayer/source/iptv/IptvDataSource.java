/*
 * Reads an IPTV transport stream sent over UDP, plain or in RTP packets, from a udp:// or rtp://
 * URI such as udp://@239.1.1.1:5000 (multicast) or udp://127.0.0.1:5000 (unicast, received on the
 * port). A receiver thread puts each datagram's payload into a queue of at most
 * rtpQueueSizeInPackets packets, dropping the oldest when it is full; read() takes them in order
 * and fails when nothing arrives within the socket read timeout. RTP headers are removed and gaps
 * in their sequence numbers are counted as lost packets. A String in the DataSpec's customData
 * names the network interface (for example "eth0") to join the multicast group on. Any other URI
 * is read through the base data source. Reception counts, losses and errors go to the analytics
 * dispatchers; while a multicast group is joined a Wi-Fi multicast lock is held.
 */
package com.branovex.media3.exoplayer.source.iptv;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.analytics.IptvAnalyticsListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Works in one of two modes chosen by open. For schemes other than udp and rtp it hands every call
 * to the base source while baseOpened is set. For udp and rtp, open binds a socket and starts a
 * daemon receiver thread running receiveLoop, and read drains the packets that thread queues. The
 * two threads share queue, closed, receiveError and the report counters, the counters under this
 * object's lock. close undoes what open set up: it closes the socket, leaves any group, releases
 * the Wi-Fi lock and stops the receiver thread.
 */
public final class IptvDataSource implements DataSource {

    private static final String TAG = "IptvDataSource";
    private static final String SCHEME_UDP = "udp";
    private static final String SCHEME_RTP = "rtp";
    /**
     * Value the two top bits of an RTP packet's first byte must hold.
     */
    private static final int RTP_VERSION = 2;
    /**
     * Fixed RTP header length in bytes, before any CSRC entries or header extension.
     */
    private static final int RTP_HEADER_SIZE = 12;
    /**
     * A datagram whose first byte equals this is taken as raw TS even if its top bits would also
     * match RTP.
     */
    private static final int TS_SYNC_BYTE = 0x47;
    /**
     * Received packets are reported to the analytics dispatchers in batches of this many.
     */
    private static final int PACKET_REPORT_INTERVAL = 1000;

    private final Context context;
    private final DataSource baseDataSource;
    /**
     * Capacity of the packet queue; never less than one.
     */
    private final int rtpQueueSizeInPackets;
    /**
     * Receive buffer per datagram, at least 200 bytes (a 12-byte RTP header plus one 188-byte TS
     * packet); DatagramSocket.receive cuts longer datagrams to this length.
     */
    private final int packetSize;
    /**
     * SO_RCVBUF asked of the socket; zero or less keeps the system default.
     */
    private final int receiveBufferSize;
    /**
     * How long read waits on the queue before failing; zero makes poll return at once, so read
     * then fails whenever the queue is empty.
     */
    private final int socketReadTimeoutMillis;
    /**
     * Told of udp/rtp transfers here; each one is also added to the base source so it hears that
     * source's transfers.
     */
    private final List<TransferListener> transferListeners = new CopyOnWriteArrayList<>();
    private final List<IptvAnalyticsListener.EventDispatcher> dispatchers = new CopyOnWriteArrayList<>();

    /**
     * Spec of the open udp/rtp transfer; null when none is open.
     */
    @Nullable private DataSpec dataSpec;
    @Nullable private Uri uri;
    /**
     * True while the base data source is the one open.
     */
    private boolean baseOpened;
    /**
     * Set by openSocket before binding, so a failed bind or join still leaves the socket for
     * closeSocket to close.
     */
    @Nullable private DatagramSocket socket;
    /**
     * Group and interface actually joined, kept so closeSocket leaves the same ones.
     */
    @Nullable private InetSocketAddress joinedGroup;
    @Nullable private NetworkInterface joinedInterface;
    @Nullable private WifiManager.MulticastLock multicastLock;
    /**
     * Payloads passed from the receiver thread to read; null when not open, which read takes as
     * end of input.
     */
    @Nullable private ArrayBlockingQueue<byte[]> queue;
    @Nullable private Thread receiver;
    /**
     * Set by the receiver thread when receive fails while still open; read throws it only after
     * the queued packets are used up.
     */
    @Nullable private volatile IOException receiveError;
    /**
     * Set by close; ends the receiver loop and makes read return end of input.
     */
    private volatile boolean closed;

    /**
     * Packet that read is part-way through and how many of its bytes are already handed out; used
     * by the reading thread only.
     */
    @Nullable private byte[] currentPacket;
    private int currentOffset;

    private boolean rtpScheme;
    /**
     * Next RTP sequence number expected, 0 to 65535, or -1 until the first RTP packet after open.
     */
    private int expectedSequence = -1;
    /**
     * Counted since the last report and guarded by this: the receiver thread adds to them and
     * close flushes them.
     */
    private long packetsSinceReport;
    private long bytesSinceReport;

    public IptvDataSource(Context context, DataSource baseDataSource, int rtpQueueSizeInPackets,
                          int packetSize, int receiveBufferSize, int socketReadTimeoutMillis) {
        this.context = context;
        this.baseDataSource = baseDataSource;
        this.rtpQueueSizeInPackets = Math.max(1, rtpQueueSizeInPackets);
        // For example a packetSize of 100 becomes 200.
        this.packetSize = Math.max(RTP_HEADER_SIZE + 188, packetSize);
        this.receiveBufferSize = receiveBufferSize;
        this.socketReadTimeoutMillis = socketReadTimeoutMillis;
    }

    /**
     * Adds a dispatcher told about reception; the same one is added once.
     */
    public void addAnalyticsListner(IptvAnalyticsListener.EventDispatcher dispatcher) {
        // Null is ignored, and the contains check keeps a dispatcher from hearing each event
        // twice.
        if (dispatcher != null && !dispatchers.contains(dispatcher)) {
            dispatchers.add(dispatcher);
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (transferListener == null) {
            return;
        }
        if (!transferListeners.contains(transferListener)) {
            transferListeners.add(transferListener);
        }
        // Passed on to the base source on every call, so its transfers are reported as well.
        baseDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Scheme match ignores case. baseOpened then routes read, headers, response code and close
        // to the base source.
        if (!SCHEME_UDP.equalsIgnoreCase(scheme) && !SCHEME_RTP.equalsIgnoreCase(scheme)) {
            long length = baseDataSource.open(dataSpec);
            baseOpened = true;
            // Taken from the base source after opening, so a URI it resolved to is what getUri
            // reports.
            uri = baseDataSource.getUri();
            return length;
        }
        this.dataSpec = dataSpec;
        this.uri = dataSpec.uri;
        rtpScheme = SCHEME_RTP.equalsIgnoreCase(scheme);
        // Reset on each open so nothing carries over: a stale error would be thrown by the first
        // read, and an old expected sequence number would count a false loss.
        closed = false;
        receiveError = null;
        expectedSequence = -1;
        for (TransferListener listener : transferListeners) {
            listener.onTransferInitializing(this, dataSpec, true);
        }
        try {
            // On a failed bind or join the partly built socket, group and lock are undone before
            // rethrowing, and the receiver thread is never started.
            openSocket(dataSpec);
        } catch (IOException e) {
            reportError(e);
            closeSocket();
            throw e;
        }
        // Made after the socket so receiveLoop, which reads both fields once at its start, finds
        // them set; Thread.start makes these writes visible to the new thread.
        queue = new ArrayBlockingQueue<>(rtpQueueSizeInPackets);
        Thread thread = new Thread(this::receiveLoop, "IptvDataSource:Receiver");
        // Daemon, so the thread does not keep the process alive if close is never called.
        thread.setDaemon(true);
        receiver = thread;
        thread.start();
        for (TransferListener listener : transferListeners) {
            listener.onTransferStart(this, dataSpec, true);
        }
        // A live UDP stream has no known length.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (baseOpened) {
            return baseDataSource.read(buffer, offset, length);
        }
        // A zero-length read returns 0 without waiting.
        if (length == 0) {
            return 0;
        }
        // Read once into a local because close clears the field.
        ArrayBlockingQueue<byte[]> packets = queue;
        if (packets == null || closed) {
            return C.RESULT_END_OF_INPUT;
        }
        // Runs until a packet with unread bytes is at hand. Queued payloads are never empty, so
        // each pass either takes one packet or leaves the method.
        while (currentPacket == null || currentOffset >= currentPacket.length) {
            IOException error = receiveError;
            // The receive error is thrown only once the queue is empty, so packets that arrived
            // before the failure are still read.
            if (error != null && packets.isEmpty()) {
                throw error;
            }
            byte[] next;
            try {
                next = packets.poll(socketReadTimeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the interrupt as an IOException, the
                // only checked kind read may throw.
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("Interrupted while waiting for IPTV data");
            }
            // Nothing arrived in time: after close this is a normal end, otherwise the stream has
            // stalled and read fails, telling the dispatchers.
            if (next == null) {
                if (closed) {
                    return C.RESULT_END_OF_INPUT;
                }
                SocketTimeoutException timeout = new SocketTimeoutException(
                        "No IPTV data received within " + socketReadTimeoutMillis + " ms from " + uri);
                reportError(timeout);
                throw timeout;
            }
            currentPacket = next;
            currentOffset = 0;
        }
        // Never spans two packets: a read of 4096 with 1316 bytes left in the packet returns 1316.
        int count = Math.min(length, currentPacket.length - currentOffset);
        System.arraycopy(currentPacket, currentOffset, buffer, offset, count);
        currentOffset += count;
        // Listeners hear byte counts only while a udp/rtp transfer is open.
        DataSpec spec = dataSpec;
        if (spec != null) {
            for (TransferListener listener : transferListeners) {
                listener.onBytesTransferred(this, spec, true, count);
            }
        }
        return count;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // The base source's headers only while it is open; otherwise the interface default.
        return baseOpened ? baseDataSource.getResponseHeaders() : DataSource.super.getResponseHeaders();
    }

    @Override
    public int getResponseCode() {
        return baseOpened ? baseDataSource.getResponseCode() : DataSource.super.getResponseCode();
    }

    @Override
    public void close() throws IOException {
        uri = null;
        // In base mode only the base source is closed; the socket fields were never set.
        if (baseOpened) {
            baseOpened = false;
            baseDataSource.close();
            return;
        }
        // Ties onTransferEnd to an open that got a socket, so a second close sends no further end
        // event.
        boolean wasOpen = socket != null;
        // closed is set before the socket closes, so the SocketException that closing causes in
        // the blocked receive is taken by receiveLoop as the end rather than reported as an error.
        closed = true;
        closeSocket();
        Thread thread = receiver;
        receiver = null;
        if (thread != null) {
            thread.interrupt();
        }
        queue = null;
        currentPacket = null;
        // Sends the counts still below the batch size.
        reportReceived();
        DataSpec spec = dataSpec;
        dataSpec = null;
        if (wasOpen && spec != null) {
            for (TransferListener listener : transferListeners) {
                listener.onTransferEnd(this, spec, true);
            }
        }
    }

    private void openSocket(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        int port = uri.getPort();
        // Android's Uri.getPort gives -1 when the URI has no port, so a URI without a port fails
        // here.
        if (port <= 0) {
            throw new IOException("No port in " + uri);
        }
        String host = uri.getHost();
        // A missing or empty host leaves address null and takes the unicast branch. getByName may
        // do a DNS lookup for a name.
        InetAddress address = host == null || host.isEmpty() ? null : InetAddress.getByName(host);
        if (address != null && address.isMulticastAddress()) {
            // Created unbound so address reuse can be set before bind, letting other sockets share
            // the port.
            MulticastSocket multicastSocket = new MulticastSocket(null);
            socket = multicastSocket;
            multicastSocket.setReuseAddress(true);
            applyBufferSize(multicastSocket);
            // Bound to the wildcard address on the group's port, not to the group address.
            multicastSocket.bind(new InetSocketAddress(port));
            NetworkInterface networkInterface = null;
            // An unknown interface name only logs; a null interface lets joinGroup use the default
            // one.
            if (dataSpec.customData instanceof String) {
                networkInterface = NetworkInterface.getByName((String) dataSpec.customData);
                if (networkInterface == null) {
                    Log.w(TAG, "No network interface " + dataSpec.customData + ", using the default one");
                }
            }
            // Taken before the join; closeSocket releases it on every path.
            acquireMulticastLock();
            InetSocketAddress group = new InetSocketAddress(address, port);
            multicastSocket.joinGroup(group, networkInterface);
            // Recorded only after a successful join, so closeSocket leaves a group only when one
            // was joined.
            joinedGroup = group;
            joinedInterface = networkInterface;
            Log.d(TAG, "Joined " + group + (networkInterface != null ? " on " + networkInterface.getName() : ""));
        } else {
            DatagramSocket datagramSocket = new DatagramSocket(null);
            socket = datagramSocket;
            datagramSocket.setReuseAddress(true);
            applyBufferSize(datagramSocket);
            datagramSocket.bind(new InetSocketAddress(port));
            Log.d(TAG, "Receiving on port " + port);
        }
    }

    private void applyBufferSize(DatagramSocket datagramSocket) {
        // The system may grant a different size; a refused request only logs and reception goes
        // on.
        if (receiveBufferSize > 0) {
            try {
                datagramSocket.setReceiveBufferSize(receiveBufferSize);
            } catch (IOException e) {
                Log.w(TAG, "Unable to set receive buffer size " + receiveBufferSize + ": " + e.getMessage());
            }
        }
    }

    private void closeSocket() {
        DatagramSocket current = socket;
        socket = null;
        // The lock is released on this path too, so the method is harmless to call in any state.
        if (current == null) {
            releaseMulticastLock();
            return;
        }
        // The group is left before the socket closes; a failure there only logs, so the socket and
        // lock are still released.
        if (current instanceof MulticastSocket && joinedGroup != null) {
            try {
                ((MulticastSocket) current).leaveGroup(joinedGroup, joinedInterface);
            } catch (IOException e) {
                Log.w(TAG, "Unable to leave " + joinedGroup + ": " + e.getMessage());
            }
        }
        joinedGroup = null;
        joinedInterface = null;
        // A receive blocked on this socket throws at once, which ends receiveLoop.
        current.close();
        releaseMulticastLock();
    }

    /**
     * Runs on the receiver thread until the socket is closed.
     */
    private void receiveLoop() {
        // Takes the socket and queue that open set; if close already cleared them, the thread ends
        // at once.
        DatagramSocket current = socket;
        ArrayBlockingQueue<byte[]> packets = queue;
        if (current == null || packets == null) {
            return;
        }
        // One buffer and packet are reused for each datagram; extractPayload copies the bytes out,
        // so queued payloads never share the buffer.
        byte[] buffer = new byte[packetSize];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        while (!closed) {
            try {
                // receive shrinks the packet's length to the datagram's size, so it is reset to
                // the full buffer before each call.
                datagram.setLength(buffer.length);
                current.receive(datagram);
            } catch (IOException e) {
                // A failure caused by close is not an error. Any other failure is kept for read
                // and reported, and the thread ends.
                if (!closed && !current.isClosed()) {
                    receiveError = e;
                    reportError(e);
                }
                return;
            }
            byte[] payload = extractPayload(buffer, datagram.getLength());
            if (payload == null || payload.length == 0) {
                continue;
            }
            // When the queue is full the oldest payload is dropped and counted lost. Only this
            // thread adds, so the second offer finds room.
            if (!packets.offer(payload)) {
                packets.poll();
                reportLost(1);
                packets.offer(payload);
            }
            boolean report;
            // Counted under the lock because close may flush at the same time. The report itself
            // runs outside it: 1000 packets of 1316 bytes give packetsReceived(1000, 1316000).
            synchronized (this) {
                packetsSinceReport++;
                bytesSinceReport += payload.length;
                report = packetsSinceReport >= PACKET_REPORT_INTERVAL;
            }
            if (report) {
                reportReceived();
            }
        }
    }

    /**
     * Returns the transport stream bytes of a datagram, without an RTP header if there is one.
     */
    @Nullable
    private byte[] extractPayload(byte[] data, int length) {
        if (length <= 0) {
            return null;
        }
        int first = data[0] & 0xFF;
        // RTP is assumed when the top two bits give version 2 and the byte is not the TS sync
        // byte. Anything else is kept whole as TS.
        boolean isRtp = first != TS_SYNC_BYTE && (first >> 6) == RTP_VERSION;
        if (!isRtp) {
            if (rtpScheme) {
                Log.w(TAG, "Datagram without RTP header on an rtp:// stream");
            }
            byte[] payload = new byte[length];
            System.arraycopy(data, 0, payload, 0, length);
            return payload;
        }
        // Too short for the fixed header; dropped.
        if (length < RTP_HEADER_SIZE) {
            return null;
        }
        // RTP header flags: padding at the end, an extension after the CSRC list, and the low four
        // bits counting 4-byte CSRC entries.
        boolean padding = (first & 0x20) != 0;
        boolean extension = (first & 0x10) != 0;
        int csrcCount = first & 0x0F;
        // Big-endian sequence number from bytes 2 and 3.
        int sequence = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        // Checked before the payload bounds, so a packet later dropped as malformed still moves
        // the expected number on.
        checkSequence(sequence);
        // The extension's word count is in the last two bytes of its 4-byte header. For example 2
        // CSRCs and a 3-word extension put the payload at 12 + 8 + 4 + 12 = 36.
        int start = RTP_HEADER_SIZE + 4 * csrcCount;
        if (extension) {
            if (start + 4 > length) {
                return null;
            }
            int extensionWords = ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
            start += 4 + 4 * extensionWords;
        }
        int end = length;
        if (padding) {
            // The last byte is the padding count, which includes itself.
            end -= data[length - 1] & 0xFF;
        }
        // Dropped if nothing is left or the padding count runs past the payload.
        if (start >= end) {
            return null;
        }
        byte[] payload = new byte[end - start];
        System.arraycopy(data, start, payload, 0, payload.length);
        return payload;
    }

    private void checkSequence(int sequence) {
        if (expectedSequence >= 0 && sequence != expectedSequence) {
            // Forward distance mod 65536, so wrap-around counts right: expected 65535, received 2
            // gives 3 lost.
            int gap = (sequence - expectedSequence) & 0xFFFF;
            // A small step backwards is a reordered or repeated packet, not a loss.
            if (gap < 0x8000) {
                reportLost(gap);
            } else {
                // The expectation is kept, so the next in-order packet still matches.
                return;
            }
        }
        // After a gap it moves past the new packet: expected 10, received 13 reports 3 lost and
        // then expects 14.
        expectedSequence = (sequence + 1) & 0xFFFF;
    }

    private void reportReceived() {
        long packetCount;
        long byteCount;
        // Counts are taken and reset under the lock, then sent outside it. Called each batch by
        // the receiver thread and from close; nothing is sent when no packet came in.
        synchronized (this) {
            packetCount = packetsSinceReport;
            byteCount = bytesSinceReport;
            packetsSinceReport = 0;
            bytesSinceReport = 0;
        }
        if (packetCount == 0) {
            return;
        }
        for (IptvAnalyticsListener.EventDispatcher dispatcher : dispatchers) {
            dispatcher.packetsReceived(packetCount, byteCount);
        }
    }

    private void reportLost(long count) {
        // Called on the receiver thread, for queue overflow and sequence gaps alike.
        for (IptvAnalyticsListener.EventDispatcher dispatcher : dispatchers) {
            dispatcher.packetsLost(count);
        }
    }

    private void reportError(Exception error) {
        // Reached from open, read and the receiver thread, so dispatchers may hear errors on more
        // than one thread.
        Log.e(TAG, "IPTV reception error: " + error.getMessage());
        for (IptvAnalyticsListener.EventDispatcher dispatcher : dispatchers) {
            dispatcher.error(error);
        }
    }

    private void acquireMulticastLock() {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getSystemService gives null when Wi-Fi is not available, and then no lock is held.
            if (wifiManager != null) {
                WifiManager.MulticastLock lock = wifiManager.createMulticastLock(TAG);
                // Not reference counted: one release frees it however often it was acquired.
                lock.setReferenceCounted(false);
                lock.acquire();
                multicastLock = lock;
            }
        } catch (RuntimeException e) {
            // Without the lock multicast still arrives on wired interfaces.
            Log.w(TAG, "No Wi-Fi multicast lock: " + e.getMessage());
        }
    }

    private void releaseMulticastLock() {
        WifiManager.MulticastLock lock = multicastLock;
        multicastLock = null;
        // A lock no longer held is left alone.
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
