/*
 * Resolves subtitle typefaces from integer font types or family names, and caches them in static
 * state that every caller shares. An int type indexes a slot table. Empty slots are filled on
 * first request from platform typefaces or from a bundled asset, and fall back to the default
 * typeface when loading fails. A name is normalized and mapped to a font type through a
 * generic-family table, or else looked up among fonts registered with addCustomFont. Per-source
 * style variants can be registered, and getVariant prefers them over platform-derived styles.
 */
package com.branovex.subtitles.presentation;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Makes sure that fonts are loaded only once.
 */
public final class SubtitleFonts {

    private final static String TAG = "SubtitleFonts";
    public static final int FONT_DEFAULT = 0;
    public static final int FONT_SANS_SERIF = 1;
    public static final int FONT_SANS_SERIF_MONOSPACE = 2;
    public static final int FONT_SERIF = 3;
    public static final int FONT_SERIF_MONOSPACE = 4;
    public static final int FONT_CASUAL = 5;
    public static final int FONT_CURSIVE = 6;
    public static final int FONT_SMALL_CAPITALS = 7;

    /**
     * Slot table indexed by the FONT_ constants, so its order must match their values. Null slots
     * hold fonts not yet loaded; get fills them lazily, and set can overwrite or clear them.
     */
    private static final Typeface[] FONTS = new Typeface[]{
            Typeface.DEFAULT,
            Typeface.SANS_SERIF,
            Typeface.MONOSPACE,
            Typeface.SERIF,
            null,
            null,
            null,
            null,
    };

    // Default assets fonts
    private static String DEFAULT_ASSET_FONT_SERIF_MONOSPACE = "fonts/texgyrecursor/texgyrecursor-regular.otf";
    /**
     * Paths are relative to the app assets and are read only when the matching slot is empty.
     */
    private static String DEFAULT_ASSET_FONT_CASUAL = "fonts/MarckScript/MarckScript-Regular.ttf";
    private static String DEFAULT_ASSET_FONT_CURSIV = "fonts/LobsterTwo/LobsterTwo-Regular.ttf";
    private static String DEFAULT_ASSET_FONT_SMALL_CAPITALS = "fonts/Uberlin/Uberlin.ttf";

    /**
     * Contains variants of {@link Typeface} such as italic, and so on.
     */
    private static Map<Typeface, Map<Integer, Typeface>> VARIANTS = new HashMap<>();

    /**
     * Keys are lowercase with whitespace removed, matching the normalization in get(String). Plain
     * "monospace" maps to the sans-serif monospace slot.
     */
    private static final Map<String, Integer> GENERIC_FONT_FAMILIES = new HashMap<>();


