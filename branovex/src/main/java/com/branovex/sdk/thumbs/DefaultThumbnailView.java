package com.branovex.sdk.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

/**
 * Default implementation for thumbnails
 */
public class DefaultThumbnailView extends View {

    private static final String TAG = "ThumbnailRenderer";

    /**
     * The allowed deformation before we only scale the image (and don't stretch)
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f; // aspect ratio can be up to 1% off

    /**
     * The provider that supplies the thumbnails
     */
    @Nullable
    private ThumbnailProvider thumbnailProvider;

    private Bitmap thumbsBitmap;
    private Canvas thumbsCanvas;
    private final Rect renderRect = new Rect();
    @Nullable
    private Paint borderPaint;
    private Bitmap currentThumbnail;
    private final ThumbnailInfo thumbnailInfo = new ThumbnailInfo();
    private long currentRequestedPositionUs;
    private long currentThumbnailPositionUs;
    private Rect scaleDestination = new Rect();
    private RectF borderRect = new RectF();
    private boolean isSmallScreen = false;
    private long thumbnailToleranceUs = 60 * 1000 * 1000;

    private final Object thumbnailLock = new Object();
    private ThumbnailProvider.Callback thumbnailCallback = new ThumbnailProvider.Callback() {
        @Override
        public void onThumbnailLoaded(long requestedPositionUs, long actualPositionUs, @Nullable Bitmap thumbnail) {
            if (thumbnail == null) {
                return;
            }

            synchronized (thumbnailLock) {
                currentRequestedPositionUs = requestedPositionUs;
                currentThumbnailPositionUs = actualPositionUs;
                currentThumbnail = thumbnail;
            }

            invalidate();
        }

        @Override
        public void onThumbnailLoadError(long requestedPositionUs, @Nullable Exception e) {

        }
    };

    private Callback lastSizeCallback;

    public DefaultThumbnailView(Context context) {
        super(context);
        init(context);
    }

    public DefaultThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        setBackgroundResource(com.branovex.sdk.R.color.cl_transparent);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setWillNotDraw(false);
        this.isSmallScreen = !isTablet(context);

        // default border paint
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(10f);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @return The tolerance in microseconds, in which thumbnail images are searched in the
     * thumbnail index of the {@link ThumbnailProvider}.
     */
    public long getThumbnailTolerance() {
        return thumbnailToleranceUs;
    }

    /**
     * Sets the tolerance in microseconds, in which thumbnail images are searched in the
     * thumbnail index of the {@link ThumbnailProvider}.
     * Default is 60 seconds.
     */
    public void setThumbnailTolerance(long thumbnailToleranceUs) {
        this.thumbnailToleranceUs = thumbnailToleranceUs;
    }

