/* Stand-in for the media3 fork's ContentDataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a content: URI through the ContentResolver. */
public final class ContentDataSource extends InputStreamDataSource {

    private final ContentResolver resolver;

    public ContentDataSource(Context context) {
        this.resolver = context.getContentResolver();
    }

    @Override
    InputStream openStream(Uri uri) throws IOException {
        InputStream stream = resolver.openInputStream(uri);
        if (stream == null) {
            throw new FileNotFoundException("Could not open input stream for: " + uri);
        }
        return stream;
    }
}
