package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.CategoryVideo;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * VIDEOS: the categories of CategoryVideo for the language; a tap shows the category's videos.
 */
public class FragmentVideoCategories extends MyContentListFragment {

	private List<String> categories;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		AnalyticsUtils.getInstance(context).trackPageView("/videos");
		// The names come in the key order of getLinkByCategory's map. The adapter shows this same
		// list, so a tapped position indexes it directly.
		categories = new ArrayList<String>(new CategoryVideo(context).getLinkByCategory().keySet());
		setListAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, categories));
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// The videos of a category may have to be fetched first, so the list is built off the UI
		// thread.
		new AsyncTaskNetwork<Void, Void, FragmentListVideos>() {
			@Override
			protected FragmentListVideos doInBackground(Void... params) {
				// A ListFragment makes a Handler when built, which needs a Looper on this thread.
				if (Looper.myLooper() == null) {
					// Worker threads are reused, so a thread may already have a Looper from an
					// earlier tap. A second prepare on one thread would throw.
					Looper.prepare();
				}
				return FragmentListVideos.newInstance(context, categories.get(position));
			}

			@Override
			protected void onPostExecute(FragmentListVideos fragment) {
				// Put on the back stack, so Back returns to the categories.
				getFragmentManager().beginTransaction().replace(getId(), fragment)
						.addToBackStack(null).commit();
			}
		}.execute();
	}

	@Override
	public void back() {
		// Outside ContentActivity, back does nothing.
		if (context instanceof ContentActivity) {
			((ContentActivity) context).finishActivity();
		}
	}
}
