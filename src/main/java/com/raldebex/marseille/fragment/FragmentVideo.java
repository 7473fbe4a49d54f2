/*
 * Plays UpdateVideo.currentVideo at UpdateVideo.quality in a VideoView with a MediaController, and
 * shows its title, date and description. When the host is a ContentActivity, the controller is
 * also handed to ContentActivity. A cancelable progress dialog and the refresh indicator stay up
 * until the player reports prepared or an error. The title and description are hidden in landscape
 * when the activity is created, and changeOrientation toggles them later. startVideo reloads the
 * path from the current UpdateVideo values.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.fragment.content.MyContentFragment;
import com.raldebex.marseille.service.UpdateVideo;

import java.text.SimpleDateFormat;

public class FragmentVideo extends MyContentFragment {
	private View mContentView;
	private TextView tvTitle, tvDescription;

	/**
	 * Formats the date as an abbreviated weekday and 24-hour time, shown in parentheses after the
	 * title, such as "(Sat 20:45)".
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE HH:mm");

	private VideoView mVideoView;
	
	/**
	 * A new dialog is created with each view; the player callbacks or onDestroyView dismiss it.
	 */
	ProgressDialog progDailog;

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with no parent; the framework attaches the returned view.
		mContentView = inflater.inflate(R.layout.fragment_video, null);
		
		// Any failure while setting the action bar mode is ignored, and setup continues.
		try {
			ActionBar actionBar = getActivity().getActionBar();
			if ( actionBar != null ) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		} catch (Exception e) {
		}

		tvTitle = (TextView) mContentView.findViewById(R.id.videoTitle);
		tvDescription = (TextView) mContentView.findViewById(R.id.videoDescription);
		mVideoView = (VideoView) mContentView.findViewById(R.id.videoView);
	
		
		// With no current video there is nothing to play, so the activity is closed and the view
		// returned before any use of the video.
		if ( UpdateVideo.currentVideo == null ) {
			getActivity().finish();
			return mContentView;
		}
		
		// Video
		mVideoView.setVideoPath(UpdateVideo.currentVideo.getHtmlLink(UpdateVideo.quality));

		MediaController mediaController = new MediaController(getActivity());		
		
		mediaController.setMediaPlayer(mVideoView);

		mediaController.setAnchorView(mVideoView);
		
		mVideoView.setMediaController(mediaController);
		
		if ( getActivity() instanceof ContentActivity ) {
			// Passed through a static setter, so the controller can be reached from
			// ContentActivity.
			ContentActivity.setmMedia(mediaController);
		}
		
		mVideoView.requestFocus();
		mVideoView.start();
		
		// onActivityCreated reads context for the orientation check, so it has to be set here.
		context = getActivity();
		
		// Only tvTitle is checked, and tvDescription is used under the same check.
		if ( tvTitle != null ) {
			tvTitle.setText(UpdateVideo.currentVideo.getTitle()+" ("+simpleDateFormat.format(UpdateVideo.currentVideo.getDate())+")");
			tvDescription.setText(UpdateVideo.currentVideo.getDescription());	
		}
		
		// The progress dialog and refresh indicator stay up until onPrepared or onError, and the
		// dialog goes with the view; being cancelable, it lets the user dismiss it meanwhile.
		progDailog = ProgressDialog.show(getActivity(), "", "", true);
		progDailog.setCancelable(Boolean.TRUE);
		setRefreshActionItemState(Boolean.TRUE);
		
		
		
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    @Override
		    public void onPrepared(MediaPlayer mp) {
		        progDailog.dismiss();
		        setRefreshActionItemState(Boolean.FALSE);
		    }
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		    @Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		        progDailog.dismiss();
		        setRefreshActionItemState(Boolean.FALSE);
		        // Returning false leaves the error to the VideoView's default handling after the
		        // dialog is dismissed.
		        return false;
		    }
		});
		
		

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		setHasOptionsMenu(true);
				
		// Hides the text in landscape at creation only; later rotations go through
		// changeOrientation.
		final int orientation = context.getResources().getConfiguration().orientation;
		if(orientation== Configuration.ORIENTATION_LANDSCAPE){
			tvTitle.setVisibility(View.GONE);
			tvDescription.setVisibility(View.GONE);

		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissed here so the dialog does not outlive its view when playback never became ready.
		if ( progDailog != null ) {
			progDailog.dismiss();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Rereads currentVideo and quality on each call, so a change to either takes effect here. It
	 * does nothing before onCreateView has set mVideoView.
	 */
	public void startVideo() {
		if ( mVideoView != null ) {
			mVideoView.setVideoPath(UpdateVideo.currentVideo.getHtmlLink(UpdateVideo.quality));
			mVideoView.requestFocus();
			mVideoView.start();
		}
	}

	@Override
	public void back() {
		if ( context instanceof ContentActivity ) {
			((ContentActivity) context).finishActivity();
		}
	}	


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				back();
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		// Home is handled here and returns true; other items go to the superclass.
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		
	}
	

	/**
	 * Needs onCreateView to have set both text views first.
	 */
	public void changeOrientation(boolean isPortrait){
		if(isPortrait){
			tvTitle.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
		}else{
			
			tvTitle.setVisibility(View.GONE);
			tvDescription.setVisibility(View.GONE);
		}
		
	}


}
