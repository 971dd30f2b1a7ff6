/* Stand-in for the media3 fork's AssetDataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Reads an app asset: "asset:///path", "file:///android_asset/path" or a relative path. */
public final class AssetDataSource extends InputStreamDataSource {

    private final AssetManager assetManager;

    public AssetDataSource(Context context) {
        this.assetManager = context.getAssets();
    }

    @Override
    InputStream openStream(Uri uri) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return assetManager.open(path, AssetManager.ACCESS_RANDOM);
    }
}
