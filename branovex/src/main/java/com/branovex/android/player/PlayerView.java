/*
 * Shows video from a player controller inside a frame layout, on either a SurfaceView or a
 * TextureView. Plugin component views are attached in elevation order during construction, and
 * each controller this view is given receives them. A video container is sized by measureSize from
 * the video aspect ratio, which arrives from the controller's video size callback, and from the
 * scaling mode. Surface callbacks hand the current Surface to the controller on its player looper
 * through playerHandler. Whenever a controller is set, a surface appears or disappears, or the
 * surface is removed, the old link is cleared before a new one is made. Call prepareSurface after
 * construction, because the surface view is not created until then.
 */
package com.branovex.android.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.sdk.R;
import com.branovex.utils.HandlerRunner;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Video player view based on a {@code SurfaceView} or a {@code TextureView}.
 *
 * @see SurfaceView
 * @see TextureView
 */
public class PlayerView extends FrameLayout implements IPlayerView {

    @MainThread
    public PlayerView(Context context) {
        // Delegates to the three-argument constructor, so the surface type falls back to the
        // attribute default.
        this(context, null, 0);
    }

    @MainThread
    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Analytics are on unless withAnalytics is false.
     */
    @MainThread
    public PlayerView(Context context, AttributeSet attrs, int defStyle, boolean withAnalytics) {
        this(context, attrs, defStyle);
        // The flag is set after the chained constructor has run, but that is early enough: it is
        // only read in setPlayerController, and no controller is attached during construction.
        this.disableAnalytics = !withAnalytics;
    }

    /**
     * Builds the plugin proxy once, then lets each plugin component add its views to this layout.
     * Components are attached from the lowest elevation to the highest, so a component with a
     * higher elevation is added later and is drawn above the others.
     */
    @MainThread
    private void init() {
        createPlayerViewPluginProxy();
        this.componentViews = new LinkedList<>();
        List<PlayerViewPlugin.PlayerViewComponent> components = new ArrayList<>(playerViewPluginProxy.getPlugins().values());
        Collections.sort(components, new Comparator<PlayerViewPlugin.PlayerViewComponent>() {
            @Override
            public int compare(PlayerViewPlugin.PlayerViewComponent o1, PlayerViewPlugin.PlayerViewComponent o2) {
                // An ascending sort: an elevation of 1 sorts before an elevation of 5.
                return o1.getViewElevation() - o2.getViewElevation();
            }
        });
        for (PlayerViewPlugin.PlayerViewComponent component : components) {
            // componentViews keeps every returned view in attach order. Later, setPlayerController
            // registers each of them with a controller by view id.
            componentViews.addAll(component.attachToPlayerView(this));
        }
    }

    /**
     * Runs on the main thread from both surface callbacks. While no video size has been received,
     * this keeps the container from showing an unscaled surface. The container's onMeasure shows
     * it again once videoAspectRatio is non-zero.
     */
    @MainThread
    private void onSurfaceAvailable() {
        // If the aspect ratio of the video is unknown, keep the video container invisible
        // until the video size is received.
        if (videoAspectRatio == 0) {
            videoContainer.setVisibility(INVISIBLE);
        }
    }

    /**
     * Create the Player View.
     */
    @MainThread
    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        // The view fills its parent. The surface attribute is read before the container is built,
        // so surfaceType is already set when prepareSurface is called.
        super(context, attrs, defStyle);
        LayoutParams params =
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        parseAttributeSet(context, attrs);

