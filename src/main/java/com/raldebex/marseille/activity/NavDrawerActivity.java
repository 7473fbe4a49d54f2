/*
 * Acts as the launcher. On creation it loads the radio list, registers for push, requests the bet
 * XML (answered in betXml) and fetches server alerts in the background, showing each one as a
 * dialog. showSection swaps the content for the section an intent's action names; it runs from
 * onPostCreate and from onNewIntent. Back first walks the history of an embedded web page before
 * leaving.
 */
package com.raldebex.marseille.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.raldebex.marseille.R;
import com.raldebex.marseille.fragment.content.MyContentFragment;
import com.raldebex.marseille.models.Alert;
import com.raldebex.marseille.service.Notification;
import com.raldebex.marseille.service.PushNotification;
import com.raldebex.marseille.service.RadioList;
import com.raldebex.marseille.service.ServiceManager;
import com.raldebex.marseille.utils.AsyncTaskNetwork;
import com.raldebex.marseille.utils.Util;
import com.raldebex.marseille.widget.RssReaderWidget;

/**
 * The launcher: the section menu beside the content of the chosen section.
 */
public class NavDrawerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		RadioList.init(this);
		new PushNotification(getApplicationContext()).registerPush();
		// The answer arrives asynchronously in betXml.
		ServiceManager.betXmlService(this);
		// Notification.getAlerts runs off the UI thread; the dialogs are built afterwards in
		// onPostExecute.
		new GetAlerts().execute();
	}

	/**
	 * Runs after the menu has shown the news, so that the section the intent asks for wins.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		showSection(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showSection(intent);
	}

	private void showSection(Intent intent) {
		int titleId;
		// A ranking intent from the widget opens section 2 and "RADIO" opens section 6; any other
		// action, such as a plain launch, leaves the content unchanged.
		if (RssReaderWidget.RANKING_RECEIVER.equals(intent.getAction())) {
			titleId = 2;
		} else if ("RADIO".equals(intent.getAction())) {
			titleId = 6;
		} else {
			return;
		}
		// No back stack entry is added, so Back leaves the activity instead of returning to the
		// previous section.
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, ContentActivity.getSection(this, titleId)).commit();
	}

	/**
	 * A web page (pronostics, privacy policy) goes back in its history through its fragment's back().
	 */
	@Override
	public void onBackPressed() {
		// A missing fragment or fragment view gives null, and the default back handling applies.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
		View page = fragment == null || fragment.getView() == null ? null
				: fragment.getView().findViewById(R.id.webViewWeAreProno);
		// Only a fragment holding R.id.webViewWeAreProno is cast, so any such fragment must extend
		// MyContentFragment.
		if (page != null && ((WebView) page).canGoBack()) {
			((MyContentFragment) fragment).back();
		} else {
			super.onBackPressed();
		}
	}

	public void setProgress(Boolean refreshing) {
		// refreshing is unboxed by the ternary, so it must not be null.
		findViewById(R.id.progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called by AQuery with the answer of ServiceManager.betXmlService.
	 */
	public void betXml(String url, XmlDom xml, AjaxStatus status) {
		// A failed request gives null xml and leaves the stored link as it was; otherwise the
		// "link" element's text is stored under "linkBet".
		if (xml != null) {
			Util.getSharedPreferences(this).edit().putString("linkBet", xml.text("link")).commit();
		}
	}

	/**
	 * Shows each alert of the server, its link opened on demand.
	 */
	private class GetAlerts extends AsyncTaskNetwork<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Notification.getAlerts(NavDrawerActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reads the list that getAlerts filled; each alert opens its own dialog, so several
			// alerts stack up on screen.
			for (final Alert alert : Notification.listAlerts) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NavDrawerActivity.this);
				builder.setTitle(R.string.app_name).setMessage(alert.getMessage());
				// An alert with no URL gets only the Cancel button.
				if (alert.getUrl() != null) {
					builder.setPositiveButton(R.string.open_link, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(NavDrawerActivity.this, BrowserActivity.class);
							intent.putExtra("link", alert.getUrl());
							startActivity(intent);
						}
					});
				}
				builder.setNegativeButton(android.R.string.cancel, null).show();
			}
		}
	}
}
