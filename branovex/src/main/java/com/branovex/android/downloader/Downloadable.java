/*
 * A plugin that has files of its own to store with a download (for example thumbnails). Plugins
 * registered with PlayerSDK.register(Downloadable) are asked for their resources when a download
 * is set up, and the downloader fetches each one to its target.
 */
package com.branovex.android.downloader;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.io.File;

public interface Downloadable {

    /**
     * @param baseUri            The remote URL of the content being downloaded.
     * @param targetFolder       The folder the download is stored in.
     * @param downloadParameters The parameters the download was started with.
     * @return The files to fetch, or null if there are none.
     */
    @Nullable
    DownloadableResource[] getResources(String baseUri, File targetFolder, Bundle downloadParameters);
}
