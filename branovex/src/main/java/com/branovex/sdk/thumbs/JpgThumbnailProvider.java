package com.branovex.sdk.thumbs;

import android.graphics.Point;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;

import java.util.concurrent.TimeUnit;

public class JpgThumbnailProvider extends AbstractThumbnailProvider {

    final private static String TAG = "JpgThumbnailProvider";

    @NonNull
    final private String urlTemplate;

    // e.g. 5x5 grid, used to load the grid images and crop them
    final private Point gridSize;

    // how many milliseconds between each thumb
    final private long thumbnailIntervalMs;

    public JpgThumbnailProvider(@NonNull ThumbnailLoader.Factory loaderFactory,
                                @Nullable PlayerController playerController,
                                @Nullable LoadingStrategy loadingStrategy,
                                @NonNull String urlTemplate,
                                long thumbnailIntervalMs,
                                Point gridSize) {
        // use the base class, we will create our own index
        super(loaderFactory, playerController, loadingStrategy, null);
        this.gridSize = gridSize;
        this.thumbnailIntervalMs = thumbnailIntervalMs;
        this.urlTemplate = urlTemplate;
    }

    @Override
    protected void loadIndex() throws Exception {
        index.clear();

        // build the index based on duration and template length
        long durationUs = getContentDuration();
        if (durationUs > 0) {
            int maxIndex = getFileIndex(durationUs);
            int counter = 0;
            for (int i = 1; i <= maxIndex; i++) {
                for (int y = 0; y < gridSize.y; y++) {
                    for (int x = 0; x < gridSize.x; x++) {
                        long timeUs = counter++ * (thumbnailIntervalMs * 1000);
                        Uri thumbUrl = Uri.parse(urlTemplate.replaceAll("\\$index\\$", Integer.toString(i)));
                        ThumbnailEntry entry = new ThumbnailEntry();
                        entry.imageUri = thumbUrl;
                        entry.timestampUs = timeUs;
                        entry.x = x;
                        entry.y = y;
                        entry.w = gridSize.x;
                        entry.h = gridSize.y;
                        entry.gridSize = gridSize; // we also need to crop it
                        index.add(entry);
                    }
                }
            }
        } else {
            Log.w(TAG, "Unable to build thumbnail index for playback duration " + durationUs);
        }
    }

    /**
     * @param timeUs the position in microseconds
     * @return the file index where the timeUs lies
     */
    private int getFileIndex(long timeUs) {
        long timeMs = TimeUnit.MILLISECONDS.convert(timeUs, TimeUnit.MICROSECONDS);
        int thumbnailsPerFile = gridSize.x * gridSize.y;
        long fileIntervalAccumulatedMs = thumbnailsPerFile * thumbnailIntervalMs;
        return (int) Math.floor((double) timeMs / fileIntervalAccumulatedMs) + 1;
    }
}
