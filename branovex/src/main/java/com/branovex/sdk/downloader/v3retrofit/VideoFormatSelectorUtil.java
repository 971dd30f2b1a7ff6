/*
 * Picks the video formats of one adaptation set or stream element that the V3 track selectors
 * offer for download. A format is left out when its container type is not among the allowed ones
 * (null allows all), when HD formats are filtered and it is 1280 wide or 720 high or more (the
 * player's own HD rule), or when it is H.264 with more pixels than the device's decoder takes.
 * The result holds the indices of the kept formats in list order.
 */
package com.branovex.sdk.downloader.v3retrofit;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.Arrays;
import java.util.List;

final class VideoFormatSelectorUtil {

    private VideoFormatSelectorUtil() {
    }

    @NonNull
    static int[] selectVideoFormatsForDefaultDisplay(@NonNull Context context, @NonNull List<Format> formats,
                                                     @Nullable String[] allowedContainerMimeTypes,
                                                     boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
        int[] selected = new int[formats.size()];
        int count = 0;
        for (int i = 0; i < formats.size(); i++) {
            Format format = formats.get(i);
            if (allowedContainerMimeTypes != null
                    && !Arrays.asList(allowedContainerMimeTypes).contains(format.containerMimeType)) {
                continue;
            }
            if (filterHdFormats && (format.width >= 1280 || format.height >= 720)) {
                continue;
            }
            if (MimeTypes.VIDEO_H264.equals(format.sampleMimeType) && format.width > 0 && format.height > 0
                    && format.width * format.height > MediaCodecUtil.maxH264DecodableFrameSize()) {
                continue;
            }
            selected[count++] = i;
        }
        return Arrays.copyOf(selected, count);
    }
}
