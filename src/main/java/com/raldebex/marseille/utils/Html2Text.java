package com.raldebex.marseille.utils;

import org.jsoup.Jsoup;

/**
 * Turns HTML fragments of the feeds into plain text.
 */
public class Html2Text {

    /* The text of the HTML, tags removed and entities decoded */
    public static String htmlText(String html) {
        return Jsoup.parse(html).text();
    }

    /* Removes the <![CDATA[ and ]]> markers, keeping what they enclose */
    public static String stripCDATA(String s) {
        // Markers are removed anywhere in the string, not only at its start and end.
        return s.replace("<![CDATA[", "").replace("]]>", "");
    }
}
