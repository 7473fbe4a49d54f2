/*
 * Holds the article list of the press-review feeds in static fields. The list is loaded from a
 * content provider, refreshed through NewsParser and saved back on a background thread. Articles
 * from sites whose preference value is not "1" are dropped before they reach the cache, and a list
 * of sources with one entry per site is rebuilt on each refresh. getList reads memory and then the
 * database but never the network, so callers decide when to call synchronization, using
 * needSynchronization's interval. Older articles are paged in with getMore.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.RssItem;
import com.raldebex.marseille.models.Source;
import com.raldebex.marseille.parsers.NewsParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Cette classe contient les méthodes permettant la mise à jour de la liste d'articles des flux RSS envoyés par les différentes sources des revues de presse.
 *
 */
public class UpdateRss {

    /**
     * Cached visible articles. Null until loaded, and reset to null by init.
     */
    private static List<RssItem> listRssItems;
    /**
     * One Source per distinct site seen in the last non-empty refresh, including sites whose
     * articles are filtered out.
     */
    public static List<Source> listRssSource;
    public static RssItem currentArticle;
    public static Date lastUpdate;
    private static int timeToUpdate = 900000; //15 minutes

    public static Boolean fromWidget = false;
    public static Integer currentPosition = 0;

    /**
     * Clearing these fields makes the next getList go back to the database and the next
     * needSynchronization return true.
     */
    public static void init(){
        listRssItems = null;
        listRssSource = null;
        lastUpdate = null;
    }

    public static void setRssList(List<RssItem> lr){
        listRssItems = lr;
    }

    /**
     * Appends in place and re-sorts the whole list, so listRssItems must be non-null.
     */
    public static void addToRssList(List<RssItem> lr){
        listRssItems.addAll(lr);
        Collections.sort(listRssItems);
    }

    public static List<RssItem> getRssList(){
        return listRssItems;
    }

    /**
     * Méthode permettant de savoir si la liste d'articles doit être re-synchronisée au travers de la connexion réseau
     */
    public static boolean needSynchronization(Context context) {
        Date currentDate = new Date();
        return ((UpdateRss.lastUpdate == null) || (currentDate.getTime() > UpdateRss.lastUpdate.getTime() + UpdateRss.timeToUpdate)) ? true : false;
    }

    public static List<RssItem> getList(Context context) throws Exception {

        // Unlike the poll list, an empty database result is returned as it is and no network fetch
        // follows.
        if(listRssItems != null) return listRssItems;

        getFromDatabase(context);
        if(listRssItems != null) return listRssItems;

        return null;
    }

    public static void getFromDatabase(Context context) throws Exception {

        Log.i("Marseille Foot News", "Get Rss from DB");
        try {
            Cursor cursor = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null);

            // Replaced before reading. On failure it is set back to null, so a later getList
            // retries the database.
            listRssItems = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {

                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String link = cursor.getString(cursor.getColumnIndex("link"));
                    String site = cursor.getString(cursor.getColumnIndex("site"));
                    Long pubDate = cursor.getLong(cursor.getColumnIndex("pubDate"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    Date pubDateValue = new Date(pubDate);

                    RssItem rss = new RssItem(title, description, pubDateValue, link, site, image);
                    listRssItems.add(rss);
                }
                Collections.sort(listRssItems);
            } catch (Exception e) {
                listRssItems = null;
                e.printStackTrace();
                Log.e("Marseille Foot News", "Failed to get the Rss in the database.");
                throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
            } finally {
                cursor.close();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Marseille Foot News", "Failed to get the Rss in the database.");
            throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
        }
    }

    /**
     * Fetches page 1. Only a non-empty result replaces the articles, the sources and lastUpdate
     * and starts the save, and the filtered list keeps the parser's order. Only IOException, of
     * which UnsupportedEncodingException is a subclass, is wrapped in a localized exception; other
     * exceptions from getArticles propagate unchanged.
     */
    public static void synchronization(Context context) throws Exception {

        List<RssItem> listRssItemsTmp = new ArrayList<RssItem>();
        try {
            listRssItemsTmp = NewsParser.getArticles(context, 1);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("Marseille Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Marseille Foot News", "Failed to get the Rss from the server. (IOException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        }

        if(listRssItemsTmp != null && listRssItemsTmp.size() > 0) {

            lastUpdate = new Date();
            listRssItems = new ArrayList<RssItem>();
            listRssItems = getActive(context, listRssItemsTmp);
            listRssSource = new ArrayList<Source>();
            // Sources come from the unfiltered articles, so a site whose preference is off still
            // appears and can be switched back on.
            listRssSource = checkListSource(context, listRssItemsTmp);

            saveDatabase(context);
        }
    }

    /**
     * Fetches the given page and merges its visible articles into a re-sorted copy of the cache.
     * listRssItems must already be non-null. lastUpdate, the sources and the database stay
     * unchanged.
     */
    public static void getMore(Context context, int page) throws Exception {

        List<RssItem> listRssItemsTmp = new ArrayList<RssItem>();
        try {
            listRssItemsTmp = NewsParser.getArticles(context, page);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("Marseille Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Marseille Foot News", "Failed to get the Rss from the server. (IOException)");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
        }

        if(listRssItemsTmp != null && listRssItemsTmp.size() > 0) {
            // a new list, filled before it is kept: the list shown is only swapped on the main
            // thread (adapter.updateList) and the save thread may be iterating over the current one
            List<RssItem> listRssItemsMore = new ArrayList<RssItem>(listRssItems);
            listRssItemsMore.addAll(getActive(context, listRssItemsTmp));
            Collections.sort(listRssItemsMore);
            listRssItems = listRssItemsMore;
        }
    }

    /**
     * Builds one Source per distinct site, in first-seen order, carrying its preference value, or
     * "1" when none is stored. Sites A, B, A give [A, B]. Each article is compared with every
     * source found so far, and every article needs a non-null site.
     */
    private static List<Source> checkListSource(Context context, List<RssItem> listRss) {
        List<Source> listSource = new ArrayList<Source>();
        final SharedPreferences myPrefs = context.getSharedPreferences("Marseille RaldeBexPrefsFile", Context.MODE_PRIVATE);

        for(RssItem rss : listRss) {
            Boolean newSite = true;
            for(Source source : listSource) {
                if(rss.getSite().equals(source.getSite())) newSite = false;
            }
            if(newSite) listSource.add(new Source(rss.getSite(), myPrefs.getString(rss.getSite(), "1")));
        }
        return listSource;
    }

    /**
     * Keeps articles whose site preference is "1". A missing preference counts as "1", so new
     * sites are shown by default, while a site stored as "0" is dropped.
     */
    private static List<RssItem> getActive(Context context, List<RssItem> listRss) {
        List<RssItem> listRssItems = new ArrayList<RssItem>();
        final SharedPreferences myPrefs = context.getSharedPreferences("Marseille RaldeBexPrefsFile", Context.MODE_PRIVATE);
        for(RssItem rss : listRss) {
            if(myPrefs.getString(rss.getSite(),"1").equals("1"))
                listRssItems.add(rss);
        }
        return listRssItems;
    }

    /**
     * Runs on a new thread: deletes every stored article, then inserts listRssItems as it stands
     * when the thread runs. Failures are only logged.
     */
    public static void saveDatabase(final Context context) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("Marseille Foot News", "Save Rss in the DB");
                try {
                    context.getContentResolver().delete(DataProvider.URI_RSS, null, null);

                    for (RssItem c : listRssItems) {
                        context.getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(c));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Marseille Foot News", "Failed to save the Rss in the database.");
                }
            }
        }).start();
    }

}
