/*
 * URI path helpers for downloads.
 */
package com.branovex.utils;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The URI of the folder the resource is in: the URI without its last path segment, query and
     * fragment, e.g. http://h/a/b for http://h/a/b/c.mpd?x=1.
     *
     * @return null for a null URI or one without path segments
     */
    @Nullable
    public static Uri parent(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        return withSegments(uri, segments.subList(0, segments.size() - 1));
    }

    /**
     * The lowest common ancestor of two folder URIs: the longest common run of leading path
     * segments, e.g. http://h/a for http://h/a/b and http://h/a/c.
     *
     * @return null if either URI is null or scheme or authority differ
     */
    @Nullable
    public static Uri getLca(@Nullable Uri a, @Nullable Uri b) {
        if (a == null || b == null) {
            return null;
        }
        if (!TextUtils.equals(a.getScheme(), b.getScheme()) || !TextUtils.equals(a.getAuthority(), b.getAuthority())) {
            return null;
        }
        List<String> sa = a.getPathSegments();
        List<String> sb = b.getPathSegments();
        List<String> common = new ArrayList<>();
        for (int i = 0; i < Math.min(sa.size(), sb.size()); i++) {
            if (!sa.get(i).equals(sb.get(i))) {
                break;
            }
            common.add(sa.get(i));
        }
        return withSegments(a, common);
    }

    private static Uri withSegments(Uri uri, List<String> segments) {
        Uri.Builder builder = uri.buildUpon().path("").clearQuery().fragment(null);
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }
}
