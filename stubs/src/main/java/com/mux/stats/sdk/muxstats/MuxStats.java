/* Stand-in for Mux's MuxStats (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.muxstats;

import com.mux.stats.sdk.core.CustomOptions;
import com.mux.stats.sdk.core.events.IEvent;
import com.mux.stats.sdk.core.events.IEventListener;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Mux monitoring session. Sends nothing anywhere: it keeps what it is told in public lists so a
 * test can read it. Every instance is added to {@link #created}.
 */
public class MuxStats implements IEventListener {
    /** Every MuxStats made, oldest first. */
    public static final List<MuxStats> created = new CopyOnWriteArrayList<>();

    public final IPlayerListener player;
    public final String playerName;
    public final CustomerData customerData;
    public final CustomOptions customOptions;
    /** Events handed over by the event bus, in order. */
    public final List<IEvent> events = new CopyOnWriteArrayList<>();
    public final List<MuxErrorException> errors = new CopyOnWriteArrayList<>();
    public final List<CustomerVideoData> videoChanges = new CopyOnWriteArrayList<>();
    public volatile int flushCount;
    public volatile boolean released;

    public MuxStats(IPlayerListener player, String playerName, CustomerData customerData) {
        this(player, playerName, customerData, null);
    }

    public MuxStats(IPlayerListener player, String playerName, CustomerData customerData, CustomOptions customOptions) {
        this.player = player;
        this.playerName = playerName;
        this.customerData = customerData;
        this.customOptions = customOptions;
        created.add(this);
    }

    @Override
    public void handle(IEvent event) {
        events.add(event);
    }

    public void error(MuxErrorException error) {
        errors.add(error);
    }

    public void videoChange(CustomerVideoData customerVideoData) {
        videoChanges.add(customerVideoData);
    }

    public void flush() {
        flushCount++;
    }

    public void release() {
        released = true;
    }
}
