/*
 * Loads the SDK's native libraries. The SDK registers its own libraries ("c++_shared", "abr",
 * "sdk") and plugins add theirs before PlayerSDK.init; the initializer thread then calls load(),
 * which loads every registered library with System.loadLibrary in registration order. A library
 * that cannot be loaded throws, and initialisation fails with the SDK's init error. ENABLED is
 * always true: the native licence check that follows the load always runs.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CLLibraryLoader {

    /**
     * Native loading and the licence check that depends on it are always on.
     */
    public static final boolean ENABLED = true;

    /**
     * Registered library names, in registration order, each once.
     */
    private static final Set<String> libraries = new LinkedHashSet<>();

    private CLLibraryLoader() {
    }

    /**
     * Registers a native library (the name without "lib" and ".so") to be loaded by load().
     */
    public static void register(@NonNull String libraryName) {
        synchronized (libraries) {
            libraries.add(libraryName);
        }
    }

    /**
     * Loads every registered library.
     *
     * @throws UnsatisfiedLinkError if a library cannot be loaded
     */
    public static void load() {
        List<String> names;
        synchronized (libraries) {
            names = new ArrayList<>(libraries);
        }
        for (String name : names) {
            System.loadLibrary(name);
        }
    }
}
