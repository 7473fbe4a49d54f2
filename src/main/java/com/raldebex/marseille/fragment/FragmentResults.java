/*
 * Shows match results in a list backed by UpdateMatch's static data. onActivityCreated fills the
 * adapter with whatever UpdateMatch.getResults() holds at that moment. It then starts a local
 * database load, plus a network synchronization when needSynchronization says one is due. Each
 * task refreshes the adapter from getResults() when it finishes and shows a toast on failure. A
 * row click stores the match in UpdateMatch.currentMatch before opening FragmentContentActivity
 * with Type 4; the intent itself carries only that extra.
 */
package com.raldebex.marseille.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.FragmentContentActivity;
import com.raldebex.marseille.adapters.ResultsListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.Match;
import com.raldebex.marseille.service.UpdateMatch;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskIO;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

public class FragmentResults extends MyContentListFragment {

	private Context context;

	public ResultsListAdapter resultsListAdapter;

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
		context = getActivity();

		AnalyticsUtils.getInstance(context).trackPageView("/results");

		resultsListAdapter = new ResultsListAdapter(context,
				UpdateMatch.getResults());
		setListAdapter(resultsListAdapter);
		
		// The two tasks run independently, and both refill the adapter from getResults(), so
		// whichever finishes last sets what the list shows.
		new GetDataTaskCalendarDB().execute();
		
		if(UpdateMatch.needSynchronization(context))
			new GetDataTaskCalendar().execute();

	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		try {
			// If the lookup fails, currentMatch keeps its earlier value and the activity is still
			// opened.
			UpdateMatch.currentMatch = (Match) resultsListAdapter.getItem(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(getActivity(), FragmentContentActivity.class);
		intent.putExtra("Type", 4);
		startActivity(intent);
	}

	private class GetDataTaskCalendar extends
			AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// The refresh indicator is switched on here and switched off in onPostExecute,
			// whatever the result.
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Lowers the worker thread priority so the sync competes less with UI work.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try {
				UpdateMatch.synchronization(context);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!result) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_synchronize_calendar),
						Toast.LENGTH_SHORT).show();
			}
			// The list is refreshed even after a failed sync, from whatever UpdateMatch now holds.
			if (resultsListAdapter != null)
				resultsListAdapter.updateList(UpdateMatch.getResults());

			setRefreshActionItemState(false);
		}

	}

	private class GetDataTaskCalendarDB extends
	AsyncTaskIO<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Loads stored results into UpdateMatch; onPostExecute reads them back through
				// getResults().
				UpdateMatch.getListResults(context);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!result) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_get_calendar_database),
						Toast.LENGTH_SHORT).show();
			}
			if (resultsListAdapter != null)
				resultsListAdapter.updateList(UpdateMatch.getResults());
		}

	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Back is a no-op here, so this fragment does not close its host on back.
	 */
	@Override
	public void back() {

	}

}
