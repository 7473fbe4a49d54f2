/*
 * Shows the Directory entries as a single-choice menu list on tablets. Choosing an entry replaces
 * the activity's content frame with ContentActivity.getSection for that entry. When the activity
 * is created, this opens the shared preferences into a static field, restores the saved entry and
 * position, and shows section 0. It then fills the list and styles it from theme attributes with a
 * 1-pixel, three-colour gradient divider. Choosing the Videos entry locks the screen to landscape;
 * any other entry unlocks it.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.adapters.TitleListAdapter;
import com.raldebex.marseille.directory.Directory;
import com.raldebex.marseille.utils.OrientationUtils;

public class TitlesTabletFragment extends ListFragment {

	/**
	 * Null until onActivityCreated has run, and replaced on each later run.
	 */
	public static SharedPreferences settings;

	private ListView lv;
	/**
	 * Saved under "entry" and restored from it.
	 */
	private int mEntry = 0;
	private int mCurPosition = 0;
	public TitlesTabletFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// The shared preferences file is opened as private; the static field makes it readable
		// from other classes once this has run.
		settings = getActivity().getSharedPreferences("Marseille RaldeBexPrefsFile", Context.MODE_PRIVATE);

		if (savedInstanceState != null) {
			// Restore last state
			mEntry = savedInstanceState.getInt("entry");
			// Both keys are read only when a saved state exists; otherwise both fields stay 0.
			mCurPosition = savedInstanceState.getInt("listPosition");
		}

		
		// Requests section 0 every time, including after a restore.
		updateContent(0);

		populateTitles();

		Resources r = getResources();
		lv = getListView();
		
		TypedValue listMenuBG = new TypedValue();
		// Resolving the theme attribute with reference following gives a resource id usable as a
		// background.
		getActivity().getTheme().resolveAttribute(R.attr.menu_bg, listMenuBG, true);
		lv.setBackgroundResource(listMenuBG.resourceId);

		
		TypedValue listMenuLeft = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.listDividerLeftTablet, listMenuLeft, true);
		TypedValue listMenuCenter = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.listDividerCenterTablet, listMenuCenter, true);
		TypedValue listMenuRight = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.listDividerRightTablet, listMenuRight, true);

		
		// The left, centre and right colours come from theme attributes. LEFT_RIGHT blends them
		// across the width, so each divider runs edge colour, centre colour, edge colour.
		int[] colors = {r.getColor(listMenuLeft.resourceId), r.getColor(listMenuCenter.resourceId), r.getColor(listMenuRight.resourceId)};
		lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
		// One pixel tall, so the gradient shows as a thin line.
		lv.setDividerHeight(1);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A zero cache colour hint is transparent, so the themed background stays visible while
		// the list scrolls.
		lv.setCacheColorHint(0);
	}

	
	/**
	 * Populate ListView with category titles
	 */
	public void populateTitles() {
		String[] items = new String[Directory.getEntryCount(getActivity())];
		for (int i = 0; i < Directory.getEntryCount(getActivity()); i++) {
			items[i] = getResources().getString(Directory.getEntry(getActivity(), i).getStringID());
		}

		// The adapter is built from the activity alone.
		setListAdapter(new TitleListAdapter(getActivity()));
	}

	/**
	 * When list item is clicked, locks landscape for the videos entry and unlocks the orientation otherwise
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Indexes Directory.getEntries by list position, so the adapter must list the entries in
		// that same order. The Videos entry is recognised by its string id.
		if(R.string.Videos == Directory.getEntries(getActivity())[position].getStringID()){
			OrientationUtils.lockOrientationLandscape(getActivity());
		}else{
			OrientationUtils.unlockOrientation(getActivity());
		}
		// Each entry's title id is used as the section id.
		updateContent(Directory.getEntries(getActivity())[position].getTitleID());
					
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("listPosition", mCurPosition);
		outState.putInt("entry", mEntry);
	}

	/**
	 * Shows the section cat_id in the activity's content frame; the calendar's tabs go with it.
	 */
	private void updateContent(int cat_id) {
		ActionBar bar = getActivity().getActionBar();
		if (bar != null) {
			// Tabs are cleared and the mode reset before the transaction, so the new section
			// starts from a plain action bar.
			bar.removeAllTabs();
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		// replace drops whatever fragment is in content_frame; commit schedules the change rather
		// than running it at once.
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, ContentActivity.getSection(getActivity(), cat_id)).commit();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Adds menu_main to the menu without clearing it first.
		inflater.inflate(R.menu.menu_main, menu);
	}

		
}
