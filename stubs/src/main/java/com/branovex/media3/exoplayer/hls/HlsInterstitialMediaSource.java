/* Stand-in for the media3 fork's HlsInterstitialMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.exoplayer.hls.playlist.HlsInterstitialListener;
import com.branovex.media3.exoplayer.hls.playlist.InterstitialAsset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HLS source that also resolves the playlist's interstitials (EXT-X-DATERANGE with
 * X-ASSET-URI or X-ASSET-LIST): asset lists are loaded (on the loading thread, through the
 * manifest data source) and each resolved interstitial is reported once to the interstitial
 * listener. The ad groups (one per interstitial, at its start, with its assets' durations) are
 * kept as an AdPlaybackState and published with the period; the player spends the ads' time
 * there but plays no ad media.
 */
public final class HlsInterstitialMediaSource extends HlsMediaSource {

    private static final String TAG = "HlsInterstitialSource";

    /** Builds interstitial-aware HLS sources. */
    public static final class Factory extends HlsMediaSource.Factory {

        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
            super(hlsDataSourceFactory);
        }

        @Override
        public HlsInterstitialMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsInterstitialMediaSource(mediaItem, this);
        }
    }

    /** Resolved interstitials by id, in playlist order (filled on the loading thread). */
    private final Map<String, Resolved> resolved = Collections.synchronizedMap(new LinkedHashMap<>());
    @Nullable private HlsInterstitialListener interstitialListener;
    private final Map<String, Integer> playedAds = new LinkedHashMap<>();

    private static final class Resolved {
        final Interstitial interstitial;
        final List<InterstitialAsset> assets;
        boolean reported;

        Resolved(Interstitial interstitial, List<InterstitialAsset> assets) {
            this.interstitial = interstitial;
            this.assets = assets;
        }
    }

    private HlsInterstitialMediaSource(MediaItem mediaItem, Factory factory) {
        super(mediaItem, factory);
    }

    public void setInterstitialListener(@Nullable HlsInterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    @Override
    protected HlsManifest parseManifest(Uri uri, InputStream inputStream) throws IOException {
        HlsManifest manifest = super.parseManifest(uri, inputStream);
        for (Interstitial interstitial : manifest.mediaPlaylist.interstitials) {
            if (resolved.containsKey(interstitial.id)) {
                continue;
            }
            List<InterstitialAsset> assets = new ArrayList<>();
            if (interstitial.assetUrl != null) {
                assets.add(new InterstitialAsset(interstitial.assetUrl, interstitial.duration));
            } else if (interstitial.assetListUrl != null) {
                try {
                    assets.addAll(parseAssetList(new String(loadBytes(interstitial.assetListUrl), StandardCharsets.UTF_8)));
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Asset list of interstitial " + interstitial.id + " not resolved: " + e);
                    continue;
                }
            }
            resolved.put(interstitial.id, new Resolved(interstitial, assets));
        }
        return manifest;
    }

    private static List<InterstitialAsset> parseAssetList(String json) throws JSONException {
        List<InterstitialAsset> assets = new ArrayList<>();
        JSONArray array = new JSONObject(json).optJSONArray("ASSETS");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject asset = array.getJSONObject(i);
                double seconds = asset.optDouble("DURATION", -1);
                assets.add(new InterstitialAsset(Uri.parse(asset.getString("URI")),
                        seconds < 0 ? -1 : (int) Math.round(seconds * 1000)));
            }
        }
        return assets;
    }

    @Override
    protected void onPlaylistLoaded(HlsManifest manifest) {
        List<Resolved> toReport = new ArrayList<>();
        synchronized (resolved) {
            for (Resolved entry : resolved.values()) {
                if (!entry.reported) {
                    entry.reported = true;
                    toReport.add(entry);
                }
            }
        }
        HlsInterstitialListener listener = interstitialListener;
        if (listener != null) {
            for (Resolved entry : toReport) {
                listener.onInterstitialResolved(entry.interstitial, entry.assets);
            }
        }
    }

    /** One ad group per resolved interstitial, at its start offset, with its assets' durations. */
    @Nullable
    public AdPlaybackState getAdPlaybackState() {
        List<Resolved> entries;
        synchronized (resolved) {
            entries = new ArrayList<>(resolved.values());
        }
        if (entries.isEmpty()) {
            return null;
        }
        long[] times = new long[entries.size()];
        long[][] durations = new long[entries.size()][];
        for (int i = 0; i < entries.size(); i++) {
            Resolved entry = entries.get(i);
            times[i] = entry.interstitial.startOffsetUs == C.TIME_UNSET ? 0 : entry.interstitial.startOffsetUs;
            durations[i] = new long[entry.assets.size()];
            for (int j = 0; j < entry.assets.size(); j++) {
                int ms = entry.assets.get(j).duration;
                durations[i][j] = ms < 0 ? C.TIME_UNSET : ms * 1000L;
            }
        }
        return new AdPlaybackState(getMediaItem(), times).withAdDurationsUs(durations);
    }

    @Nullable
    @Override
    protected AdPlaybackState getPeriodAdPlaybackState() {
        return getAdPlaybackState();
    }

    /** The interstitial id of an ad group, or null. */
    @Nullable
    public String getIdForAdGroup(int adGroupIndex) {
        synchronized (resolved) {
            if (adGroupIndex < 0 || adGroupIndex >= resolved.size()) {
                return null;
            }
            return new ArrayList<>(resolved.keySet()).get(adGroupIndex);
        }
    }

    /** Records that an ad of an interstitial was played. */
    public void setAdPlayed(@Nullable String interstitialId, int adIndex) {
        playedAds.put(String.valueOf(interstitialId), adIndex);
    }

    /** Playback went back to the content after an interstitial. */
    public void onContentResumed() {
    }
}
