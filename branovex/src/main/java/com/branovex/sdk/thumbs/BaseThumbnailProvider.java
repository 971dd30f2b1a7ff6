/*
 * Base for thumbnail providers: holds the player controller and loader factory, keeps a cue point
 * list that subclasses fill on demand through maybeLoadCuePoints, and manages index refresh
 * listeners that are notified on the main thread.
 */
package com.branovex.sdk.thumbs;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseThumbnailProvider implements ThumbnailProvider {

    @Nullable
    protected final PlayerController playerController;
    protected final ThumbnailLoader.Factory loaderFactory;
    @NonNull
    private final Collection<IndexRefreshListener> indexRefreshListeners;
    @NonNull
    private final List<Long> cuePoints;
    @NonNull
    private final Handler mainHandler;

    public BaseThumbnailProvider(@Nullable PlayerController playerController, @NonNull ThumbnailLoader.Factory loaderFactory) {
        this.indexRefreshListeners = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.playerController = playerController;
        this.loaderFactory = loaderFactory;
        this.cuePoints = new ArrayList<>();
    }

    protected void clearCuePoints() {
        cuePoints.clear();
    }

    protected void addCuePoint(long cuePoint) {
        cuePoints.add(cuePoint);
    }

    protected boolean hasCuePoints() {
        return !cuePoints.isEmpty();
    }

    @Override
    public void addIndexRefreshListener(IndexRefreshListener indexRefreshListener) {
        synchronized (indexRefreshListeners) {
            indexRefreshListeners.add(indexRefreshListener);
        }
    }

    @Override
    public void removeIndexRefreshListener(IndexRefreshListener indexRefreshListener) {
        synchronized (indexRefreshListeners) {
            indexRefreshListeners.remove(indexRefreshListener);
        }
    }

    protected abstract void maybeLoadCuePoints();

    /**
     * Returns the live internal list, not a copy, or null when no cue points were loaded.
     */
    @Override
    public List<Long> getCuePointsList() {
        maybeLoadCuePoints();
        if (hasCuePoints()) {
            return cuePoints;
        } else {
            return null;
        }
    }

    /**
     * Returns null when there are no cue points; otherwise ThumbnailUtils maps the position onto
     * the cue points using the flags.
     */
    @Override
    public Long getThumbnailPosition(long positionUs, int flags) {
        maybeLoadCuePoints();
        if (hasCuePoints()) {
            return ThumbnailUtils.getActualPosition(positionUs, cuePoints, flags);
        } else {
            return null;
        }
    }

    /**
     * Iterating over a copy lets a listener remove itself during its callback without breaking the
     * loop.
     */
    protected void notifyIndexRefreshed() {
        mainHandler.post(() -> {
            synchronized (indexRefreshListeners) {
                for (final IndexRefreshListener indexRefreshListener : new ArrayList<>(indexRefreshListeners)) {
                    indexRefreshListener.onIndexRefreshed(BaseThumbnailProvider.this);
                }
            }
        });
    }

    protected final Handler mainHandler() {
        return mainHandler;
    }

    @Override
    @CallSuper
    public void destroy() {
        clearCuePoints();
        synchronized (indexRefreshListeners) {
            this.indexRefreshListeners.clear();
        }
    }

}
