/*
 * Language code helpers.
 */
package com.branovex.utils;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.MissingResourceException;

public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * The locale of a language code as found in manifests: an ISO 639 code ("en", "deu") or a
     * language tag with '-' or '_' ("en-US", "pt_BR").
     */
    @NonNull
    public static Locale fromString(@NonNull String language) {
        String tag = language.trim().replace('_', '-');
        if (tag.length() == 3) {
            // ISO 639-2 code: use the two-letter language with that ISO3 code, if there is one
            for (String code : Locale.getISOLanguages()) {
                Locale candidate = new Locale(code);
                try {
                    if (tag.equalsIgnoreCase(candidate.getISO3Language())) {
                        return candidate;
                    }
                } catch (MissingResourceException e) {
                    // no ISO3 code for this language
                }
            }
        }
        Locale locale = Locale.forLanguageTag(tag);
        if (locale.getLanguage().isEmpty()) {
            // Not a well-formed tag; keep the code as the language
            locale = new Locale(tag);
        }
        return locale;
    }
}
