/*
 * Checks that a later start shows the news stored during an earlier start, even when no server
 * answers. The test runs StandIn by hand through before() and after(), so it is up only for the
 * first start. That start waits until both the list and the DataProvider RSS table hold 19
 * entries. After StandIn is stopped and reset, a second start must show those 19 from the
 * database, show the sync error toast, and keep the 19 afterwards.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.fragment.FragmentRss;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The news kept in the database (DataProvider rss) show at a later start without the server: the
 * stand-in runs only for the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsCacheTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    @Test
    public void aLaterStartWithoutTheServerShowsTheCachedNews() throws Exception {
        // Started by hand rather than as a rule, so it runs only inside the try; the finally stops
        // it even when the wait fails.
        StandIn server = new StandIn();
        server.before();
        try {
            new URL("http://feeds.example/selfoss/rss/om-eng-1.xml").openStream().close(); // a first, slow answer
            ListView first = startNews();
            // Both counts are needed: the list can already show 19 entries before they are all
            // stored.
            StandIn.until(() -> first.getAdapter().getCount() == 19 && cached() == 19);
        } finally {
            server.after();
        }

        // Reset again, so the second start does not carry over state from the first.
        StandIn.reset();
        ListView list = startNews();
        // Idling delivers the database load to the list before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19, list.getAdapter().getCount());
        // The second visible row has no image, so its ImageViewRss stays GONE when loaded from
        // storage.
        View row = list.getChildAt(1);
        assertEquals("Diallo : « On a faim de victoires »", ((TextView) row.findViewById(R.id.list_rss_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.ImageViewRss).getVisibility());
        // With no server answering, the sync fails and shows its error toast.
        StandIn.until(() -> RuntimeEnvironment.getApplication().getString(R.string.error_synchronize_rss)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The failed sync leaves the stored news on screen.
        assertEquals(19, list.getAdapter().getCount());
    }

    private static ListView startNews() {
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        return ((FragmentRss) activity.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    /**
     * Counts the rows stored under URI_RSS; try-with-resources closes the cursor once it is
     * counted.
     */
    private static int cached() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null)) {
            return cursor.getCount();
        }
    }
}
