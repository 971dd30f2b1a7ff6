/*
 * Builds IptvDataSource instances that carry fixed RTP queue, packet, socket buffer and timeout
 * settings. Every shorter constructor funnels into the last one. When no base factory is given,
 * they create a DefaultHttpDataSource.Factory with the user agent and transfer listener.
 * createDataSource pairs a fresh base data source with a new IptvDataSource on each call. It then
 * attaches the optional transfer listener and analytics dispatcher, so each returned source
 * reports to the same listeners.
 */
package com.branovex.media3.exoplayer.source.iptv;

import android.content.Context;

import androidx.annotation.Nullable;

import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DefaultHttpDataSource;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.analytics.IptvAnalyticsListener;

/** {@link DataSource.Factory} for {@link IptvDataSource} instances. */
public class IptvDataSourceFactory implements DataSource.Factory {
    /**
     * Default capacity of the RTP queue, counted in packets.
     */
    private static final int RTP_QUEUE_SIZE = 2000;
    /**
     * Default socket read timeout, in milliseconds, as the socketReadTimeoutMillis parameter it
     * feeds.
     */
    private static final int DEFAULT_SOCKET_READ_TIMEOUT = 8000;
    /**
     * Default socket receive buffer size: 2097152 bytes is 2 MiB.
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 2097152;
    /**
     * Default packet size handed to each IptvDataSource. It is public so callers can reuse it with
     * the full constructor.
     */
    public static final int DEFAULT_PACKET_SIZE = 1480;

    private final Context context;
    @Nullable
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;
    private final int rtpQueueSizeInPackets;
    private final int dataSourcePacketSize;
    private final int receiveBufferSize;
    private final int socketReadTimeoutMillis;
    private final IptvAnalyticsListener.EventDispatcher dispatcher;

    /**
     * Both the listener and the dispatcher are null, so created sources get neither. The HTTP base
     * factory still receives the user agent.
     */
    public IptvDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null, null, RTP_QUEUE_SIZE, DEFAULT_PACKET_SIZE, DEFAULT_RECEIVE_BUFFER_SIZE, DEFAULT_SOCKET_READ_TIMEOUT);
    }
    public IptvDataSourceFactory(Context context, String userAgent, @Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        this(context, userAgent, null, dispatcher, RTP_QUEUE_SIZE, DEFAULT_PACKET_SIZE, DEFAULT_RECEIVE_BUFFER_SIZE, DEFAULT_SOCKET_READ_TIMEOUT);
    }

    /**
     * The same transfer listener goes both to the HTTP base factory and, in createDataSource, to
     * each IptvDataSource.
     */
    public IptvDataSourceFactory(
            Context context, String userAgent, @Nullable TransferListener listener) {
        this(context, listener,
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener),
                null,
                RTP_QUEUE_SIZE,
                DEFAULT_PACKET_SIZE,
                DEFAULT_RECEIVE_BUFFER_SIZE,
                DEFAULT_SOCKET_READ_TIMEOUT);
    }
    public IptvDataSourceFactory(
            Context context,
            String userAgent,
            @Nullable TransferListener listener,
            @Nullable IptvAnalyticsListener.EventDispatcher dispatcher,
            int rtpQueueSizeInPackets,
            int dataSourcePacketSize,
            int receiveBufferSize,
            int socketReadTimeoutMillis) {
        this(context, listener,
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener),
                dispatcher,
                rtpQueueSizeInPackets,
                dataSourcePacketSize,
                receiveBufferSize,
                socketReadTimeoutMillis);
    }

    public IptvDataSourceFactory(
            Context context, @Nullable TransferListener listener, DataSource.Factory baseDataSourceFactory, @Nullable IptvAnalyticsListener.EventDispatcher dispatcher,
            int rtpQueueSizeInPackets,
            int dataSourcePacketSize,
            int receiveBufferSize,
            int socketReadTimeoutMillis) {
        // Keeps only the application context, so the factory does not hold on to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
        this.dispatcher = dispatcher;
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
        this.dataSourcePacketSize = dataSourcePacketSize;
        this.receiveBufferSize = receiveBufferSize;
        this.socketReadTimeoutMillis = socketReadTimeoutMillis;
    }

    @Override
    public IptvDataSource createDataSource() {
        // A new base data source is taken from baseDataSourceFactory per call, so two
        // IptvDataSources never share one.
        IptvDataSource dataSource = new IptvDataSource(context, baseDataSourceFactory.createDataSource(), rtpQueueSizeInPackets, dataSourcePacketSize, receiveBufferSize, socketReadTimeoutMillis);
        // The listener is optional. When it is null, the data source is returned without one.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        if (dispatcher != null) {
            dataSource.addAnalyticsListner(dispatcher);
        }
        return dataSource;
    }
}
