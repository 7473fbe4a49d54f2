/*
 * Drives the calendar, ranking and match-detail screens through the menu and checks rows, icons,
 * colours and the cache. The helpers build each row fresh with getView and read its texts. They
 * also read the resource id each icon bitmap was decoded from. list waits until the fragment in
 * fragment_container has the wanted number of rows, since tab switches and syncs fill it later.
 * Tests that stop the server restart it in a finally block, because all tests share the one
 * class-wide server.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.raldebex.marseille.activity.FragmentContentActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.constants.Constants;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.fragment.FragmentCalendar;
import com.raldebex.marseille.fragment.FragmentFixtures;
import com.raldebex.marseille.fragment.FragmentMatchDetails;
import com.raldebex.marseille.fragment.FragmentResults;
import com.raldebex.marseille.fragment.FragmentTable;
import com.raldebex.marseille.models.Incident;
import com.raldebex.marseille.models.Match;
import com.raldebex.marseille.service.UpdateMatch;
import com.raldebex.marseille.utils.Util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Calendar (results and fixtures), match details, ranking and the bet button, from the launcher's
 * menu against the stand-in server; some parts stop the server to start from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * One server for the whole class, started before the first test and shared by all of them.
     */
    @ClassRule
    public static StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    @Test
    public void calendarShowsResultsAndFixturesAndRefreshes() {
        NavDrawerActivity activity = start();
        assertTrue(open(activity, 1) instanceof FragmentCalendar);
        ListView results = list(activity, FragmentResults.class, 5);
        View newest = row(results, 0);
        assertEquals("Atlético Madrid", text(newest, R.id.item_clubHome));
        assertEquals("Olympique de Marseille", text(newest, R.id.item_clubAway));
        assertEquals("1 - 1", text(newest, R.id.item_score));
        assertEquals(R.drawable.logo_ligue_des_champions, icon(newest, R.id.res_competition));
        // day() formats the instant in the default zone and locale, so the expected date follows
        // the machine running the test.
        assertEquals(day("2026-12-09T20:00:00Z"), text(newest, R.id.item_results_date));
        assertEquals("3 - 1", text(row(results, 4), R.id.item_score));
        // A competition without a logo of its own gets the blank image, also in a recycled row.
        ((Match) results.getAdapter().getItem(3)).setCompetition("Trophée des Champions");
        // Passing the row 0 view as convert view makes the adapter reuse it, so the check proves
        // the icon is replaced rather than left at row 0's competition logo.
        assertEquals(R.drawable.blank, icon(results.getAdapter().getView(3, newest, results), R.id.res_competition));

        ActionBar bar = activity.getActionBar();
        assertEquals(activity.getString(R.string.Results), bar.getTabAt(FragmentCalendar.TAB_RESULTS).getText());
        assertEquals(activity.getString(R.string.Fixtures), bar.getTabAt(FragmentCalendar.TAB_FIXTURES).getText());
        // Selecting the fixtures tab swaps the fragment in fragment_container, which list then
        // waits for.
        bar.selectTab(bar.getTabAt(FragmentCalendar.TAB_FIXTURES));
        ListView fixtures = list(activity, FragmentFixtures.class, 5);
        View next = row(fixtures, 0);
        assertEquals("Paris Saint-Germain", text(next, R.id.item_calendar_clubAway));
        // The hour uses HH:mm in the default zone; under UTC the 19:45Z kick-off reads 19:45.
        assertEquals(new SimpleDateFormat("HH:mm").format(date("2026-12-13T19:45:00Z")), text(next, R.id.item_calendar_hour));
        assertEquals(day("2026-12-13T19:45:00Z"), text(next, R.id.item_calendar_date));
        assertEquals(R.drawable.logo_ligue1, icon(next, R.id.cal_competition));
        assertEquals(R.drawable.logo_canalplus, icon(next, R.id.item_calendar_img_tv));
        assertEquals(R.drawable.logo_france3, icon(row(fixtures, 1), R.id.item_calendar_img_tv));
        assertEquals(R.drawable.logo_canalplus_sport, icon(row(fixtures, 2), R.id.item_calendar_img_tv));
        assertEquals(R.drawable.blank, icon(row(fixtures, 4), R.id.item_calendar_img_tv));
        assertEquals(View.GONE, row(fixtures, 0).findViewById(R.id.bet).getVisibility());

        // The wait compares references, so it ends as soon as lastUpdate refers to another object
        // than the one held before the refresh.
        Date synced = UpdateMatch.lastUpdate;
        refresh(activity);
        StandIn.until(() -> UpdateMatch.lastUpdate != synced);
        assertEquals(5, list(activity, FragmentFixtures.class, 5).getCount());
    }

    @Test
    public void calendarKeepsWhatItShowsWhenTheSyncFailsAndStartsFromTheCache() throws Exception {
        NavDrawerActivity activity = start();
        open(activity, 1);
        list(activity, FragmentResults.class, 5);
        // The match table must hold ten rows before the server stops, so the cache exists for the
        // second start.
        StandIn.until(() -> rows(DataProvider.URI_MATCH) == 10);
        // after() takes the shared server down; the finally block brings it back with before()
        // whatever happens in between.
        server.after();
        try {
            refresh(activity);
            // The failed refresh must raise the calendar error toast while the list keeps the rows
            // it already showed.
            StandIn.until(() -> ShadowToast.showedToast(activity.getString(R.string.error_synchronize_calendar)));
            assertEquals("Atlético Madrid", text(row(list(activity, FragmentResults.class, 5), 0), R.id.item_clubHome));

            StandIn.reset();
            // Clearing the recorded toasts keeps the first run's error from satisfying the next
            // wait at once.
            ShadowToast.reset();
            NavDrawerActivity again = start();
            open(again, 1);
            // This second activity has no server to reach, so its five rows can only come from the
            // match table.
            ListView cached = list(again, FragmentResults.class, 5);
            StandIn.until(() -> ShadowToast.showedToast(again.getString(R.string.error_synchronize_calendar)));
            assertEquals("Atlético Madrid", text(row(cached, 0), R.id.item_clubHome));
            assertEquals(5, cached.getCount());
        } finally {
            server.before();
        }
    }

    @Test
    public void aResultOpensItsIncidentsByMinuteEachOnItsTeamsSide() {
        NavDrawerActivity activity = start();
        open(activity, 1);
        ListView results = list(activity, FragmentResults.class, 5);
        // Row 4 is the 3 - 1 result; the click starts FragmentContentActivity carrying Type 4, and
        // the details activity is then built from that same intent.
        results.performItemClick(row(results, 4), 4, 4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("Type", 0));

        FragmentContentActivity details = Robolectric.buildActivity(FragmentContentActivity.class, intent).setup().get();
        // Six incidents are awaited; the adapter's position 0 is the match header, so incident i
        // sits at position i + 1.
        ListView incidents = list(details, FragmentMatchDetails.class, 6);
        View header = incidents.getAdapter().getView(0, null, incidents);
        assertEquals("Olympique de Marseille", text(header, R.id.item_clubHome));
        assertEquals("Olympique Lyonnais", text(header, R.id.item_clubAway));
        assertEquals("3 - 1", text(header, R.id.item_score));
        String[] minutes = {"12'", "30'", "44'", "60'", "71'", "85'"};
        String[] players = {"Moreau", "Lopes", "Bernard", "Haddad", "Diallo", "Costa"};
        int[] icons = {R.drawable.match_goal, R.drawable.match_yellow_card, R.drawable.match_goal,
                R.drawable.match_substitute, R.drawable.match_goal, R.drawable.match_own_goal};
        int[] sides = {Gravity.LEFT, Gravity.RIGHT, Gravity.RIGHT, Gravity.LEFT, Gravity.LEFT, Gravity.LEFT};
        for (int i = 0; i < minutes.length; i++) {
            View incident = row(incidents, i + 1);
            assertEquals(minutes[i], text(incident, R.id.minute));
            assertEquals(players[i], text(incident, R.id.player));
            assertEquals(icons[i], icon(incident, R.id.img_details));
            // The mask keeps only the horizontal bits of the gravity, so vertical flags don't
            // spoil the check: LEFT | CENTER_VERTICAL is 0x13, and 0x13 & 0x07 gives 0x03, which
            // is LEFT.
            assertEquals(sides[i], ((LinearLayout) incident).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
        // Position 4 is the substitution, as its match_substitute icon shows, and it is the row
        // that also fills playerOut.
        assertEquals("Moreau", text(row(incidents, 4), R.id.playerOut));
    }

    @Test
    public void rankingShowsTheTableAndKeepsItForAStartWithoutTheServer() throws Exception {
        NavDrawerActivity activity = start();
        ListView table = ((FragmentTable) open(activity, 2)).getListView();
        // The ranking fills asynchronously; 18 rows in the adapter means the table has arrived.
        StandIn.until(() -> table.getAdapter().getCount() == 18);
        View first = row(table, 0);
        String[] columns = {"1. Paris Saint-Germain", "35", "14", "+23", "11", "2", "1", "31", "8"};
        int[] ids = {R.id.item_name, R.id.item_pts, R.id.item_j, R.id.item_diff, R.id.item_g, R.id.item_n,
                R.id.item_d, R.id.item_gp, R.id.item_gc};
        // On the default width only the first four columns exist, and the next line proves item_g
        // is absent there.
        for (int i = 0; i < 4; i++) {
            assertEquals(columns[i], text(first, ids[i]));
        }
        assertNull(first.findViewById(R.id.item_g));
        assertEquals(activity.getColor(R.color.text_dark), ((TextView) first.findViewById(R.id.item_name)).getCurrentTextColor());
        int[] odd = {activity.getColor(R.color.white), activity.getColor(R.color.grey_light), activity.getColor(R.color.white)};
        // Row 0 is drawn with a white, light grey, white gradient. The club's row at position 1
        // has grey in the middle instead, with the club colour on its name and points.
        assertArrayEquals(odd, ((GradientDrawable) first.getBackground()).getColors());
        // A negative difference shows its own minus sign, while row 0's positive one carries a
        // plus.
        assertEquals("-1", text(row(table, 8), R.id.item_diff));
        View club = row(table, 1);
        assertEquals("2. Olympique de Marseille", text(club, R.id.item_name));
        assertEquals(Constants.CLUB_COLOR, ((TextView) club.findViewById(R.id.item_name)).getCurrentTextColor());
        assertEquals(Constants.CLUB_COLOR, ((TextView) club.findViewById(R.id.item_pts)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.grey), ((GradientDrawable) club.getBackground()).getColors()[1]);

        // Waits for all 18 ranking rows to reach the cache before the server stops.
        StandIn.until(() -> rows(DataProvider.URI_RANK) == 18);
        server.after();
        try {
            StandIn.reset();
            // A wide screen's rows also hold the detail columns.
            RuntimeEnvironment.setQualifiers("w600dp");
            NavDrawerActivity again = start();
            ListView cached = ((FragmentTable) open(again, 2)).getListView();
            assertEquals(18, cached.getAdapter().getCount());
            assertEquals("2. Olympique de Marseille", text(row(cached, 1), R.id.item_name));
            for (int i = 0; i < ids.length; i++) {
                assertEquals(columns[i], text(row(cached, 0), ids[i]));
            }
            // The cached table shows even though its sync fails, as the error toast proves.
            StandIn.until(() -> ShadowToast.showedToast(again.getString(R.string.error_synchronize_table)));
        } finally {
            server.before();
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void theFirstThreeFixturesOpenTheBetLinkOnlyWhenThereIsOne() throws Exception {
        // Starting without a server means the linkBet preference is never filled, so the fixtures
        // have no link to open.
        server.after();
        NavDrawerActivity withoutLink;
        try {
            withoutLink = start();
            // Also waits for the active ajax count to reach zero, so no request from this start is
            // still pending once the server returns.
            StandIn.until(() -> ShadowToast.showedToast(withoutLink.getString(R.string.error_synchronize_rss))
                    && AbstractAjaxCallback.getActiveCount() == 0);
        } finally {
            server.before();
        }
        open(withoutLink, 1);
        withoutLink.getActionBar().selectTab(withoutLink.getActionBar().getTabAt(FragmentCalendar.TAB_FIXTURES));
        assertEquals(View.GONE, row(list(withoutLink, FragmentFixtures.class, 5), 0).findViewById(R.id.bet).getVisibility());

        NavDrawerActivity activity = start();
        // With the server up, the start stores a non-empty linkBet preference; the fixtures are
        // opened only after that.
        StandIn.until(() -> !Util.getSharedPreferences(activity).getString("linkBet", "").isEmpty());
        open(activity, 1);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(FragmentCalendar.TAB_FIXTURES));
        ListView fixtures = list(activity, FragmentFixtures.class, 5);
        for (int i = 0; i < 4; i++) {
            // Positions 0 to 2 show the bet button and position 3 hides it.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, row(fixtures, i).findViewById(R.id.bet).getVisibility());
        }
        row(fixtures, 0).findViewById(R.id.bet).performClick();
        Intent bet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bet.getAction());
        // The tap opens the stored bet link with a VIEW intent.
        assertEquals("https://paris-sportifs.example/football/ligue-1/om", bet.getDataString());
    }

    @Test
    public void theCacheGivesTheUriOfARowItAddsAndChangesOnlyTheRowsAUriNames() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("ref", 111);
        // insert returns the Uri of the new row, which the update and delete below aim at.
        Uri first = resolver.insert(DataProvider.URI_MATCH, values);
        resolver.insert(DataProvider.URI_MATCH, values);
        values.put("ref", 112);
        // Both rows have ref 111 and match the selection, yet only the one named by first changes:
        // the count is 1, not 2.
        assertEquals(1, resolver.update(first, values, "ref = 0 or ref = 111", null));
        // Again one deletion; the survivor is the second insert, which leaves one row in the
        // table.
        assertEquals(1, resolver.delete(first, "ref = 112 or ref = 111", null));
        assertEquals(1, rows(DataProvider.URI_MATCH));

        // An incident Uri names the incidents of a match, for a change as for a read.
        resolver.insert(DataProvider.URI_INCIDENT, DataProvider.addIncident(new Incident(105, "but", null, "Lopes", null, 12, 1)));
        values = new ContentValues();
        values.put("player", "Costa");
        // The Uri ends in the match ref 105 and the selection is null, yet exactly the one
        // incident of that match changes.
        assertEquals(1, resolver.update(Uri.parse(DataProvider.URI_INCIDENT + "/105"), values, null, null));
        assertEquals("Costa", UpdateMatch.getIncidentsFromDatabase(RuntimeEnvironment.getApplication(), 105).get(0).getPlayer());
    }

    private static NavDrawerActivity start() {
        return Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
    }

    /** Taps the section at this place of the menu and gives the section shown. */
    private static Fragment open(Activity activity, int position) {
        ListView menu = activity.findViewById(R.id.titles).findViewById(android.R.id.list);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // Idling the main looper lets the fragment transaction from the click commit before
        // content_frame is read.
        shadowOf(activity.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list of the fragment of this class in fragment_container, once it has count rows. */
    private static ListView list(Activity activity, Class<? extends ListFragment> type, int count) {
        // Both the fragment type and the row count are checked, because a tab switch or a sync can
        // leave the previous fragment or an unfilled list in place for a while.
        StandIn.until(() -> {
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
            return type.isInstance(shown) && ((ListFragment) shown).getListAdapter().getCount() == count;
        });
        return ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    private static void refresh(Activity activity) {
        // The popup only serves to inflate menu_sync and get a real MenuItem with the refresh id;
        // it is never shown.
        PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.content_frame));
        popup.getMenuInflater().inflate(R.menu.menu_sync, popup.getMenu());
        activity.getFragmentManager().findFragmentById(R.id.content_frame)
                .onOptionsItemSelected(popup.getMenu().findItem(R.id.menu_refresh));
    }

    private static View row(ListView list, int position) {
        // A null convert view makes the adapter build a new row on each call, so no state from an
        // earlier row leaks into the check.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // The shadow bitmap keeps the resource id it was decoded from; the cast needs the
        // ImageView to hold a BitmapDrawable.
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap())
                .getCreatedFromResId();
    }

    private static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    private static String day(String iso) {
        // Pattern E d MMM yyyy: for example, 2026-12-09T20:00:00Z gives Wed 9 Dec 2026 in an
        // English locale under UTC.
        return new SimpleDateFormat("E d MMM yyyy").format(date(iso));
    }

    private static int rows(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
