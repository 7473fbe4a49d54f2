/*
 * Builds, once per instance, a table from a category label to a video feed address, choosing the
 * set of entries by the language code that Util.getLanguage returns for the given context. The
 * constructor fills the table and getLinkByCategory hands it out. Entry order within each language
 * is kept, so anything listing the categories sees them in the order they are put here.
 */
package com.raldebex.marseille.models;

import android.content.Context;

import com.raldebex.marseille.utils.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * @overview
 *  The CategoryVideo class represents a list of entries,
 *  each associating a category name to the url of its video feed, depending on the language.
 */
public class CategoryVideo {

    /** Collection of mappings between a category name and the url of its video feed **/
    private LinkedHashMap<String, String> linkByCategory;

    /** Constructors **/

    /**
     * @brief Custom constructor to create a CategoryVideo instance
     * @param context Context
     */
    public CategoryVideo(Context context) {

        // A LinkedHashMap keeps insertion order, which is the order the puts below run in; a plain
        // HashMap would list the categories in hash order. When the language code matches none of
        // the five branches, the map stays empty, so callers get zero categories rather than a
        // fallback set.
        linkByCategory = new LinkedHashMap<>();

        /** Videos **/
        if(Util.getLanguage(context).equals("eng")) {
            // The "eng" set has eight entries. The language is fetched again for each else-if
            // test, and a branch is taken only when the returned string equals its code exactly,
            // case included.
            linkByCategory.put("Premier League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/9776e735a37743b9b7b7d7ff11b21603");
            linkByCategory.put("Champions League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/bea34d73-90f9-42d6-bd6e-0d4ec2566407");
            linkByCategory.put("Europa League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/f3438247d1134d558cc7f554edabd4ce");
            linkByCategory.put("Liga", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/a0e22eadc9e74d09af115b26696f18bb");
            linkByCategory.put("Serie A", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/81b628fe893b41b2b767fa8cda03a62d");
            linkByCategory.put("Bundesliga", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/b1e82e57b7604972b52d56a9598d1131");
            linkByCategory.put("Ligue 1", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/a234f1599e0a4576848ead30d0645d6d");
            linkByCategory.put("International", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ENG/36a7609997ca403599ffea3435ad4644");

        } else if (Util.getLanguage(context).equals("esp")) {
            // The "esp" set has six entries and lists Liga first, so its order differs from the
            // other languages. The labels are not the same across languages, so a caller cannot
            // assume a given key exists; for example, there is no Bundesliga key here.
            linkByCategory.put("Liga", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ESP/316e44a5-996e-4e15-a4b0-34c73d70e11b");
            linkByCategory.put("Champions League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ESP/0208A7B4E086436481D8E5ECAA08EC49");
            linkByCategory.put("Europa League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ESP/19072A66DEE7437EAC5CF39C37E00C1");
            linkByCategory.put("Premier League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ESP/cd42dacd-c117-49e5-8768-5bd6e1c00b4e");
            linkByCategory.put("Serie A", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ESP/148e4d8b-bf57-4744-a048-02732f0c2b13");
            // The key is written with a Unicode escape and reads as Fútbol Internacional at
            // runtime, so a lookup must use that exact accented string.
            linkByCategory.put("F\u00fatbol Internacional", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ESP/8145fb43-0e7f-4794-94a3-aac049bd699e");

        } else if (Util.getLanguage(context).equals("fra")) {
            // The "fra" set has eight entries and uses French labels for the two European
            // competitions, so code that matches on the English labels finds no entry for them
            // here.
            linkByCategory.put("Ligue 1", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/dfad873868d74cd3842556ca5786f2a0");
            linkByCategory.put("Ligue des Champions", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/08ef635b2b314121adc8e99610e88ad3");
            linkByCategory.put("Ligue Europa", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/f93db6150d374855a5c5667183b4220d");
            linkByCategory.put("Premier League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/0a1afad175194831984df298b611b426");
            linkByCategory.put("Liga", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/3e9de21b34c54b36bd3413de286368f1");
            linkByCategory.put("Serie A", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/88f75312615d43b48a73643b5b49f1ff");
            linkByCategory.put("Bundesliga", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/45a43033749b424ea0dcac3c99d6d772");
            linkByCategory.put("Matches Internationaux", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_FRA/877345d2c0df429d9ea9ebba075648dc");

        } else if (Util.getLanguage(context).equals("ita")) {
            // The "ita" set is the smallest, with three entries.
            linkByCategory.put("Italia", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ITA/964985e1-76d5-4a3a-e044-002128369326");
            linkByCategory.put("Champions League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ITA/2fa2fe7e-c680-4def-88b7-eb1f35b5e1e7");
            linkByCategory.put("Internazionale", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_ITA/94c778ea-aee7-1ae1-e044-00212836b646");

        } else if (Util.getLanguage(context).equals("deu")) {
            // The "deu" set has eight entries. Each label appears once per branch, so no put here
            // overwrites an earlier one or moves its position.
            linkByCategory.put("Bundesliga", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/bcafafcd-1b78-4d93-ba37-9a99f05d6ad2");
            linkByCategory.put("Champions League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/dd8628c1-4c23-424c-a8a3-aee5440c3582");
            linkByCategory.put("Europa League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/df09d07f-5efa-4181-a8fa-ace5572526aa");
            linkByCategory.put("Premier League", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/9d95955f-7308-4568-80d9-e54cb3b3bb08");
            linkByCategory.put("Liga", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/1d5cfeb3-507e-49ab-bcb5-5add0f610ac7");
            linkByCategory.put("Serie A", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/0e272088-3926-4a8f-a91b-7dff768ca1a5");
            linkByCategory.put("Ligue 1", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/0a0a1707-9409-460b-b98b-8e007c0ef9cc");
            linkByCategory.put("Internationale", "http://xml.eplayer.performgroup.com/eplayer/mrss/EPLAYER_KEY_DEU/0e721d53-f723-43ba-a27c-1a7e3a0d65b3");
        }
    }

    /** Getters **/
    public HashMap<String, String> getLinkByCategory() {
        // Returns the map itself under its HashMap type, not a copy. Entries a caller adds or
        // removes change this instance, and iteration still follows insertion order because the
        // object is a LinkedHashMap.
        return this.linkByCategory;
    }

}
