/*
 * Holds one immutable set of subtitle rendering settings and carries it between components as a
 * Parcelable. The settings cover colors, edge styling, typeface, font scale or size, text and
 * display alignment, margins and image scaling. Callers get instances from the nested Builder,
 * which starts from the shared static defaults or from the system captioning preferences and takes
 * changes before get() copies them into a style. Most settings carry a has-flag, which records the
 * overwrite argument passed to the matching setter. Parceling writes and reads the fields in one
 * fixed order, and equals and hashCode both cover every field.
 */
package com.branovex.subtitles.presentation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.CaptioningManager;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Value type whose public final fields are read directly. The private constructor is reached only
 * through Builder.get(), and the protected one rebuilds a style from a Parcel.
 */
public class SubtitlesStyle implements Parcelable {
    /**
     * Codes 0 to 3 accepted by Builder.imageScalingMode(). This class only stores the value and
     * does not act on it.
     */
    public static final int IMAGE_SCALE_FILL = 0;
    public static final int IMAGE_SCALE_WIDTH_BOTTOM = 1;
    public static final int IMAGE_SCALE_WIDTH_TOP = 2;
    public static final int IMAGE_SCALE_FIT = 3;
    /**
     * These alias the platform CaptionStyle edge constants, so an edgeType read from the system
     * caption style can be stored unchanged.
     */
    public static final int EDGE_TYPE_NONE = CaptioningManager.CaptionStyle.EDGE_TYPE_NONE;
    public static final int EDGE_TYPE_OUTLINE = CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE;
    public static final int EDGE_TYPE_DROP_SHADOW = CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW;
    public static final int EDGE_TYPE_RAISED = CaptioningManager.CaptionStyle.EDGE_TYPE_RAISED;
    public static final int EDGE_TYPE_DEPRESSED = CaptioningManager.CaptionStyle.EDGE_TYPE_DEPRESSED;

    /**
     * 0 is the default and is itself a member of TextAlign, so a builder that never calls
     * textAlign() yields a style carrying 0.
     */
    public static final int DEFAULT_TEXT_ALIGN = 0;
    public static final int TEXT_ALIGN_LEFT = 1;
    public static final int TEXT_ALIGN_CENTER = 2;
    public static final int TEXT_ALIGN_RIGHT = 3;
    public static final int TEXT_ALIGN_START = 4;
    public static final int TEXT_ALIGN_END = 5;
    public static final int TEXT_ALIGN_AUTO = 6;

    /**
     * Same scheme as text alignment: 0 is the default and is a member of DisplayAlign.
     */
    public static final int DEFAULT_DISPLAY_ALIGN = 0;
    public static final int DISPLAY_ALIGN_BEFORE = 1;
    public static final int DISPLAY_ALIGN_CENTER = 2;
    public static final int DISPLAY_ALIGN_AFTER = 3;
    public static final int DISPLAY_ALIGN_AUTO = 4;

    /**
     * The DEFAULT_ values are public and not final. The Builder constructor copies them when it
     * runs, so reassigning one affects every builder created afterwards but no existing builder or
     * style.
     */
    public static int DEFAULT_FOREGROUND_COLOR = Color.WHITE;
    public static int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
    public static int DEFAULT_WINDOW_COLOR = Color.TRANSPARENT;

    public static int DEFAULT_EDGE_COLOR = Color.TRANSPARENT;
    public static int DEFAULT_REGION_COLOR = Color.TRANSPARENT;
    /**
     * Builders start with this thickness while the edge type defaults to none and hasEdgeThickness
     * stays false.
     */
    public static int DEFAULT_EDGE_THICKNESS = 2;
    public static int DEFAULT_EDGE_BLUR_RADIUS = 0;
    public static int DEFAULT_EDGE_TYPE = EDGE_TYPE_NONE;
    /**
     * Builder.fontScale() also falls back to this value when given zero or a negative scale,
     * reading it at the time of that call.
     */
    public static float DEFAULT_FONT_SCALE = 1.0f;
    public static int DEFAULT_BOTTOM_MARGIN = 0;
    public static int DEFAULT_TOP_MARGIN = 0;
    public static int DEFAULT_LEFT_MARGIN = 0;
    public static int DEFAULT_RIGHT_MARGIN = 0;
    public static boolean DEFAULT_DRAW_BEYOND_VIDEO_AREA = false;
    /**
     * Besides seeding new builders, Builder.typeface() substitutes this for null and compares
     * against it to decide whether hasTypeface becomes true.
     */
    @NonNull
    public static Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    /**
     * Final, unlike the other defaults, so the Builder field initializer always starts image
     * scaling from IMAGE_SCALE_FILL.
     */
    public static final int DEFAULT_IMAGE_SCALING_MODE = IMAGE_SCALE_FILL;

