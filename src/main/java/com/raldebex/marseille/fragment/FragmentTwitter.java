/*
 * Shows the tweets held in UpdateTwitter.listTweets through a TwitterListAdapter. When the
 * activity is created it loads the stored list, then starts a background sync only if
 * UpdateTwitter says one is needed. Scrolling to the end of a list of more than 15 items fetches
 * more tweets. That fetch is throttled to one request per 4 seconds and skipped while
 * lastRefreshState or isAddingMore is true. Both background tasks switch the refresh action item
 * on at the start and off at the end, and notify the adapter whether or not they succeeded.
 * Tapping a tweet opens the first word of its text that contains "http".
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.adapters.TwitterListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.Tweet;
import com.raldebex.marseille.service.UpdateTwitter;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

import java.util.Date;

/**
 * TWITTER
 * 
 */
public class FragmentTwitter extends MyContentListFragment implements AbsListView.OnScrollListener {

	// Data
	private TwitterListAdapter twitterListAdapter;
	/**
	 * Time of the last load-more request; onScroll ignores reaching the end again within 4 seconds
	 * of it.
	 */
	private Date lastDateAddingMore;
	/**
	 * Set in GetMoreTweets.onPreExecute and cleared in its onPostExecute, so onScroll starts at
	 * most one fetch at a time.
	 */
	private boolean isAddingMore = false;
	
	// Context
	private Context context;
	/**
	 * Item count captured when a load-more begins, so the background thread reads the value from
	 * that moment.
	 */
	private int totalItem;
	/**
	 * While true, onScroll starts no load-more request.
	 */
	public boolean lastRefreshState = false;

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
		// Kept for the toasts and background tasks below, so it must be set before any of them
		// run.
		context = getActivity();
		
		// Action bar
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		setHasOptionsMenu(true);
		
		getListView().setOnScrollListener(this);
		
		
		AnalyticsUtils.getInstance(context).trackPageView("/twitter");

		// Adapter
		twitterListAdapter = new TwitterListAdapter(context);
		setListAdapter(twitterListAdapter);

		// Liste des tweets
		try {
			// Loads the stored list first; a failure only shows its message in a toast and the
			// sync check still runs.
			UpdateTwitter.getList(context);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		// The automatic sync runs only when UpdateTwitter asks for it; the menu refresh item
		// forces one.
		if (UpdateTwitter.needSynchronization(context)) {
			new GetDataTaskTwitter().execute();
		}
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end is reached when firstVisibleItem + visibleItemCount >= totalItemCount. For
		// example, 10 + 6 >= 16 with 16 > 15 triggers a fetch, but a list of 15 or fewer items
		// never does.
		if (!lastRefreshState && totalItemCount>15 && !isAddingMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
			// Compared in milliseconds: a request 3500 ms after the previous one is dropped, while
			// one 4001 ms after it goes through.
			Date dateNow = new Date();
			// On evite de bourriner le bouton d'actu
			if (lastDateAddingMore == null || dateNow.getTime() - lastDateAddingMore.getTime() > 4 * 1000) {
				lastDateAddingMore = dateNow;
				totalItem = totalItemCount;
				
				Toast.makeText(context, R.string.add_more_community, Toast.LENGTH_SHORT).show();
				
				try {
					new GetMoreTweets().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * ActionBar Synchronisation Twitter
	 */
	private class GetDataTaskTwitter extends AsyncTaskNetwork<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Runs the sync at the lowest thread priority so it competes less with the UI thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			try {
				UpdateTwitter.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		/**
		 * A false result only adds the error toast; the adapter refresh and the indicator reset
		 * happen in both cases.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_twitter), Toast.LENGTH_SHORT).show();
			}
			if (twitterListAdapter != null) {				
				twitterListAdapter.notifyDataSetChanged();
			}
			setRefreshActionItemState(false);
		}
	}
	
	/**
	 * Plus de twitter
	 */
	private class GetMoreTweets extends AsyncTaskNetwork<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
			// onPreExecute runs on the UI thread before the work starts, so the next onScroll
			// already sees the flag.
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			try {
				// Uses totalItem as it was when the request was started.
				UpdateTwitter.getMore(context,totalItem);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_twitter), Toast.LENGTH_SHORT).show();
			}
			// Cleared on failure too, so the next scroll to the end can retry once 4 seconds have
			// passed.
			isAddingMore = false;
			if (twitterListAdapter != null) {				
				twitterListAdapter.notifyDataSetChanged();
			}
			setRefreshActionItemState(false);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Indexes UpdateTwitter.listTweets by list position, so the adapter has to show that list
		// in the same order.
		final Tweet tweet = UpdateTwitter.listTweets.get(position);
		final String text = tweet.getText();

		try {
			
			// Splits on single spaces and takes the whole word that contains "http" anywhere, with
			// any punctuation attached to it. If no word matches, the tap does nothing.
			String[] mots = text.split(" ");

			// Open the first link found in the tweet
			for (int k = 0; k < mots.length; k++) {
				if (mots[k].contains("http")) {
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(mots[k]));
					// Launches through a PendingIntent; a CanceledException is only logged.
					PendingIntent.getActivity(context, 0, launchBrowser, 0).send();
					break;
				}
			}

		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void back() {
		// Finishes only when the host is a ContentActivity; any other host ignores back.
		if (context instanceof ContentActivity) {
			((ContentActivity) context).finishActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Clears the menu before inflating the sync menu, and keeps it in the inherited
		// mOptionsMenu field.
		menu.clear();
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu = menu;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				back();
				break;
			}
			case R.id.menu_refresh:
			{
				// Starts a sync without checking needSynchronization or whether another sync is
				// already running.
				new GetDataTaskTwitter().execute();
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		// Home and refresh both end here, returning false.
		return false;
	}
}