    static {
        GENERIC_FONT_FAMILIES.put("default", FONT_DEFAULT);
        GENERIC_FONT_FAMILIES.put("monospace", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("sansserif", FONT_SANS_SERIF);
        GENERIC_FONT_FAMILIES.put("serif", FONT_SERIF);
        GENERIC_FONT_FAMILIES.put("monospacesansserif", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospacedsansserif", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospaceserif", FONT_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospacedserif", FONT_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("proportionalsansserif", FONT_SANS_SERIF);
        GENERIC_FONT_FAMILIES.put("proportionalserif", FONT_SERIF);
        GENERIC_FONT_FAMILIES.put("cursive", FONT_CURSIVE);
        GENERIC_FONT_FAMILIES.put("casual", FONT_CASUAL);
        GENERIC_FONT_FAMILIES.put("smallcapitals", FONT_SMALL_CAPITALS);
    }

    /**
     * Keyed by the exact family name given to addCustomFont, with no case or whitespace
     * normalization.
     */
    private static final Map<String, Typeface> CUSTOM_NORMAL_FONTS = new HashMap<>();

    private SubtitleFonts() {
    }

    @NonNull
    public static Typeface get(@SubtitleFont final int fontType, @NonNull Context context) {
        // Accepts only 0 through 7, the length of the slot table. Any other int throws, because
        // the annotation is not enforced at runtime.
        if (fontType < 0 || fontType >= FONTS.length) {
            throw new IllegalArgumentException("Unknown font type: " + fontType + ". The font type needs to be 0 <= fontType <= " + (FONTS.length - 1));
        }
        Typeface font = FONTS[fontType];
        // Slots 0 to 3 start filled, so their switch branches only run after set has cleared them
        // with null.
        if (font == null) {
            switch (fontType) {
                case FONT_DEFAULT:
                    font = Typeface.DEFAULT;
                    break;
                case FONT_SANS_SERIF:
                    font = Typeface.SANS_SERIF;
                    break;
                case FONT_SANS_SERIF_MONOSPACE:
                    font = Typeface.MONOSPACE;
                    break;
                case FONT_SERIF:
                    font = Typeface.SERIF;
                    break;
                case FONT_SERIF_MONOSPACE:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_SERIF_MONOSPACE);
                    break;
                case FONT_CASUAL:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_CASUAL);
                    break;
                case FONT_CURSIVE:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_CURSIV);
                    break;
                case FONT_SMALL_CAPITALS:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_SMALL_CAPITALS);
                    break;
            }
            // A failed asset load still caches the default typeface, so the asset is not retried
            // until set puts null back into the slot.
            if (font == null) {
                font = Typeface.DEFAULT;
            }
            FONTS[fontType] = font;
        }
        return font;
    }

    public static Typeface get(@NonNull final String familyName, @NonNull Context context) {
        // Lowercase and strip whitespace so inputs like "Sans Serif" match the generic family keys
        final String query = familyName.toLowerCase(Locale.getDefault()).replaceAll("\\s+", "");

        // For example, "Monospaced Serif" becomes "monospacedserif" and resolves to
        // FONT_SERIF_MONOSPACE (4). Generic names therefore win over a custom font registered
        // under the same name.
        final Integer fontType = GENERIC_FONT_FAMILIES.get(query);
        if (fontType != null) {
            return get(fontType, context);
        }
        // Uses the original, unnormalized name, so "Foo" and "foo" are different custom fonts.
        final Typeface customFont = CUSTOM_NORMAL_FONTS.get(familyName);
        if (customFont != null) {
            return customFont;
        }
        Log.w(TAG, "Unable to resolve font for family: " + familyName);
        // Unknown names fall back to slot 0, the default font.
        return get(0, context);
    }

    /**
     * Returns the source itself when it already has the requested style, then a registered
     * variant, and otherwise asks the platform to derive one. A null source skips both lookups.
     */
    public static Typeface getVariant(Typeface source, int style) {
        if (source != null) {
            if (source.getStyle() == style) {
                return source;
            }
            final Map<Integer, Typeface> variants = VARIANTS.get(source);
            if (variants != null) {
                final Typeface variant = variants.get(style);
                if (variant != null) {
                    return variant;
                }
            }
        }
        return Typeface.create(source, style);
    }

    /**
     * Resolves the type through get, which may load and cache the font, so the variant attaches to
     * the same instance that get later returns for that type.
     */
    public static void setVariant(@NonNull Context context, @SubtitleFont int source, @NonNull Typeface variant, int variantStyle) {
        setVariant(get(source, context), variant, variantStyle);
    }

    /**
     * Variants are keyed by the source typeface. Registering the same style again replaces the
     * earlier variant.
     */
    public static void setVariant(@NonNull Typeface source, @NonNull Typeface variant, int variantStyle) {
        Map<Integer, Typeface> variants = VARIANTS.get(source);
        if (variants == null) {
            variants = new HashMap<>();
            VARIANTS.put(source, variants);
        }
        variants.put(variantStyle, variant);
    }

    /**
     * Passing null empties the slot, so the next get rebuilds the built-in choice for that type.
     */
    public static void set(@SubtitleFont final int fontType, Typeface typeface) {
        if (fontType < 0 || fontType >= FONTS.length) {
            throw new IllegalArgumentException("Unknown font type: " + fontType + ". The font type needs to be 0 <= fontType <= " + (FONTS.length - 1));
        }
        FONTS[fontType] = typeface;
    }

    /**
     * Replaces any font already registered under the same exact name.
     */
    public static void addCustomFont(@NonNull final String familyName, @NonNull final Typeface typeface) {
        CUSTOM_NORMAL_FONTS.put(familyName, typeface);
    }

    /**
     * Returns null instead of throwing when the asset is missing or unreadable. The error is
     * logged, and get substitutes the default.
     */
    @Nullable
    private static Typeface maybeLoadFont(@NonNull Context context, String path) {
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (final Exception e) {
            Log.e(TAG, "Unable to load subtitle font from " + path + ": " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Restricts int font-type parameters to the FONT_ constants for lint only. Retention is
     * source, so the explicit range checks are still needed at runtime.
     */
    @IntDef(
            value = {
                    FONT_DEFAULT,
                    FONT_SANS_SERIF,
                    FONT_SANS_SERIF_MONOSPACE,
                    FONT_SERIF,
                    FONT_SERIF_MONOSPACE,
                    FONT_CASUAL,
                    FONT_CURSIVE,
                    FONT_SMALL_CAPITALS,
            }
    )
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubtitleFont {
    }
}
