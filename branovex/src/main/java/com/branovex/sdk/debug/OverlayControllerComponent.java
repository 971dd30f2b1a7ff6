/*
 * Shows a debug overlay of one state chart and two metric charts inside a RelativeLayout found
 * under DebugPlugin.DEBUG_OVERLAY_ID, tied to the lifecycle of a player controller plugin.
 * scanComponentViews locates the layout, and onComponentViewsChanged hands it to setView, which
 * binds the charts to the controller and then hides the overlay until enableDebugOverlay is
 * called. While the layout is attached to a window, a listener on its parent records the parent
 * size and pads the layout so the charts occupy one quarter of the parent, chosen by
 * debugOverlayPosition. reset, also run by onDestroy, unbinds the charts and removes the listeners
 * it can reach.
 */
package com.branovex.sdk.debug;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.utils.ViewScanner;
import com.branovex.sdk.debug.view.PlayerMetricChart;
import com.branovex.sdk.debug.view.PlayerStateChart;

import java.util.Collection;

public final class OverlayControllerComponent implements PlayerControllerPlugin.VisualComponent {
    // Listener responsible for layout changes in container view which displays RelativeLayout with the debug view
    private LayoutChangeListener layoutChangeListener;
    // Listener responsible for layout attach/detach of container view
    private View.OnAttachStateChangeListener onAttachStateChangeListener;

    /**
     * Last parent size seen by LayoutChangeListener; zero until the first layout pass, which
     * setDebugOverlayPosition uses to tell whether there is a size to apply yet.
     */
    private int parentViewWidth = 0, parentViewHeight = 0;
    private PlayerStateChart statePlot;
    private PlayerMetricChart metricPlot;
    private PlayerMetricChart metricPlotABR;

    /**
     * Quadrant for the charts; read on each layout change, so a new value takes effect either at
     * once through setDebugOverlayPosition or at the parent's next layout.
     */
    @NonNull
    private DebugPlugin.DebugOverlayPosition debugOverlayPosition;

    @Nullable
    private RelativeLayout chartsView;

    /**
     * Controller the charts were bound to in setView; kept so enableDebugOverlay can bind them
     * again after disableDebugOverlay unbound them. Null after reset.
     */
    private PlayerController playerController;

    public OverlayControllerComponent(@NonNull DebugPlugin.DebugOverlayPosition debugOverlayPosition) {
        this.debugOverlayPosition = debugOverlayPosition;
    }

    @Override
    @NonNull
    public Class id() {
        return OverlayControllerComponent.class;
    }

    @Override
    public void onComponentViewsChanged(@NonNull final PlayerController playerController) {
        // The cast relies on the view registered under DEBUG_OVERLAY_ID being a RelativeLayout,
        // the type scanComponentViews asks the scanner for.
        final RelativeLayout view = (RelativeLayout) playerController.getComponentView(DebugPlugin.DEBUG_OVERLAY_ID);
        setView(view, playerController);
    }

