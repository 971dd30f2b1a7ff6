/* Stand-in for the media3 fork's AdViewProvider (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import android.view.ViewGroup;

import androidx.annotation.Nullable;

/** Gives ad SDKs the view group in which ads are shown. */
public interface AdViewProvider {

    @Nullable
    ViewGroup getAdViewGroup();
}
