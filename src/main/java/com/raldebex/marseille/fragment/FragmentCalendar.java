/*
 * Hosts two action-bar tabs, results and fixtures, each backed by its own child fragment swapped
 * into a shared container. The tab to open is passed as an argument and kept in a static field.
 * Once the activity exists, match data is first loaded from the local database, and a network
 * synchronization also starts when UpdateMatch says one is needed. Either task, when done, pushes
 * UpdateMatch's current results and fixtures into the child adapters that already exist. The
 * refresh item starts a new synchronization and shows the loading indicator while it runs.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.fragment.content.MyContentFragment;
import com.raldebex.marseille.service.UpdateMatch;
import com.raldebex.marseille.utils.AsyncTaskIO;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

public class FragmentCalendar extends MyContentFragment {
	/**
	 * The values match the order in which the tabs are added (results first, fixtures second), so
	 * they double as tab positions for setSelectedNavigationItem.
	 */
	public final static int TAB_RESULTS = 0;
	public final static int TAB_FIXTURES = 1;
	private static final String TAB_SELECTED = "tabSelected";
	/**
	 * Static, so it is shared across instances: the last value set, by newInstance or by onCreate,
	 * decides the tab opened.
	 */
	private static int mTabSelected;
	private View mContentView;
	private Context context;
	private Fragment fragmentResults;
	private Fragment fragmentFixtures;

	public static FragmentCalendar newInstance(int pTabSelected) {
		FragmentCalendar fragmentCalendar = new FragmentCalendar();
		Bundle bundle = new Bundle();
		bundle.putInt(TAB_SELECTED, pTabSelected);
		fragmentCalendar.setArguments(bundle);
		// Set here as well as in the arguments, so the field already holds the requested tab
		// before onCreate reads it back.
		mTabSelected = pTabSelected;
		return fragmentCalendar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != getArguments()) {
			mTabSelected = getArguments().getInt(TAB_SELECTED);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_calendar, null);

		context = getActivity();

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = getActivity();

		setHasOptionsMenu(true);

		ActionBar.Tab tabResults;
		ActionBar.Tab tabFixtures;
		// Associer l'actionBar au layout
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			// Tab navigation mode is needed for the tabs added below to show in the action bar.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		// New child fragments are made on each call, and the tab listeners and both data tasks use
		// these same instances.
		fragmentResults = new FragmentResults();
		fragmentFixtures = new FragmentFixtures();
		/*
		 * Définition d'un onglet pour les résultats
		 */
		tabResults = actionBar.newTab().setText(R.string.Results);
		/*
		 * Définition d'un onglet pour les rencontres
		 */
		tabFixtures = actionBar.newTab().setText(R.string.Fixtures);
		// Each listener holds one child fragment; selecting the tab puts that fragment into the
		// container.
		tabResults.setTabListener(new MyTabsListener(fragmentResults));
		tabFixtures.setTabListener(new MyTabsListener(fragmentFixtures));

		/*
		 * Ajouter les 2 onglets à l'actionBar
		 */
		if (actionBar.getTabCount() == 0) {
			// Tabs are only added to an action bar that has none yet, so running this method again
			// does not create duplicate tabs.
			actionBar.addTab(tabResults);
			actionBar.addTab(tabFixtures);

		}
		/*
		 * Quel 'tab' doit être sélectionné
		 */
		switch (mTabSelected) {
		case TAB_RESULTS:
			// Any value other than the two tab constants leaves the current selection unchanged.
			actionBar.setSelectedNavigationItem(TAB_RESULTS);
			break;
		case TAB_FIXTURES:
			actionBar.setSelectedNavigationItem(TAB_FIXTURES);
			break;

		default:
			break;
		}

		// Get database content.
		new GetDataTaskCalendarDB().execute();

		// Synchronize with the WEB Service if needed.
		if (UpdateMatch.needSynchronization(context)) {
			// Runs after the database read is started, so stored data can fill the lists while the
			// network task is still working.
			new GetDataTaskCalendar().execute();
		}
	}

	@Override
	public void back() {
		// Closes the whole activity, and only when the host is a ContentActivity; otherwise it
		// does nothing.
		if (context instanceof ContentActivity) {
			((ContentActivity) context).finishActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Vider le menu
		menu.clear();
		// Add the new items.
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			break;
		case R.id.menu_refresh:
			// Always starts a synchronization, whether or not UpdateMatch.needSynchronization
			// would ask for one.
			new GetDataTaskCalendar().execute();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}

	class MyTabsListener implements ActionBar.TabListener {
		public Fragment fragment;

		public MyTabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Replacing the container's content means only the selected tab's fragment is shown.
			ft.replace(R.id.fragment_container, fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Removing the old fragment pairs with the replace in onTabSelected when the user
			// moves between tabs.
			ft.remove(fragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	private class GetDataTaskCalendarDB extends
			AsyncTaskIO<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception while reading the database is printed and turned into false, which
			// shows an error toast.
			try {
				// Get calendar informations from database.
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
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_get_calendar_database),
						Toast.LENGTH_SHORT).show();
			}
			// The adapters are updated even after a failure, with whatever UpdateMatch holds; a
			// child whose adapter is still null, such as a tab never opened, is skipped.
			if (fragmentResults != null
					&& ((FragmentResults) fragmentResults).resultsListAdapter != null) {
				((FragmentResults) fragmentResults).resultsListAdapter
						.updateList(UpdateMatch.getResults());
			}
			if (fragmentFixtures != null
					&& ((FragmentFixtures) fragmentFixtures).calendarListAdapter != null) {
				((FragmentFixtures) fragmentFixtures).calendarListAdapter
						.updateList(UpdateMatch.getFixtures());
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * Mise à jour officielle.
	 */
	private class GetDataTaskCalendar extends
			AsyncTaskNetwork<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Turns on the loading indicator before the network work starts; onPostExecute turns
			// it off again.
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Running at the lowest priority lets the UI thread go first during synchronization.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			try {
				// Start synchronization.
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
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_synchronize_calendar),
						Toast.LENGTH_SHORT).show();
			}
			if (fragmentResults != null
					&& ((FragmentResults) fragmentResults).resultsListAdapter != null) {
				((FragmentResults) fragmentResults).resultsListAdapter
						.updateList(UpdateMatch.getResults());
			}
			if (fragmentFixtures != null
					&& ((FragmentFixtures) fragmentFixtures).calendarListAdapter != null) {
				((FragmentFixtures) fragmentFixtures).calendarListAdapter
						.updateList(UpdateMatch.getFixtures());
			}
			// Turned off last, after any error toast and the adapter updates, on both success and
			// failure.
			setRefreshActionItemState(false);
		}

	}

}
