/*
 * Tracks one thumbnail load for a position, index and tolerance, and reports its outcome to a
 * Listener. The entry is looked up from a ThumbnailIndex, stored, and then exposed through
 * resolvedEntry(). The state starts at STATE_INITIAL and changes once a finish or error hook runs,
 * before the listener is told.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class ThumbnailRequest extends ThumbnailLoad {

    /** The request has not finished yet */
    public static final int STATE_INITIAL = 1;
    /** The request completed successfully */
    public static final int STATE_COMPLETED = 2;
    /** The request was cancelled */
    public static final int STATE_CANCELLED = 3;
    /** The request has failed */
    public static final int STATE_ERROR = 4;

    final long positionUs;
    /**
     * Stored but never invoked in this class; on completion only loadedListener is notified.
     */
    final ThumbnailProvider.Callback callback;
    final int thumbnailIndex;
    private final Listener loadedListener;
    /**
     * Passed unchanged to the index lookup on each resolve.
     */
    private final long positionToleranceUs;
    // The index entry this request resolved to, if any
    private ThumbnailEntry resolvedEntry;

    /** The request state, contains one of {@link ThumbnailRequestState} */
    @ThumbnailRequestState
    int requestState = STATE_INITIAL;
    @Nullable
    Exception exception;

    interface Listener {
        void onThumbnailRequestFinished(ThumbnailRequest request, boolean success);
    }

    ThumbnailRequest(long positionUs, ThumbnailProvider.Callback callback, int thumbnailIndex, Listener loadedListener,
                     long positionToleranceUs) {
        this.positionUs = positionUs;
        this.callback = callback;
        this.thumbnailIndex = thumbnailIndex;
        this.loadedListener = loadedListener;
        this.positionToleranceUs = positionToleranceUs;
    }

    @Override
    protected ThumbnailEntry resolveEntryInternal(@NonNull final ThumbnailIndex index) {
        // The result is kept so that resolvedEntry() returns it later; that method gives null
        // until this runs or if the lookup finds nothing.
        this.resolvedEntry = index.get(positionUs, thumbnailIndex, false, positionToleranceUs);
        return this.resolvedEntry;
    }

    @Override
    protected long getRequestedPosition() {
        return positionUs;
    }

    @Override
    protected int getRequestState() {
        return requestState;
    }

    @Override
    void onEntryLoadFinished(boolean success) {
        // A failed finish counts as cancelled, not as an error; real errors arrive through
        // onEntryLoadError instead.
        if (success) {
            requestState = STATE_COMPLETED;
        } else {
            requestState = STATE_CANCELLED;
        }
        // The state is set first, so a listener that reads getRequestState sees the final value.
        loadedListener.onThumbnailRequestFinished(this, success);
    }

    @Override
    void onEntryLoadError(@Nullable Exception exception) {
        requestState = STATE_ERROR;
        // The exception may be null, and the state is still STATE_ERROR.
        this.exception = exception;
        // Passes false, as a cancel does; the listener can tell the two apart only through
        // requestState.
        loadedListener.onThumbnailRequestFinished(this, false);
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the tolerance, the state and the exception.
        return "ThumbnailRequest{" +
                "positionUs=" + positionUs +
                ", callback=" + callback +
                ", thumbnailIndex=" + thumbnailIndex +
                ", loadedListener=" + loadedListener +
                '}';
    }

    @Nullable
    @Override
    public ThumbnailEntry resolvedEntry() {
        return resolvedEntry;
    }

    /**
     * With source retention the check is done by lint only; at runtime the state is a plain int.
     */
    @IntDef({STATE_INITIAL, STATE_COMPLETED, STATE_CANCELLED, STATE_ERROR})
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface ThumbnailRequestState {
    }
}
