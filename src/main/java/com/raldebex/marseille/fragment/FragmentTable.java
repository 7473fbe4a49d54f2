/*
 * Shows the league ranking. It reads the stored table through UpdateTable, synchronizes when one
 * is due or on refresh, and then redraws the adapter. Closing and Up go through back(), which
 * finishes only a ContentActivity host.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.adapters.TableListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.service.UpdateTable;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

/**
 * RANKING: the table of UpdateTable, from the database then the server.
 */
public class FragmentTable extends MyContentListFragment {

	private TableListAdapter tableListAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		setHasOptionsMenu(true);
		AnalyticsUtils.getInstance(context).trackPageView("/ranking");

		// The adapter is built from the context alone; this fragment never gives it a list, and
		// only calls notifyDataSetChanged after a synchronization.
		tableListAdapter = new TableListAdapter(context);
		setListAdapter(tableListAdapter);
		try {
			// The result is not used here; a failure shows its message as a toast.
			UpdateTable.getList(context);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		// A synchronization runs only when UpdateTable says one is due.
		if (UpdateTable.needSynchronization(context)) {
			new GetDataTaskTable().execute();
		}
	}

	@Override
	public void back() {
		// Closes only inside ContentActivity; in any other host nothing happens.
		if (context instanceof ContentActivity) {
			((ContentActivity) context).finishActivity();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes the previous fragment's items before adding the refresh item.
		menu.clear();
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			break;
		case R.id.menu_refresh:
			new GetDataTaskTable().execute();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}

	private class GetDataTaskTable extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				UpdateTable.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception ends as false, which shows the table error toast.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(context, R.string.error_synchronize_table, Toast.LENGTH_SHORT).show();
			}
			// Redraws even after a failure, so the rows show whatever is stored.
			tableListAdapter.notifyDataSetChanged();
			setRefreshActionItemState(false);
		}
	}
}
