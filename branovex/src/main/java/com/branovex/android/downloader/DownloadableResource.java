/*
 * One file a Downloadable plugin wants stored with a download: where it comes from, the local path
 * it goes to, the chunk type the downloader files it under, and its length in bytes (-1 if not
 * known). createTarget works out the local path so that offline playback finds the file where it
 * looks for it.
 */
package com.branovex.android.downloader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.utils.FileHelper;

import java.io.File;

public class DownloadableResource {

    /**
     * Remote location of the file.
     */
    public Uri uri;

    /**
     * Absolute local path the file is stored at.
     */
    public String target;

    /**
     * Chunk type the downloader gives the file.
     */
    public int type;

    /**
     * Length in bytes, -1 if unknown.
     */
    public long length = -1;

    /**
     * Returns the local file for a resource of a download stored in {@code basePath}.
     * <p>
     * A resource the manifest names by a relative URL is placed at the same relative path under
     * {@code basePath}, because the stored manifest resolves it against its own folder. Any other
     * resource, or one that does not lie below the manifest's folder, is placed at the local path
     * derived from its full URL, where the data source looks up offline copies.
     *
     * @param resourceUri       Remote location of the resource.
     * @param basePath          Folder of the download.
     * @param remoteManifestUrl Remote URL of the downloaded manifest, may be null.
     * @param relativeUrl       Whether the manifest refers to the resource by a relative URL.
     */
    @NonNull
    public static File createTarget(@NonNull Uri resourceUri, @NonNull File basePath,
                                    @Nullable String remoteManifestUrl, boolean relativeUrl) {
        String child = null;
        if (relativeUrl && remoteManifestUrl != null) {
            child = relativeToManifest(resourceUri, Uri.parse(remoteManifestUrl));
        }
        if (child == null) {
            child = FileHelper.convertToLocalFilePath(resourceUri);
        }
        File target = new File(basePath, child);
        try {
            String base = basePath.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Resource target is outside the download folder: " + resourceUri);
            }
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Cannot resolve resource target: " + resourceUri, e);
        }
        return target;
    }

    /**
     * Returns the path of the resource below the manifest's folder, or null if the two differ in
     * scheme or host or the resource is not below that folder.
     */
    @Nullable
    private static String relativeToManifest(@NonNull Uri resourceUri, @NonNull Uri manifestUri) {
        String resourcePath = resourceUri.getPath();
        String manifestPath = manifestUri.getPath();
        if (resourcePath == null || manifestPath == null
                || !equalsIgnoreCase(resourceUri.getScheme(), manifestUri.getScheme())
                || !equalsIgnoreCase(resourceUri.getAuthority(), manifestUri.getAuthority())) {
            return null;
        }
        String manifestFolder = manifestPath.substring(0, manifestPath.lastIndexOf('/') + 1);
        if (!resourcePath.startsWith(manifestFolder) || resourcePath.length() == manifestFolder.length()) {
            return null;
        }
        return resourcePath.substring(manifestFolder.length());
    }

    private static boolean equalsIgnoreCase(@Nullable String a, @Nullable String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
