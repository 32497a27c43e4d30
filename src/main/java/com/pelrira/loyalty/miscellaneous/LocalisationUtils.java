/*
 * Converts a Locale to its BCP 47 language tag, such as "nl-BE".
 */
package com.pelrira.loyalty.miscellaneous;

import java.util.Locale;

public class LocalisationUtils {

    public static String toBcp47Language(Locale locale) {
        return locale.toLanguageTag();
    }
}
