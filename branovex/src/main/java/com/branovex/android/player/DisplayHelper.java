/*
 * Watches where video is routed (MediaRouter live video routes: the device screen, a wired or
 * wireless display, a cast device) and applies the SDK's secondary display policy to it. A
 * controller adds a MediaRouterCallback when it opens content; every route change is turned into
 * a DisplayInfo and handed to the controller, which pauses and reports an error when the display
 * is not allowed and resumes when it is again.
 *
 * The policy (PlayerSDK.SECONDARY_DISPLAY; the bit 8 only tells the controller not to watch
 * routes): -1 ignores secondary displays and 0 allows them; 1 forbids them; 2, 3 and 4 forbid them
 * up to API 16, 17 and 19; 5 allows cast and presentation displays but no mirroring; 6 forbids
 * cast. Content without DRM may always be shown.
 */
package com.branovex.android.player;

import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.logutils.Log;

import java.lang.ref.WeakReference;

/**
 * Secondary display detection and policy.
 */
final class DisplayHelper {

    private static final String TAG = "DisplayHelper";

    private DisplayHelper() {
    }

    /**
     * Reports route changes to a controller, which it holds weakly.
     */
    static final class MediaRouterCallback extends MediaRouter.SimpleCallback {
        @NonNull
        private final WeakReference<PlayerController> controllerRef;
        @Nullable
        private String lastReported;

        MediaRouterCallback(@NonNull PlayerController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        void update(@NonNull MediaRouter router) {
            final PlayerController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            final DisplayInfo info = getDisplayInfo(router);
            final String key = info.toString();
            // Route callbacks come in bursts; only a change of the display is reported.
            if (key.equals(lastReported)) {
                return;
            }
            lastReported = key;
            controller.onDisplayInfoChanged(info);
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            update(router);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            update(router);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            update(router);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            update(router);
        }
    }

    @NonNull
    static MediaRouterCallback createCallback(@NonNull Context context, @NonNull PlayerController controller) {
        return new MediaRouterCallback(controller);
    }

    /**
     * Starts watching live video routes and reports the current display right away.
     */
    static void addCallback(@NonNull Context context, @NonNull MediaRouterCallback callback) {
        final MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (router == null) {
            Log.w(TAG, "No MediaRouter, secondary displays are not watched");
            return;
        }
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, callback);
        callback.update(router);
    }

    static void removeCallback(@NonNull Context context, @Nullable MediaRouterCallback callback) {
        if (callback == null) {
            return;
        }
        final MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (router != null) {
            router.removeCallback(callback);
        }
    }

    @NonNull
    static DisplayInfo getDisplayInfo(@NonNull MediaRouter router) {
        final MediaRouter.RouteInfo route = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        if (route == null) {
            return new DisplayInfo(null, Display.DEFAULT_DISPLAY, null, false, true, false);
        }
        final Display display = route.getPresentationDisplay();
        final boolean remote = route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
        final CharSequence routeName = route.getName();
        if (display == null) {
            return new DisplayInfo(routeName != null ? routeName.toString() : null, Display.DEFAULT_DISPLAY, null,
                    remote, !remote, false);
        }
        final int flags = display.getFlags();
        return new DisplayInfo(routeName != null ? routeName.toString() : null, display.getDisplayId(), display.getName(),
                remote, (flags & Display.FLAG_SECURE) != 0, (flags & Display.FLAG_PRESENTATION) != 0);
    }

    /**
     * Whether the content may be shown on the display, under the given policy.
     */
    static boolean secondaryDisplayAllowed(@NonNull DisplayInfo info, int secondaryDisplay,
                                           @Nullable DrmConfiguration drmConfiguration) {
        if (!info.isSecondaryDisplay() || drmConfiguration == null) {
            return true;
        }
        final int policy = secondaryDisplay < 0 ? secondaryDisplay : (secondaryDisplay & 7);
        switch (policy) {
            case -1:
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                return Build.VERSION.SDK_INT > 16;
            case 3:
                return Build.VERSION.SDK_INT > 17;
            case 4:
                return Build.VERSION.SDK_INT > 19;
            case 5:
                return info.remote || info.presentation;
            case 6:
                return !info.remote;
            default:
                return false;
        }
    }
}