    /**
     * Source-retention IntDefs only drive lint checks. Nothing at run time rejects an int outside
     * the listed set, and the Builder setters for image scaling and both alignments store whatever
     * they are given.
     */
    @IntDef({IMAGE_SCALE_FILL, IMAGE_SCALE_WIDTH_BOTTOM, IMAGE_SCALE_WIDTH_TOP, IMAGE_SCALE_FIT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageScalingMode{}


    /**
     * Lists the platform constants directly rather than the aliases above; both hold the same
     * values.
     */
    @IntDef({CaptioningManager.CaptionStyle.EDGE_TYPE_NONE,
            CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE,
            CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW,
            CaptioningManager.CaptionStyle.EDGE_TYPE_RAISED,
            CaptioningManager.CaptionStyle.EDGE_TYPE_DEPRESSED
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EdgeType{}

    @IntDef({
            TEXT_ALIGN_LEFT,
            TEXT_ALIGN_CENTER,
            TEXT_ALIGN_RIGHT,
            TEXT_ALIGN_START,
            TEXT_ALIGN_END,
            TEXT_ALIGN_AUTO,
            DEFAULT_TEXT_ALIGN
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TextAlign{}

    @IntDef({
            DISPLAY_ALIGN_BEFORE,
            DISPLAY_ALIGN_CENTER,
            DISPLAY_ALIGN_AFTER,
            DISPLAY_ALIGN_AUTO,
            DEFAULT_DISPLAY_ALIGN
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayAlign{}


    /**
     * Colors are packed ARGB ints as built by android.graphics.Color, with alpha in the top byte.
     */
    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeColor;
    public final int regionColor;
    /**
     * Builder.edgeType() never stores a value below EDGE_TYPE_NONE; it replaces such input with
     * DEFAULT_EDGE_TYPE.
     */
    public final int edgeType;
    public final int edgeThickness;
    public final int edgeBlurRadius;
    @NonNull
    public final Typeface typeface;
    /**
     * Builder.fontScale() turns zero or negative input into DEFAULT_FONT_SCALE, so a style built
     * by the Builder never carries those values. There is no has-flag for the scale.
     */
    public final float fontScale;
    /**
     * Stays 0 unless Builder.fontSize() was called, because the Builder leaves its field at the
     * Java default. hasFontSize holds that call's overwrite argument.
     */
    public final int fontSize;
    public final boolean hasFontSize;
    /**
     * No has-flag: the Builder initializes this to false and copies it as is.
     */
    public final boolean disableAutoFlowText;

    /**
     * Paired with hasRegionAutoSizedToFit, both set together by one Builder call.
     */
    public final boolean regionAutoSizedToFit;
    public final boolean hasRegionAutoSizedToFit;

    @TextAlign
    public final int textAlign;
    @DisplayAlign
    public final int displayAlign;
    /**
     * Each of these flags mirrors the overwrite argument of its Builder setter, except
     * hasTypeface, which Builder.typeface() computes itself. The opacity setters change a color
     * without touching its flag.
     */
    public final boolean hasForegroundColor;
    public final boolean hasBackgroundColor;
    public final boolean hasWindowColor;
    public final boolean hasEdgeColor;
    public final boolean hasEdgeType;
    public final boolean hasEdgeThickness;
    public final boolean hasEdgeBlurRadius;
    public final boolean hasTypeface;
    public final boolean hasRegionColor;

    /**
     * Stored as given, with no has-flag and no range check, so negative values pass through. The
     * Builder names them in pixels.
     */
    public final int bottomMargin;
    public final int topMargin;
    public final int leftMargin;
    public final int rightMargin;

    @ImageScalingMode
    public final int imageScalingMode;

    /**
     * No has-flag. A builder starts from DEFAULT_DRAW_BEYOND_VIDEO_AREA as it was when that
     * builder was created.
     */
    public final boolean drawBeyondVideoArea;

    /**
     * Arguments are purely positional and the has-flags are interleaved with the values, so
     * Builder.get() must pass them in exactly this order. Swapping two int or two boolean
     * arguments still compiles but silently exchanges settings.
     */
    private SubtitlesStyle(int foregroundColor, int backgroundColor, int windowColor, int edgeColor,
                           int regionColor, int edgeThickness, int edgeBlurRadius, @EdgeType int edgeType,
                           @NonNull Typeface typeface, float fontScale,int fontSize, boolean hasFontSize,
                           boolean regionAutoSizedToFit, boolean hasRegionAutoSizedToFit, @TextAlign int textAlign, @DisplayAlign int displayAlign,
                           boolean disableAutoFlowText, boolean hasForegroundColor, boolean hasBackgroundColor,
                           boolean hasWindowColor, boolean hasEdgeColor, boolean hasEdgeThickness,
                           boolean hasEdgeBlurRadius, boolean hasEdgeType, boolean hasTypeface,
                           boolean hasRegionColor, int bottomMargin, int topMargin, int leftMargin,
                           int rightMargin, boolean drawBeyondVideoArea,
                           @ImageScalingMode int imageScalingMode) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeColor = edgeColor;
        this.regionColor = regionColor;
        this.edgeThickness = edgeThickness;
        this.edgeBlurRadius = edgeBlurRadius;
        this.edgeType = edgeType;
        this.typeface = typeface;
        this.fontScale = fontScale;
        this.fontSize = fontSize;
        this.hasFontSize = hasFontSize;
        this.regionAutoSizedToFit = regionAutoSizedToFit;
        this.hasRegionAutoSizedToFit = hasRegionAutoSizedToFit;
        this.textAlign = textAlign;
        this.displayAlign = displayAlign;
        this.disableAutoFlowText = disableAutoFlowText;
        this.hasForegroundColor = hasForegroundColor;
        this.hasBackgroundColor = hasBackgroundColor;
        this.hasWindowColor = hasWindowColor;
        this.hasEdgeColor = hasEdgeColor;
        this.hasEdgeType = hasEdgeType;
        this.hasEdgeThickness = hasEdgeThickness;
        this.hasEdgeBlurRadius = hasEdgeBlurRadius;
        this.hasTypeface = hasTypeface;
        this.hasRegionColor = hasRegionColor;
        this.bottomMargin = bottomMargin;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.drawBeyondVideoArea = drawBeyondVideoArea;
        this.imageScalingMode = imageScalingMode;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with ints as ints and booleans
     * as single bytes. Adding, removing or reordering a field on one side without the other shifts
     * every later read onto the wrong value.
     */
    protected SubtitlesStyle(Parcel in) {
        foregroundColor = in.readInt();
        backgroundColor = in.readInt();
        windowColor = in.readInt();
        edgeColor = in.readInt();
        regionColor = in.readInt();
        edgeType = in.readInt();
        edgeThickness = in.readInt();
        edgeBlurRadius = in.readInt();
        // Only the style bits (bold, italic) were written, so the typeface is rebuilt on the
        // default family with that style. A custom family set before parceling arrives as the
        // default family, and equals against the sender's style can then return false.
        typeface = Typeface.create((Typeface) null, in.readInt());
        fontScale = in.readFloat();
        fontSize = in.readInt();
        // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        hasFontSize = in.readByte() != 0;
        regionAutoSizedToFit = in.readByte() != 0;
        hasRegionAutoSizedToFit = in.readByte() != 0;
        textAlign = in.readInt();
        displayAlign = in.readInt();
        disableAutoFlowText = in.readByte() != 0;
        hasForegroundColor = in.readByte() != 0;
        hasBackgroundColor = in.readByte() != 0;
        hasWindowColor = in.readByte() != 0;
        hasEdgeColor = in.readByte() != 0;
        hasEdgeType = in.readByte() != 0;
        hasEdgeThickness = in.readByte() != 0;
        hasEdgeBlurRadius = in.readByte() != 0;
        hasTypeface = in.readByte() != 0;
        hasRegionColor = in.readByte() != 0;
        bottomMargin = in.readInt();
        topMargin = in.readInt();
        leftMargin = in.readInt();
        rightMargin = in.readInt();
        // imageScalingMode comes before drawBeyondVideoArea both here and in writeToParcel,
        // although the private constructor takes them in the opposite order.
        imageScalingMode = in.readInt();
        drawBeyondVideoArea = in.readByte() != 0;
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the order the Parcel constructor reads them. The typeface is reduced
     * to its style bits, so its family is not carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(foregroundColor);
        dest.writeInt(backgroundColor);
        dest.writeInt(windowColor);
        dest.writeInt(edgeColor);
        dest.writeInt(regionColor);
        dest.writeInt(edgeType);
        dest.writeInt(edgeThickness);
        dest.writeInt(edgeBlurRadius);
        dest.writeInt(typeface.getStyle());
        dest.writeFloat(fontScale);
        dest.writeInt(fontSize);
        dest.writeByte((byte) (hasFontSize ? 1 : 0));
        dest.writeByte((byte) (regionAutoSizedToFit ? 1 : 0));
        dest.writeByte((byte) (hasRegionAutoSizedToFit ? 1 : 0));
        dest.writeInt(textAlign);
        dest.writeInt(displayAlign);
        dest.writeByte((byte) (disableAutoFlowText ? 1 : 0));
        dest.writeByte((byte) (hasForegroundColor ? 1 : 0));
        dest.writeByte((byte) (hasBackgroundColor ? 1 : 0));
        dest.writeByte((byte) (hasWindowColor ? 1 : 0));
        dest.writeByte((byte) (hasEdgeColor ? 1 : 0));
        dest.writeByte((byte) (hasEdgeType ? 1 : 0));
        dest.writeByte((byte) (hasEdgeThickness ? 1 : 0));
        dest.writeByte((byte) (hasEdgeBlurRadius ? 1 : 0));
        dest.writeByte((byte) (hasTypeface ? 1 : 0));
        dest.writeByte((byte) (hasRegionColor ? 1 : 0));
        dest.writeInt(bottomMargin);
        dest.writeInt(topMargin);
        dest.writeInt(leftMargin);
        dest.writeInt(rightMargin);
        dest.writeInt(imageScalingMode);
        dest.writeByte((byte) (drawBeyondVideoArea ? 1 : 0));
    }

    /**
     * Android finds this public static CREATOR field by name to rebuild instances from a Parcel.
     * newArray serves typed array creation for parceled arrays.
     */
    public static final Creator<SubtitlesStyle> CREATOR = new Creator<SubtitlesStyle>() {
        @Override
        public SubtitlesStyle createFromParcel(Parcel in) {
            return new SubtitlesStyle(in);
        }

        @Override
        public SubtitlesStyle[] newArray(int size) {
            return new SubtitlesStyle[size];
        }
    };

    /**
     * Equal only when both objects are the same concrete class and every field matches, including
     * every has-flag. The same color with and without its overwrite flag therefore counts as
     * different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubtitlesStyle that = (SubtitlesStyle) o;

        if (foregroundColor != that.foregroundColor) return false;
        if (backgroundColor != that.backgroundColor) return false;
        if (windowColor != that.windowColor) return false;
        if (edgeColor != that.edgeColor) return false;
        if (regionColor != that.regionColor) return false;
        if (edgeType != that.edgeType) return false;
        if (edgeThickness != that.edgeThickness) return false;
        if (edgeBlurRadius != that.edgeBlurRadius) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which ==
        // would not.
        if (Float.compare(that.fontScale, fontScale) != 0) return false;
        if (fontSize != that.fontSize) return false;
        if (hasFontSize != that.hasFontSize) return false;
        if (regionAutoSizedToFit != that.regionAutoSizedToFit) return false;
        if (hasRegionAutoSizedToFit != that.hasRegionAutoSizedToFit) return false;
        if (textAlign != that.textAlign) return false;
        if (displayAlign != that.displayAlign) return false;
        if (disableAutoFlowText != that.disableAutoFlowText) return false;
        if (hasForegroundColor != that.hasForegroundColor) return false;
        if (hasBackgroundColor != that.hasBackgroundColor) return false;
        if (hasWindowColor != that.hasWindowColor) return false;
        if (hasEdgeColor != that.hasEdgeColor) return false;
        if (hasEdgeType != that.hasEdgeType) return false;
        if (hasEdgeThickness != that.hasEdgeThickness) return false;
        if (hasEdgeBlurRadius != that.hasEdgeBlurRadius) return false;
        if (hasTypeface != that.hasTypeface) return false;
        if (hasRegionColor != that.hasRegionColor) return false;
        if (bottomMargin != that.bottomMargin) return false;
        if (topMargin != that.topMargin) return false;
        if (leftMargin != that.leftMargin) return false;
        if (rightMargin != that.rightMargin) return false;
        if (imageScalingMode != that.imageScalingMode) return false;
        if (drawBeyondVideoArea != that.drawBeyondVideoArea) return false;
        // typeface is declared @NonNull, and Builder.typeface() replaces null with the default, so
        // the dereference relies on that contract.
        return typeface.equals(that.typeface);
    }

    /**
     * Folds the same fields as equals into a multiply-by-31 chain, so equal styles hash alike.
     * Integer overflow simply wraps around.
     */
    @Override
    public int hashCode() {
        int result = foregroundColor;
        result = 31 * result + backgroundColor;
        result = 31 * result + windowColor;
        result = 31 * result + edgeColor;
        result = 31 * result + regionColor;
        result = 31 * result + edgeType;
        result = 31 * result + edgeThickness;
        result = 31 * result + edgeBlurRadius;
        result = 31 * result + typeface.hashCode();
        // Both +0.0f and -0.0f take the zero branch, because -0.0f != +0.0f is false. That is
        // consistent, since equals already separates the two, and unequal styles may share a hash.
        result = 31 * result + (fontScale != +0.0f ? Float.floatToIntBits(fontScale) : 0);
        result = 31 * result + fontSize;
        result = 31 * result + (hasFontSize ? 1 : 0);
        result = 31 * result + (regionAutoSizedToFit ? 1 : 0);
        result = 31 * result + (hasRegionAutoSizedToFit ? 1 : 0);
        result = 31 * result + textAlign;
        result = 31 * result + displayAlign;
        result = 31 * result + (disableAutoFlowText ? 1 : 0);
        result = 31 * result + (hasForegroundColor ? 1 : 0);
        result = 31 * result + (hasBackgroundColor ? 1 : 0);
        result = 31 * result + (hasWindowColor ? 1 : 0);
        result = 31 * result + (hasEdgeColor ? 1 : 0);
        result = 31 * result + (hasEdgeType ? 1 : 0);
        result = 31 * result + (hasEdgeThickness ? 1 : 0);
        result = 31 * result + (hasEdgeBlurRadius ? 1 : 0);
        result = 31 * result + (hasTypeface ? 1 : 0);
        result = 31 * result + (hasRegionColor ? 1 : 0);
        result = 31 * result + bottomMargin;
        result = 31 * result + topMargin;
        result = 31 * result + leftMargin;
        result = 31 * result + rightMargin;
        result = 31 * result + imageScalingMode;
        result = 31 * result + (drawBeyondVideoArea ? 1 : 0);
        return result;
    }

    /**
     * Builder implementation to configure a SubtitlesStyle
     */
    public static class Builder {
        /**
         * Mutable working copy of every style field. get() hands them, in order, to the private
         * SubtitlesStyle constructor.
         */
        private int foregroundColor;
        private int backgroundColor;
        private int windowColor;
        private int edgeColor;
        private int regionColor;
        private int edgeThickness;
        private int edgeBlurRadius;
        @EdgeType
        private int edgeType;
        private float fontScale;
        private int fontSize;
        @NonNull
        private Typeface typeface;
        private boolean regionAutoSizedToFit;
        private boolean disableAutoFlowText = false;
        private boolean hasForegroundColor;
        private boolean hasBackgroundColor;
        private boolean hasWindowColor;
        private boolean hasEdgeColor;
        private boolean hasEdgeThickness;
        private boolean hasEdgeBlurRadius;
        private boolean hasEdgeType;
        private boolean hasTypeface;
        private boolean hasRegionColor;
        /**
         * Copied into the style's bottomMargin, topMargin, leftMargin and rightMargin.
         */
        private int bottomMarginPx;
        private int topMarginPx;
        private int leftMarginPx;
        private int rightMarginPx;
        private boolean hasFontSize;
        private boolean hasRegionAutoSizedToFit;
        /**
         * Initialized here because the constructor does not set these fields.
         */
        @TextAlign
        private int textAlign = DEFAULT_TEXT_ALIGN;
        @DisplayAlign
        private int displayAlign = DEFAULT_DISPLAY_ALIGN;
        private boolean drawBeyondVideoArea;

        @ImageScalingMode
        private int imageScalingMode = DEFAULT_IMAGE_SCALING_MODE;

        /**
         * Private, so callers get builders from the two create() factories. It copies the static
         * defaults as they are now and clears every has-flag, leaving fontSize at 0 and textAlign,
         * displayAlign and imageScalingMode at their field initializers.
         */
        private Builder() {
            foregroundColor = SubtitlesStyle.DEFAULT_FOREGROUND_COLOR;
            backgroundColor = SubtitlesStyle.DEFAULT_BACKGROUND_COLOR;
            windowColor = SubtitlesStyle.DEFAULT_WINDOW_COLOR;
            edgeColor = SubtitlesStyle.DEFAULT_EDGE_COLOR;
            regionColor = SubtitlesStyle.DEFAULT_REGION_COLOR;
            edgeThickness = SubtitlesStyle.DEFAULT_EDGE_THICKNESS;
            edgeBlurRadius = SubtitlesStyle.DEFAULT_EDGE_BLUR_RADIUS;
            edgeType = SubtitlesStyle.DEFAULT_EDGE_TYPE;
            fontScale = SubtitlesStyle.DEFAULT_FONT_SCALE;
            typeface = SubtitlesStyle.DEFAULT_TYPEFACE;
            hasFontSize = false;
            regionAutoSizedToFit = false;
            hasRegionAutoSizedToFit = false;
            hasForegroundColor = false;
            hasBackgroundColor = false;
            hasWindowColor = false;
            hasEdgeColor = false;
            hasEdgeThickness = false;
            hasEdgeBlurRadius = false;
            hasEdgeType = false;
            hasTypeface = false;
            hasRegionColor = false;
            bottomMarginPx = SubtitlesStyle.DEFAULT_BOTTOM_MARGIN;
            topMarginPx = SubtitlesStyle.DEFAULT_TOP_MARGIN;
            leftMarginPx = SubtitlesStyle.DEFAULT_LEFT_MARGIN;
            rightMarginPx = SubtitlesStyle.DEFAULT_RIGHT_MARGIN;
            drawBeyondVideoArea = SubtitlesStyle.DEFAULT_DRAW_BEYOND_VIDEO_AREA;
        }

        /**
         * Stores the full ARGB value, replacing any alpha set earlier by foregroundOpacity(). The
         * overwrite argument becomes hasForegroundColor.
         */
        public Builder foregroundColor(int foregroundColor, boolean overwrite) {
            this.foregroundColor = foregroundColor;
            hasForegroundColor = overwrite;
            return this;
        }

        /**
         * Sets the foreground color. The setting will overwrite an already applied opacity but applied opacity will be preserved.
         */
        public Builder foregroundColorRGB(int foregroundColor, boolean overwrite) {
            // Example: with the current foreground at 0x80FFFFFF, foregroundColorRGB(0xFFFF0000,
            // true) stores 0x80FF0000. The argument's own alpha is dropped and the builder's
            // current alpha is kept.
            return foregroundColor(Color.argb(Color.alpha(this.foregroundColor), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)), overwrite);
        }

        /**
         * Same contract as foregroundColor(): the full ARGB value replaces any alpha set earlier
         * by backgroundOpacity().
         */
        public Builder backgroundColor(int backgroundColor, boolean overwrite) {
            this.backgroundColor = backgroundColor;
            hasBackgroundColor = overwrite;
            return this;
        }

        /**
         * Sets the background color. The setting will overwrite an already applied opacity but applied opacity will be preserved.
         */
        public Builder backgroundColorRGB(int backgroundColor, boolean overwrite) {
            // The alpha comes from the current background, which defaults to transparent. On a
            // fresh builder, backgroundColorRGB(0xFF000000, true) therefore stores 0x00000000, and
            // the color stays invisible until backgroundOpacity() raises the alpha.
            return backgroundColor(Color.argb(Color.alpha(this.backgroundColor), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)), overwrite);
        }

        public Builder windowColor(int windowColor, boolean overwrite) {
            this.windowColor = windowColor;
            hasWindowColor = overwrite;
            return this;
        }

        /**
         * Sets the window color. The setting will overwrite an already applied opacity but applied opacity will be preserved.
         */
        public Builder windowColorRGB(int windowColor, boolean overwrite) {
            // Like the background, the window color starts transparent, so this keeps alpha 0
            // until windowOpacity() is applied.
            return windowColor(Color.argb(Color.alpha(this.windowColor), Color.red(windowColor), Color.green(windowColor), Color.blue(windowColor)), overwrite);
        }

        /**
         * Full ARGB value; hasEdgeColor follows overwrite.
         */
        public Builder edgeColor(int edgeColor, boolean overwrite) {
            this.edgeColor = edgeColor;
            hasEdgeColor = overwrite;
            return this;
        }

        public Builder edgeThickness(int edgeThickness, boolean overwrite) {
            this.edgeThickness = edgeThickness;
            hasEdgeThickness = overwrite;
            return this;
        }

        public Builder edgeBlurRadius(int edgeBlurRadius, boolean overwrite) {
            this.edgeBlurRadius = edgeBlurRadius;
            hasEdgeBlurRadius = overwrite;
            return this;
        }

        /**
         * Full ARGB value, replacing any alpha set earlier by regionOpacity().
         */
        public Builder regionColor(int regionColor, boolean overwrite) {
            this.regionColor = regionColor;
            hasRegionColor = overwrite;
            return this;
        }

        /**
         * Rewrites only the alpha of the current region color and leaves hasRegionColor as it is.
         * Calling regionColor() afterwards discards this alpha.
         */
        public Builder regionOpacity(float opacity) {
            int regionColor = applyOpacity(opacity, this.regionColor);
            this.regionColor = regionColor;
            return this;
        }

        /**
         * Stored without any check; no has-flag is recorded for margins.
         */
        public Builder bottomMargin(int bottomMarginPx) {
            this.bottomMarginPx = bottomMarginPx;
            return this;
        }

        public Builder topMargin(int topMarginPx) {
            this.topMarginPx = topMarginPx;
            return this;
        }

        public Builder leftMargin(int leftMarginPx) {
            this.leftMarginPx = leftMarginPx;
            return this;
        }

        public Builder rightMargin(int rightMarginPx) {
            this.rightMarginPx = rightMarginPx;
            return this;
        }

        /**
         * Plain switch with no has-flag.
         */
        public Builder drawBeyondVideoArea(boolean drawBeyondVideoArea) {
            this.drawBeyondVideoArea = drawBeyondVideoArea;
            return this;
        }

        public Builder edgeColorRGB(int edgeColor, boolean overwrite) {
            // Keeps the current edge alpha, which is 0 with the default transparent edge color.
            return edgeColor(Color.argb(Color.alpha(this.edgeColor), Color.red(edgeColor), Color.green(edgeColor), Color.blue(edgeColor)), overwrite);
        }

        public Builder edgeType(@EdgeType int edgeType, boolean overwrite) {
            // Sanity check that the edgeType is valid
            if (edgeType >= EDGE_TYPE_NONE) {
                this.edgeType = edgeType;
                hasEdgeType = overwrite;
            }else{
                this.edgeType = SubtitlesStyle.DEFAULT_EDGE_TYPE;
                hasEdgeType = false;
            }
            return this;
        }

        public Builder fontScale(float fontScale) {
            // For example, fontScale(0f) stores 1.0f with the stock default, and fontScale(1.5f)
            // stores 1.5f.
            this.fontScale = fontScale <= 0.0f ? SubtitlesStyle.DEFAULT_FONT_SCALE : fontScale;
            return this;
        }

        /**
         * No range check: any int is stored, and hasFontSize follows overwrite.
         */
        public Builder fontSize(int fontSize, boolean overwrite) {
            this.fontSize = fontSize;
            hasFontSize = overwrite;
            return this;
        }

        /**
         * The value and its flag are set together, so a later call fully replaces both.
         */
        public Builder regionAutoSizedToFit(boolean regionAutoSizedToFit, boolean overwrite) {
            this.regionAutoSizedToFit = regionAutoSizedToFit;
            hasRegionAutoSizedToFit = overwrite;
            return this;
        }

        /**
         * Any int is stored; TextAlign is enforced only by lint.
         */
        public Builder textAlign(@TextAlign int textAlign) {
            this.textAlign = textAlign;
            return this;
        }

        public Builder displayAlign(@DisplayAlign int displayAlign) {
            this.displayAlign = displayAlign;
            return this;
        }

        /**
         * hasTypeface is computed here rather than passed in. Null, or a typeface equal to
         * DEFAULT_TYPEFACE, leaves it false, so only a different typeface is marked as an
         * override.
         */
        public Builder typeface(@Nullable Typeface typeface) {
            if (typeface == null) {
                this.typeface = SubtitlesStyle.DEFAULT_TYPEFACE;
                hasTypeface = false;
            } else {
                this.typeface = typeface;
                hasTypeface = !typeface.equals(SubtitlesStyle.DEFAULT_TYPEFACE);
            }
            return this;
        }

        public Builder disableAutoFlowText(boolean disableAutoFlowText) {
            this.disableAutoFlowText = disableAutoFlowText;
            return this;
        }

        /**
         * Rewrites only the alpha of the current foreground; the RGB and hasForegroundColor stay.
         * Order matters: a later foregroundColor() replaces this alpha, while a later
         * foregroundColorRGB() keeps it.
         */
        public Builder foregroundOpacity(float opacity) {
            int foregroundColor = applyOpacity(opacity, this.foregroundColor);
            this.foregroundColor = foregroundColor;
            return this;
        }

        /**
         * Same as foregroundOpacity() for the background color; hasBackgroundColor is untouched.
         */
        public Builder backgroundOpacity(float opacity) {
            int backgroundColor = applyOpacity(opacity, this.backgroundColor);
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Same as foregroundOpacity() for the window color; hasWindowColor is untouched.
         */
        public Builder windowOpacity(float opacity) {
            int windowColor = applyOpacity(opacity, this.windowColor);
            this.windowColor = windowColor;
            return this;
        }

        /**
         * @param imageScalingMode one of {@link #IMAGE_SCALE_FILL}, {@link #IMAGE_SCALE_WIDTH_BOTTOM}, {@link #IMAGE_SCALE_WIDTH_TOP} or {@link #IMAGE_SCALE_FIT}
         */
        public Builder imageScalingMode(@ImageScalingMode int imageScalingMode) {
            // Stored as given; a value outside the four modes is not rejected here.
            this.imageScalingMode = imageScalingMode;
            return this;
        }

        /**
         * Throws IllegalArgumentException for opacity outside [0, 1] before any builder field
         * changes. It then scales to 0–255 by truncation: 0.5f gives 127, 1.0f gives 255 and 0f
         * gives 0, and the color's RGB is kept.
         */
        private int applyOpacity(float opacity, int color) {
            if(opacity < 0 || opacity > 1){
                throw new IllegalArgumentException("Opacity value needs to be 0 <= value <= 1. A value of "+opacity+" is not supported");
            }
            int alpha = (int) (255 * opacity);
            color =  Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            return color;
        }

        /**
         * Builds a new style from the current fields on each call. The builder stays usable, and
         * later changes do not affect styles already returned.
         */
        public SubtitlesStyle get() {
            return new SubtitlesStyle(foregroundColor, backgroundColor, windowColor, edgeColor, regionColor, edgeThickness, edgeBlurRadius, edgeType, typeface, fontScale, fontSize, hasFontSize, regionAutoSizedToFit, hasRegionAutoSizedToFit,textAlign, displayAlign, disableAutoFlowText, hasForegroundColor, hasBackgroundColor, hasWindowColor, hasEdgeColor, hasEdgeThickness, hasEdgeBlurRadius, hasEdgeType, hasTypeface, hasRegionColor, bottomMarginPx, topMarginPx, leftMarginPx, rightMarginPx, drawBeyondVideoArea, imageScalingMode);
        }

        /**
         * Creates a Builder instance. If {@code useSystemSettings} is set and the platform supports it,
         * the builder is initialized from the system captioning settings.
         */
        @NonNull
        public static Builder create(Context context, boolean useSystemSettings) {
            // From Lollipop on, the per-attribute has-methods of the system style decide the
            // flags, and KitKat uses the older path. Below KitKat, or when useSystemSettings is
            // false, the builder holds only the static defaults.
            if (useSystemSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return createFromSystemSettingsV21(context);
            } else if (useSystemSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return createFromSystemSettingsV19(context);
            } else {
                // create the builder with development defaults and don't apply system settings
                return new Builder();
            }
        }

        @NonNull
        public static Builder create(@NonNull SubtitlesStyle subtitlesStyle) {
            // Copies through the public setters, so their rules apply again. A negative edge type
            // or a non-positive font scale is reset, and hasTypeface is recomputed by typeface()
            // rather than copied, so it ends up false whenever the source typeface equals
            // DEFAULT_TYPEFACE.
            return new SubtitlesStyle.Builder()
                    .foregroundColor(subtitlesStyle.foregroundColor, subtitlesStyle.hasForegroundColor)
                    .backgroundColor(subtitlesStyle.backgroundColor, subtitlesStyle.hasBackgroundColor)
                    .windowColor(subtitlesStyle.windowColor, subtitlesStyle.hasWindowColor)
                    .edgeColor(subtitlesStyle.edgeColor, subtitlesStyle.hasEdgeColor)
                    .regionColor(subtitlesStyle.regionColor, subtitlesStyle.hasRegionColor)
                    .edgeThickness(subtitlesStyle.edgeThickness, subtitlesStyle.hasEdgeThickness)
                    .edgeBlurRadius(subtitlesStyle.edgeBlurRadius, subtitlesStyle.hasEdgeBlurRadius)
                    .edgeType(subtitlesStyle.edgeType, subtitlesStyle.hasEdgeType)
                    .fontScale(subtitlesStyle.fontScale)
                    .fontSize(subtitlesStyle.fontSize, subtitlesStyle.hasFontSize)
                    .regionAutoSizedToFit(subtitlesStyle.regionAutoSizedToFit, subtitlesStyle.hasRegionAutoSizedToFit)
                    .textAlign(subtitlesStyle.textAlign)
                    .displayAlign(subtitlesStyle.displayAlign)
                    .typeface(subtitlesStyle.typeface)
                    .disableAutoFlowText(subtitlesStyle.disableAutoFlowText)
                    .bottomMargin(subtitlesStyle.bottomMargin)
                    .topMargin(subtitlesStyle.topMargin)
                    .leftMargin(subtitlesStyle.leftMargin)
                    .rightMargin(subtitlesStyle.rightMargin)
                    .drawBeyondVideoArea(subtitlesStyle.drawBeyondVideoArea)
                    .imageScalingMode(subtitlesStyle.imageScalingMode);
        }

        /**
         * Marks edge type, edge color, background and foreground as overrides unconditionally,
         * because this path does not use the has-methods of CaptionStyle. Window color is not read
         * and keeps its default. The system typeface goes through typeface(), which maps null to
         * the default.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @NonNull
        private static Builder createFromSystemSettingsV19(Context context) {
            // CAPTIONING_SERVICE yields the platform CaptioningManager, whose user style and font
            // scale seed the builder.
            CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            CaptioningManager.CaptionStyle captionStyle = captioningManager.getUserStyle();
            return new Builder()
                    .fontScale(captioningManager.getFontScale())
                    .typeface(captionStyle.getTypeface())
                    .edgeType(captionStyle.edgeType, true)
                    .edgeColor(captionStyle.edgeColor, true)
                    .backgroundColor(captionStyle.backgroundColor, true)
                    .foregroundColor(captionStyle.foregroundColor, true);
        }

        /**
         * Each flag here follows the system style's own hasX() result, so attributes the user left
         * unset do not become overrides, and window color is read as well. Example: an unset edge
         * type comes through below EDGE_TYPE_NONE, so edgeType() stores EDGE_TYPE_NONE with
         * hasEdgeType false.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @NonNull
        private static Builder createFromSystemSettingsV21(Context context) {
            CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            CaptioningManager.CaptionStyle captionStyle = captioningManager.getUserStyle();
            // fontScale() runs first, so a zero or negative system scale becomes
            // DEFAULT_FONT_SCALE. Each color setter stores the system ARGB value in full, alpha
            // included.
            return new Builder()
                    .fontScale(captioningManager.getFontScale())
                    .typeface(captionStyle.getTypeface())
                    .edgeType(captionStyle.edgeType, captionStyle.hasEdgeType())
                    .edgeColor(captionStyle.edgeColor, captionStyle.hasEdgeColor())
                    .backgroundColor(captionStyle.backgroundColor, captionStyle.hasBackgroundColor())
                    .foregroundColor(captionStyle.foregroundColor, captionStyle.hasForegroundColor())
                    .windowColor(captionStyle.windowColor, captionStyle.hasWindowColor());
        }
    }
}
