/*
 * Exercises the drawer's radio, web TV, pronostics and privacy sections, and a Twitter sync that
 * fails, with no server answering. Each test opens a section through MediaTest.open, then drives
 * what the fragment installed: rows of the radio list, or the WebViewClient and WebChromeClient of
 * its WebView. Radio playback is read from state shared with the app, the static
 * RadioList.listRadio and FragmentRadio.mp. Robolectric's ShadowMediaPlayer is told beforehand how
 * each stream link should prepare. browse() is shared by the pronostics and privacy sections,
 * which both load into the WebView webViewWeAreProno and the bar progressBar.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.fragment.FragmentRadio;
import com.raldebex.marseille.models.Radio;
import com.raldebex.marseille.service.RadioList;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * What needs no stand-in server: the radio (Robolectric's MediaPlayer), the web pages (its
 * WebView), and the Twitter section when its server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaOfflineTest {

    /**
     * The Robolectric application; notified() reads the notifications posted through its
     * NotificationManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each one starts from the state that StandIn.reset sets, as in
        // the other test classes.
        StandIn.reset();
    }

    @Test
    public void twitterShowsItsErrorWhenTheSyncFails() {
        // Drawer position 5 is the Twitter section; MediaTest casts it to FragmentTwitter. This
        // class declares no StandIn class rule, so the sync fails and the test waits for the
        // section's error toast.
        NavDrawerActivity activity = MediaTest.open(5);
        StandIn.until(() -> ShadowToast.showedToast(activity.getString(R.string.error_synchronize_twitter)));
    }

    /**
     * Taps the row at an adapter position the way a user would, which needs the row to be laid out
     * on screen.
     */
    private static void tap(ListView list, int position) {
        // setSelection scrolls the row into view, and idling the main looper lets the list lay out
        // its children.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the visible rows, so the adapter position is shifted by the first
        // visible one: position 8 with row 3 first on screen is child 5.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /**
     * Joins the names of every radio whose isEnEcoute is true. An empty string means none is
     * playing, and a single name means only that station is; two stations at once would join both
     * names and fail the equality checks.
     */
    private String playing() {
        String names = "";
        for (Radio radio : RadioList.listRadio) {
            names += radio.isEnEcoute() ? radio.getNom() : "";
        }
        return names;
    }

    /**
     * Joins the content text of every notification posted; an empty string means no notification
     * is shown.
     */
    private String notified() {
        String texts = "";
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            texts += shadowOf(n).getContentText();
        }
        return texts;
    }

    @Test
    public void radioListsTheStationsAndPlaysStopsAndReplacesThem() {
        // Drawer position 6 is the radio section.
        NavDrawerActivity activity = MediaTest.open(6);
        ListView list = MediaTest.list(activity);
        // Station names in list order; logos holds the expected background drawable at the same
        // index.
        String[] names = {"France Bleu IDF", "RMC", "RTL L'EQUIPE", "Europe 1", "RTL", "Fun Radio", "Virgin Radio",
                "NRJ", "Skyrock"};
        int[] logos = {R.drawable.logo_france_bleu_idf, R.drawable.logo_rmc, R.drawable.logo_rtl_lequipe,
                R.drawable.logo_europe_1, R.drawable.logo_rtl, R.drawable.logo_funradio, R.drawable.logo_vigin_white,
                R.drawable.logo_nrj, R.drawable.logo_skyrock};
        // Checking the count first keeps the loop below within the adapter's range.
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.item_radio_name)).getText().toString());
            // getCreatedFromResId gives the resource the row's background drawable was built from.
            assertEquals(logos[i], shadowOf(row.findViewById(R.id.image_radio).getBackground()).getCreatedFromResId());
            // Registers each station link with ShadowMediaPlayer, a 60000 ms duration and a 0 ms
            // preparation delay, so the shadow player has media info for every stream the list can
            // start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioList.listRadio.get(i).getLien()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }

        // Tapping RMC starts it; the wait ends once that station alone reports isEnEcoute.
        tap(list, 1);
        StandIn.until(() -> "RMC".equals(playing()));
        // Keeps a reference to the current player, because starting another station replaces
        // FragmentRadio.mp and the checks below look at the old one.
        MediaPlayer rmc = FragmentRadio.mp;
        // The player was given the station's own link as its data source.
        assertEquals(DataSource.toDataSource("http://vipicecast.yacast.net/rmc"), shadowOf(rmc).getDataSource());
        assertTrue(rmc.isPlaying());
        assertEquals("RMC", notified());
        // The playing row shows the sound icon; the row is built fresh from the adapter, so this
        // reflects the adapter's current state.
        assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.image_sound)).getDrawable());

        // Tapping another station while one plays hands playback over to it.
        tap(list, 8);
        StandIn.until(() -> "Skyrock".equals(playing()));
        assertFalse(rmc.isPlaying());
        // The previous player was released, not only paused: its shadow state is END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rmc).getState());
        assertTrue(FragmentRadio.mp.isPlaying());
        assertEquals("Skyrock", notified());

        // Tapping the playing station again stops it. The assertions follow directly without a
        // wait, so the stop shows as soon as the click is handled.
        tap(list, 8);
        assertEquals("", playing());
        assertFalse(FragmentRadio.mp.isPlaying());
        assertEquals("", notified());
        // The stopped row no longer has a sound icon drawable.
        assertNull(((ImageView) list.getAdapter().getView(8, null, list).findViewById(R.id.image_sound)).getDrawable());

        // A stream that can't be reached is neither shown as playing nor notified.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RadioList.listRadio.get(0).getLien()),
                new IOException("Network is unreachable"));
        // Station 0's link now makes the shadow player throw an IOException; the wait ends when
        // that radio leaves its loading state, whichever way it ended.
        tap(list, 0);
        StandIn.until(() -> !RadioList.listRadio.get(0).isLoading());
        assertEquals("", playing());
        assertEquals("", notified());
    }

    @Test
    public void webTvLoadsItsPageWithProgressAndShowsFullscreenVideo() {
        // Drawer position 8 is the web TV section, which loads its video page as soon as it opens.
        NavDrawerActivity activity = MediaTest.open(8);
        WebView webView = activity.findViewById(R.id.webView_video);
        ShadowWebView page = shadowOf(webView);
        assertEquals("http://www.matchs.tv/applis/videos.php?club=200", page.getLastLoadedUrl());
        String link = "http://www.matchs.tv/applis/video.php?id=1";
        // The client reports true, meaning it handles the link itself by loading it into the same
        // WebView, and shows the progress view until onPageFinished hides it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        page.getWebViewClient().onPageFinished(webView, link);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // A plain View stands for the video surface that a page's fullscreen player would hand to
        // onShowCustomView.
        View video = new View(activity);
        // A one-element array, because the lambda below can only capture an effectively final
        // local and must still record that it ran.
        boolean[] hidden = {false};
        WebChromeClient chrome = page.getWebChromeClient();
        // Showing the custom view hides nonVideoLayout as INVISIBLE, puts the view into
        // videoLayout and sets FLAG_FULLSCREEN on the window.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = activity.findViewById(R.id.videoLayout);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertSame(video, videoLayout.getChildAt(0));
        // FLAG_FULLSCREEN is one bit of the flags field, so it is tested with a mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Hiding reverses every step: the layout is shown again, videoLayout is emptied, the flag
        // is cleared and the callback given to onShowCustomView is invoked.
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(hidden[0]);
    }

    /** The page shows its progress, follows a link, goes back through its history, then leaves. */
    private static void browse(NavDrawerActivity activity, String address) {
        // Both sections that use this helper have already loaded address when it starts.
        WebView webView = activity.findViewById(R.id.webViewWeAreProno);
        ShadowWebView page = shadowOf(webView);
        assertEquals(address, page.getLastLoadedUrl());
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // A partial progress sets the bar's value and keeps it visible; 100 hides it.
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A link under the same address stays in the WebView: the client handles it and loads it
        // there.
        String link = address + "/suite";
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, page.getLastLoadedUrl());
        // Two history entries give the page one step to go back.
        page.pushEntryToHistory(address);
        page.pushEntryToHistory(link);
        // The first back press goes back in the page, counted once by the shadow, and the activity
        // stays open.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no earlier page left, the second back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a ResolveInfo for an activity named packageName plus ".Share", with an ACTION_SEND
     * filter and a match value, so the shadow PackageManager reports that package as able to share
     * text.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.filter = new IntentFilter(Intent.ACTION_SEND);
        info.match = IntentFilter.MATCH_CATEGORY_EMPTY;
        return info;
    }

    @Test
    public void pronosticsBrowseAndHandTheirShareLinksToTheAppsOrTheirPages() throws Exception {
        // Drawer position 9 is the pronostics section.
        NavDrawerActivity activity = MediaTest.open(9);
        WebView webView = activity.findViewById(R.id.webViewWeAreProno);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With no sharing app installed, a Facebook share link becomes an ACTION_VIEW of the share
        // page whose u parameter is replaced by the pronostics page address.
        client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/share.php?u=x");
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/share.php?u=http://pronos.example"), facebook.getData());
        // A Twitter share link opens the tweet compose page, with the page address as EXTRA_TEXT.
        client.shouldOverrideUrlLoading(webView, "https://twitter.com/home?status=x");
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://mobile.twitter.com/compose/tweet"), twitter.getData());
        assertEquals("http://pronos.example", twitter.getStringExtra(Intent.EXTRA_TEXT));

        // Registering both apps for a text/plain ACTION_SEND changes what the same links do.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("com.facebook.katana"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("com.twitter.android"));
        // The Facebook link now becomes an ACTION_SEND aimed at the app's package and carrying the
        // page address.
        client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/share.php?u=x");
        facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("http://pronos.example", facebook.getStringExtra(Intent.EXTRA_TEXT));
        // The Twitter link becomes an ACTION_SEND aimed at the exact activity registered by app(),
        // its ".Share" component.
        client.shouldOverrideUrlLoading(webView, "https://twitter.com/home?status=x");
        twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, twitter.getAction());
        assertEquals("com.twitter.android.Share", twitter.getComponent().getClassName());

        // The same activity then goes through the common browsing checks.
        browse(activity, "http://pronos.example");
    }

    @Test
    public void privacyPolicyBrowsesItsPage() {
        // Drawer position 10 is the privacy policy, shown in the same WebView and progress bar as
        // the pronostics.
        browse(MediaTest.open(10), "http://www.policy-host.example/news/privacy-policy/");
    }
}
