package com.raldebex.marseille.utils;

import android.content.Context;

import org.jsoup.parser.Parser;

/**
 * String helpers.
 */
public class StringUtils {

    /* Decodes the HTML entities of the string (&amp; &eacute; &#39; ...) */
    public static String unescapeHTML(String s) {
        // false: the text is decoded as element content, not as an attribute value.
        return Parser.unescapeEntities(s, false);
    }

    /**
     * Throws a NullPointerException naming the setting when its value is null.
     * @param context Context
     * @param reference the value of the setting
     * @param name the name of the setting
     */
    public static void checkNotNull(Context context, Object reference, String name) {
        // An empty string passes; only null throws.
        if (reference == null) {
            throw new NullPointerException("Missing setting: " + name + " is not set");
        }
    }
}
