/*
 * Exercises the polls list and each poll's comments screen under Robolectric. It drives them with
 * the helpers imported from ForumTest and checks row text, toasts, dialogs, started intents and
 * the server's recorded state. Paging tests first post 48 polls or comments through UpdatePolls or
 * UpdatePollComments, so with the three already present there are 51 rows against a first page of
 * 50. openComments taps a poll, checks the intent it starts, and builds FragmentContentActivity
 * from that intent. It keeps the controller in commentsScreen so a later step can close that
 * screen.
 */
package com.raldebex.marseille;

import static android.os.Looper.getMainLooper;
import static com.raldebex.marseille.ForumTest.await;
import static com.raldebex.marseille.ForumTest.compose;
import static com.raldebex.marseille.ForumTest.menu;
import static com.raldebex.marseille.ForumTest.openSection;
import static com.raldebex.marseille.ForumTest.row;
import static com.raldebex.marseille.ForumTest.signIn;
import static com.raldebex.marseille.ForumTest.state;
import static com.raldebex.marseille.ForumTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.leo.simplearcloader.SimpleArcDialog;
import com.raldebex.marseille.activity.FragmentContentActivity;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.fragment.FragmentPolls;
import com.raldebex.marseille.models.Comment;
import com.raldebex.marseille.service.UpdatePollComments;
import com.raldebex.marseille.service.UpdatePolls;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The polls section (menu row 4) and the poll comments it opens in FragmentContentActivity,
 * against a fresh stand-in server for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {

    /**
     * The first of the three polls present before any posting, so it lands at position 48 once 48
     * new polls sit above it.
     */
    private static final String POLL_1 = "Qui sera l'homme du match contre le PSG ?";

    @Rule
    public StandIn server = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumTest.start();
    }

    @Test
    public void pollsShowLastCommentedFirstAndMoreLoadAtTheEnd() throws Exception {
        // 48 posted polls plus the three present make 51, one more than the 50 rows loaded at
        // first.
        postPolls();
        ListView list = openSection(4).getListView();
        await(() -> list.getCount() == 50);
        assertEquals(POLL_1, text(list, 48, R.id.list_poll_title));
        // Reaching the last loaded row, position 49, makes the list fetch the rest, so the count
        // goes from 50 to 51.
        row(list, 49);
        await(() -> list.getCount() == 51);
        assertEquals("Le Vélodrome doit-il garder son nom ?", text(list, 50, R.id.list_poll_title));
    }

    @Test
    public void addRefusesAnEmptyTitleAndPostsAPoll() throws Exception {
        signIn("Testeur");
        ListFragment polls = openSection(4);
        ListView list = polls.getListView();
        await(() -> list.getCount() == 3);
        // An empty title is refused with a toast. The dialog stays open with save still enabled,
        // so the title can be corrected in the same dialog.
        Dialog dialog = compose(polls, R.id.edit_poll, "");
        assertEquals(context.getString(R.string.error_message_poll_1), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.findViewById(R.id.btn_save).isEnabled());

        ((EditText) dialog.findViewById(R.id.edit_poll)).setText("Faut-il changer d'entraîneur ?");
        dialog.findViewById(R.id.btn_save).performClick();
        // Both conditions are awaited because the post is asynchronous; the new row and the closed
        // dialog mark its end.
        await(() -> list.getCount() == 4 && !dialog.isShowing());
        assertEquals("Faut-il changer d'entraîneur ?", text(list, 0, R.id.list_poll_title));
    }

    @Test
    public void aLongPressVotesAndTheCountsChangeAfterTheRefresh() throws Exception {
        signIn("Testeur");
        ListFragment polls = openSection(4);
        ListView list = polls.getListView();
        await(() -> list.getCount() == 3);
        // Real touch events are used rather than performLongClick, so the list's own long-press
        // handling runs; the next line checks the press did not also count as a tap.
        longPress(list, 0);
        assertNull(shadowOf(polls.getActivity()).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choice at index 2 casts the vote. The row keeps showing 14 until the refresh reloads
        // the count from the server as 15.
        shadowOf(dialog).clickOnItem(2);
        await(() -> !dialog.isShowing());
        assertEquals("14", text(list, 0, R.id.lbl_poll_plus));
        menu(polls, R.id.menu_refresh);
        await(() -> "15".equals(text(list, 0, R.id.lbl_poll_plus)));
    }

    @Test
    public void aLongPressReportsThePollAsAbuse() throws Exception {
        signIn("Testeur");
        ListView list = openSection(4).getListView();
        await(() -> list.getCount() == 3);
        row(list, 1).performLongClick();
        // For a poll the negative button sends the report; for a comment it is the positive one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // state() returns the server's recorded log, so the report is checked where it arrived.
        await(() -> state().contains("abuse: poll 2 reported by Testeur"));
    }

    /** The sections sync by themselves at a first start; the services' own fallback, asked alone. */
    @Test
    public void emptyTablesFallBackToTheServer() throws Exception {
        // Nothing is synced here, so getList has empty tables and must read the three polls, and
        // the comments of poll 2, from the server.
        assertEquals(3, UpdatePolls.getList(context).size());
        assertEquals("Oui, le poste est trop léger.", UpdatePollComments.getList(context, "2").get(0).getMessage());
    }

    @Test
    public void aTapOpensThePollsCommentsNewestFirst() throws Exception {
        ListView list = openComments(0).getListView();
        await(() -> list.getCount() == 3);
        // Newest first: position 0 holds the latest comment and position 2 the oldest of the
        // three.
        assertEquals("Moreau, il est en feu en ce moment.", text(list, 0, R.id.list_poll_comment_message));
        assertEquals("Le gardien, comme d'habitude.", text(list, 2, R.id.list_poll_comment_message));
    }

    @Test
    public void moreCommentsLoadAtTheEnd() throws Exception {
        signIn("Testeur");
        for (int i = 1; i <= 48; i++) {
            // An empty string is the success result of addPollComment. The 48 comments go to poll
            // 1, the poll at position 0, making 51 with its three.
            assertEquals("", UpdatePollComments.addPollComment(context, "1", "Commentaire " + i, null, null));
        }
        ListView list = openComments(0).getListView();
        await(() -> list.getCount() == 50);
        row(list, 49);
        await(() -> list.getCount() == 51);
        // The oldest of the original three ends up last, at position 50, once the second page
        // loads.
        assertEquals("Le gardien, comme d'habitude.", text(list, 50, R.id.list_poll_comment_message));
    }

    @Test
    public void addRefusesAnEmptyCommentAndThePollsCountGrows() throws Exception {
        signIn("Testeur");
        ListFragment comments = openComments(0);
        ListView list = comments.getListView();
        await(() -> list.getCount() == 3);
        // A single space is refused as well, so blank input counts as empty.
        Dialog dialog = compose(comments, R.id.edit_poll_comment, " ");
        assertEquals(context.getString(R.string.error_message_poll_comment_1), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.edit_poll_comment)).setText("Allez l'OM");
        dialog.findViewById(R.id.btn_save).performClick();
        await(() -> list.getCount() == 4 && !dialog.isShowing());
        assertEquals("Allez l'OM", text(list, 0, R.id.list_poll_comment_message));

        // Back leaves the comments and shows the polls list again in the same activity.
        comments.getActivity().onBackPressed();
        ListView polls = ((ListFragment) comments.getActivity().getFragmentManager()
                .findFragmentById(R.id.fragment_container)).getListView();
        // The comment count is awaited because the list reloads asynchronously. The commented poll
        // reads 4 and still sits at position 0.
        await(() -> "4".equals(text(polls, 0, R.id.list_poll_nbcomments)));
        assertEquals(POLL_1, text(polls, 0, R.id.list_poll_title));
    }

    @Test
    public void aLongPressReportsTheCommentAsAbuse() throws Exception {
        signIn("Testeur");
        ListView list = openComments(0).getListView();
        await(() -> list.getCount() == 3);
        row(list, 0).performLongClick();
        // The positive button reports comment 1, the newest comment in poll 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> state().contains("abuse: poll comment 1 reported by Testeur"));
    }

    @Test
    public void theLoadingDialogOfARefreshGoesWhenTheCommentsScreenCloses() throws Exception {
        ListFragment comments = openComments(0);
        await(() -> comments.getListView().getCount() == 3);
        // No wait follows the refresh, so the loading dialog is still showing when it is captured.
        menu(comments, R.id.menu_refresh);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof SimpleArcDialog && loading.isShowing());
        // commentsScreen is the controller openComments kept. Destroying the screen through it
        // must also dismiss the loading dialog, or it would outlive its activity.
        commentsScreen.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void aTapOnACommentWithALinkOpensIt() throws Exception {
        // The second poll is used; its comment at position 1 holds a link.
        ListFragment comments = openComments(1);
        ListView list = comments.getListView();
        await(() -> list.getCount() == 3);
        // A long press must open the report dialog and not the link; the dialog is then dismissed
        // with its negative button.
        longPress(list, 1);
        assertNull(shadowOf(comments.getActivity()).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A plain tap on the same row opens the link with ACTION_VIEW.
        list.performItemClick(row(list, 1), 1, 1);
        Intent view = shadowOf(comments.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.gazette-velodrome.example/centre-formation", view.getDataString());
    }

    @Test
    public void backReturnsToThePollsAtThePositionLeft() throws Exception {
        // 51 polls are needed so that position 20 exists and the list can be left scrolled there.
        postPolls();
        Activity activity = openComments(20).getActivity();
        activity.onBackPressed();
        // Back swaps the comments fragment for FragmentPolls inside the same activity.
        ListFragment polls = (ListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(polls instanceof FragmentPolls);
        // Idling the main looper lets the restored scroll position take effect before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(20, polls.getListView().getFirstVisiblePosition());

        // With the polls list shown, a second back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPollsCommentsUriChangesTheCommentsOfThatPollOnly() throws Exception {
        // The value 3 is the first field of this comment and the second field of the next one.
        // This lets the /3 update reach exactly one row, and the assertions show it is the comment
        // filed under poll 3.
        context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT,
                DataProvider.addPollComment(new Comment("3", "9", "Testeur", "Allez l'OM", new Date(), "")));
        context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT,
                DataProvider.addPollComment(new Comment("7", "3", "Testeur", "Allez l'OM", new Date(), "")));
        ContentValues values = new ContentValues();
        values.put("message", "Droit au but");
        // The update reports one changed row.
        assertEquals(1, context.getContentResolver().update(Uri.parse(DataProvider.URI_POLLCOMMENT + "/3"), values, null, null));
        UpdatePollComments.getFromDatabase(context, "3");
        // getFromDatabase fills commentsByPoll for the given poll id, so each poll's list is read
        // fresh from the database before it is checked.
        assertEquals("Droit au but", UpdatePollComments.commentsByPoll.get("3").get(0).getMessage());
        UpdatePollComments.getFromDatabase(context, "9");
        assertEquals("Allez l'OM", UpdatePollComments.commentsByPoll.get("9").get(0).getMessage());
    }

    /** Presses the row at position with the finger, holds it past the long-press delay and lifts it. */
    private static void longPress(ListView list, int position) {
        // row's left and top are relative to the list, so the centre computed from them is in the
        // list's own coordinates, as dispatchTouchEvent expects.
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second is held between down and up, longer than the platform's default long-press
        // timeout, so the pending long-press fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling after the up runs whatever the release posted, such as the long-press dialog.
        shadowOf(getMainLooper()).idle();
    }

    /** 48 polls more than the sample's 3, posted by the app's own call. */
    private void postPolls() throws Exception {
        // Posting needs a signed-in user; an empty string is the success result of addPoll.
        signIn("Testeur");
        for (int i = 1; i <= 48; i++) {
            assertEquals("", UpdatePolls.addPoll(context, "Sondage " + i, null));
        }
    }

    /** The comments screen openComments opened last. */
    private static ActivityController<FragmentContentActivity> commentsScreen;

    /** Opens the polls section and taps the poll at position; the comments fragment it opens. */
    private static ListFragment openComments(int position) {
        // openSection returns the polls fragment; the tap only works once the row at position is
        // loaded, hence the await.
        ListFragment polls = openSection(4);
        ListView list = polls.getListView();
        await(() -> list.getCount() > position);
        list.performItemClick(row(list, position), position, position);
        // Robolectric records the started intent without launching it, so the screen is built by
        // hand from that intent below.
        Intent intent = shadowOf(polls.getActivity()).getNextStartedActivity();
        assertEquals(FragmentContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(8, intent.getIntExtra("Type", 0));
        // The tap sets the static currentPollId to the tapped poll's id; the comments screen
        // depends on that value.
        assertEquals(UpdatePolls.listPoll.get(position).getId(), UpdatePollComments.currentPollId);
        // setup creates, starts and resumes the activity, so its fragment is attached when it is
        // looked up. The controller is kept for commentsScreen.
        commentsScreen = Robolectric.buildActivity(FragmentContentActivity.class, intent).setup();
        Activity activity = commentsScreen.get();
        return (ListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
