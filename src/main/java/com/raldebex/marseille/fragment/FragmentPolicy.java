package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.fragment.content.MyContentFragment;

/**
 * Shows the privacy policy page in a WebView, with a progress bar that hides once loading reaches
 * 100.
 */
public class FragmentPolicy extends MyContentFragment {
	private WebView mWebView;
	private String mUrl;
	private Activity mActivity;
	private ProgressBar mProgressBar;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mUrl = "http://www.policy-host.example/news/privacy-policy/";
		Log.i("URL TEAM", "url:" + mUrl);
		// mWebView is assigned in onCreateView, which runs before onActivityCreated, so it is
		// non-null here.
		mWebView.loadUrl(mUrl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = this.getActivity();
		View v = inflater.inflate(R.layout.fragment_fragment_pronostic, container, false);

		/*
		 * get rid of the action bar navigation drop down that is on each
		 * fragment by default
		 */
		ActionBar mActionBar = mActivity.getActionBar();
		if (mActionBar != null)
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// The layout and WebView id are shared with the pronostic screen; renaming either breaks
		// this lookup.
		mWebView = (WebView) v.findViewById(R.id.webViewWeAreProno);
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// The progress bar is set to the 0..100 scale that WebChromeClient reports, so newProgress
		// can be used directly.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressBar.setSecondaryProgress(0);

		/* WebView global settings */
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true); //Permet au WebView de zoomer (bool :true)
		webSettings.setBuiltInZoomControls(true); //Utilise les contrôles de zoom intégrés.
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.getSettings().setUserAgentString("webview-android-smartphone");

		// The auth request is cancelled, so a page that asks for HTTP auth gets no credentials and
		// its load does not stay pending.
		mWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				Log.i("HTTP", "onReceivedHttpAuthRequest");
				handler.cancel();
			};
			
			// Returning true after loading the URL ourselves keeps every link inside this WebView
			// instead of an external browser, and resets the bar for the new page.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// All links open within the WebView :
				mProgressBar.setProgress(0);
				mProgressBar.setSecondaryProgress(0);
				view.loadUrl(url);
				return true;
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// At 100 the bar is hidden; the next page load below 100 makes it visible again.
				if (newProgress >= 100)
					mProgressBar.setVisibility(View.GONE);
				else {
					// Update the progress bar with page loading progress
					mProgressBar.setProgress(newProgress);
					mProgressBar.setSecondaryProgress(newProgress);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		});

		return v;
	}

	@Override
	public void back() {
		// Back walks the WebView history first and only closes the activity once no page is left
		// to go back to.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (context instanceof ContentActivity){
			((ContentActivity) context).finishActivity();
		}
	}
	
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
}
