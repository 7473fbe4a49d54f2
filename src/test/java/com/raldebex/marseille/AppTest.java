/*
 * Starts the app from its launch intent with no server rule, and checks three things: the menu's
 * eleven section titles in order, that the news fragment fills content_frame, and that the news
 * sync then fails with its error toast.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.fragment.FragmentRss;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app starts from its launcher, without any server: the menu holds every section and the news
 * section shows, with its synchronization error.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    @Test
    public void startsOnTheMenuAndTheNews() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.raldebex.marseille");
        // The manifest's launcher entry must be NavDrawerActivity, which the test then builds
        // directly with that same intent.
        assertEquals(NavDrawerActivity.class.getName(), launch.getComponent().getClassName());
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class, launch).setup().get();

        // The menu list is the android list view nested inside the titles container.
        ListView menu = activity.findViewById(R.id.titles).findViewById(android.R.id.list);
        String[] sections = {"Actualités", "Calendrier", "Classement", "Forum", "Sondages", "Twitter",
                "Radio", "Vidéos", "Web TV", "Pronostics", "Politique de confidentialité"};
        // The count is checked first, so a missing or extra section fails before the titles are
        // compared one by one.
        assertEquals(sections.length, menu.getAdapter().getCount());
        for (int i = 0; i < sections.length; i++) {
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.list_title_text);
            assertEquals(sections[i], title.getText().toString());
        }
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentRss);
        // With nothing answering, the news sync fails; the check passes once the latest toast is
        // the news sync error.
        StandIn.until(() -> activity.getString(R.string.error_synchronize_rss).equals(ShadowToast.getTextOfLatestToast()));
    }
}
