/*
 * Shows a web page in a WebView inside a content fragment, with a progress bar tracking page loads
 * and share links turned into Facebook or Twitter share intents. onCreateView builds the WebView
 * and attaches its two clients. onActivityCreated then loads the page, so the view must already
 * exist. The WebViewClient keeps every navigation inside the view, except links to the Facebook
 * share page or the Twitter home page, which start share intents instead. The WebChromeClient
 * feeds load progress into the bar, and back() walks the WebView history before finishing the
 * hosting ContentActivity.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.fragment.content.MyContentFragment;

import java.util.List;

public class FragmentPronostic extends MyContentFragment {
	
	
	// UI references.
	private ProgressBar mProgressBar;

	private WebView mWebView;
	
	private String mUrl;
	public static final String ARG_URL = "arg.url";
	
	/**
	 * Builds the fragment with the given url stored in its arguments bundle under ARG_URL.
	 */
	public static FragmentPronostic newInstance(String url) {
		FragmentPronostic fragment = new FragmentPronostic();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so mWebView is already inflated and configured when the fixed
		// address is loaded here.
		mUrl = "http://pronos.example";
		mWebView.loadUrl(mUrl);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fragment_pronostic, container, false);
		
		// getActionBar returns null when the host activity has no action bar, hence the check
		// before switching to standard navigation.
		ActionBar ac = this.getActivity().getActionBar();
		if(ac != null)
			ac.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		
		
		mWebView = (WebView) view.findViewById(R.id.webViewWeAreProno);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// The range 0 to 100 matches the percentage that WebChromeClient.onProgressChanged reports
		// below.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressBar.setSecondaryProgress(0);

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Every request from this view carries this fixed user agent string in place of the
		// default one.
		mWebView.getSettings().setUserAgentString("webview-android-smartphone");
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// A page that asks for HTTP authentication gets no credentials from here: the
				// request is cancelled, so the load does not stay pending.
				Log.i("HTTP", "onReceivedHttpAuthRequest");
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matching is by substring, so any URL containing these fragments anywhere, in the
				// path or in the query, is intercepted. Every branch returns true, so the WebView
				// never loads a URL on its own. The last branch resets the bar to 0 and loads the
				// URL explicitly, so the progress bar restarts for each navigation.
				if (url.contains("facebook.com/share")) {
					shareWapByFacebook();
				} else if (url.contains("twitter.com/home")) {
					shareWapByTwitter();
				} else {
					mProgressBar.setProgress(0);
					mProgressBar.setSecondaryProgress(0);
					view.loadUrl(url);
				}
				return true;
			}

			// Sends the fixed address as plain text through ACTION_SEND. If a resolving activity's
			// package name, lowercased, starts with the Facebook app's package prefix, the intent
			// is pinned to that package. Otherwise the browser opens Facebook's web share page.
			// Any exception, for example from startActivity finding no handler, falls back to
			// simply viewing the address.
			private void shareWapByFacebook() {

				try {
					Intent lNotificationIntent = null;
					Intent share = null;
					Boolean found = false;
					share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(
							android.content.Intent.EXTRA_TEXT,
							"http://pronos.example");

					// See if official Facebook app is found
					PackageManager pm = getActivity().getPackageManager();
					List<ResolveInfo> activityList = pm.queryIntentActivities(
							share, 0);
					for (final ResolveInfo app : activityList) {
						if ((app.activityInfo.packageName)
								.toLowerCase()
								.startsWith(
										"com.facebook.katana")) {
							// Pinning the package sends the intent straight to that app, with no
							// chooser; the break keeps the first match.
							share.setPackage(app.activityInfo.packageName);
							found = true;
							break;
						}
					}
					if (!found)
						lNotificationIntent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse("https://www.facebook.com/share.php?u="
										+ "http://pronos.example"));
					else
						lNotificationIntent = share;

					startActivity(lNotificationIntent);
				} catch (Exception e) {
					Intent lNotificationIntent = new Intent(
							android.content.Intent.ACTION_VIEW);
					lNotificationIntent.setData(Uri
							.parse("http://pronos.example"));

					startActivity(lNotificationIntent);
				}
			}

			// Follows the same pattern as the Facebook share, with three differences. Resolution
			// is limited to MATCH_DEFAULT_ONLY activities. The package prefix check is
			// case-sensitive. A match pins the exact activity class via setClassName. When no
			// Twitter app resolves, the mobile compose page is opened with ACTION_VIEW instead.
			private void shareWapByTwitter() {

				try {
					final Intent tweetIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					tweetIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							"http://pronos.example");
					tweetIntent.setType("text/plain");

					final PackageManager packManager = getActivity()
							.getPackageManager();
					final List<ResolveInfo> resolvedInfoList = packManager
							.queryIntentActivities(tweetIntent,
									PackageManager.MATCH_DEFAULT_ONLY);

					boolean resolved = false;
					for (final ResolveInfo resolveInfo : resolvedInfoList) {
						if (resolveInfo.activityInfo.packageName
								.startsWith("com.twitter.android")) {
							tweetIntent
									.setClassName(
											resolveInfo.activityInfo.packageName,
											resolveInfo.activityInfo.name);
							resolved = true;
							break;
						}
					}
					if (resolved) {
						startActivity(tweetIntent);
					} else {

						final Intent i = new Intent();
						i.putExtra(Intent.EXTRA_TEXT,
								"http://pronos.example");
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("https://mobile.twitter.com/compose/tweet"));
						startActivity(i);

					}
				} catch (final Exception e) {
					// Any failure above ends in the same compose-page fallback as the unresolved
					// case.
					Log.e("In Exception", "Comes here");

					final Intent i = new Intent();
					i.putExtra(Intent.EXTRA_TEXT,
							"http://pronos.example");
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri
							.parse("https://mobile.twitter.com/compose/tweet"));
					startActivity(i);

				}
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// At 100 the bar is hidden. Below that, both bars take the same value and the bar
				// is shown again. For example, 40 sets primary and secondary to 40 and makes the
				// bar visible.
				if (progress >= 100) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressBar.setProgress(progress);
					mProgressBar.setSecondaryProgress(progress);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		return view;
	}

	@Override
	public void back() {
		// Steps back through the page history first and only finishes a ContentActivity host once
		// there is no history left.
		if(mWebView.canGoBack())
			mWebView.goBack();
		else {
			if(context instanceof ContentActivity)
			((ContentActivity)context).finishActivity();			
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
