/* Stand-in for Google Cast's TextTrackStyle: the subtitle style as set, readable back; only the members this project uses. */
package com.google.android.gms.cast;

/** A subtitle style for the receiver; values are kept as given. */
public class TextTrackStyle {
    /**
     * Stores each style value exactly as it is set. Font scale starts at 1 and the other numbers
     * at 0. No setter here checks a range, unlike Cast, where an edge type or font style outside
     * its constants throws IllegalArgumentException.
     */
    private int backgroundColor;
    private int edgeColor;
    private int edgeType;
    private float fontScale = 1f;
    private int fontStyle;
    private int foregroundColor;
    private int windowColor;
    private String fontFamily;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setEdgeColor(int edgeColor) {
        this.edgeColor = edgeColor;
    }

    public void setEdgeType(int edgeType) {
        this.edgeType = edgeType;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setWindowColor(int windowColor) {
        this.windowColor = windowColor;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getEdgeColor() {
        return edgeColor;
    }

    public int getEdgeType() {
        return edgeType;
    }

    public float getFontScale() {
        return fontScale;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getWindowColor() {
        return windowColor;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    @Override
    public String toString() {
        return "TextTrackStyle{background=" + backgroundColor + ", edgeColor=" + edgeColor + ", edgeType=" + edgeType
                + ", fontScale=" + fontScale + ", fontStyle=" + fontStyle + ", foreground=" + foregroundColor
                + ", window=" + windowColor + ", fontFamily=" + fontFamily + "}";
    }
}
