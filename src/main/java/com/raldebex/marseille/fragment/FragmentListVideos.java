/*
 * Shows a list of videos for one category, read from the local database through UpdateVideo, and
 * adds more videos when the user scrolls to the end. A tap stores the chosen video in UpdateVideo
 * and opens ContentActivity. The adapter may already be built in newInstance; onResume builds it
 * if it is still null, and updateList replaces it. GetMoreVideos asks UpdateVideo for a list built
 * from the current one and gives that result to the adapter. The isAddingMore flag and a 4 s gap
 * between triggers limit these loads.
 */
package com.raldebex.marseille.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.adapters.VideoListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.Video;
import com.raldebex.marseille.service.UpdateVideo;

import java.util.Date;
import java.util.List;

public class FragmentListVideos extends MyContentListFragment implements AbsListView.OnScrollListener
{
	private VideoListAdapter videoListAdapter;
	private boolean					isAddingMore	= false;
	private Context					context;
	private String category;
	public boolean	lastRefreshState	= false;
	private Date lastDateAddingMore;
	private int totalItem;
	
	/**
	 * The adapter is built here with the caller's context, before the fragment is attached. If
	 * loading fails, the adapter stays null and onResume tries again.
	 */
	public static FragmentListVideos newInstance(Context context,String category)
	{
		FragmentListVideos fragment = new FragmentListVideos();
		fragment.category = category;
		if(fragment.videoListAdapter == null)
		{
			try
			{
				fragment.videoListAdapter = new VideoListAdapter(context,UpdateVideo.getFromDatabase(context, category));
				fragment.setListAdapter(fragment.videoListAdapter);
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return fragment;
	}
	
	/**
	 * Builds a new adapter from the database and does not update the old one in place. getListView
	 * requires the fragment's view to exist, so this must be called after the view is created.
	 */
	public void updateList()
	{
		try
		{
			videoListAdapter = new VideoListAdapter(context,UpdateVideo.getFromDatabase(context, category));
			setListAdapter(videoListAdapter);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		getListView().setFooterDividersEnabled(false);
	}

	@Override
	public void onResume()
	{
		// Only runs when newInstance failed to build the adapter; the fragment context is used, so
		// it must already be set by onActivityCreated.
		if(videoListAdapter == null)
		{
			try
			{
				videoListAdapter = new VideoListAdapter(context,UpdateVideo.getFromDatabase(context, category));
				setListAdapter(videoListAdapter);
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			getListView().setFooterDividersEnabled(false);
		}
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// The selected video is passed on through UpdateVideo, not the intent; the intent carries
		// only the titleId extra.
		UpdateVideo.setCurrentVideo(videoListAdapter.getListVideos().get(position));
		Intent i = new Intent(context, ContentActivity.class);
		i.putExtra("titleId",9);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void back()
	{
		if(context instanceof ContentActivity)
		{
			((ContentActivity)context).finishActivity();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	// Loads more videos when the end of the list is reached, at most every 4 seconds
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Example: with 8 items, firstVisibleItem 3 and visibleItemCount 5, 3 + 5 >= 8 and 8 > 5,
		// so a load starts if the last one was more than 4000 ms ago. Lists of 5 items or fewer
		// never load more.
		if(!lastRefreshState && totalItemCount > 5 && !isAddingMore && (firstVisibleItem + visibleItemCount >= totalItemCount))
		{
			Date currentDate = new Date();
			if(lastDateAddingMore == null || (currentDate.getTime() - lastDateAddingMore.getTime()) > 4000)
			{
				lastDateAddingMore = currentDate;
				totalItem = totalItemCount;
				Toast.makeText(context, R.string.add_more_videos, Toast.LENGTH_SHORT).show();
				try
				{
					new GetMoreVideos().execute();
				} catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Routes the refresh indicator to the ContentActivity progress bar; in any other activity it
	 * does nothing.
	 */
	@Override
	public void setRefreshActionItemState(Boolean refreshing)
	{
		if(context instanceof ContentActivity){
			((ContentActivity) context).setProgressBar(refreshing);
		}
	}

	private class GetMoreVideos extends AsyncTask<Void, Void, Boolean>
	{
		private List<Video> list;
		@Override
		protected void onPreExecute()
		{
			setRefreshActionItemState(true);
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				// The current adapter list is passed in; the returned list replaces it in
				// onPostExecute.
				list = UpdateVideo.getMore(context, videoListAdapter.getListVideos(), category);
			} catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(!result)
			{
				Toast.makeText(context, "Erreur de synchronisation", Toast.LENGTH_SHORT).show();
			}
				
			videoListAdapter.updateList(list);
			setRefreshActionItemState(false);
			// The flag is cleared last, after the list update, so a new load cannot start before
			// the adapter holds the result.
			isAddingMore = false;
		}
	}
}
