/*
 * Exercises the news section and the home-screen widget, with the StandIn class rule running for
 * the whole class. List tests start the app on its default news fragment, wait for the sync to
 * fill the list, then use the fragment's menu for refresh and the sites dialog. Widget tests read
 * RssReaderWidget.remoteViews, the views the app last pushed, and click them. Each click's started
 * service is then built and run by hand with runStartedService, since a started service does not
 * run by itself here. Items are compared with UpdateRss.getRssList(), the list the widget steps
 * through.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.fragment.FragmentBrowser;
import com.raldebex.marseille.fragment.FragmentRss;
import com.raldebex.marseille.fragment.FragmentTable;
import com.raldebex.marseille.models.RssItem;
import com.raldebex.marseille.service.UpdateRss;
import com.raldebex.marseille.widget.RssReaderWidget;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The news section and the news widget, against the stand-in server (page 1 of
 * the sample feed: 20 entries, the 12th with an unreadable date; page 2: 2 entries).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * A class rule, so one StandIn serves every test of this class.
     */
    @ClassRule
    public static StandIn server = new StandIn();

    /**
     * The title of the newest entry, which both the list and the widget show first.
     */
    private static final String FIRST = "OM - PSG : le groupe marseillais dévoilé";

    /** The stand-in's first answer can be slow on a busy machine: ask once before the app's 5 s timeouts. */
    @BeforeClass
    public static void warmUp() throws Exception {
        new URL("http://feeds.example/selfoss/rss/om-eng-1.xml").openStream().close();
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from the state that StandIn.reset sets.
        StandIn.reset();
    }

    @Test
    public void theFirstStartListsTheFeedNewestFirstWithoutTheEntryOfUnreadableDate() {
        // 19 rows: the 20 entries of page 1 without the one whose date cannot be read.
        ListView list = startNews().getListView();
        StandIn.until(() -> list.getAdapter().getCount() == 19);
        View first = list.getChildAt(0);
        assertEquals(FIRST, text(first, R.id.list_rss_title));
        assertEquals(FIRST + ". Toute l'actualité de l'Olympique de Marseille, article 1 de la revue de presse.",
                text(first, R.id.list_rss_description));
        // The info line joins the site name and the date as shown() formats it.
        assertEquals("La Gazette du Vélodrome - " + shown("2026-12-12T19:30:00Z"), text(first, R.id.list_rss_info));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ImageViewRss).getVisibility());
        // The first entry's image is visible at once, but its drawable arrives later.
        StandIn.until(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.ImageViewRss)).getDrawable() != null);
        // The second entry has no image, so its view is GONE.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ImageViewRss).getVisibility());
        // Long descriptions are cut and end with "...".
        assertEquals("Billetterie : le Vélodrome à guichets fermés. Toute l'actualité de l'Olympique de Marseille,"
                + " article 3 de la revue de presse. Les places mises en vente mardi sont parties en moins de deux"
                + " heures ; le club rappelle que la revente passe uniquement par ...",
                text(list.getChildAt(2), R.id.list_rss_description));
        // Newest first: no entry is dated after the one above it.
        for (int i = 1; i < 19; i++) {
            assertFalse(item(list, i).getPubDate().after(item(list, i - 1).getPubDate()));
        }
        assertEquals("Atlético - OM (1-1) : le film du match", item(list, 10).getTitle());
        assertEquals("Girard reprend la course", item(list, 11).getTitle());
    }

    @Test
    public void theEndOfTheListLoadsTheNextPageAndRefreshSyncsAgain() {
        FragmentRss news = startNews();
        ListView list = news.getListView();
        StandIn.until(() -> list.getAdapter().getCount() == 19);
        // Reaching the last row, 18, loads page 2 and adds its 2 entries: 19 + 2 = 21.
        list.setSelection(18);
        StandIn.until(() -> list.getAdapter().getCount() == 21);
        assertEquals("Lens - OM : les compositions", item(list, 20).getTitle());

        // The list is brought back to the top and laid out before the refresh.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        news.onOptionsItemSelected(menuItem(news, R.id.menu_refresh));
        // A refresh replaces the list with page 1 again, back to 19.
        StandIn.until(() -> list.getAdapter().getCount() == 19);
    }

    @Test
    public void aTapOpensTheArticleOverTheListAndBackReturnsToIt() {
        FragmentRss news = startNews();
        ListView list = news.getListView();
        StandIn.until(() -> list.getAdapter().getCount() == 19);
        // Tapping an entry replaces the list in content_frame with a FragmentBrowser loading that
        // entry's link.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = news.getActivity();
        FragmentBrowser browser = (FragmentBrowser) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("https://www.marseille-foot-mag.example/actu/article-02", loaded(browser.getView()));

        // The real Activity.onBackPressed is needed here, since the shadow's replacement would
        // finish the activity instead of popping the fragment.
        reflector(Back.class, activity).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentRss back = (FragmentRss) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // Back returns to a news fragment that still holds the 19 entries.
        assertEquals(19, back.getListView().getAdapter().getCount());
    }

    @Test
    public void aSiteSwitchedOffIsHiddenAfterTheNextSyncAndOnTheNextPageAndShownAgainWhenOn() {
        FragmentRss news = startNews();
        ListView list = news.getListView();
        StandIn.until(() -> list.getAdapter().getCount() == 19);

        // Sites start switched on.
        CheckBox mag = site(news, "Marseille Foot Mag");
        assertTrue(mag.isChecked());
        // The switch only takes effect at the next sync, which the refresh starts.
        mag.performClick();
        news.onOptionsItemSelected(menuItem(news, R.id.menu_refresh));
        // 8 of the 19 entries came from that site, leaving 11.
        StandIn.until(() -> list.getAdapter().getCount() == 11);
        list.setSelection(10);
        // Page 2 adds only 1 of its 2 entries, so the filter also applies to later pages.
        StandIn.until(() -> list.getAdapter().getCount() == 12);
        for (int i = 0; i < 12; i++) {
            assertFalse("Marseille Foot Mag".equals(item(list, i).getSite()));
        }

        assertTrue(site(news, "La Gazette du Vélodrome").isChecked());
        // site() reopens the dialog, so the box is fetched again rather than reused from before.
        mag = site(news, "Marseille Foot Mag");
        assertFalse(mag.isChecked());
        mag.performClick();
        news.onOptionsItemSelected(menuItem(news, R.id.menu_refresh));
        // Switched back on, the site's entries return at the next refresh.
        StandIn.until(() -> list.getAdapter().getCount() == 19);
        assertTrue(site(news, "Marseille Foot Mag").isChecked());
    }

    @Test
    public void theWidgetShowsTheFeedMovesThroughItOpensAnArticleAndReloads() throws Exception {
        // Creating the widget runs its update, which starts a service that runStartedService then
        // runs.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(RssReaderWidget.class, R.layout.widget_rss_reader);
        runStartedService();
        StandIn.until(() -> FIRST.equals(widgetText(R.id.rss_title)));
        assertEquals(FIRST + ". Toute l'actualité de l'Olympique de Marseille, article 1 de la revue de presse.",
                widgetText(R.id.rss_description));
        assertEquals("La Gazette du Vélodrome - " + shown("2026-12-12T19:30:00Z"), widgetText(R.id.rss_info));

        // On the first entry, the previous button starts no service.
        clickWidget(R.id.prev_rss_item);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Each next click starts a service that shows the following entry of
        // UpdateRss.getRssList().
        for (int i = 1; i < 19; i++) {
            clickWidget(R.id.next_rss_item);
            runStartedService();
            assertEquals(UpdateRss.getRssList().get(i).getTitle(), widgetText(R.id.rss_title));
        }
        // Past the last of the 19 entries, next starts nothing.
        clickWidget(R.id.next_rss_item);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        clickWidget(R.id.prev_rss_item);
        runStartedService();
        RssItem item = UpdateRss.getRssList().get(17);
        assertEquals(item.getTitle(), widgetText(R.id.rss_title));
        assertEquals(item.getSite() + " - " + item.getDisplayDate(), widgetText(R.id.rss_info));

        // Tapping the text opens ContentActivity, whose FragmentBrowser loads the shown entry's
        // link.
        clickWidget(R.id.text_area);
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        FragmentBrowser browser = (FragmentBrowser) content.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(item.getLink(), loaded(browser.getView()));

        // lastUpdate is compared by reference, so a new Date object shows that a new sync ran.
        Date synced = UpdateRss.lastUpdate;
        clickWidget(R.id.reloading);
        runStartedService();
        StandIn.until(() -> UpdateRss.lastUpdate != synced && FIRST.equals(widgetText(R.id.rss_title)));
    }

    @Test
    public void theWidgetReloadsInAProcessWhereItWasNotUpdatedYet() throws Exception {
        // Clearing the widget's static context and widgetManager through reflection gives the
        // state of a process where the widget was never updated; the reload broadcast must still
        // start the sync.
        Field context = RssReaderWidget.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        RssReaderWidget.widgetManager = null;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(),
                RssReaderWidget.class).setAction(RssReaderWidget.RELOAD_RECEIVER));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        StandIn.until(() -> FIRST.equals(widgetText(R.id.rss_title)));
    }

    @Test
    public void theWidgetRankingButtonOpensTheRankingSection() {
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(RssReaderWidget.class, R.layout.widget_rss_reader);
        // The ranking button starts NavDrawerActivity with an intent that makes it open
        // FragmentTable.
        clickWidget(R.id.ranking_button);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(NavDrawerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTable);
    }

    /** The back key: Activity's own onBackPressed, which Robolectric's shadow replaces by finish(). */
    @ForType(Activity.class)
    interface Back {
        /**
         * Direct calls Activity's own method and skips Robolectric's shadow of it.
         */
        @Direct
        void onBackPressed();
    }

    private static FragmentRss startNews() {
        // The app opens on the news section, so content_frame holds a FragmentRss right after
        // setup.
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        return (FragmentRss) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static RssItem item(ListView list, int position) {
        return (RssItem) list.getAdapter().getItem(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A feed date as the lists show it, in the device's time zone. */
    private static String shown(String instant) {
        // The pattern is applied in the default zone: with UTC, "2026-12-12T19:30:00Z" gives
        // "12/12/2026 19:30".
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date.from(Instant.parse(instant)));
    }

    private static String loaded(View browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static MenuItem menuItem(FragmentRss news, int id) {
        // The PopupMenu only supplies a Menu to inflate menu_rss into, giving real items for
        // onOptionsItemSelected.
        Menu menu = new PopupMenu(news.getActivity(), news.getView()).getMenu();
        news.getActivity().getMenuInflater().inflate(R.menu.menu_rss, menu);
        return menu.findItem(id);
    }

    /** Opens the list of the sites from the menu and gives the switch of one. */
    private static CheckBox site(FragmentRss news, String name) {
        // Each call opens the dialog again, so the box returned belongs to the newest dialog.
        news.onOptionsItemSelected(menuItem(news, R.id.menu_sources));
        shadowOf(Looper.getMainLooper()).idle();
        ListView sites = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Only the rows laid out in the dialog are searched; a name not found fails with the
        // number of rows seen.
        for (int i = 0; i < sites.getChildCount(); i++) {
            CheckBox box = sites.getChildAt(i).findViewById(R.id.idCbx);
            if (box.getText().toString().equals(name)) {
                return box;
            }
        }
        throw new AssertionError("no site " + name + " among " + sites.getChildCount());
    }

    /**
     * The widget as the home screen shows it: the views the app last pushed (Robolectric's
     * AppWidgetManager drops updates by ComponentName, which the widget's services send).
     */
    private static View widget() {
        // Each call applies the views into a new FrameLayout, so every read and click uses the
        // latest pushed state.
        return RssReaderWidget.remoteViews.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static String widgetText(int id) {
        // Applying can throw while the app is pushing new views; returning null then lets a wait
        // retry.
        try {
            return text(widget(), id);
        } catch (RuntimeException updatedMeanwhile) {
            return null;
        }
    }

    private static void clickWidget(int id) {
        // The click fires the view's pending intent, and idling delivers the broadcast, activity
        // or service start it makes.
        widget().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void runStartedService() throws Exception {
        // Takes the next service the application started; if none was started, the intent is null
        // and the call fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service class is loaded from the intent's component name, created, then given the
        // intent with flags 0 and start id 1.
        Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().startCommand(0, 1);
    }
}
