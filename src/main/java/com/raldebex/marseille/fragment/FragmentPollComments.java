/*
 * Shows the comments of one poll in a list backed by the static UpdatePollComments.commentsByPoll
 * map, keyed by the poll id that the polls screen stores in UpdatePollComments.currentPollId
 * before this screen opens. onActivityCreated loads the stored comments, attaches the adapter and
 * starts a background resync when UpdatePollComments asks for one; the refresh menu item starts
 * the same resync. Scrolling to the end of a list of more than 40 rows asks for more comments, at
 * most once every 4 seconds and never while a request is running. A long press offers to report
 * the comment as abuse, a tap opens the comment's link, and back rebuilds the polls list at its
 * stored position.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.adapters.PollCommentsListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.Comment;
import com.raldebex.marseille.service.UpdatePollComments;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

import java.util.Date;

public class FragmentPollComments extends MyContentListFragment implements
AbsListView.OnScrollListener{

	private PollCommentsListAdapter pollCommentsListAdapter;
	/**
	 * Id of the most recently long-pressed comment; AddAbusePollComment reads it on its background
	 * thread.
	 */
	private String clickedPollCommentId;
	/**
	 * Kept so the async abuse task can dismiss the dialog that started it; only the last dialog
	 * is kept.
	 */
	private DialogInterface dialogInterface;
	private AddPollCommentDialogFragment addPollCommentDialogFragment;
	/**
	 * Time of the last load-more request, which onScroll uses to space requests more than 4000 ms
	 * apart.
	 */
	private Date lastDateAddingMore;
	private Context context;
	public String pollId; 
	/**
	 * Row count seen when the last load-more request started; GetMorePollComments passes it to
	 * morePollComments.
	 */
	private int totalItem;
	/**
	 * True from GetMorePollComments.onPreExecute until its onPostExecute, so scrolling cannot
	 * start a second request meanwhile.
	 */
	private boolean isAddingMore = false;
	/**
	 * While true, onScroll never asks for more comments; this class only reads it.
	 */
	public boolean lastRefreshState=false;
	/**
	 * Position in the polls list, passed back to FragmentPolls by back() so that list can reselect
	 * it.
	 */
	public Integer lastPosition=0;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.context = getActivity();

		/*
		 * get rid of the action bar navigation drop down that is on each
		 * fragment by default
		 */
		ActionBar mActionBar = getActivity().getActionBar();
		if (mActionBar != null)
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		/* tell the fragment activity that it now has the options menu */
		setHasOptionsMenu(true);

		getListView().setOnScrollListener(this);
		
		// Must be read before getList and the click handlers, since every lookup in commentsByPoll
		// uses this id.
		pollId = UpdatePollComments.currentPollId;

		/*
		 * track analytics for this view
		 */
		AnalyticsUtils.getInstance(context).trackPageView("/pollcomments");

		pollCommentsListAdapter = new PollCommentsListAdapter(context);

		try {
			// If loading fails, the exception message is shown as a toast and the adapter is still
			// attached below, so the list starts empty or stale rather than missing.
			UpdatePollComments.getList(context,pollId);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		setListAdapter(pollCommentsListAdapter);

		if(UpdatePollComments.needSynchronization(context))
			synchronize();

		// Stored in the inherited lv field.
		lv = this.getListView();

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes the poll's comment list directly, so the adapter rows
				// must keep the same order as commentsByPoll.get(pollId).
				clickedPollCommentId = UpdatePollComments.commentsByPoll.get(pollId).get(position).getId();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.abuse_message))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.abuse_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Kept so the abuse task can dismiss this dialog once the report succeeds.
						dialogInterface = dialog;
						new AddAbusePollComment().execute();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.abuse_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// Returning true consumes the long press, so the normal click does not fire after it.
				return true;
			}
		});
		
		if(this.getArguments()!=null){
			// getInt yields 0 when the bundle has no "position" key.
			this.lastPosition=getArguments().getInt("position");
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Uses the same position-to-list mapping as the long press handler.
		Comment pc = UpdatePollComments.commentsByPoll.get(pollId).get(position);
		PendingIntent contentIntent;

		try {
            // A comment with no link ignores the tap.
            if(pc.getLink()!=null){
                String link=pc.getLink();
    			Intent notificationIntent;
    			notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
    			// The view intent is wrapped in a PendingIntent and sent at once; only a
    			// CanceledException is caught.
    			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
    			contentIntent.send();
            }
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void showDialog(){
		/*Au clic sur l'icone d'ajout de commentaire*/
		addPollCommentDialogFragment = AddPollCommentDialogFragment.newInstance();
		addPollCommentDialogFragment.setFragment(FragmentPollComments.this);
		addPollCommentDialogFragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with 41 rows, 10 visible and the first visible at 31, 31 + 10 >= 41 so a
		// request may start; a list of 40 rows or fewer never loads more.
		if(!this.lastRefreshState && totalItemCount > 40){
			if (!isAddingMore   && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
				Date currentDate = new Date();
				if(lastDateAddingMore == null ||
						(currentDate.getTime() - lastDateAddingMore.getTime()) > 4000){
					lastDateAddingMore = currentDate;
					// Captured now so the background task uses the count seen when the request was
					// made.
					this.totalItem = totalItemCount;
					Toast.makeText(context, R.string.add_more_poll_comment, Toast.LENGTH_SHORT).show();
					try {
						new GetMorePollComments().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {

		/* clear the menu items */
		menu.clear();

		/* add the refresh icon */
		inflater.inflate(R.menu.menu_forum, menu);

		/* store the Menu instance */
		this.mOptionsMenu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public void back() {
		// A new FragmentPolls is built with the stored position rather than popping the back
		// stack.
		FragmentPolls fragmentPolls = new FragmentPolls();
		Bundle bundle=new Bundle();
		bundle.putInt("position",lastPosition);
		fragmentPolls.setArguments(bundle);
		FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();

		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		transaction.replace(R.id.fragment_container, fragmentPolls);
		transaction.addToBackStack(null);
		// This fragment is removed in the same transaction as the replace.
		transaction.remove(this);

		// Commit the transaction
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		/* Take appropriate action for each action item click */
		switch (item.getItemId()) {
		case R.id.menu_compose:

			/*Au clic sur l'icone d'ajout de commentaire*/
			addPollCommentDialogFragment = AddPollCommentDialogFragment.newInstance();
			addPollCommentDialogFragment.setFragment(FragmentPollComments.this);
			addPollCommentDialogFragment.show(getFragmentManager(), "dialog");
			break;
		case R.id.menu_refresh:

			/* Refresh the comments */
			this.synchronize();
			break;
		case android.R.id.home:
			back();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Starts a {@link GetDataTaskPollComments} that resynchronizes the
	 * comments of the current poll in the background.
	 */
	public void synchronize() {
		new GetDataTaskPollComments().execute();
	}

	/**
	 * Sends an abuse report for clickedPollCommentId; addAbuse returns an empty string on success,
	 * otherwise the error text.
	 */
	private class AddAbusePollComment extends AsyncTaskNetwork<Void, Void, Boolean>{

		private String error;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			error = UpdatePollComments.addAbuse(context,clickedPollCommentId);
			// Any non-empty text counts as a failure and is shown as a toast in onPostExecute.
			if(error.equals("")){
				return true;
			}else{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(result){
				dialogInterface.dismiss();
			}else{
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class GetDataTaskPollComments extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(Boolean.TRUE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Lowered priority keeps the sync from competing with the UI thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			/* retrieve the comments */
			try {
				UpdatePollComments.synchronization(context,pollId);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(!result){
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_poll_comments), Toast.LENGTH_SHORT).show();
			}

			// The adapter reads the shared map, so notifying it is enough to show the new data.
			if (pollCommentsListAdapter != null)
				pollCommentsListAdapter.notifyDataSetChanged();

			setRefreshActionItemState(Boolean.FALSE);
		}
	}

	private class GetMorePollComments extends AsyncTaskNetwork<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(Boolean.TRUE);
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			/* retrieve more poll comments */
			try {
				// totalItem is the row count captured in onScroll when this request was made.
				UpdatePollComments.morePollComments(context,pollId,totalItem);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(!result){
				Toast.makeText(context, R.string.add_more_error, Toast.LENGTH_SHORT).show();
			}

			pollCommentsListAdapter.notifyDataSetChanged();
			// Cleared only after the adapter is notified; the next request still needs 4 seconds
			// since the last one.
			isAddingMore = false;
			setRefreshActionItemState(Boolean.FALSE);
		}
	}
}
