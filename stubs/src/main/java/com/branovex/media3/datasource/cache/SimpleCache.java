/* Stand-in for the media3 fork's SimpleCache (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource.cache;

import androidx.annotation.Nullable;

import com.branovex.media3.database.DatabaseProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A cache in one directory. A directory can be used by only one SimpleCache at a time: a second
 * one on the same directory throws IllegalStateException until the first is released. The
 * stand-in keeps no data in it.
 */
public final class SimpleCache implements Cache {

    private static final Set<File> lockedDirs = new HashSet<>();

    private final File cacheDir;
    private final CacheEvictor evictor;
    @Nullable
    private final DatabaseProvider databaseProvider;
    private boolean released;

    public SimpleCache(File cacheDir, CacheEvictor evictor, @Nullable DatabaseProvider databaseProvider) {
        synchronized (SimpleCache.class) {
            if (!lockedDirs.add(cacheDir.getAbsoluteFile())) {
                throw new IllegalStateException("Another SimpleCache instance uses the folder: " + cacheDir);
            }
        }
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        this.databaseProvider = databaseProvider;
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }

    @Override
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        synchronized (SimpleCache.class) {
            lockedDirs.remove(cacheDir.getAbsoluteFile());
        }
    }
}
