/*
 * Supplies the debug overlay view for a player view. It inflates the chart layout from resources
 * and adds it to the player view's root view, under the debug plugin's overlay id and with a fixed
 * high elevation. If the layout inflater service is missing, it logs an error and returns no view.
 */
package com.branovex.sdk.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.logutils.Log;

class DebugOverlayPluginComponent extends PlayerViewPlugin.SingleViewPlayerViewComponent<RelativeLayout> {
    @Override
    public int getViewElevation() {
        // A fixed large value, given to the base component for ordering this view against others.
        return 1000;
    }

    @Override
    protected int getViewId() {
        return DebugPlugin.DEBUG_OVERLAY_ID;
    }

    @Nullable
    @Override
    protected RelativeLayout createView(@NonNull PlayerView playerView) {

        Context context = playerView.getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When the context has no inflater service, the error names that context and null is
        // returned instead of a view.
        if (inflater == null) {
            Log.e(DebugPlugin.TAG, "Could not get inflater from context: " + context);
            return null;
        } else {
            RelativeLayout chartLayout = (RelativeLayout) inflater
                    .inflate(R.layout.debug_charts_layout, null);
            return chartLayout;
        }
    }

    @Override
    protected void attachView(@NonNull PlayerView playerView, @NonNull RelativeLayout view) {
        // Added to the root view rather than to the player view itself.
        playerView.getRootView().addView(view);
    }
}