    @Nullable
    @Override
    public Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup container) {
        return ViewScanner.scanComponentView(container, DebugPlugin.DEBUG_OVERLAY_ID, RelativeLayout.class);
    }

    @Override
    public void onOpenState(@NonNull PlayerController playerController, @NonNull PlayerConfig playerConfig) {

    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
        // Unbinds the charts from the controller and removes the layout and attach listeners from
        // the views.
        reset();
    }

    public void setDebugOverlayPosition(@NonNull DebugPlugin.DebugOverlayPosition debugOverlayPosition) {
        this.debugOverlayPosition = debugOverlayPosition;
        // Repositions now only when a parent size has been recorded and a layout listener exists;
        // otherwise the new position is applied at the next parent layout change. Example: a
        // 1080x1920 parent with RightTop pads 540 on the left and 960 at the bottom.
        if (parentViewWidth != 0 && parentViewHeight != 0 && layoutChangeListener != null) {
            layoutChangeListener.applyDebugOverlayPosition(parentViewWidth, parentViewHeight);
        }
    }

    /**
     * Shows the layout and rebinds each chart to the controller stored by setView; each chart is
     * checked because they are null before setView and after reset.
     */
    public void enableDebugOverlay() {
        if (chartsView != null) {
            chartsView.setVisibility(View.VISIBLE);
        }
        if (statePlot != null) {
            statePlot.setPlayerController(playerController);
        }
        if (metricPlot != null) {
            metricPlot.setPlayerController(playerController);
        }
        if (metricPlotABR != null) {
            metricPlotABR.setPlayerController(playerController);
        }
    }

    /**
     * GONE hides the layout without it taking space, and unbinding stops each chart following the
     * controller while hidden.
     */
    public void disableDebugOverlay() {
        if (chartsView != null) {
            chartsView.setVisibility(View.GONE);
        }
        if (statePlot != null) {
            statePlot.unsetPlayerController();
        }
        if (metricPlot != null) {
            metricPlot.unsetPlayerController();
        }
        if (metricPlotABR != null) {
            metricPlotABR.unsetPlayerController();
        }
    }

    private void setView(RelativeLayout view, PlayerController playerController) {
        // The same layout, including null twice, means nothing changed; returning avoids
        // registering a second attach listener on it.
        if (view == chartsView) {
            return;
        }

        // Unbinds the charts from the old controller and removes the listeners from the old layout
        // before the fields are overwritten.
        if (chartsView != null) {
            //Unset previous Player Controller
            reset();
        }
        this.playerController = playerController;
        chartsView = view;

        if (chartsView != null) {
            // Layout tracking follows the window: the parent's layout listener is added on attach
            // and removed on detach, and tracking begins only with an attach event after this
            // registration.
            onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    layoutChangeListener = new LayoutChangeListener();
                    if (chartsView.getParent() instanceof View) {
                        ((View) chartsView.getParent()).addOnLayoutChangeListener(layoutChangeListener);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (chartsView.getParent() instanceof View) {
                        ((View) chartsView.getParent()).removeOnLayoutChangeListener(layoutChangeListener);
                    }
                    layoutChangeListener = null;
                }
            };

            chartsView.addOnAttachStateChangeListener(onAttachStateChangeListener);

            // The lookups are used without null checks, so the layout has to contain all three
            // chart ids.
            statePlot = chartsView.findViewById(R.id.statePlot);
            metricPlot = chartsView.findViewById(R.id.metricPlot);
            // Metric flag masks
            metricPlot.enableMetrics(19);
            metricPlotABR = chartsView.findViewById(R.id.metricPlotABR);
            metricPlotABR.enableMetrics(96);
            metricPlotABR.showQualities();

            // Grid lines are turned off on both axes of this chart only; the other two charts are
            // not touched here.
            metricPlotABR.getAxisLeft().setDrawGridLines(false);
            metricPlotABR.getAxisRight().setDrawGridLines(false);

            statePlot.setPlayerController(playerController);
            metricPlot.setPlayerController(playerController);
            metricPlotABR.setPlayerController(playerController);
        }

        // A new layout therefore starts hidden with its charts unbound until enableDebugOverlay
        // binds them again with the stored controller.
        disableDebugOverlay();
    }

    private void reset() {
        if (statePlot != null) {
            statePlot.unsetPlayerController();
        }
        if (metricPlot != null) {
            metricPlot.unsetPlayerController();
        }
        if (metricPlotABR != null) {
            metricPlotABR.unsetPlayerController();
        }
        if (chartsView != null) {
            // The layout listener is removed from whatever parent chartsView has now, and the
            // attach listener is removed so the old layout cannot register a new one.
            if (layoutChangeListener != null && chartsView.getParent() instanceof View) {
                ((View) chartsView.getParent()).removeOnLayoutChangeListener(layoutChangeListener);
            }
            chartsView.removeOnAttachStateChangeListener(onAttachStateChangeListener);
        }
        // Fields are cleared even when chartsView was null; chartsView itself is left for setView
        // to replace.
        layoutChangeListener = null;
        onAttachStateChangeListener = null;
        statePlot = null;
        metricPlot = null;
        metricPlotABR = null;
        playerController = null;
    }


    /**
     * Listens on the parent of chartsView and turns the parent's size into padding that confines
     * the charts to one quadrant.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(@NonNull View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Sizes come from the new bounds, e.g. left 0 and right 1080 give width 1080; stored
            // so setDebugOverlayPosition can reapply without waiting for a layout.
            parentViewWidth = right - left;
            parentViewHeight = bottom - top;

            applyDebugOverlayPosition(parentViewWidth, parentViewHeight);
        }

        /**
         * Padding of half the parent width and height on the two sides away from the chosen corner
         * leaves a half-width, half-height content area in that corner; odd sizes round down, e.g.
         * width 1081 gives 540. Any position not listed clears the padding so the charts fill the
         * parent.
         */
        private void applyDebugOverlayPosition(int parentViewWidth, int parentViewHeight) {
            if (chartsView != null) {
                switch (debugOverlayPosition) {
                    case LeftTop:
                        chartsView.setPadding(0, 0, parentViewWidth / 2, parentViewHeight / 2);
                        break;
                    case RightTop:
                        chartsView.setPadding(parentViewWidth / 2, 0, 0, parentViewHeight / 2);
                        break;
                    case LeftBottom:
                        chartsView.setPadding(0, parentViewHeight / 2, parentViewWidth / 2, 0);
                        break;
                    case RightBottom:
                        chartsView.setPadding(parentViewWidth / 2, parentViewHeight / 2, 0, 0);
                        break;
                    default:
                        chartsView.setPadding(0, 0, 0, 0);
                }
            }
        }
    }
}