        // The container is where the surface view is placed. Its onMeasure is overridden so the
        // surface is sized by the aspect-ratio rules and not just to the parent.
        videoContainer = new FrameLayout(context, null, 0) {

            @MainThread
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A normal first pass gives the size the parent allows, and that size becomes the
                // input to measureSize.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                final int initialWidth = getMeasuredWidth();
                final int initialHeight = getMeasuredHeight();

                final Pair<Integer, Integer> measuredSize = measureSize(initialWidth, initialHeight);

                // A second pass with EXACTLY specs happens only when the computed size differs. In
                // crop mode the size can be larger than the parent allows.
                if (initialWidth != measuredSize.first || initialHeight != measuredSize.second) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(measuredSize.first, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredSize.second, MeasureSpec.EXACTLY)
                    );
                }

                // This is the other half of onSurfaceAvailable: once a real aspect ratio is known,
                // the container is shown on its next measure.
                if (videoAspectRatio != 0 && videoContainer.getVisibility() == INVISIBLE) {
                    videoContainer.setVisibility(VISIBLE);
                }

            }
        };

        // Added at index 0, so plugin component views added later in init stay above the video.
        addView(videoContainer, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Edit mode skips plugins, so playerViewPluginProxy and componentViews stay null in a
        // layout preview.
        if (!isInEditMode()) {
            init();
        }
    }


    /**
     * Reads the surface type from XML. SURFACE_SURFACE_VIEW is the default when the attribute is
     * missing. The TypedArray is recycled even if the read throws.
     */
    @MainThread
    private void parseAttributeSet(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.PlayerView, 0, 0);
        try {
            surfaceType = a.getInt(R.styleable.PlayerView_surface, SURFACE_SURFACE_VIEW);
        } finally {
            a.recycle();
        }
    }


    /**
     * Creates the proxy only if none exists, so repeated calls keep the same plugin set.
     */
    @MainThread
    void createPlayerViewPluginProxy() {
        if (playerViewPluginProxy == null) {
            playerViewPluginProxy = PlayerViewPluginProxy.create();
        }
    }

    /**
     * The Surface is not available yet. It is created in
     * textureListener.onSurfaceTextureAvailable.
     */
    @MainThread
    private void createTextureView() {
        TextureView textureView = new TextureView(getContext(), null);
        textureView.setSurfaceTextureListener(textureListener);
        // The container is made visible at once, but onSurfaceAvailable hides it again if no
        // aspect ratio is known when the texture arrives.
        videoContainer.setVisibility(VISIBLE);
        videoContainer.addView(textureView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView = textureView;
    }

    /**
     * The holder's Surface is stored at once but may not be valid yet. setPlayerController checks
     * isValid before handing it over, and surfaceCreated passes it on once it exists.
     */
    @MainThread
    private void createSurfaceView() {
        SurfaceView surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(surfaceHolderCallback);
        videoContainer.addView(surfaceView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Secure mode is only available from API 17. When SECURE_SURFACE_VIEW_DISABLED is false,
        // the surface is secure, which keeps it out of screenshots and non-secure displays.
        if (!isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            surfaceView.setSecure(!PlayerSDK.SECURE_SURFACE_VIEW_DISABLED);
        }
        this.surfaceView = surfaceView;
        this.surface = surfaceView.getHolder().getSurface();
    }


    /**
     * Set the aspect ratio that this player view should satisfy.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    @MainThread
    private void setAspectRatio(float widthHeightRatio) {
        // Only a changed ratio triggers a layout request, so repeated identical size events cost
        // nothing. The request travels from the surface view up through the container, which runs
        // the overridden onMeasure.
        if (this.videoAspectRatio != widthHeightRatio) {
            this.videoAspectRatio = widthHeightRatio;
            if (surfaceView != null) {
                surfaceView.requestLayout();
            }
        }
    }

    /**
     * Measure the maximum size in pixels for the surface view given its parent's size constraints.
     *
     * @param measuredWidth  the size of the container's width in pixels.
     * @param measuredHeight the size of the container's height in pixels.
     * @return The measured size.
     */
    @MainThread
    public Pair<Integer, Integer> measureSize(int measuredWidth, int measuredHeight) {
        // A hidden surface is measured as 0×0 but stays attached, so the player keeps its surface.
        if (surfaceHidden) {
            return new Pair<>(0, 0);
        }
        float viewAspectRatio;
        float aspectDeformation;
        // With no known ratio, or in stretch mode, the surface fills the space given and the video
        // may be distorted.
        if (videoAspectRatio == 0f || scalingMode == SCALING_MODE_STRETCH) {
            return new Pair<>(measuredWidth, measuredHeight);
        }

        int width = measuredWidth;
        int height = measuredHeight;

        //calculate which direction we need to fix
        viewAspectRatio = (float) measuredWidth / (float) measuredHeight;
        // Positive means the video is wider than the space and negative means it is taller. For a
        // 1920×1200 space and 16:9 video, 1.778 / 1.6 - 1 ≈ 0.111.
        aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
        // Differences of up to 1% are ignored, which avoids thin bars from rounding.
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            return new Pair<>(measuredWidth, measuredHeight);
        }

        //factor to use to compensate scaling for crop mode
        float scaleFactor;

        //Calculate the dimensions our content should have
        //letterbox
        if (aspectDeformation > 0) {
            // Letterbox: for 1920×1200 and 16:9, height = 1920 / 1.778 = 1080, and scaleFactor =
            // 1200 / 1080 - 1 ≈ 0.111, the growth needed to fill the height.
            height = (int) ((float) measuredWidth / videoAspectRatio);
            scaleFactor = (float) measuredHeight / (float) height - 1;
        }
        //pillarbox
        else {
            // Pillarbox: for 4:3 video in 1920×1080, width = 1080 × 1.333 = 1440, and scaleFactor
            // = 1920 / 1440 - 1 ≈ 0.333.
            width = (int) ((float) measuredHeight * videoAspectRatio);
            scaleFactor = (float) measuredWidth / (float) width - 1;
        }

        //if we need to crop, scale the viewport so that it's entirely filled
        //(it's going to be bigger than the parent)
        if (scalingMode == SCALING_MODE_CROP) {
            // Crop grows both sides by the same factor, so the ratio is kept and the short side
            // now fills the space. The 1920×1080 letterbox result becomes about 2133×1200, which
            // overflows the parent.
            width = (int) ((float) width + width * scaleFactor);
            height = (int) ((float) height + height * scaleFactor);
        }

        return new Pair<>(width, height);
    }

    /**
     * Creates a controller from this view's context if none is set, and attaches it through
     * setPlayerController so the listener, components and surface are all wired.
     */
    @Override
    @NonNull
    @MainThread
    public PlayerController getPlayerController() {
        if (playerController == null) {
            setPlayerController(new PlayerController(getContext()));
        }
        return playerController;
    }

    @Override
    @MainThread
    public void setPlayerController(@Nullable PlayerController playerController) {
        // Setting the same instance again is a no-op, so the surface is not cleared and
        // reattached.
        if (this.playerController == playerController) {
            return;
        }
        // Unwinds the old controller in reverse of the attach steps below. Its surface is cleared
        // through the old player looper handler, before playerHandler is replaced.
        if (this.playerController != null) {
            this.playerController.removePlayerListener(videoSizeChangeListener);
            this.playerController.setPlayerView(null);
            if (playerHandler != null) {
                playerHandler.run(() -> this.playerController.setSurface(null));
            }
            this.playerController.unsetComponentViews();
        }
        this.playerController = playerController;
        this.playerHandler = null;
        if (this.playerController != null) {
            // Each controller has its own player looper, so the handler runner is rebuilt for
            // every new controller. It is null while no controller is set.
            this.playerHandler = new HandlerRunner(new Handler(this.playerController.getPlayerLooper()));
            this.playerController.addPlayerListener(videoSizeChangeListener);
            this.playerController.setDisableAnalytics(disableAnalytics);
            for (View componentView : componentViews) {
                this.playerController.setComponentView(componentView.getId(), componentView);
            }
            this.playerController.setPlayerView(this);

            // The field is copied to a local so the posted lambda uses the surface as it is now.
            // An invalid surface is skipped, and the surface callbacks hand it over later.
            Surface currentSurface = this.surface;
            if (currentSurface != null && currentSurface.isValid() && playerHandler != null) {
                playerHandler.run(() -> playerController.setSurface(currentSurface));
            }
        }
    }

    /**
     * Detaching ends the delegate, and destroy releases the player. The next getLifecycleDelegate
     * call then creates a fresh delegate.
     */
    @MainThread
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (lifecycleDelegate != null) {
            lifecycleDelegate.destroy();
            lifecycleDelegate = null;
        }
    }

    @Nullable
    @MainThread
    @Override
    public PlayerController tryPlayerController() {
        return playerController;
    }

    @Override
    @NonNull
    @MainThread
    public PlayerViewLifecycleDelegate getLifecycleDelegate() {
        // Created lazily with this view as its target, and kept until the view is detached.
        if (lifecycleDelegate == null) {
            lifecycleDelegate = new PlayerViewLifecycleDelegate(this);
        }
        return lifecycleDelegate;
    }

    @Override
    @MainThread
    public int getScalingMode() {
        return scalingMode;
    }

    @Override
    @MainThread
    public void setScalingMode(@ScalingMode int scalingMode) {
        // A relayout is requested only when the mode changes and a surface view exists. Without a
        // surface view, the new mode applies when one is measured.
        if (this.scalingMode != scalingMode) {
            this.scalingMode = scalingMode;
            if (surfaceView != null) {
                surfaceView.requestLayout();
            }
        }
    }


    /**
     * Sets the type of surface this view is using.
     *
     * @param surfaceType one of {@link #SURFACE_SURFACE_VIEW} or,
     *                    {@link #SURFACE_TEXTURE_VIEW}
     */
    @MainThread
    public void setSurfaceType(@SurfaceType int surfaceType) {
        // Anything other than the two constants is rejected, including values read from XML. Only
        // the next createSurface reads this field, so an existing surface keeps its type until
        // removeSurface is called.
        if (surfaceType != SURFACE_SURFACE_VIEW && surfaceType != SURFACE_TEXTURE_VIEW) {
            throw new IllegalArgumentException(surfaceType + " is not a valid surface type!");
        }
        this.surfaceType = surfaceType;
    }

    /**
     * Prepare the surface and view.
     */
    @MainThread
    protected void createSurface() {
        // Does nothing while a surface view exists, so calling prepareSurface again is harmless.
        if (surfaceView != null) {
            return;
        }

        if (this.surfaceType == SURFACE_TEXTURE_VIEW) {
            createTextureView();
        } else { // Default is SurfaceView
            createSurfaceView();
        }
    }

    /**
     * Removes the attached SurfaceView and/or the internally created surface from the player.
     */
    @Override
    @MainThread
    public void removeSurface() {
        // Clears the player's surface first, then unhooks the callbacks, so no later callback
        // reaches the player.
        if (surfaceView != null) {
            if (playerController != null && playerHandler != null) {
                playerHandler.run(() -> playerController.setSurface(null));
            }
            if (surfaceView instanceof SurfaceView) {
                ((SurfaceView) surfaceView).getHolder().removeCallback(surfaceHolderCallback);
            } else if (surfaceView instanceof TextureView) {
                ((TextureView) surfaceView).setSurfaceTextureListener(null);
                // Only the TextureView path releases the Surface, because this class created it
                // with new Surface. A SurfaceView's Surface belongs to its holder.
                if (surface != null) {
                    surface.release();
                }
            }
            surface = null;
            videoContainer.removeView(surfaceView);
            surfaceView = null;
        }
    }


    /**
     * Show or hide the surface view.
     */
    @SuppressWarnings("unused")
    @MainThread
    public void setSurfaceVisibility(boolean visible) {
        // Takes effect through measureSize on the next layout. The surface view is not removed.
        this.surfaceHidden = !visible;
        if (surfaceView != null) {
            surfaceView.requestLayout();
        }
    }

    @Override
    @MainThread
    public void setVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the view's layout space, so hiding it does not move
        // sibling views.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    @MainThread
    public void prepareSurface() {
        createSurface();
    }

    @Override
    @NonNull
    @MainThread
    public ViewGroup getRootView() {
        // This method overrides View.getRootView, so code calling it on this view gets the player
        // view itself and not the window's root.
        return this;
    }

    @Override
    @NonNull
    @MainThread
    public ViewGroup getVideoView() {
        return videoContainer;
    }

    /**
     * The SurfaceHolder.Callback.
     */
    private final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @MainThread
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surface = surfaceHolder.getSurface();
            onSurfaceAvailable();
            if (playerController != null && playerHandler != null) {
                // The player gets the surface on its own looper, and only if a controller is
                // attached.
                playerHandler.run(() -> playerController.setSurface(surfaceHolder.getSurface()));
            }
        }

        @MainThread
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @MainThread
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // The player's surface is cleared before the field is nulled, so the player is no
            // longer given a surface that is being destroyed.
            if (playerController != null && playerHandler != null) {
                playerHandler.run(() -> playerController.setSurface(null));
            }
            surface = null;
        }
    };

    /**
     * Matches the class passed in against each component's id(), not against the map keys. The
     * cast is unchecked. Returns null in edit mode, where no proxy is built.
     */
    @SuppressWarnings("unused")
    @Nullable
    @MainThread
    public <T> T getComponent(Class<T> type) {
        if (playerViewPluginProxy == null) {
            return null;
        }
        for (Map.Entry<Class, PlayerViewPlugin.PlayerViewComponent> entry : playerViewPluginProxy.getPlugins().entrySet()) {
            Class id = entry.getValue().id();
            if (id != null && id.equals(type)) {
                return (T) entry.getValue();
            }
        }
        return null;
    }

    @Nullable
    @MainThread
    public View getComponentView(@IdRes int viewId) {
        // A linear search in attach order, so when two views share an id the one attached first is
        // returned.
        for (View componentView : componentViews) {
            if (componentView.getId() == viewId) {
                return componentView;
            }
        }
        return null;
    }

    @MainThread
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The ad playing state is read on the player looper. While an ad plays and no child has
        // focus, this view takes focus before the event is dispatched normally.
        if (playerController != null && playerHandler != null) {
            boolean isPlaying = playerHandler.run(() -> playerController.getAdInterface().isPlaying(), false);
            if (isPlaying && getFocusedChild() == null) {
                requestFocus();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Texture listener class to attach to the TextureView.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {

        @MainThread
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Wraps the texture in a new Surface that this class owns, to be released in
            // onSurfaceTextureDestroyed or removeSurface.
            surface = new Surface(surfaceTexture);
            onSurfaceAvailable();
            if (playerController != null && playerHandler != null) {
                playerHandler.run(() -> playerController.setSurface(surface));
            }
        }

        @MainThread
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @MainThread
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (playerController != null && playerHandler != null) {
                playerHandler.run(() -> playerController.setSurface(null));
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Returning true tells the TextureView to release the SurfaceTexture itself once this
            // callback returns.
            return true;
        }

        @MainThread
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Used to resize the video
     */
    protected View surfaceView;

    /**
     * The video surface.
     */
    protected Surface surface;

    /**
     * The global player controller, only use in UI thread!
     */
    @Nullable
    protected PlayerController playerController;

    /**
     * Runs work on the current controller's player looper. It is null exactly when
     * playerController is null.
     */
    @Nullable
    protected HandlerRunner playerHandler;

    @NonNull
    protected FrameLayout videoContainer;

    @Nullable
    private PlayerViewPluginProxy playerViewPluginProxy;

    /**
     * Created by getLifecycleDelegate and destroyed when the view is detached.
     */
    private PlayerViewLifecycleDelegate lifecycleDelegate;

    private boolean disableAnalytics;

    /**
     * Plugin views in elevation order. They are registered with every controller, and null in edit
     * mode.
     */
    private List<View> componentViews;

    /**
     * The current video aspect ratio.
     */
    private float videoAspectRatio;

    /**
     * Scaling mode, describes how the player view should resize the surface view to fit the
     * available layout depending on its own aspect ratio.
     */
    private
    @ScalingMode
    int scalingMode = SCALING_MODE_FIT;

    private
    @SurfaceType
    int surfaceType = SURFACE_SURFACE_VIEW;

    private static final String TAG = "PlayerView";

    /**
     * Maximum video-view aspect ratio deformation, expressed as a fraction, up to which
     * the measured size is used unchanged.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    /**
     * A listener for changes in video's size. It updates the view's layout depending on the
     * specified scaling mode.
     */
    private final AbstractPlayerListener videoSizeChangeListener = new AbstractPlayerListener() {

        // Sizes with zero or negative dimensions are ignored. The ratio includes the pixel shape,
        // so 1440×1080 with a pixel ratio of 1.333 gives 1.778, the same as 1920×1080 with square
        // pixels.
        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            if (width > 0 && height > 0) {
                if (playerController != null) {
                    // Posted to the controller's main handler, because setAspectRatio and the
                    // layout requests it makes must run on the main thread.
                    playerController.getMainHandler().post(() ->
                            PlayerView.this.setAspectRatio(width * pixelWidthHeightRatio / height));
                }
            }
        }

    };

    private boolean surfaceHidden;

    /**
     * Display scaling modes.
     */
    public static final int SCALING_MODE_FIT = 0;
    /**
     * Crop fills the whole space while keeping the ratio, so part of the video may fall outside
     * the view. Fit shows all of it with bars. Stretch fills the space and ignores the ratio.
     */
    public static final int SCALING_MODE_CROP = 1;
    public static final int SCALING_MODE_STRETCH = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SCALING_MODE_FIT, SCALING_MODE_CROP, SCALING_MODE_STRETCH})
    public @interface ScalingMode {
    }

    public static final int SURFACE_SURFACE_VIEW = 0;
    /**
     * With a texture view, this class creates the Surface and releases it when the texture goes
     * away.
     */
    public static final int SURFACE_TEXTURE_VIEW = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SURFACE_SURFACE_VIEW, SURFACE_TEXTURE_VIEW})
    public @interface SurfaceType {
    }

}
