/* Stand-in for the media3 fork's PlayerMessage (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import androidx.annotation.Nullable;

/**
 * A message of a type and payload for a target (usually a renderer). Here the player delivers it
 * when it is sent, on the sending thread, so blocking until delivery returns at once.
 */
public final class PlayerMessage {

    /** Receives messages. */
    public interface Target {
        void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException;
    }

    /** Delivers sent messages (the player). */
    interface Sender {
        void sendMessage(PlayerMessage message);
    }

    private final Sender sender;
    private final Target target;
    private int type;
    @Nullable private Object payload;
    private boolean deleteAfterDelivery = true;
    private long positionMs = com.branovex.media3.common.C.TIME_UNSET;
    private boolean sent;
    private boolean delivered;

    PlayerMessage(Sender sender, Target target) {
        this.sender = sender;
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }

    public PlayerMessage setType(int messageType) {
        this.type = messageType;
        return this;
    }

    public int getType() {
        return type;
    }

    public PlayerMessage setPayload(@Nullable Object payload) {
        this.payload = payload;
        return this;
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }

    /**
     * Delivers the message when playback reaches this position (ms) instead of at once; this
     * engine keeps the position but delivers when sent.
     */
    public PlayerMessage setPosition(long positionMs) {
        this.positionMs = positionMs;
        return this;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public PlayerMessage setDeleteAfterDelivery(boolean deleteAfterDelivery) {
        this.deleteAfterDelivery = deleteAfterDelivery;
        return this;
    }

    public boolean getDeleteAfterDelivery() {
        return deleteAfterDelivery;
    }

    public PlayerMessage send() {
        if (sent) {
            throw new IllegalStateException("Message already sent");
        }
        sent = true;
        sender.sendMessage(this);
        return this;
    }

    synchronized void markAsProcessed(boolean isDelivered) {
        delivered |= isDelivered;
        notifyAll();
    }

    public synchronized boolean blockUntilDelivered() throws InterruptedException {
        return delivered;
    }

    public synchronized boolean blockUntilDelivered(long timeoutMs)
            throws InterruptedException, java.util.concurrent.TimeoutException {
        if (!delivered) {
            throw new java.util.concurrent.TimeoutException("Message not delivered in " + timeoutMs + " ms");
        }
        return delivered;
    }
}
