/*
 * Drives a home-screen widget that shows one feed item at a time from the list held by UpdateRss,
 * with buttons to step forward and back, reload, open the item, or open a ranking screen. onUpdate
 * builds the shared RemoteViews, wires each button to a broadcast back to this provider (or to an
 * activity), and starts UpdateService to fetch the feed. onReceive turns those broadcasts into
 * work: it bounds-checks the static cursor, then starts NextService or PrevService, which move the
 * cursor by one and redraw. It can also restart the fetch, or open ContentActivity at the cursor.
 * State passes only through static fields such as cursor, remoteViews and widgetManager, which
 * ties receiver and services to one process, and each redraw pushes the whole view to every
 * instance through a ComponentName.
 */
package com.raldebex.marseille.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.service.UpdateRss;

/**
 * Receives the standard widget broadcasts plus the custom actions declared below, all of which are
 * aimed at this class.
 */
public class RssReaderWidget extends AppWidgetProvider {

    /**
     * One RemoteViews shared by the provider and the three services; every redraw edits this
     * object and pushes it whole, so text set by one service stays until another overwrites it.
     */
    public static RemoteViews remoteViews;
    /**
     * Index into UpdateRss.getRssList() of the item on screen; onReceive keeps moves within
     * 0..size-1 before NextService or PrevService change it, and onUpdate and reload reset it to
     * 0.
     */
    public static int cursor = 0;
    /**
     * Action strings of the broadcasts the widget sends to itself; onReceive compares the incoming
     * action against them.
     */
    public static String NEXT_ACTION_WIDGET_RECEIVER = "NextActionReceiverWidget";
    public static String PREV_ACTION_WIDGET_RECEIVER = "PrevActionReceiverWidget";
    public static String READ_ARTICLE_RECEIVER = "launchBrowserReceiver";
    public static String RELOAD_RECEIVER = "reloadReceiver";
    private static Context context;
    public static int timeToChangeRss = 10000;
    public static boolean firstLoad = true;
    /**
     * Set from onUpdate, or looked up by the services when the process started without onUpdate.
     */
    public static AppWidgetManager widgetManager;
    public static int[] widgetIds;

    public static SharedPreferences settings;
    public static String RANKING_RECEIVER = "rankingReceiver";
    public static String PREFS_EDIT_RECEIVER = "prefsEditReceiver";

