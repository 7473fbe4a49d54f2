/*
 * Hosts a single list fragment, chosen by the intent's "Type" extra, in R.id.fragment_container.
 * Back and Up are both routed through the fragment's back(), and the activity finishes when that
 * leaves the back stack unchanged.
 */
package com.raldebex.marseille.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.raldebex.marseille.R;
import com.raldebex.marseille.fragment.FragmentMatchDetails;
import com.raldebex.marseille.fragment.FragmentPollComments;
import com.raldebex.marseille.fragment.content.MyContentListFragment;

/**
 * Shows the details of a match (extra "Type" 4) or the comments of a poll (8, with the polls'
 * "position") in R.id.fragment_container.
 */
public class FragmentContentActivity extends Activity {

	private MyContentListFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_content);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Any Type other than 8, including a missing extra (default 4), shows the match details.
		if (getIntent().getIntExtra("Type", 4) == 8) {
			mFragment = new FragmentPollComments();
			Bundle bundle = new Bundle();
			// The poll's position is passed on as a fragment argument, 0 when the extra is
			// missing.
			bundle.putInt("position", getIntent().getIntExtra("position", 0));
			mFragment.setArguments(bundle);
		} else {
			mFragment = new FragmentMatchDetails();
		}
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
		}
	}

	/**
	 * The fragment's back() goes first; when it leads nowhere, the activity closes.
	 */
	@Override
	public void onBackPressed() {
		// The count is taken first so the code can tell afterwards whether back() pushed or popped
		// anything.
		int entries = getFragmentManager().getBackStackEntryCount();
		if (entries == 0) {
			mFragment.back();
			// Applies any transaction back() committed now, so the count read below already
			// includes it.
			getFragmentManager().executePendingTransactions();
		}
		// If the count did not change, the activity closes. When entries were already on the
		// stack, back() is not called, the count stays the same, and the activity finishes.
		if (getFragmentManager().getBackStackEntryCount() == entries) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up follows the same path as the back button.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
