/*
 * Bundles the paint and outline settings used to draw one styled run of subtitle text. The
 * constructor stores the outline and edge values as given and builds an anti-aliased TextPaint.
 * Its typeface is resolved through SubtitleFonts, and a typeface in the render context's override
 * style takes priority over the requested family. The ascent, descent and width helpers read their
 * metrics from that paint for layout.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextPaint;

import com.branovex.subtitles.presentation.SubtitleFonts;

/**
 * Defines render properties and settings for a font
 */

class FontContext {
    private static final String TAG = "FontContext";

    @NonNull
    final TextPaint textPaint;
    final int outlineThicknessPx;
    final int outlineBlurRadiusPx;
    final int outlineColorARGB;
    final int edgeType;
    private final SubtitlesRenderContext renderContext;

    public FontContext(@NonNull SubtitlesRenderContext renderContext,
                       int colorARGB,
                       String fontFontFamilyName,
                       float fontSize,
                       boolean isUnderline,
                       boolean isLineThrough,
                       boolean isOverline,
                       boolean isBold,
                       boolean isItalic,
                       boolean isOblique,
                       int outlineThicknessPx,
                       int outlineBlurRadiusPx,
                       int outlineColorARGB,
                       int edgeType) {
        this.renderContext = renderContext;
        this.outlineThicknessPx = outlineThicknessPx;
        this.outlineBlurRadiusPx = outlineBlurRadiusPx;
        this.outlineColorARGB = outlineColorARGB;
        this.edgeType = edgeType;

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);


        // enable underline
        textPaint.setUnderlineText(isUnderline);

        // enable strike thru
        textPaint.setStrikeThruText(isLineThrough);

        final Typeface tf = getTypeFace(fontFontFamilyName, isBold, isItalic, isOblique);
        textPaint.setTypeface(tf);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(colorARGB);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Paint.ascent is negative above the baseline, so it is negated here to give a positive height
     * above the baseline.
     */
    float ascent() {
        return -textPaint.ascent();
    }

    float descent() {
        return textPaint.descent();
    }

    /**
     * Null or empty text measures as 0 without calling the paint.
     */
    float measureTextWidth(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        } else {
            return textPaint.measureText(text);
        }
    }

    private Typeface getTypeFace(String fontFontFamilyName, boolean isBold, boolean isItalic, boolean isOblique) {
        int fontStyle = getFontStyle(isBold, isItalic, isOblique);
        // An override style with a typeface replaces the family name entirely, but the bold and
        // italic flags are still applied as a variant of it.
        if (renderContext.overrideStyle != null && renderContext.overrideStyle.hasTypeface) {
            return SubtitleFonts.getVariant(renderContext.overrideStyle.typeface, fontStyle);
        } else {
            Typeface tf = SubtitleFonts.get(fontFontFamilyName, renderContext.context);
            return SubtitleFonts.getVariant(tf, fontStyle);
        }
    }

    /**
     * Builds an Android Typeface style constant by adding bits: bold adds 1 and italic adds 2,
     * giving NORMAL 0, BOLD 1, ITALIC 2 or BOLD_ITALIC 3. For example, bold plus oblique gives 0 +
     * 1 + 2 = 3.
     */
    private static int getFontStyle(boolean isBold, boolean isItalic, boolean isOblique) {
        int fontStyle = Typeface.NORMAL;
        if (isBold) {
            fontStyle++;
        }
        // Italic and oblique add 2 only once between them, so setting both still yields 2 rather
        // than 4.
        if (isItalic) {
            fontStyle += 2;
        } else if (isOblique) {
            // oblique is mapped to the android italic style as well
            fontStyle += 2;
        }
        return fontStyle;
    }
}
