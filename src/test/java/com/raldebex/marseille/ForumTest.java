/*
 * Exercises the forum list, posting, abuse reports, links and the login flow against a per-test
 * StandIn server. start routes AsyncTasks to a paused executor, and await drains it and idles the
 * main looper on each poll, so lists change only while a test waits. signIn gets a session cookie
 * from the login endpoint and registers a pseudo directly, without the login screens. state reads
 * back what the server recorded.
 */
package com.raldebex.marseille;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raldebex.marseille.activity.AccountsActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.service.UpdateCommunity;
import com.raldebex.marseille.service.UpdateUser;
import com.raldebex.marseille.utils.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The forum section (menu row 3) against the stand-in server, and the forum login. A fresh server
 * for each test, so each starts from the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Rule
    public StandIn server = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test starts with StandIn reset and a new paused executor, before anything opens
        // the app.
        start();
    }

    @Test
    public void messagesShowFromTheCacheThenTheServerNewestFirst() throws Exception {
        ListView first = openSection(3).getListView();
        // Waits for both the list and the cached community table to hold the six sample messages.
        await(() -> first.getCount() == 6 && stored() == 6);
        signIn("Testeur");
        // An empty string back from addCommunity is what a successful post returns here.
        assertEquals("", UpdateCommunity.addCommunity(context, "Nouveau message", null, null));

        StandIn.reset();
        ListView list = openSection(3).getListView();
        // The second activity shows the six cached messages at once, since its sync cannot run
        // until await drains the tasks.
        assertEquals(6, list.getCount());
        // The queued sync then adds the new message at the top: position 0 is the newest, position
        // 6 the oldest sample.
        await(() -> list.getCount() == 7);
        assertEquals("Nouveau message", text(list, 0, R.id.list_community_message));
        assertEquals("Allez l'OM ! Dimanche on les bouge.", text(list, 1, R.id.list_community_message));
        assertEquals("Photo du tifo de mercredi", text(list, 6, R.id.list_community_message));
    }

    /** The section syncs by itself at a first start; the service's own fallback, asked alone. */
    @Test
    public void anEmptyTableFallsBackToTheServer() throws Exception {
        // The community table is empty in this test, so getList has to fetch the six sample
        // messages from the server.
        assertEquals(6, UpdateCommunity.getList(context).size());
    }

    @Test
    public void moreMessagesLoadAtTheEndOfTheList() throws Exception {
        signIn("Testeur");
        // The 46 new posts plus the 6 samples make 52 messages, more than the 50 that the first
        // load shows.
        for (int i = 1; i <= 46; i++) {
            assertEquals("", UpdateCommunity.addCommunity(context, "Message " + i, null, null));
        }
        ListView list = openSection(3).getListView();
        await(() -> list.getCount() == 50);
        // Scrolling position 49, the last loaded row, into view brings the next page, which raises
        // the count to 52 with the oldest sample last.
        row(list, 49);
        await(() -> list.getCount() == 52);
        assertEquals(context.getString(R.string.add_more_community), ShadowToast.getTextOfLatestToast());
        assertEquals("Photo du tifo de mercredi", text(list, 51, R.id.list_community_message));
    }

    @Test
    public void composeRefusesAnEmptyMessageAndPostsOne() throws Exception {
        signIn("Testeur");
        ListFragment forum = openSection(3);
        ListView list = forum.getListView();
        await(() -> list.getCount() == 6);
        // Three spaces count as empty: the error toast shows and the save button stays enabled for
        // another try.
        Dialog dialog = compose(forum, R.id.edit_message, "   ");
        assertEquals(context.getString(R.string.error_message_community_2), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.findViewById(R.id.btn_save).isEnabled());

        ((EditText) dialog.findViewById(R.id.edit_message)).setText("Qui vient au stade ?");
        dialog.findViewById(R.id.btn_save).performClick();
        // Also waits for the dialog to close, which happens once the post is accepted.
        await(() -> list.getCount() == 7 && !dialog.isShowing());
        assertEquals("Qui vient au stade ?", text(list, 0, R.id.list_community_message));
        assertEquals("Testeur", text(list, 0, R.id.list_community_user));
    }

    @Test
    public void aLongPressReportsTheMessageAsAbuse() throws Exception {
        signIn("Testeur");
        ListView list = openSection(3).getListView();
        await(() -> list.getCount() == 6);
        // A long press on position 1 opens the abuse confirmation; its positive button sends the
        // report, which the server state then lists with the reporter's pseudo.
        row(list, 1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.abuse_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> state().contains("abuse: community message 2 reported by Testeur"));
    }

    @Test
    public void aTapOnAMessageWithALinkOpensIt() throws Exception {
        ListFragment forum = openSection(3);
        ListView list = forum.getListView();
        await(() -> list.getCount() == 6);
        // Position 2 holds a message with a link, and the tap must start a VIEW intent for it.
        list.performItemClick(row(list, 2), 2, 2);
        Intent view = shadowOf(forum.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.gazette-velodrome.example/om-nice-resume", view.getDataString());
    }

    @Test
    public void postingSignedOutGoesThroughTheLoginThenPosts() throws Exception {
        // With both permissions granted, the login goes straight to the account chooser, unlike
        // the next test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf(AccountManager.get(context)).addAccount(new Account("famille@gmail.com", "com.google"));
        Account account = new Account("supporter@gmail.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, "ah", "token-login");
        ListFragment forum = openSection(3);
        ListView list = forum.getListView();
        await(() -> list.getCount() == 6);
        Dialog post = compose(forum, R.id.edit_message, "Premier message");
        // A one-slot array lets the lambda hand back the started intent it found.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(forum.getActivity()).getNextStartedActivity()) != null);
        assertEquals(AccountsActivity.class.getName(), started[0].getComponent().getClassName());

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, started[0]).setup().get();
        // The chooser was started for a result, and answering it with the account name acts as the
        // user's pick.
        Intent chooser = shadowOf(accounts).getNextStartedActivityForResult().intent;
        shadowOf(accounts).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        // The pseudo dialog is recognised by its edit_user field, after the sign-in has stored the
        // account name and the cookie.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit_user) != null);
        Dialog pseudo = ShadowDialog.getLatestDialog();
        assertEquals(account.name, Util.getSharedPreferences(context).getString("accountName", null));
        // Strips the SACSID= prefix so that the bare session value can be matched in the server
        // state; for example, SACSID=abc gives abc.
        String session = Util.getCookie(context).replaceFirst("^SACSID=", "");
        // Saving with an empty field gives pseudo_required; next, a pseudo the server already
        // knows gives pseudo_already_exist.
        pseudo.findViewById(R.id.btn_save).performClick();
        await(() -> context.getString(R.string.pseudo_required).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) pseudo.findViewById(R.id.edit_user)).setText("Massilia13");
        pseudo.findViewById(R.id.btn_save).performClick();
        await(() -> context.getString(R.string.pseudo_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) pseudo.findViewById(R.id.edit_user)).setText("Nouveau13");
        pseudo.findViewById(R.id.btn_save).performClick();
        // An accepted pseudo finishes the login activity, and the server records it against this
        // session.
        await(accounts::isFinishing);
        assertTrue(state().contains("session " + session + " pseudo Nouveau13"));

        // The compose dialog from before the login is still open, so saving again posts under the
        // new pseudo.
        post.findViewById(R.id.btn_save).performClick();
        await(() -> list.getCount() == 7);
        assertEquals("Premier message", text(list, 0, R.id.list_community_message));
        assertEquals("Nouveau13", text(list, 0, R.id.list_community_user));
    }

    @Test
    public void theLoginAsksForTheAccountsPermissionAndACancelledChooserClosesIt() {
        // Only phone state is granted, so no chooser starts and an explanation dialog comes first;
        // its positive button requests GET_ACCOUNTS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        assertNull(shadowOf(accounts).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(accounts).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Simulates the user granting the request; the chooser then starts, and cancelling it must
        // finish the activity.
        accounts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(accounts).getNextStartedActivityForResult().intent;
        shadowOf(accounts).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(accounts.isFinishing());
    }

    @Test
    public void aBannedDeviceCannotPost() throws Exception {
        signIn("Testeur");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ListFragment forum = openSection(3);
        // The device id is set on the activity's telephony shadow before posting, and the post
        // must then end in the ban toast.
        shadowOf((TelephonyManager) forum.getActivity().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("358240051111110");
        await(() -> forum.getListView().getCount() == 6);
        compose(forum, R.id.edit_message, "Message banni");
        await(() -> context.getString(R.string.error_banish).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------------ helpers (PollsTest too)

    /** The app's AsyncTasks, run by await only, so lists never change under a layout pass. */
    private static PausedExecutorService tasks;

    /**
     * Shuts down the previous test's executor so its leftover tasks never run, then routes every
     * AsyncTask to a new paused one.
     */
    static void start() throws Exception {
        StandIn.reset();
        if (tasks != null) {
            tasks.shutdown();
        }
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the app's background tasks and the main looper until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Each poll first runs the queued background tasks, then idles the main looper so their
        // results reach the views, and only then checks the condition.
        StandIn.until(() -> {
            tasks.runAll();
            shadowOf(getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /** Starts the app from its launcher and opens the menu's section at row; its list. */
    static ListFragment openSection(int row) {
        // A new activity on each call, so every open starts the app afresh and reads the cache
        // first.
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        ListView menu = activity.findViewById(R.id.titles).findViewById(android.R.id.list);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        // Commits the click's fragment transaction at once, so content_frame already holds the
        // section.
        activity.getFragmentManager().executePendingTransactions();
        return (ListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The row at position, scrolled into view. */
    static View row(ListView list, int position) {
        // Selecting the position and idling lays the row out. The child index is counted from the
        // first visible row: position 49 with 45 first visible is child 4.
        list.setSelection(position);
        shadowOf(getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(ListView list, int position, int id) {
        // Unlike row, this builds a detached view with a null convert view, so any position can be
        // read without scrolling.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The list fragment's menu item, as the action bar would hand it. */
    static void menu(ListFragment fragment, int id) {
        PopupMenu popup = new PopupMenu(fragment.getActivity(), fragment.getListView());
        popup.getMenuInflater().inflate(R.menu.menu_forum, popup.getMenu());
        fragment.onOptionsItemSelected(popup.getMenu().findItem(id));
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the fragment's compose dialog, types text in its field and saves; the dialog. */
    static Dialog compose(ListFragment fragment, int field, String text) {
        menu(fragment, R.id.menu_compose);
        // The compose dialog is a DialogFragment added under the tag dialog.
        Dialog dialog = ((DialogFragment) fragment.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.btn_save).performClick();
        return dialog;
    }

    /** Signs in at the login endpoint as the sign-in would and registers the pseudo. */
    static void signIn(String pseudo) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpURLConnection login = (HttpURLConnection) new URL(
                "https://forum-server.example/_ah/login?continue=x&auth=token-" + pseudo).openConnection();
        // Redirects are not followed, so the 302 and its Set-Cookie header are read from the login
        // response itself.
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        // Keeps only the name=value pair before the first semicolon: SACSID=abc; Path=/ becomes
        // SACSID=abc, the form that getCookie returns.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // commit writes synchronously, so the cookie is stored before addUser runs.
        Util.getSharedPreferences(context).edit().putString("authCookie", cookie).commit();
        assertEquals("ok", UpdateUser.addUser(context, pseudo));
    }

    /** What the stand-in server kept (sessions, abuse reports). */
    static String state() {
        try (InputStream in = new URL("https://forum-server.example/stub/state").openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers inside BooleanSupplier lambdas
            // need no throws clause.
            throw new AssertionError(e);
        }
    }

    private int stored() {
        try (android.database.Cursor c = context.getContentResolver().query(DataProvider.URI_COMMUNITY, null, null, null, null)) {
            assertNotNull(c);
            return c.getCount();
        }
    }
}
