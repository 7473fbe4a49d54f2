/*
 * Shows the news list and keeps it current. It loads stored articles from UpdateRss, synchronizes
 * when needed or on refresh, and fetches the next page when scrolling reaches the end. The page
 * counter and the isAddingMore flag are shared between onScroll and the background tasks, and
 * onPreExecute and onPostExecute update them on the UI thread. A tap stores the article in
 * UpdateRss.currentArticle and replaces this fragment with FragmentBrowser on the back stack.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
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
import com.raldebex.marseille.adapters.RssListAdapter;
import com.raldebex.marseille.adapters.SourceListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.service.UpdateRss;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

import java.util.Date;

/**
 * NEWS: the articles of UpdateRss, from the database then the feed; the next page is loaded at
 * the end of the list and a tap opens the article in FragmentBrowser over the list.
 */
public class FragmentRss extends MyContentListFragment implements AbsListView.OnScrollListener {

	private RssListAdapter rssListAdapter;
	/**
	 * True while a GetMoreRss task runs, so scrolling cannot start a second one.
	 */
	private boolean isAddingMore = false;
	/**
	 * When the last page load started; null until the first one.
	 */
	private Date lastDateAddingMore;
	/** Last page of the feed shown, 1 after a synchronization. */
	private int page = 1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		setHasOptionsMenu(true);
		getListView().setOnScrollListener(this);
		AnalyticsUtils.getInstance(context).trackPageView("/news");

		// The adapter starts with no list and is then filled from UpdateRss.getList; on failure a
		// toast shows the message and the list stays empty.
		rssListAdapter = new RssListAdapter(context, null);
		setListAdapter(rssListAdapter);
		try {
			rssListAdapter.updateList(UpdateRss.getList(context));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		// A synchronization runs only when UpdateRss says one is due; otherwise the stored
		// articles are all that is shown.
		if (UpdateRss.needSynchronization(context)) {
			new GetDataTaskRss().execute();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The article comes from UpdateRss.getRssList() at the tapped position, so that list must
		// be in the same order as the adapter's rows.
		UpdateRss.currentArticle = UpdateRss.getRssList().get(position);
		// Replaces this fragment's own container and adds the change to the back stack, so Back
		// pops back to the list.
		getFragmentManager().beginTransaction().replace(getId(), new FragmentBrowser())
				.addToBackStack(null).commit();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Loads the next page when the end of the list is reached, at most every 4 seconds
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// End reached when the last visible row is the last row, e.g. first 12 + visible 8 >=
		// total 20; an empty list (total 0) never triggers a load.
		if (totalItemCount > 0 && !isAddingMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
			Date currentDate = new Date();
			// For example, a load at t = 0 s blocks another at t = 3 s, but one at t = 5 s goes
			// ahead, since 5000 > 4000 ms.
			if (lastDateAddingMore == null || currentDate.getTime() - lastDateAddingMore.getTime() > 4000) {
				lastDateAddingMore = currentDate;
				new GetMoreRss().execute();
			}
		}
	}

	/**
	 * Lists the sites, each switch showing the stored choice.
	 */
	private void showSources() {
		new AlertDialog.Builder(context).setTitle(R.string.sources)
				.setAdapter(new SourceListAdapter(context), null)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public void back() {
		// Closes only inside ContentActivity; in any other host this does nothing.
		if (context instanceof ContentActivity) {
			((ContentActivity) context).finishActivity();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left by the previous fragment before adding this one's items.
		menu.clear();
		inflater.inflate(R.menu.menu_rss, menu);
		// Kept in the inherited mOptionsMenu field.
		mOptionsMenu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			break;
		case R.id.menu_refresh:
			new GetDataTaskRss().execute();
			break;
		case R.id.menu_sources:
			showSources();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}

	private class GetDataTaskRss extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				UpdateRss.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception is reported as false, which shows the synchronize error toast.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(context, R.string.error_synchronize_rss, Toast.LENGTH_SHORT).show();
			} else {
				// After a synchronization, the next GetMoreRss asks for page 2 again.
				page = 1;
			}
			// The list is refreshed even after a failure, showing whatever UpdateRss currently
			// holds.
			rssListAdapter.updateList(UpdateRss.getRssList());
			setRefreshActionItemState(false);
		}
	}

	private class GetMoreRss extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
			// Set in onPreExecute on the UI thread, before the background work, so an onScroll
			// event in between cannot start another load.
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Asks for the page after the last one shown; page advances only on success, so a
				// failure retries the same page. Example: page 1 asks for 2, and success makes
				// page 2, so the next call asks for 3.
				UpdateRss.getMore(context, page + 1);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				page++;
			} else {
				Toast.makeText(context, R.string.add_more_error, Toast.LENGTH_SHORT).show();
			}
			rssListAdapter.updateList(UpdateRss.getRssList());
			// Cleared only after the list is updated, so a new load can start from the refreshed
			// end of the list.
			isAddingMore = false;
			setRefreshActionItemState(false);
		}
	}
}
