/* Stand-in for the media3 fork's RangedUri (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A byte range of a (possibly relative) URL of a DASH manifest: an Initialization, SegmentURL or
 * RepresentationIndex element, or a segment built from a SegmentTemplate. The URL is resolved
 * against a BaseURL when it is requested.
 */
public final class RangedUri {

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    /** First byte of the range. */
    public final long start;
    /** Number of bytes of the range, or C.LENGTH_UNSET up to the end of the resource. */
    public final long length;

    private final String referenceUri;

    public RangedUri(@Nullable String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    /** The URL resolved against the given base URL. */
    public Uri resolveUri(String baseUri) {
        return Uri.parse(resolveUriString(baseUri));
    }

    /** The URL resolved against the given base URL, as a string. */
    public String resolveUriString(String baseUri) {
        return resolve(baseUri, referenceUri);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RangedUri)) {
            return false;
        }
        RangedUri other = (RangedUri) obj;
        return start == other.start && length == other.length && referenceUri.equals(other.referenceUri);
    }

    @Override
    public int hashCode() {
        return (31 * (31 * referenceUri.hashCode() + (int) start)) + (int) length;
    }

    @Override
    public String toString() {
        return "RangedUri(" + referenceUri + ", " + start + ", "
                + (length == C.LENGTH_UNSET ? "unset" : Long.toString(length)) + ")";
    }

    /** True when the reference carries its own scheme, e.g. "https:". */
    static boolean isAbsolute(String reference) {
        return SCHEME.matcher(reference).find();
    }

    /**
     * Resolves a URI reference against a base URI (RFC 3986 section 5.2, without the corner cases
     * this project's manifests never hit).
     */
    static String resolve(@Nullable String base, @Nullable String reference) {
        if (base == null) {
            base = "";
        }
        if (reference == null || reference.isEmpty()) {
            int hash = base.indexOf('#');
            return hash == -1 ? base : base.substring(0, hash);
        }
        if (isAbsolute(reference)) {
            return reference;
        }
        int schemeEnd = base.indexOf(':');
        String scheme = schemeEnd > 0 && isAbsolute(base) ? base.substring(0, schemeEnd + 1) : "";
        String rest = base.substring(scheme.length());
        if (reference.startsWith("//")) {
            return scheme + reference;
        }
        String authority = "";
        if (rest.startsWith("//")) {
            int end = indexOfAny(rest, 2, "/?#");
            authority = rest.substring(0, end);
            rest = rest.substring(end);
        }
        int pathEnd = indexOfAny(rest, 0, "?#");
        String path = rest.substring(0, pathEnd);
        if (reference.startsWith("#")) {
            int hash = rest.indexOf('#');
            return scheme + authority + (hash == -1 ? rest : rest.substring(0, hash)) + reference;
        }
        if (reference.startsWith("?")) {
            return scheme + authority + path + reference;
        }
        int refPathEnd = indexOfAny(reference, 0, "?#");
        String refPath = reference.substring(0, refPathEnd);
        String refTail = reference.substring(refPathEnd);
        String merged;
        if (refPath.startsWith("/")) {
            merged = refPath;
        } else if (!authority.isEmpty() && path.isEmpty()) {
            merged = "/" + refPath;
        } else {
            int slash = path.lastIndexOf('/');
            merged = (slash == -1 ? "" : path.substring(0, slash + 1)) + refPath;
        }
        return scheme + authority + removeDotSegments(merged) + refTail;
    }

    private static int indexOfAny(String s, int from, String chars) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return s.length();
    }

    private static String removeDotSegments(String path) {
        if (!path.contains(".")) {
            return path;
        }
        boolean absolute = path.startsWith("/");
        String[] parts = path.split("/", -1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            if (part.equals(".") || part.equals("..")) {
                if (part.equals("..") && out.size() > (absolute ? 1 : 0)) {
                    out.remove(out.size() - 1);
                }
                if (last) {
                    out.add("");
                }
            } else {
                out.add(part);
            }
        }
        return String.join("/", out);
    }
}
