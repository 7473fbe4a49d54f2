/*
 * Hosts one section at a time in R.id.content_frame, picking its fragment from the intent's extras
 * in onCreate. getSection maps a title id to a new fragment, and NavDrawerActivity uses it too. A
 * static media controller is shared through setmMedia and hidden by finishActivity before the
 * activity closes. Rotation is handled here and forwarded to the video player fragment, if that is
 * the section shown.
 */
package com.raldebex.marseille.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;

import com.raldebex.marseille.R;
import com.raldebex.marseille.fragment.FragmentBrowser;
import com.raldebex.marseille.fragment.FragmentCalendar;
import com.raldebex.marseille.fragment.FragmentCommunity;
import com.raldebex.marseille.fragment.FragmentPolicy;
import com.raldebex.marseille.fragment.FragmentPolls;
import com.raldebex.marseille.fragment.FragmentPronostic;
import com.raldebex.marseille.fragment.FragmentRadio;
import com.raldebex.marseille.fragment.FragmentRss;
import com.raldebex.marseille.fragment.FragmentTable;
import com.raldebex.marseille.fragment.FragmentTwitter;
import com.raldebex.marseille.fragment.FragmentVideo;
import com.raldebex.marseille.fragment.FragmentVideoCategories;
import com.raldebex.marseille.fragment.FragmentVideoPager;
import com.raldebex.marseille.service.UpdateRss;

/**
 * Shows one section, chosen by the extra "titleId": the article of UpdateRss.currentPosition when
 * "browser" is "true", the video of UpdateVideo.currentVideo for id 9.
 */
public class ContentActivity extends Activity {

	/**
	 * Static, so it is shared across instances; finishActivity hides whichever controller was last
	 * set through setmMedia.
	 */
	private static MediaController mMedia;

	private Fragment mFragment;

	/**
	 * The fragment of the section titleId (the title ids of Directory, 9 being the video player).
	 */
	public static Fragment getSection(Context context, int titleId) {
		// The context argument is not read; any id outside 1 to 11, including the default 0, gives
		// the news list, e.g. getSection(ctx, 0) returns a FragmentRss.
		switch (titleId) {
		case 1:
			return FragmentCalendar.newInstance(FragmentCalendar.TAB_RESULTS);
		case 2:
			return new FragmentTable();
		case 3:
			return new FragmentCommunity();
		case 4:
			return new FragmentPolls();
		case 5:
			return new FragmentTwitter();
		case 6:
			return new FragmentRadio();
		case 7:
			return new FragmentVideoCategories();
		case 8:
			return new FragmentVideoPager();
		case 9:
			return new FragmentVideo();
		case 10:
			return FragmentPronostic.newInstance("http://pronos.example");
		case 11:
			return new FragmentPolicy();
		default:
			return new FragmentRss();
		}
	}

	public static void setmMedia(MediaController media) {
		mMedia = media;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// A missing extra gives 0, which leads to the news list unless "browser" is "true".
		int titleId = getIntent().getIntExtra("titleId", 0);
		if (titleId == 0 && "true".equals(getIntent().getStringExtra("browser"))) {
			// As in FragmentRss.onListItemClick, the article goes into UpdateRss.currentArticle
			// before FragmentBrowser is created; currentPosition must be a valid index of the list
			// returned by getRssList().
			UpdateRss.currentArticle = UpdateRss.getRssList().get(UpdateRss.currentPosition);
			mFragment = new FragmentBrowser();
		} else {
			mFragment = getSection(this, titleId);
		}
		// On recreation the fragment manager restores the fragment it had, so the transaction runs
		// only on the first creation.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the video player is told; it gets true for any orientation that is not landscape
		// and false for landscape.
		if (mFragment instanceof FragmentVideo) {
			((FragmentVideo) mFragment).changeOrientation(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Up closes the activity, whose only content is the article or the video it was opened on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finishActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden bar takes no room in the layout.
	 */
	public void setProgressBar(boolean refreshing) {
		findViewById(R.id.progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hides the shared controller first, when one was set, so it is taken down along with the
	 * activity.
	 */
	public void finishActivity() {
		if (mMedia != null) {
			mMedia.hide();
		}
		finish();
	}
}
