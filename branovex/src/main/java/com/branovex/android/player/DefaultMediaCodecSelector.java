/*
 * Decides which decoders the player may use for a format. Preferences set through
 * setPreferredCodecInfos are kept as a preferred video name, a preferred audio name and a
 * per-MIME-type map. The Format-based getDecoderInfos queries MediaCodecUtil, narrows the result
 * to the single preferred decoder when one is present, and for video can also keep only decoders
 * that functionally support the format. The MIME-only overload ignores all of this and delegates
 * to the default selector.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DefaultMediaCodecSelector implements MediaCodecSelector {

    private static final String TAG = "MediaCodecSelector";

    @Nullable
    private String preferredVideoCodecName;

    @Nullable
    private String preferredAudioCodecName;

    /**
     * Created lazily the first time a non-empty preference list arrives; on later calls it is
     * cleared rather than discarded.
     */
    @Nullable
    private HashMap<String, String> mimeTypeToPreferredCodecNameMap;

    /**
     * Starts from the global PlayerSDK filter; the value 1 turns on functional-support filtering
     * for video decoders.
     */
    private int videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;

    public void setVideoCodecFilter(int videoCodecFilter) {
        this.videoCodecFilter = videoCodecFilter;
    }

    /**
     * Replaces all preferences: both names are reset and the map is cleared first, so an empty
     * list removes every preference. Entries with the mime type "video" or "audio" set the
     * category-wide name, and a null codec name clears it. For any other type, a null name removes
     * the mapping. Later entries override earlier ones with the same key.
     */
    public void setPreferredCodecInfos(@NonNull List<MediaCodecInfo> codecInfos) {
        preferredVideoCodecName = null;
        preferredAudioCodecName = null;
        if(mimeTypeToPreferredCodecNameMap != null) {
            mimeTypeToPreferredCodecNameMap.clear();
        }
        if(!codecInfos.isEmpty()) {
            if(mimeTypeToPreferredCodecNameMap == null) {
                mimeTypeToPreferredCodecNameMap = new HashMap<>();
            }
            for(MediaCodecInfo codecInfo : codecInfos) {
                if("video".equals(codecInfo.mimeType)) {
                    preferredVideoCodecName = codecInfo.codecName;
                } else if("audio".equals(codecInfo.mimeType)) {
                    preferredAudioCodecName = codecInfo.codecName;
                } else if(codecInfo.codecName == null) {
                    mimeTypeToPreferredCodecNameMap.remove(codecInfo.mimeType);
                } else {
                    mimeTypeToPreferredCodecNameMap.put(codecInfo.mimeType, codecInfo.codecName);
                }
            }
        }
    }

    @NonNull
    @Override
    public List<com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo> getDecoderInfos(
            String mimeType,
            boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        // Only the MIME type is known here, so neither the preferences nor the video filter apply.
        return DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }

    @NonNull
    public List<com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo> getDecoderInfos(
            Format format, boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder)  throws MediaCodecUtil.DecoderQueryException {
        String mimeType = format.sampleMimeType;
        // Decoders come straight from MediaCodecUtil, not from the DEFAULT selector.
        List<com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        if (decoderInfos != null && !decoderInfos.isEmpty()) {
            // if a preferred codec is set, only put this codec into the list
            com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo preferredDecoderInfo = getPreferredDecoderInfo(decoderInfos, mimeType);
            // A matching preferred decoder replaces the whole list with a one-element list;
            // without a match the full list is kept.
            if (preferredDecoderInfo != null) {
                decoderInfos = Arrays.asList(preferredDecoderInfo);
            }
            // With filter 1, video decoders that do not functionally support the format are
            // dropped. The result may be empty, including when the chosen preferred decoder fails
            // the check.
            if (MimeTypes.isVideo(mimeType) && videoCodecFilter == 1) {
                List<com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo> codecInfos = new ArrayList<>();
                // keep only the decoders that functionally support the format
                if (format != null) {
                    for (int i = 0; i < decoderInfos.size(); i++) {
                        if (decoderInfos.get(i).isFormatFunctionallySupported(format)) {
                            codecInfos.add(decoderInfos.get(i));
                        }
                    }
                }
                decoderInfos = codecInfos;
            }
        }

        // An empty result is only logged and still returned. A null result becomes an empty list,
        // so callers never receive null.
        if (decoderInfos == null || decoderInfos.isEmpty()) {
            Log.w(TAG, "Not found codec for stream mimetype = " + mimeType + ", format = " + format + ", secure = " + requiresSecureDecoder);
        }

        if (decoderInfos == null) {
            decoderInfos = Collections.emptyList();
        }
        return decoderInfos;
    }

    @Nullable
    private com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo getPreferredDecoderInfo(@NonNull List<com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo> codecInfos, @NonNull String mimetype) {
        String preferredCodecName = null;
        // Category-wide names take priority over the map. For example, with a preferred video name
        // "x" and a map entry "video/avc" -> "y", a video/avc format gets "x". The map is read
        // only when no category name applies.
        if(preferredVideoCodecName != null && MimeTypes.isVideo(mimetype)) {
            preferredCodecName = preferredVideoCodecName;
        } else if(preferredAudioCodecName != null && MimeTypes.isAudio(mimetype)) {
            preferredCodecName = preferredAudioCodecName;
        } else if(mimeTypeToPreferredCodecNameMap != null) {
            preferredCodecName = mimeTypeToPreferredCodecNameMap.get(mimetype);
        }
        com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo info = null;
        if(preferredCodecName != null) {
            info = findCodecInfoByName(codecInfos, preferredCodecName);
            if(info == null) {
                // If the exact name is missing, the part before the last ".secure" is tried
                // instead, so "dec.secure" falls back to "dec". The > 0 check requires at least
                // one character before the suffix.
                int indexOfSecureSuffix =  preferredCodecName.lastIndexOf(".secure");
                if(indexOfSecureSuffix > 0) {
                    info = findCodecInfoByName(codecInfos, preferredCodecName.substring(0, indexOfSecureSuffix));
                }
            }
        }
        Log.d(TAG, "Preferred decoder "+preferredCodecName+", mimetype "+mimetype+", selected "+(info != null ? info.name : null));
        return info;
    }

    @Nullable
    private com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo findCodecInfoByName(@NonNull List<com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo>codecInfos, @NonNull String name) {
        // Linear search by exact, case-sensitive name; the first match wins.
        for (com.branovex.media3.exoplayer.mediacodec.MediaCodecInfo info : codecInfos) {
            if(name.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

}
