/*
 * A view that draws subtitles for the player. The parser helper renders into an offscreen ARGB
 * bitmap sized to the view minus its padding, and onDraw copies that bitmap onto the view's
 * canvas. The helper is held in an AtomicReference that the renderer sets and clears, while update
 * and onDraw read it, and nothing is drawn while it is null. A layout listener on the player's
 * video view supplies the video size used for text scaling. Style changes are stored in the render
 * context and pushed to the helper one setting at a time, so a newly attached helper receives the
 * last style.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.branovex.android.player.IPlayerView;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.media3.common.MimeTypes;

import java.util.concurrent.atomic.AtomicReference;

public class SubtitlesView extends View {

    private static final String TAG = "SubtitlesView";

    /**
     * The renderer replaces this pool with the helper's own pool and clears it to null on disable,
     * and a null pool skips the helper's render call.
     */
    private ImagePool imagePool = null;
    private AtomicReference<SubtitleParserHelper> jniHelper = new AtomicReference<SubtitleParserHelper>();
    private Bitmap subtitlesBitmap;
    private Canvas subtitlesCanvas;
    private SubtitlesRenderContext subtitlesRenderContext;

    /**
     * Without a player view, no layout listener is added, so the video size stays 0 and text is
     * drawn at a scale of 1.
     */
    public SubtitlesView(@NonNull Context context, @Nullable IPlayerView playerView) {
        super(context);
        // A transparent background so that the video shows through around the subtitles.
        setBackgroundColor(0);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setWillNotDraw(false);
        this.subtitlesRenderContext = new SubtitlesRenderContext(context);
        setImagePool(new ImagePool());
        if (playerView != null) {
            playerView.getVideoView().addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The video size is the new layout bounds, so left 0 and right 1280 give a
                    // width of 1280.
                    Rect videoRect = new Rect(left, top, right, bottom);
                    setMeasuredVideoDimensions(videoRect.width(), videoRect.height());
                }
            });
        }
    }

    public void setJNIHelper(SubtitleParserHelper jniHelper) {
        // The bitmap is prepared before the helper becomes visible to onDraw, and the stored style
        // is then re-applied to the new helper, with null meaning defaults.
        updateSubtitlesBitmap(getWidth(), getHeight());
        this.jniHelper.set(jniHelper);
        onStyleChange(subtitlesRenderContext.overrideStyle);
    }

    public void setImagePool(ImagePool imagePool) {
        this.imagePool = imagePool;
    }

    public void onStyleChange(@Nullable SubtitlesStyle overrideStyle) {
        subtitlesRenderContext.onStyleChange(overrideStyle);
        SubtitleParserHelper jniHelper = this.jniHelper.get();
        if (jniHelper != null) {
            if (overrideStyle != null) {
                // Auto-flow text is turned on whenever the font scale differs from the default or
                // an explicit font size is set.
                jniHelper.enableRenderAutoFlowText(overrideStyle.fontScale != SubtitlesStyle.DEFAULT_FONT_SCALE || overrideStyle.hasFontSize);
                jniHelper.enableRenderDrawOnCanvasArea(overrideStyle.drawBeyondVideoArea);
                jniHelper.setRenderFontScale(overrideStyle.fontScale);
                jniHelper.setRenderFontSize(overrideStyle.fontSize, overrideStyle.hasFontSize);
                jniHelper.setRenderBottomMargin(overrideStyle.bottomMargin);
                jniHelper.setRenderTopMargin(overrideStyle.topMargin);
                jniHelper.setRenderLeftMargin(overrideStyle.leftMargin);
                jniHelper.setRenderRightMargin(overrideStyle.rightMargin);
                // Each colour is passed along with its has-flag taken from the style.
                jniHelper.setRenderForegroundColor(overrideStyle.foregroundColor, overrideStyle.hasForegroundColor);
                jniHelper.setRenderBackgroundColor(overrideStyle.backgroundColor, overrideStyle.hasBackgroundColor);
                jniHelper.setRenderEdgeColor(overrideStyle.edgeColor, overrideStyle.hasEdgeColor);
                jniHelper.setRenderWindowColor(overrideStyle.windowColor, overrideStyle.hasWindowColor);
                jniHelper.setRenderRegionColor(overrideStyle.regionColor, overrideStyle.hasRegionColor);
                jniHelper.setRenderEdgeType(overrideStyle.edgeType);
                jniHelper.setImageScalingMode(overrideStyle.imageScalingMode);
            } else {
                // With no override, every setting goes back to the SubtitlesStyle defaults, with
                // all has-flags false, a font size of 0 and an image scaling mode of 0.
                jniHelper.enableRenderAutoFlowText(false);
                jniHelper.enableRenderDrawOnCanvasArea(SubtitlesStyle.DEFAULT_DRAW_BEYOND_VIDEO_AREA);
                jniHelper.setRenderFontScale(SubtitlesStyle.DEFAULT_FONT_SCALE);
                jniHelper.setRenderFontSize(0, false);
                jniHelper.setRenderBottomMargin(SubtitlesStyle.DEFAULT_BOTTOM_MARGIN);
                jniHelper.setRenderTopMargin(SubtitlesStyle.DEFAULT_TOP_MARGIN);
                jniHelper.setRenderLeftMargin(SubtitlesStyle.DEFAULT_LEFT_MARGIN);
                jniHelper.setRenderRightMargin(SubtitlesStyle.DEFAULT_RIGHT_MARGIN);
                jniHelper.setRenderForegroundColor(SubtitlesStyle.DEFAULT_FOREGROUND_COLOR, false);
                jniHelper.setRenderBackgroundColor(SubtitlesStyle.DEFAULT_BACKGROUND_COLOR, false);
                jniHelper.setRenderEdgeColor(SubtitlesStyle.DEFAULT_EDGE_COLOR, false);
                jniHelper.setRenderWindowColor(SubtitlesStyle.DEFAULT_WINDOW_COLOR, false);
                jniHelper.setRenderRegionColor(SubtitlesStyle.DEFAULT_REGION_COLOR, false);
                jniHelper.setRenderEdgeType(SubtitlesStyle.DEFAULT_EDGE_TYPE);
                jniHelper.setImageScalingMode(0);
            }
        }
    }

    public void setDebugRendering(boolean enabled) {
        SubtitleParserHelper helper = jniHelper.get();
        if (helper != null) {
            helper.enableDebugRendering(enabled);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SubtitleParserHelper jniHelper = this.jniHelper.get();
        if (jniHelper != null) {
            canvas.save();
            // Shifts by the padding because the bitmap covers only the area inside it.
            canvas.translate((float) (getPaddingLeft()), (float) (getPaddingTop()));
            // The bitmap is rebuilt when it is missing or has been recycled by a resize.
            if (subtitlesBitmap == null || subtitlesBitmap.isRecycled()) {
                updateSubtitlesBitmap(getWidth(), getHeight());
            }
            // Cleared every frame so that cues from earlier frames do not remain.
            subtitlesCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            subtitlesRenderContext.setCanvas(subtitlesCanvas);
            if (imagePool != null) {
                imagePool.setCanvas(subtitlesCanvas);
                jniHelper.render(subtitlesRenderContext, imagePool);
            }
            // The bitmap is drawn only while it is usable, since a resize to a non-positive size
            // recycles it without making a new one.
            if (subtitlesBitmap != null && !subtitlesBitmap.isRecycled()) {
                canvas.drawBitmap(subtitlesBitmap, 0.0f, 0.0f, null);
            }
            canvas.restore();
        }
    }

    /**
     * The bitmap is resized only while a helper is attached, and otherwise setJNIHelper or onDraw
     * creates it later.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        SubtitleParserHelper jniHelper = this.jniHelper.get();
        if (jniHelper != null) {
            updateSubtitlesBitmap(w, h);
        }
    }

    protected void setMeasuredVideoDimensions(int width, int height) {
        subtitlesRenderContext.setMeasuredVideoDimensions(width, height);
    }


    /**
     * Removes padding first, so a 1080x600 view with 20 px padding on every side gets a 1040x560
     * bitmap, and an unchanged size returns early and keeps the existing bitmap.
     */
    private void updateSubtitlesBitmap(int w, int h) {
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();
        if (this.subtitlesBitmap != null && this.subtitlesBitmap.getWidth() == w && this.subtitlesBitmap.getHeight() == h) {
            return;
        }
        if (this.subtitlesBitmap != null) {
            this.subtitlesBitmap.recycle();
        }
        if (w > 0 && h > 0) {
            this.subtitlesBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.subtitlesCanvas = new Canvas(this.subtitlesBitmap);
        }
    }

    /**
     * Parses the given subtitle.
     *
     * @param mimeType            The MIME type of the subtitle content
     * @param subtitlesContent    The subtitle content to be parsed
     * @param urlBase             The URL base if referenced resources are specified as relative paths
     * @param positionOffsetUs    The position offset
     * @throws Exception          Might throw if subtitles could not be parsed
     */
    public void parse(String mimeType, String subtitlesContent, String urlBase, long positionOffsetUs) throws Exception {
        // A standalone helper on the main looper without a handler, used outside the track
        // renderer path.
        SubtitleParserHelper helper = new SubtitleParserHelper(Looper.getMainLooper(), null);
        // TTML maps to parse type 2, WebVTT to 0, and every other MIME type to 1.
        if (MimeTypes.APPLICATION_TTML.equals(mimeType)) {
            helper.parse(2, subtitlesContent, urlBase, positionOffsetUs);
        } else if (MimeTypes.TEXT_VTT.equals(mimeType)) {
            helper.parse(0, subtitlesContent, urlBase, positionOffsetUs);
        } else {
            helper.parse(1, subtitlesContent, urlBase, positionOffsetUs);
        }
        // Replaces any helper already attached and applies the stored style to it.
        setJNIHelper(helper);
    }

    /**
     * Updates the renderer model (feed it with the current position)
     *
     * @param playerPositionUs The current player position in [µs]
     */
    public void update(long playerPositionUs) {
        SubtitleParserHelper jniHelper = this.jniHelper.get();
        if (jniHelper != null) {
            // The view is invalidated only when the helper reports a model change, and
            // postInvalidate is used because View allows it from any thread.
            final boolean isViewRefreshRequired = jniHelper.updateRenderModel(playerPositionUs);
            if (isViewRefreshRequired) {
                postInvalidate();
            }
        }
    }
}