    /**
     * Sets an optional border {@link Paint}.
     *
     * @param borderPaint the border paint to set.
     */
    public void setBorderPaint(@Nullable Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    /**
     * Sets the thumbnail provider that is used to load thumbnail previews.
     *
     * @param thumbnailProvider the {@link ThumbnailProvider}
     */
    public void setThumbnailProvider(@Nullable ThumbnailProvider thumbnailProvider) {
        this.thumbnailProvider = thumbnailProvider;
    }

    /**
     * Shows the thumbnail preview at the {@code positionUs} or the nearest thumbnail if exact position is not available.
     *
     * @param positionUs     the position for which to display the thumb.
     * @param sizeCallback   a {@link Callback} that provides the thumb rect.
     * @param thumbnailIndex the thumbnail index passed on to the {@link ThumbnailProvider}.
     */
    public void show(long positionUs, Callback sizeCallback, int thumbnailIndex) {
        if (thumbnailProvider == null) {
            Log.w(TAG, "show() called but no ThumbnailProvider is set.");
            return;
        }

        lastSizeCallback = sizeCallback;
        if (positionUs < 0) {
            hide();
        } else {
            setVisibility(VISIBLE);
        }

        thumbnailProvider.cancelPendingRequests(); // stop all thumbnail requests to avoid loading and displaying too many thumbnails
        thumbnailProvider.getThumbnail(positionUs, thumbnailCallback, thumbnailIndex, thumbnailToleranceUs);
    }

    /**
     * Shows the thumbnail preview at the {@code positionUs} or the nearest thumbnail if exact position is not available.
     *
     * @param positionUs   the position for which to display the thumb.
     * @param sizeCallback a {@link Callback} that provides the thumb rect.
     */
    public void show(long positionUs, Callback sizeCallback) {
        show(positionUs, sizeCallback, 0);
    }

    /**
     * Hides the thumbnail preview.
     */
    public void hide() {
        lastSizeCallback = null;
        requestLayout();
    }

    /**
     * Clears the last thumbnail loaded and redraws the view.
     */
    public void clear() {
        currentThumbnail = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateBufferBitmap(getWidth(), getHeight());
        thumbsCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        synchronized (thumbnailLock) {
            if (currentThumbnail != null && lastSizeCallback != null) {
                // first we need the size to check if we have a decent aspect ratio
                thumbnailInfo.width = currentThumbnail.getWidth();
                thumbnailInfo.height = currentThumbnail.getHeight();
                thumbnailInfo.requestedTime = currentRequestedPositionUs;
                thumbnailInfo.actualTime = currentThumbnailPositionUs;

                if (thumbnailInfo.width == 0 || thumbnailInfo.height == 0) {
                    Log.w(TAG, "Can't draw thumbnail with dimensions " + thumbnailInfo.width + "x" + thumbnailInfo.height);
                    return;
                }

                // figure out the rect to draw into afterwards
                lastSizeCallback.getThumbnailRect(renderRect, thumbnailInfo, isSmallScreen);
                int desiredWidth = renderRect.width(), desiredHeight = renderRect.height();

                if (desiredWidth == 0 || desiredHeight == 0) {
                    Log.w(TAG, "Can't draw thumbnail on rect with dimensions " + desiredWidth + "x" + desiredHeight);
                    return;
                }

                float bmAspectRatio = (float) thumbnailInfo.width / thumbnailInfo.height;
                if (bmAspectRatio > 0) {
                    float targetAspectRatio = (float) desiredWidth / desiredHeight;
                    float relativeAspectDeformation = (bmAspectRatio / targetAspectRatio) - 1;
                    if (Math.abs(relativeAspectDeformation) > MAX_ASPECT_RATIO_DEFORMATION_FRACTION) { // keep the thumbnail's aspect ratio
                        if (relativeAspectDeformation > 0) { // wider thumb
                            desiredHeight = (int) (desiredWidth / bmAspectRatio);
                        } else {
                            desiredWidth = (int) (desiredHeight * bmAspectRatio);
                        }
                    }
                    scaleDestination.set(renderRect.left, renderRect.top, renderRect.left + desiredWidth, renderRect.top + desiredHeight);
                    thumbsCanvas.drawBitmap(currentThumbnail, null, scaleDestination, null);

                    // draw the border on top
                    if (borderPaint != null) {
                        borderRect.set(renderRect.left, renderRect.top, renderRect.right, renderRect.bottom);
                        thumbsCanvas.drawRoundRect(borderRect, 10, 10, borderPaint);
                    }
                }
            }
        }

        canvas.drawBitmap(thumbsBitmap, 0, 0, null);
    }

    private void updateBufferBitmap(int w, int h) {
        // (re)create the buffer bitmap when the view size changes
        if (thumbsBitmap == null || (thumbsBitmap != null && (thumbsBitmap.getWidth() != w || thumbsBitmap.getHeight() != h))) {
            if (thumbsBitmap != null) {
                thumbsBitmap.recycle();
            }
            thumbsBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            thumbsCanvas = new Canvas(thumbsBitmap);
        }
    }

    private static boolean isTablet(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt((screenWidth * screenWidth) + (screenHeight * screenHeight));
        return size >= 6.5;
    }

    public interface Callback {

        /**
         * Provides the position and size of the thumbnail.
         *
         * @param outRect       The rect this method should change to position and size it accordingly to the rest of the screen.
         * @param thumbnailInfo more infos about the actual thumb image
         * @param isSmallScreen flag, that the view is running on a small screen
         */
        void getThumbnailRect(Rect outRect, ThumbnailInfo thumbnailInfo, boolean isSmallScreen);
    }

    /**
     * More infos about the actual Thumbnail image.
     */
    public static final class ThumbnailInfo {
        private int width;
        private int height;
        private long requestedTime;
        private long actualTime;

        /**
         * @return width of the thumb image
         */
        public int getWidth() {
            return width;
        }

        /**
         * @return height of the thumb image
         */
        public int getHeight() {
            return height;
        }

        /**
         * @return the playback position for which the image was originally requested.
         */
        public long getRequestedTimeUs() {
            return requestedTime;
        }

        /**
         * @return the playback position for which the image visually applies.
         */
        public long getActualTimeUs() {
            return actualTime;
        }
    }

}
