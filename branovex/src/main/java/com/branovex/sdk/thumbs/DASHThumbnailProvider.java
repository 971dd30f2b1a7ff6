package com.branovex.sdk.thumbs;

import android.graphics.Point;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.logutils.Log;

/**
 * Provider to provide access to thumbnails using a DASH thumbnail track.
 */
class DASHThumbnailProvider extends AbstractThumbnailProvider {

    private static final String TAG = "DASHThumbnailProvider";

    /**
     * Create new instance of a thumbnail provider using the passed arguments.
     *
     * @param loaderFactory     The loader factory to use to load the thumbnails.
     * @param playerController  The player controller.
     * @param loadingStrategy   The loading strategy to use when loading thumbnails with this provider.
     */
    DASHThumbnailProvider(@NonNull ThumbnailLoader.Factory loaderFactory, @Nullable PlayerController playerController, LoadingStrategy loadingStrategy) {
        super(loaderFactory, playerController, loadingStrategy, null);
    }

    @Override
    protected void loadIndex() throws Exception {
        index.clear();
        clearCuePoints();
        long contentDuration = getContentDuration();
        if (contentDuration > 0) {
            for (ThumbnailDataTrack thumbnailDataTrack : getThumbnailTracks()) {

                int tilesPerThumbnailFile = thumbnailDataTrack.getGridHeight() * thumbnailDataTrack.getGridWidth();

                long periodStartUs = thumbnailDataTrack.getPeriodStartMs() * 1000L;
                long currentTimestampUs = periodStartUs;

                // Get total segment count and start number
                long segmentCount = thumbnailDataTrack.getSegmentCount();
                long startSegmentNumber = thumbnailDataTrack.getStartSegmentNumber();

                for (long fileNumber = startSegmentNumber; fileNumber < startSegmentNumber + segmentCount; fileNumber++) {
                    long segmentDurationUs = thumbnailDataTrack.getDurationUs(fileNumber);
                    long tileDurationUs = segmentDurationUs / tilesPerThumbnailFile;

                    for (int x = 0; x < thumbnailDataTrack.getGridHeight(); x++) {
                        // Add entries for each thumbnail
                        for (int y = 0; y < thumbnailDataTrack.getGridWidth(); y++) {
                            Uri imageUri = thumbnailDataTrack.getSegmentUrl(fileNumber);
                            ThumbnailEntry entry = new ThumbnailEntry();
                            entry.imageUri = imageUri;
                            entry.timestampUs = currentTimestampUs;
                            entry.x = y;
                            entry.y = x;
                            entry.w = thumbnailDataTrack.getGridWidth();
                            entry.h = thumbnailDataTrack.getGridHeight();
                            entry.gridSize = new Point(thumbnailDataTrack.getGridWidth(), thumbnailDataTrack.getGridHeight());
                            index.add(entry);
                            addCuePoint(currentTimestampUs);
                            currentTimestampUs += tileDurationUs;
                        }
                    }

                }
            }

        } else {
            Log.w(TAG, "Unable to build thumbnail index for playback duration " + contentDuration);
        }
    }

    @Override
    protected void maybeLoadCuePoints() {
        // Build the index right away to fill in the cue points.
        if (!hasCuePoints()) {
            try {
                loadIndex();
                markIndexReady();
            } catch (Exception e) {
                Log.e(TAG, "Error while loading thumbnail index: " + e.getMessage(), e);
            }
        }
    }
}
