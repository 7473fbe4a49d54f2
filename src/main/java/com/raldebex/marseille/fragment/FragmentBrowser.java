/*
 * Shows the link of UpdateRss.currentArticle inside a WebView, with JavaScript, UTF-8 as the
 * default encoding and built-in zoom. Pages load inside the view instead of leaving the app. The
 * refresh action item doubles as a loading indicator: it is turned on when the menu is prepared,
 * when a link is followed and when Refresh is pressed, and turned off when a page finishes. When
 * there is no current article or link, the fragment removes itself straight away.
 */
package com.raldebex.marseille.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldebex.marseille.R;
import com.raldebex.marseille.fragment.content.MyContentFragment;
import com.raldebex.marseille.service.UpdateRss;
import com.raldebex.marseille.utils.AnalyticsUtils;

public class FragmentBrowser extends MyContentFragment {
	private View mContentView;
	private WebView webView;
	private Context context;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout parameters come from the layout file alone.
		mContentView = inflater.inflate(R.layout.fragment_browser, null);

		webView = (WebView) mContentView.findViewById(R.id.webview);
		// L'utilisation du javascript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// Without an article or a link there is nothing to load, so the fragment closes itself and
		// returns before the page, client and zoom are set up.
		if (UpdateRss.currentArticle == null
				|| UpdateRss.currentArticle.getLink() == null) {
			back();
			return mContentView;
		}

		webView.loadUrl(UpdateRss.currentArticle.getLink());
		// Cleared once the article has been loaded, so the widget flag only applies to this one
		// opening.
		UpdateRss.fromWidget = false;
		// Garder la navigation dans la webview
		webView.setWebViewClient(new MyWebViewClient());

		// Ajouter la possibilité de zoomer dans la webview
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = getActivity();

		setHasOptionsMenu(true);

		// Analytics
		AnalyticsUtils.getInstance(context).trackPageView("/browser");
	}

	@Override
	public void back() {
		// Return.
		setRefreshActionItemState(false);
		// Turns the loading indicator off, then removes this fragment and pops the back stack
		// inside the same activity.
		FragmentTransaction fragmentTransaction = getActivity()
				.getFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.remove(this);
		getActivity().getFragmentManager().popBackStack();
		fragmentTransaction.commit();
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
		// Turns the indicator on while the first page loads; onPageFinished turns it off again.
		setRefreshActionItemState(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			break;
		case R.id.menu_refresh:
			// Reloads the article link again instead of the page currently shown, so any
			// navigation made inside the view is lost.
			setRefreshActionItemState(true);
			// Reload the page.
			webView.loadUrl(UpdateRss.currentArticle.getLink().toString());
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Returns false for the two handled items as well; only the default case passes the item
		// on to the parent.
		return false;
	}

	/**
	 * Gére les différentes intéractions avec la webview
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in this same view and returning true keeps link navigation inside
			// the app, and turns the indicator on until the page finishes.
			setRefreshActionItemState(true);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs when any page finishes, including the first one, and clears the indicator set
			// by the menu or by a link.
			setRefreshActionItemState(false);
		}
	}

}
