/* Stand-in for the media3 fork's SequentialSourceSelector (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uses the base URLs one after the other: the first one that has not failed yet is selected, and a
 * failed load excludes the base URL it came from for the rest of the selector's life. A retry is
 * asked for as long as another base URL is left.
 */
public final class SequentialSourceSelector implements InternalSourceSelector {

    /** Creates SequentialSourceSelectors. */
    public static final class Factory implements InternalSourceSelector.Factory {
        private final boolean usePriorities;

        /**
         * @param usePriorities when true the base URLs are tried by ascending DVB priority (equal
         *     priorities keep the manifest order); when false in manifest order.
         */
        public Factory(boolean usePriorities) {
            this.usePriorities = usePriorities;
        }

        @Override
        public InternalSourceSelector create() {
            return new SequentialSourceSelector(usePriorities);
        }
    }

    private final boolean usePriorities;
    private final Set<String> failedBaseUrls = new HashSet<>();
    private List<BaseUrl> lastCandidates = Collections.emptyList();

    public SequentialSourceSelector(boolean usePriorities) {
        this.usePriorities = usePriorities;
    }

    @Nullable
    @Override
    public synchronized BaseUrl selectBaseUrl(List<BaseUrl> baseUrls) {
        List<BaseUrl> candidates = new ArrayList<>(baseUrls);
        if (usePriorities) {
            // List.sort is stable, so equal priorities stay in manifest order.
            candidates.sort((a, b) -> Integer.compare(a.priority, b.priority));
        }
        lastCandidates = candidates;
        for (BaseUrl baseUrl : candidates) {
            if (!failedBaseUrls.contains(baseUrl.url)) {
                return baseUrl;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean onLoadResult(String url, LoadResult result) {
        if (result == LoadResult.Success) {
            return false;
        }
        // The failed load belongs to the base URL whose directory is the longest prefix of the
        // loaded URL (a base URL may also name a file, such as the manifest itself).
        BaseUrl failed = null;
        int failedLength = -1;
        for (BaseUrl baseUrl : lastCandidates) {
            String directory = directoryOf(baseUrl.url);
            if (url.startsWith(directory) && directory.length() > failedLength) {
                failed = baseUrl;
                failedLength = directory.length();
            }
        }
        if (failed == null) {
            return false;
        }
        failedBaseUrls.add(failed.url);
        for (BaseUrl baseUrl : lastCandidates) {
            if (!failedBaseUrls.contains(baseUrl.url)) {
                return true;
            }
        }
        return false;
    }

    private static String directoryOf(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query != -1) {
            end = query;
        }
        int hash = url.indexOf('#');
        if (hash != -1 && hash < end) {
            end = hash;
        }
        int slash = url.lastIndexOf('/', end - 1);
        int authorityStart = url.indexOf("//");
        if (slash == -1 || (authorityStart != -1 && slash <= authorityStart + 1)) {
            return url.substring(0, end);
        }
        return url.substring(0, slash + 1);
    }
}
