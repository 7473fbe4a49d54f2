/*
 * Exercises the Twitter and Videos sections, opened from the drawer, with the StandIn class rule
 * running for the whole class. The app's AsyncTasks are routed to a PausedExecutorService, so a
 * test can check what a section shows from the database before any sync runs. runTasks then
 * executes the queued tasks and idles the main looper to deliver their results. Rows inserted
 * through DataProvider before a section opens act as its stored content. The static helpers open,
 * list and text are also used by MediaOfflineTest.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.fragment.FragmentListVideos;
import com.raldebex.marseille.fragment.FragmentTwitter;
import com.raldebex.marseille.models.Tweet;
import com.raldebex.marseille.models.Video;
import com.raldebex.marseille.service.UpdateVideo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Twitter and Videos sections, opened from the menu, over the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * A class rule, so one StandIn serves every test of this class.
     */
    @ClassRule
    public static StandIn server = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();
    /** The app's AsyncTasks wait here until runAll, so what shows before a sync can be seen. */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        // Reset before the executor override, so every test starts from the state StandIn.reset
        // sets.
        StandIn.reset();
        // Each test instance has its own executor, and the override is set again before every
        // test, so tasks queued by one test are never run by another.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Starts the app and taps the menu's entry at position. */
    static NavDrawerActivity open(int position) {
        // setup() takes the activity through create, start and resume, so its drawer list is ready
        // to be clicked.
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        // The drawer's list is the ListView of the fragment inside titles.
        ListView menu = activity.findViewById(R.id.titles).findViewById(android.R.id.list);
        // The clicked view is built fresh from the adapter; callers use 5 for Twitter, 6 radio, 7
        // videos, 8 web TV, 9 pronostics and 10 privacy policy.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // Idling lets the fragment transaction started by the click commit before the caller looks
        // for the section.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ListView list(NavDrawerActivity activity) {
        // Only works while content_frame holds a ListFragment; any other fragment there makes the
        // cast fail.
        return ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    static String text(ListView list, int position, int id) {
        // Builds a new row from the adapter rather than reading an on-screen child, so rows that
        // were never laid out, such as position 24, can be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void runTasks() {
        // Runs every task queued so far, then idles the main looper so their results, posted
        // there, reach the lists.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twitterShowsTheCacheThenTheServerLoadsMoreRefreshesAndOpensTheFirstLink() throws Exception {
        // One tweet dated at the epoch is stored before the section opens, so it is all the list
        // can show before the sync.
        context.getContentResolver().insert(DataProvider.URI_TWITTER,
                DataProvider.addTweet(new Tweet("EnCache", "Tweet de la veille", new Date(0))));
        NavDrawerActivity activity = open(5);
        FragmentTwitter fragment = (FragmentTwitter) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = list(activity);
        // No task has run yet, so the list holds only the stored tweet.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("EnCache", text(list, 0, R.id.list_tweet_title));

        runTasks();
        // After the sync the list holds the server's 20 tweets and the stored one is no longer
        // shown first.
        StandIn.until(() -> list.getAdapter().getCount() == 20);
        assertEquals("VelodromeInfo", text(list, 0, R.id.list_tweet_title));
        assertEquals("Groupe convoqué pour OM - PSG : retour de Diallo.", text(list, 0, R.id.list_tweet_description));
        // The expected date goes through the same SimpleDateFormat pattern in the device's zone,
        // so the check holds in any time zone.
        assertEquals(new SimpleDateFormat("E HH:mm").format(new Date("Sat, 12 Dec 2026 19:50:00 GMT")),
                text(list, 0, R.id.list_tweet_info));

        // Reaching the last row shows the load-more toast and queues the next page; running it
        // brings the list to 25.
        list.setSelection(19);
        StandIn.until(() -> context.getString(R.string.add_more_community).equals(ShadowToast.getTextOfLatestToast()));
        runTasks();
        StandIn.until(() -> list.getAdapter().getCount() == 25);
        assertEquals("Carton plein pour les féminines ce week-end.", text(list, 24, R.id.list_tweet_description));

        // Back at the top, a refresh goes through the fragment's own menu handler.
        list.setSelection(0);
        // The PopupMenu only supplies a Menu to inflate menu_sync into, giving a real item with
        // the refresh id.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.getMenuInflater().inflate(R.menu.menu_sync, menu);
        fragment.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        runTasks();
        // A refresh brings the list back to 20 rather than adding to it.
        StandIn.until(() -> list.getAdapter().getCount() == 20);

        // Tapping tweet 13 opens its first link as an ACTION_VIEW intent.
        list.performItemClick(list.getAdapter().getView(13, null, list), 13, 13);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://videos.example/om-nice"), link.getData());
    }

    @Test
    @Config(qualifiers = "fr")
    public void videosListTheFrenchCategoriesAndPlayAVideoOfTheFeed() throws Exception {
        // Drawer position 7 is the videos section, which opens on its list of categories.
        NavDrawerActivity activity = open(7);
        ListView categories = list(activity);
        String[] french = {"Ligue 1", "Ligue des Champions", "Ligue Europa", "Premier League", "Liga", "Serie A",
                "Bundesliga", "Matches Internationaux"};
        assertEquals(french.length, categories.getAdapter().getCount());
        for (int i = 0; i < french.length; i++) {
            assertEquals(french[i], categories.getAdapter().getItem(i));
        }

        // Opening a category queues a feed sync; once it has run, the content frame holds
        // FragmentListVideos.
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        runTasks();
        StandIn.until(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentListVideos);
        ListView videos = list(activity);
        assertEquals(3, videos.getAdapter().getCount());
        assertEquals("OM - Nice (2-0) : le résumé", text(videos, 0, R.id.video_title));
        assertEquals("OM - Lyon (3-1) : tous les buts", text(videos, 2, R.id.video_title));
        Date date = new Date("Sat, 12 Dec 2026 10:00:00 GMT");
        // The row date is built with the same pattern in the device's zone, so the check holds in
        // any time zone.
        assertEquals(new SimpleDateFormat("E d MMM HH:mm").format(date), text(videos, 0, R.id.video_date));
        View row = videos.getAdapter().getView(0, null, videos);
        // Thumbnails load after the row is built, so the test waits for the drawable to arrive.
        StandIn.until(() -> ((ImageView) row.findViewById(R.id.video_thumbnail)).getDrawable() != null);

        videos.performItemClick(row, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), play.getComponent().getClassName());
        // The player activity receives a title resource id extra of 9.
        assertEquals(9, play.getIntExtra("titleId", 0));
        ContentActivity player = Robolectric.buildActivity(ContentActivity.class, play).setup().get();
        // The player's title joins the video title with its date in a shorter format.
        assertEquals("OM - Nice (2-0) : le résumé (" + new SimpleDateFormat("EE HH:mm").format(date) + ")",
                ((TextView) player.findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("http://xml.eplayer.performgroup.com/media/dfad873868d74cd3842556ca5786f2a0/1-360.mp4",
                shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());

        // The player started again with no current video, as after the app's process was restarted, closes.
        UpdateVideo.currentVideo = null;
        assertTrue(Robolectric.buildActivity(ContentActivity.class, play).setup().get().isFinishing());
    }

    @Test
    @Config(qualifiers = "fr")
    public void aCategoryShowsItsStoredVideosThenMoreFromTheFeedAtTheEnd() throws Exception {
        // Six stored Ligue 1 videos dated 1 to 6 seconds after the epoch, so "Archive 6" is the
        // newest of them.
        for (int i = 1; i <= 6; i++) {
            context.getContentResolver().insert(DataProvider.URI_VIDEO, DataProvider.addVideo(new Video(
                    "Archive " + i, "", new Date(1000L * i), null, "Ligue 1", "http://archive.example/" + i,
                    null, null, null, null, null)));
        }
        NavDrawerActivity activity = open(7);
        ListView categories = list(activity);
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        runTasks();
        StandIn.until(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentListVideos);
        ListView videos = list(activity);
        // Before any task runs, the category shows only the stored videos, newest first.
        assertEquals(6, videos.getAdapter().getCount());
        assertEquals("Archive 6", text(videos, 0, R.id.video_title));

        // Reaching the last row shows the load-more toast and queues a feed sync.
        videos.setSelection(5);
        StandIn.until(() -> context.getString(R.string.add_more_videos).equals(ShadowToast.getTextOfLatestToast()));
        runTasks();
        // The feed adds 3 videos to the 6 stored ones; being newer, they come first, which pushes
        // "Archive 6" down to index 3.
        StandIn.until(() -> videos.getAdapter().getCount() == 9);
        assertEquals("OM - Nice (2-0) : le résumé", text(videos, 0, R.id.video_title));
        assertEquals("Archive 6", text(videos, 3, R.id.video_title));
    }
}
