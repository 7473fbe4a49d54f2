package com.raldebex.marseille.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helpers shared by the whole app: the language code sent to the servers and the app's preferences.
 */
public class Util {

    /** Name of the preferences file used everywhere in the app **/
    private static final String PREFS_NAME = "Marseille RaldeBexPrefsFile";

    /**
     * Gives the three-letter language code of the device language:
     * "fra", "eng", "esp", "ita" or "deu"; any other language gives "eng".
     */
    public static String getLanguage(Context context) {
        // Only the language part of the locale counts, so fr_CA and fr_FR both give "fra".
        String language = context.getResources().getConfiguration().locale.getLanguage();

        if (language.equals("fr")) {
            return "fra";
        } else if (language.equals("es")) {
            return "esp";
        } else if (language.equals("it")) {
            return "ita";
        } else if (language.equals("de")) {
            return "deu";
        } else {
            // English and every language not matched above land here.
            return "eng";
        }
    }

    /* The app's private preferences file */
    public static SharedPreferences getSharedPreferences(Context context) {
        // Every caller reads and writes this one file, so renaming PREFS_NAME leaves all stored
        // values behind, the sign-in cookie included.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /* The session cookie stored at sign-in ("NAME=value"), null when the user never signed in */
    public static String getCookie(Context context) {
        return getSharedPreferences(context).getString("authCookie", null);
    }
}
