/*
 * Loads a fixed video page into a VideoEnabledWebView, paired with a VideoEnabledWebChromeClient.
 * The client switches between the normal layout and a video layout, with a loading view passed in.
 * When the client toggles fullscreen, the window's fullscreen and keep-screen-on flags and the
 * system UI visibility are set or cleared to match. Links stay inside the WebView, and the refresh
 * indicator is shown from a link click until the page finishes. The menu refresh item reloads the
 * current page.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldebex.marseille.R;
import com.raldebex.marseille.fragment.content.MyContentFragment;
import com.raldebex.marseille.video.VideoEnabledWebChromeClient;
import com.raldebex.marseille.video.VideoEnabledWebView;

public class FragmentVideoPager extends MyContentFragment {
	private View mContentView;
	/**
	 * Static so other classes can reach the current client and view; each onCreateView replaces
	 * them and onDestroyView clears them, so they do not keep a destroyed activity.
	 */
	public static VideoEnabledWebChromeClient webChromeClient;
	public static VideoEnabledWebView webView;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_pager_video, null);
		
		
			webView = (VideoEnabledWebView) mContentView.findViewById(R.id.webView_video);
	
			// Views to show when video is played in fullscreen mode (views in both layouts are always visible when needed)
			View nonVideoLayout = mContentView.findViewById(R.id.nonVideoLayout);
			ViewGroup videoLayout = (ViewGroup) mContentView.findViewById(R.id.videoLayout);
			// Inflated through the activity's inflater with no parent, then handed to the chrome
			// client to show while a video loads.
			View loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);
	
			// The anonymous subclass gives onProgressChanged an empty body, so progress updates do
			// nothing here.
			webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
			{
				@Override
				public void onProgressChanged(WebView view, int progress) {
				}
			};
			webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback(){
				@Override
				public void toggledFullscreen(boolean fullscreen) {
					// Fullscreen and keep the screen on while a video is shown
					try  {
						if (fullscreen) {
							WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
							// Flags are added with OR, so the window's other flags are kept.
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							
							getActivity().getWindow().setAttributes(attrs);
							// The system UI flags are only set from ICE_CREAM_SANDWICH on; older
							// devices get just the window flags.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
						} else {
							WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
							// AND with the complement clears exactly these two flags and leaves
							// the rest alone.
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							getActivity().getWindow().setAttributes(attrs);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
							}
						}
					} catch (Exception e) {
						// Any failure, such as the fragment having no activity at that moment, is
						// logged instead of thrown.
						Log.e(FragmentVideoPager.class.getName(), e.getMessage(), e);
					}
				}
			});

			
			
			webView.setWebChromeClient(webChromeClient);
			// Using this client keeps link clicks from leaving for another app.
			webView.setWebViewClient(new MyWebViewClient());
			// The same fixed page is loaded every time the view is created.
			webView.loadUrl("http://www.matchs.tv/applis/videos.php?club=200");
		
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = getActivity();

		ActionBar actionBar = getActivity().getActionBar();
		if ( actionBar != null ) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing both statics here pairs with their assignment in onCreateView.
		webChromeClient = null;
		webView = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu = menu;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
			{
				// Reloads whatever page the WebView shows, which may be one reached by following
				// links.
				webView.reload();
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}
	
	
	/**
	 * Keeps navigation inside the WebView and shows the refresh indicator while a page loads
	 */
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only link clicks raise the indicator; the first page load in onCreateView does not.
			// Returning true after loading the URL itself keeps navigation in this view.
			setRefreshActionItemState(Boolean.TRUE);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Lowers the indicator for each finished page, including the first load.
			setRefreshActionItemState(Boolean.FALSE);
		}
	}

	@Override
	public void back() {
		
	}
}
