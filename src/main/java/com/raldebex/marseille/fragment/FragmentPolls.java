/*
 * Lists polls held in the static UpdatePolls.listPoll, loading stored data at start and resyncing
 * in the background when UpdatePolls asks for it or the refresh item is chosen. A long press opens
 * a dialog to vote (dislike, don't care, like, sent as -1, 0 and 1) or report the poll, each
 * running in its own AsyncTask that then dismisses or cancels the dialog it stored. A tap stores
 * the poll id in UpdatePollComments.currentPollId and opens FragmentContentActivity with type 8
 * and the first visible row. Reaching the end of a list of more than 40 rows loads more, at most
 * once every 4 seconds and never while a request runs.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.activity.FragmentContentActivity;
import com.raldebex.marseille.adapters.PollsListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.service.UpdatePollComments;
import com.raldebex.marseille.service.UpdatePolls;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

import java.util.Date;

public class FragmentPolls extends MyContentListFragment implements
AbsListView.OnScrollListener{

	private PollsListAdapter pollsListAdapter;
	private String clickedPollId;
	private DialogInterface dialogInterface;
	/**
	 * Static, so shared by all instances; set by the choice handler just before AddVoteTask starts
	 * and read on its background thread.
	 */
	private static int score;
	private AddPollDialogFragment addPollDialogFragment;
	/**
	 * Time of the last load-more request, spacing requests more than 4000 ms apart.
	 */
	private Date lastDateAddingMore;
	private Context context;
	public String pollId; 
	private int totalItem;
	/**
	 * True while GetMorePolls runs, blocking further load-more requests.
	 */
	private boolean isAddingMore = false;
	public boolean lastRefreshState=false;
	private String POSITION="lastPositionPoll";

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

		/*
		 * track analytics for this view
		 */
		AnalyticsUtils.getInstance(context).trackPageView("/poll");

		pollsListAdapter = new PollsListAdapter(context);

		try {
			UpdatePolls.getList(context);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		setListAdapter(pollsListAdapter);

		if(UpdatePolls.needSynchronization(context))
			synchronize();

		lv = this.getListView();

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// The row position indexes listPoll directly, so adapter order must match it.
				clickedPollId = UpdatePolls.listPoll.get(position).getId();

				final CharSequence[] items = {getResources().getString(R.string.poll_IDontLike),
						getResources().getString(R.string.poll_IDontCare),
						getResources().getString(R.string.poll_ILike)};

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.add_a_poll_feeling);

				// -1 leaves no item checked; a vote is sent as soon as an item is tapped, with no
				// confirm step.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Example: the second item, index 1, gives a score of 0; any index other
						// than 0 or 1 gives 1.
						if (item==0)
							score = -1;
						else if(item==1)
							score = 0;
						else 
							score = 1;
						dialogInterface = dialog;
						new AddVoteTask().execute();
					}
				});

				// The positive button only cancels; reporting is on the negative button.
				builder.setCancelable(false)
				.setPositiveButton(R.string.add_poll_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				builder.setNegativeButton(R.string.add_poll_report_abuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogInterface = dialog;
						new AddAbusePoll().execute();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});

		if(this.getArguments()!=null){
			// getInt yields 0 when the key is absent, so the list then starts at the top.
			Integer pos=getArguments().getInt("position");
			if(pos!=null)
				setSelection(pos);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		pollId = UpdatePolls.listPoll.get(position).getId();
		// FragmentPollComments reads this static id in onActivityCreated, so it must be set before
		// the activity starts.
		UpdatePollComments.currentPollId=pollId;

		Intent intent = new Intent(getActivity(), FragmentContentActivity.class);

		// content type of the poll comments screen
		intent.putExtra("Type",8);
		// The first visible row travels with the intent so the polls list can be rebuilt at this
		// spot when the comments screen goes back.
		intent.putExtra("position", l.getFirstVisiblePosition());
		startActivity(intent);
	}

	@Override
	public void back() {
		// When the host is not a ContentActivity, back does nothing.
		if (context instanceof ContentActivity){
			((ContentActivity) context).finishActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void showDialog(){
		/*Au clic sur l'icone d'ajout de commentaire*/
		addPollDialogFragment = AddPollDialogFragment.newInstance();
		addPollDialogFragment.setFragment(FragmentPolls.this);
		addPollDialogFragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(!this.lastRefreshState && totalItemCount > 40){
			// Example: with 50 rows, 8 visible and the first visible at 42, 42 + 8 >= 50 so a
			// request may start.
			if (!isAddingMore   && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
				Date currentDate = new Date();
				if(lastDateAddingMore == null ||
						(currentDate.getTime() - lastDateAddingMore.getTime()) > 4000){
					lastDateAddingMore = currentDate;
					// Captured now so GetMorePolls sends the count seen at request time.
					this.totalItem = totalItemCount;
					Toast.makeText(context, R.string.add_more_poll, Toast.LENGTH_SHORT).show();
					try {
						new GetMorePolls().execute();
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
	public boolean onOptionsItemSelected(MenuItem item) {

		/* Take appropriate action for each action item click */
		switch (item.getItemId()) {
		case R.id.menu_compose:

			/*Au clic sur l'icone d'ajout de commentaire*/
			addPollDialogFragment = AddPollDialogFragment.newInstance();
			addPollDialogFragment.setFragment(FragmentPolls.this);
			addPollDialogFragment.show(getFragmentManager(), "dialog");
			break;
		case R.id.menu_refresh:

			/* Refresh the polls */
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
	 * Starts a {@link GetDataTaskPoll} that resynchronizes the polls in
	 * the background.
	 */
	public void synchronize() {
		new GetDataTaskPoll().execute();
	}

	/**
	 * Reports clickedPollId as abuse; an empty error string counts as success and dismisses the
	 * stored dialog, any other text is shown as a toast.
	 */
	private class AddAbusePoll extends AsyncTask<Void, Void, Boolean>{

		private String error;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			error = UpdatePolls.addAbuse(context,clickedPollId);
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

	private class AddVoteTask extends AsyncTask<Void, Void, Boolean>{

		private String error;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// score holds -1, 0 or 1 from the choice dialog.
			error = UpdatePolls.addVote(context,clickedPollId,score);
			if(error.equals("")){
				return true;
			}else{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(!result){
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			} else {
				// Only a successful vote clears UpdatePolls.lastUpdate; a failed one shows the
				// error text and leaves it.
				UpdatePolls.lastUpdate = null;
			}
			// The dialog is cancelled whether or not the vote succeeded.
			dialogInterface.cancel();
		}
	}

	private class GetDataTaskPoll extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Lowered priority keeps the sync from competing with the UI thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			/* retrieve the polls */
			try {
				UpdatePolls.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(!result){
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_polls), Toast.LENGTH_SHORT).show();
			}

			// The adapter reads the static list, so notifying it shows the synced polls.
			if (pollsListAdapter != null)
				pollsListAdapter.notifyDataSetChanged();

			setRefreshActionItemState(false);
		}
	}

	private class GetMorePolls extends AsyncTaskNetwork<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(Boolean.TRUE);
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			/* retrieve more polls */
			try {
				// totalItem is the row count captured in onScroll when the request was made.
				UpdatePolls.morePolls(context,totalItem);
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

			pollsListAdapter.notifyDataSetChanged();
			// Cleared after notifying the adapter, so scrolling may start another request once 4
			// seconds have passed.
			isAddingMore = false;
			setRefreshActionItemState(Boolean.FALSE);
		}
	}
}
