/*
 * Shows the fixtures list for matches. When the fragment starts it always reloads the stored
 * fixtures, and it syncs from the network only when UpdateMatch reports that a sync is needed.
 * Each task refreshes the adapter from UpdateMatch.getFixtures when it finishes, so the list shows
 * whatever data was loaded last.
 */
package com.raldebex.marseille.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.adapters.FixturesListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.service.UpdateMatch;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskIO;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

public class FragmentFixtures extends MyContentListFragment {
	
	public FixturesListAdapter calendarListAdapter;
	private Context context;
	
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
		setHasOptionsMenu(true);
		AnalyticsUtils.getInstance(context).trackPageView("/fixtures");
		// The adapter starts with whatever getFixtures holds at this moment, which may be stale,
		// until the tasks below replace it.
		calendarListAdapter = new FixturesListAdapter(context,UpdateMatch.getFixtures());
		setListAdapter(calendarListAdapter);
		// Both tasks can run at the same time and neither waits for the other. Only the network
		// task toggles the refresh indicator.
		new GetDataTaskCalendarDB().execute();
		if (UpdateMatch.needSynchronization(context)) {
			new GetDataTaskCalendar().execute();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void back() {
		if (context instanceof ContentActivity) {
			((ContentActivity)context).finishActivity();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	private class GetDataTaskCalendar extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try {
				UpdateMatch.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_calendar), Toast.LENGTH_SHORT).show();
			}
			if (calendarListAdapter != null) {
				// The list is refreshed from getFixtures even after a failed sync, so the data
				// already loaded stays on screen.
				calendarListAdapter.updateList(UpdateMatch.getFixtures());
			}
			setRefreshActionItemState(false);
		}
	}

	private class GetDataTaskCalendarDB extends AsyncTaskIO<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Fills the data that getFixtures returns; a failure is logged and reported as a
				// toast in onPostExecute.
				UpdateMatch.getListResults(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(context, context.getResources().getString(R.string.error_get_calendar_database), Toast.LENGTH_SHORT).show();
			}
			if (calendarListAdapter != null) {
				calendarListAdapter.updateList(UpdateMatch.getFixtures());
			}
		}
	}
}
