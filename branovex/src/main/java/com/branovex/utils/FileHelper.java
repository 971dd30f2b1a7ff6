/*
 * File helpers for downloads and offline playback.
 */
package com.branovex.utils;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;

public final class FileHelper {

    private FileHelper() {
    }

    /**
     * The relative path under which the resource of a remote URI is stored offline: "/" + host +
     * path, e.g. "/cdn.example.com/video/seg1.m4s" for http://cdn.example.com/video/seg1.m4s. A URI
     * without host gives its path. Query and fragment are not part of it.
     */
    @NonNull
    public static String convertToLocalFilePath(@NonNull Uri uri) {
        String path = uri.getPath() != null ? uri.getPath() : "";
        if (!path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }
        String host = uri.getHost();
        return host != null && !host.isEmpty() ? "/" + host + path : path;
    }

    /**
     * Deletes a file, or a folder with all its content.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteRecursive(@NonNull File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