    /**
     * Called by the system when instances are added or refreshed; the buttons only work after this
     * has run, since only here are the pending intents attached.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
              int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // This assigns the static field used below.
        this.context = context;
        cursor = 0;

        // Building from the layout starts with empty text; UpdateService, started below, fills it
        // in once the feed arrives.
        remoteViews = new RemoteViews(RssReaderWidget.context.getPackageName(), R.layout.widget_rss_reader);
        widgetManager = appWidgetManager;
        widgetIds = appWidgetIds;
        settings = RssReaderWidget.context.getSharedPreferences("Marseille RaldeBexPrefsFile", Context.MODE_PRIVATE);

        // The fetch runs on the service's own thread, so this method goes on to push the button
        // wiring before the feed text is available.
        RssReaderWidget.context.startService(new Intent(RssReaderWidget.context, UpdateService.class));

        // Adding an OnClickListener for next RSS item.
        Intent nextRssIntent = new Intent(RssReaderWidget.context, RssReaderWidget.class);
        nextRssIntent.setAction(NEXT_ACTION_WIDGET_RECEIVER);
        nextRssIntent.putExtra("action", "next");

        // Adding an OnClickListener for previous RSS item.
        Intent prevRssIntent = new Intent(RssReaderWidget.context, RssReaderWidget.class);
        prevRssIntent.setAction(PREV_ACTION_WIDGET_RECEIVER);
        prevRssIntent.putExtra("action", "prev");

        // Adding an OnClickListener for opening the article in a browser.
        Intent readArticleIntent = new Intent(RssReaderWidget.context, RssReaderWidget.class);
        readArticleIntent.setAction(READ_ARTICLE_RECEIVER);
        readArticleIntent.putExtra("action", "dialog");

        // Adding an OnClick Listener for reload.
        Intent reloadRssIntent = new Intent(RssReaderWidget.context, RssReaderWidget.class);
        reloadRssIntent.setAction(RELOAD_RECEIVER);

        // Adding an OnClickListener for opening the ranking screen.
        Intent rankingIntent = new Intent(RssReaderWidget.context, NavDrawerActivity.class);
        rankingIntent.setAction(RANKING_RECEIVER);

        // All pending intents share request code 0; they stay distinct only because each intent
        // has its own action, since extras are not part of the intent comparison and, with flags
        // 0, an existing pending intent keeps its first extras.
        PendingIntent nextRssPendingIntent = PendingIntent.getBroadcast(RssReaderWidget.context, 0, nextRssIntent, 0);
        PendingIntent prevRssPendingIntent = PendingIntent.getBroadcast(RssReaderWidget.context, 0, prevRssIntent, 0);
        PendingIntent readArticlePendingIntent = PendingIntent.getBroadcast(RssReaderWidget.context, 0, readArticleIntent, 0);
        PendingIntent reloadRssPendingIntent = PendingIntent.getBroadcast(RssReaderWidget.context, 0, reloadRssIntent, 0);
        // Unlike the others, this opens NavDrawerActivity directly instead of coming back to
        // onReceive.
        PendingIntent rankingPendingIntent = PendingIntent.getActivity(RssReaderWidget.context, 0, rankingIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.next_rss_item, nextRssPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.prev_rss_item, prevRssPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.text_area, readArticlePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.reloading, reloadRssPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ranking_button, rankingPendingIntent);

        // Applies the views to the ids passed in; the services later update by ComponentName,
        // which reaches every instance of this provider.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /***
     * The function receives the sending class broadcast.
     * @param context This param tells the program what Context was using to send the broadcast.
     * @param intent This param contains the data that the program needs to do the action linked to the kind of broadcast
     */
    public void onReceive(Context context, Intent intent) {
        // Check which action was clicked and get the good position in the RssArrayList.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            // An absent id yields INVALID_APPWIDGET_ID, and then no deletion callback is made.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        }
        else {
            if (intent.getAction().equals(NEXT_ACTION_WIDGET_RECEIVER)) {
                if (UpdateRss.getRssList() != null) {
                    // The check is made before NextService increments the cursor, so the cursor
                    // stops at the last index.
                    if (cursor < UpdateRss.getRssList().size() - 1) {
                        // Example: with 3 items and cursor 1, 1 < 2 passes and NextService shows
                        // index 2; at cursor 2 the test fails and further taps are ignored.
                        nextRssItem(context);
                    }
                }
            } else if (intent.getAction().equals(PREV_ACTION_WIDGET_RECEIVER)) {
                // PrevService decrements without its own lower check, so this guard keeps the
                // cursor from reaching -1; from cursor 1 it moves to 0 and stops there.
                if (cursor > 0) {
                    prevRssItem(context);
                }
            } else if (intent.getAction().equals(READ_ARTICLE_RECEIVER)) {
                // The size test keeps the cursor a valid index into the current list before it is
                // handed on.
                if (UpdateRss.getRssList() != null && UpdateRss.getRssList().size() > cursor) {
                    Intent contentActivity = new Intent(context, ContentActivity.class);
                    contentActivity.putExtra("titleId", 0);
                    contentActivity.putExtra("browser", "true");
                    // The chosen item is passed through these static UpdateRss fields rather than
                    // through intent extras.
                    UpdateRss.fromWidget = true;
                    UpdateRss.currentPosition = cursor;
                    PendingIntent readArticlePendingIntent = PendingIntent.getActivity(context, 0, contentActivity, 0);
                    // send() throws CanceledException if the pending intent was cancelled; that
                    // case is only logged.
                    try {
                        readArticlePendingIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals(RELOAD_RECEIVER)) {
                // Reset before the fetch so that a shorter new list cannot leave the cursor past
                // its end.
                cursor = 0;
                context.startService(new Intent(context, RssReaderWidget.UpdateService.class));
            }
            // Passing every action on lets the base class dispatch the standard widget broadcasts
            // to onUpdate and the other callbacks; the custom actions match none of them.
            super.onReceive(context, intent);
        }
    }

    /***
     * The function is for launching a service to "change" the RSS in RssArrayList.cursor + 1
     *
     * @param context
     */
    public void nextRssItem(Context context) {
        // The cursor change and redraw happen in NextService.onStart, not here.
        context.startService(new Intent(context, NextService.class));
    }

    /***
     * The function is for launching a service to "change" the RSS in RssArrayList.cursor - 1
     *
     * @param context
     */
    public void prevRssItem(Context context) {
        context.startService(new Intent(context, PrevService.class));
    }

    /**
     * Loads and synchronizes the feed, then shows item 0; started from onUpdate and from the
     * reload button.
     */
    public static class UpdateService extends Service {

        @Override
        public void onStart(Intent intent, int startId) {
            // The service's own context: the static one is set only once onUpdate has run in this
            // process.
            final Context context = this;
            // Fetch and synchronize the feed off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getList then synchronization run in that order before the list is read;
                        // any exception from them or from drawing lands in the catch below, and
                        // the widget keeps its old text.
                        UpdateRss.getList(context);
                        UpdateRss.synchronization(context);

                        // This first pass runs only when the views already exist and the list has
                        // items; it also resets the cursor to 0 to match the item shown.
                        if (UpdateRss.getRssList() != null && remoteViews != null) {
                            if (UpdateRss.getRssList().size() > 0) {
                                cursor = 0;
                                remoteViews.setTextViewText(R.id.rss_title, UpdateRss.getRssList().get(0).getTitle());
                                if (UpdateRss.getRssList().get(0).getDescription() != null) {
                                    remoteViews.setTextViewText(R.id.rss_description, UpdateRss.getRssList().get(0).getDescription());
                                }
                                else {
                                    remoteViews.setTextViewText(R.id.rss_description, "");
                                }
                                remoteViews.setTextViewText(R.id.rss_info, UpdateRss.getRssList().get(0).getSite() + " - " + UpdateRss.getRssList().get(0).getDisplayDate().toString());
                                ComponentName thisWidget = new ComponentName(context, RssReaderWidget.class);

                                // widgetManager is still null when the process started here
                                // without onUpdate.
                                if (widgetManager == null) {
                                    widgetManager = AppWidgetManager.getInstance(context);
                                }
                                widgetManager.updateAppWidget(thisWidget, remoteViews);
                            }
                        }

                        // Reached when onUpdate never ran in this process; click handlers are
                        // attached only in onUpdate, not here.
                        if (remoteViews == null) {
                            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_rss_reader);
                        }

                        // This second pass always runs after the first, so with a non-empty list
                        // item 0 is pushed twice; with a null or empty list only the title
                        // changes, and the description and info lines keep their last text.
                        if (remoteViews != null) {
                            if (UpdateRss.getRssList() != null && UpdateRss.getRssList().size() > 0) {
                                remoteViews.setTextViewText(R.id.rss_title, UpdateRss.getRssList().get(0).getTitle());
                                if (UpdateRss.getRssList().get(0).getDescription() != null) {
                                    remoteViews.setTextViewText(R.id.rss_description, UpdateRss.getRssList().get(0).getDescription());
                                }
                                else {
                                    remoteViews.setTextViewText(R.id.rss_description, "");
                                }
                                remoteViews.setTextViewText(R.id.rss_info, UpdateRss.getRssList().get(0).getSite() + " - " + UpdateRss.getRssList().get(0).getDisplayDate().toString());
                            }
                            else {
                                remoteViews.setTextViewText(R.id.rss_title, "No connexion.");
                            }
                            ComponentName thisWidget = new ComponentName(context, RssReaderWidget.class);

                            if (widgetManager == null) {
                                widgetManager = AppWidgetManager.getInstance(context);
                            }
                            widgetManager.updateAppWidget(thisWidget, remoteViews);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Moves one item forward and redraws; onReceive, the caller shown here, checks the upper bound
     * first.
     */
    public static class NextService extends Service {

        @Override
        public void onStart(Intent intent, int startId) {
            // Incremented before the size test, so the test below checks the new position; if it
            // fails, the view is pushed unchanged.
            cursor = cursor + 1;
            if (remoteViews == null) {
                remoteViews = new RemoteViews(getPackageName(), R.layout.widget_rss_reader);
            }

            if (remoteViews != null) {
                if (UpdateRss.getRssList() != null && UpdateRss.getRssList().size() > 0 && UpdateRss.getRssList().size() > cursor) {
                    remoteViews.setTextViewText(R.id.rss_title, UpdateRss.getRssList().get(cursor).getTitle());
                    if (UpdateRss.getRssList().get(cursor).getDescription() != null) {
                        remoteViews.setTextViewText(R.id.rss_description, UpdateRss.getRssList().get(cursor).getDescription());
                    } else {
                        remoteViews.setTextViewText(R.id.rss_description, "");
                    }
                    remoteViews.setTextViewText(R.id.rss_info, UpdateRss.getRssList().get(cursor).getSite() + " - " + UpdateRss.getRssList().get(cursor).getDisplayDate().toString());
                }

                ComponentName thisWidget = new ComponentName(this, RssReaderWidget.class);
                // The manager is fetched each time, so the redraw does not depend on onUpdate
                // having run.
                widgetManager = AppWidgetManager.getInstance(this);
                widgetManager.updateAppWidget(thisWidget, remoteViews);
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Moves one item back and redraws; onReceive starts it only when the cursor is above 0.
     */
    public static class PrevService extends Service {

        @Override
        public void onStart(Intent intent, int startId) {
            // No lower bound is checked here; onReceive's cursor > 0 test keeps the result at 0 or
            // more.
            cursor = cursor - 1;
            if (remoteViews == null) {
                remoteViews = new RemoteViews(getPackageName(), R.layout.widget_rss_reader);
            }

            if (remoteViews != null) {
                // This branch checks only that the list is not empty, so it relies on the
                // decremented cursor still fitting the current list.
                if (UpdateRss.getRssList() != null && UpdateRss.getRssList().size() > 0) {
                    remoteViews.setTextViewText(R.id.rss_title, UpdateRss.getRssList().get(cursor).getTitle());
                    if (UpdateRss.getRssList().get(cursor).getDescription() != null) {
                        remoteViews.setTextViewText(R.id.rss_description, UpdateRss.getRssList().get(cursor).getDescription());
                    } else {
                        remoteViews.setTextViewText(R.id.rss_description, "");
                    }
                    remoteViews.setTextViewText(R.id.rss_info, UpdateRss.getRssList().get(cursor).getSite() + " - " + UpdateRss.getRssList().get(cursor).getDisplayDate().toString());
                }

                ComponentName thisWidget = new ComponentName(this, RssReaderWidget.class);
                widgetManager = AppWidgetManager.getInstance(this);
                widgetManager.updateAppWidget(thisWidget, remoteViews);
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
