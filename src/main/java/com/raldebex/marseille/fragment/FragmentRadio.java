/*
 * Lists radio stations from the static RadioList.listRadio and plays one stream at a time through
 * a static MediaPlayer, posting a notification while it plays. A click releases the current
 * player, clears notifications and row indicators, and cancels any pending ExecRadio. It then
 * either just stops, when the tapped station was playing or loading, or marks that station as
 * loading and starts a new ExecRadio. ExecRadio finds the station by its loading flag, prepares
 * and starts the player off the UI thread, then switches the flag to playing and posts the
 * notification. The per-station isEnEcoute and isLoading flags are the state shared between the
 * click handler, the task and the adapter.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.adapters.RadioListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.Radio;
import com.raldebex.marseille.service.RadioList;
import com.raldebex.marseille.utils.AnalyticsUtils;

public class FragmentRadio extends MyContentListFragment {


	/**
	 * Static, so the player and the notification manager outlive any single instance of this
	 * fragment.
	 */
	public static NotificationManager mNotificationManager;
	public static MediaPlayer mp;


	private RadioListAdapter radioListAdapter;

	private Context context;

	private ExecRadio execRadio = null;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cached so the ExecRadio callbacks can reach the activity.
		context = getActivity();

		ActionBar ac = this.getActivity().getActionBar();
		if (ac != null)
			ac.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		this.setHasOptionsMenu(true);

		// The manager is only fetched when stations exist; otherwise it may stay null, which is
		// why each later use checks it.
		if (RadioList.listRadio != null && RadioList.listRadio.size() > 0) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		AnalyticsUtils.getInstance(context).trackPageView("/radios");
		radioListAdapter = new RadioListAdapter(context);
		setListAdapter(radioListAdapter);

	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		// Positions at or beyond the list size are ignored.
		if (RadioList.listRadio != null && RadioList.listRadio.size() > position) {
			try {
				// Each click releases the current player, which stops its stream in any state, clears
				// notifications and cancels any pending load before doing anything else.
				if (mp != null)
					mp.release();
				if (mNotificationManager != null)
					mNotificationManager.cancelAll();

				if (execRadio != null)
					execRadio.cancel(true);

				// Only rows currently laid out are children of the list, so only their sound icon
				// and spinner are cleared here; the adapter refresh in ExecRadio redraws the rows
				// later.
				for (int i = 0; i < this.lv.getChildCount(); i++) {
					ImageView sound = (ImageView) this.lv.getChildAt(i)
							.findViewById(R.id.image_sound);
					sound.setImageDrawable(null);
					((ProgressBar) this.lv.getChildAt(i).findViewById(
							R.id.progressbar_radio)).setVisibility(View.GONE);
				}

				// Tapping the radio already playing or loading only stops it
				if (RadioList.listRadio.get(position).isEnEcoute()
						|| RadioList.listRadio.get(position).isLoading()) {
					// Both branches clear every flag. Only the else branch then sets the tapped
					// station as loading, which is the mark ExecRadio.onPreExecute searches for.
					for (int i = 0; i < RadioList.listRadio.size(); i++) {
						RadioList.listRadio.get(i).setEnEcoute(false);
						RadioList.listRadio.get(i).setLoading(false);
					}
				} else {
					for (int i = 0; i < RadioList.listRadio.size(); i++) {
						RadioList.listRadio.get(i).setEnEcoute(false);
						RadioList.listRadio.get(i).setLoading(false);
					}

					try {
						RadioList.listRadio.get(position).setLoading(true);
						execRadio = new ExecRadio();
						execRadio.execute();
					} catch (Exception e) {
						if (mNotificationManager != null)
							mNotificationManager.cancelAll();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void back() {
		if (context instanceof ContentActivity)
			((ContentActivity) context).finishActivity();
	}

	/**
	 * Loads and starts the marked radio stream off the UI thread, then posts a notification once
	 * preparation succeeds.
	 */
	private class ExecRadio extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The station being started, found by its loading flag; if none is flagged it stays null
		 * and the task does nothing visible.
		 */
		private Radio radioInStreaming;

		@Override
		protected void onPreExecute() {
			try {
				// A new player replaces the static one each time; the click handler released the
				// earlier one.
				mp = new MediaPlayer();

				for (Radio r : RadioList.listRadio) {
					if (r.isLoading()) {
						radioInStreaming = r;
					}
				}
				// With no flagged station the player gets no data source. doInBackground then
				// throws while reading radioInStreaming and returns false.
				if (radioInStreaming != null)
					mp.setDataSource(radioInStreaming.getLien());
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A null station skips all flag, adapter and notification updates.
			if (radioInStreaming != null) {
				radioInStreaming.setLoading(false);
				// A stream that failed to prepare is neither marked as playing nor notified.
				if (!result) {
					radioListAdapter.notifyDataSetChanged();
					return;
				}
				radioInStreaming.setEnEcoute(true);

				CharSequence contentTitle = "Marseille Foot News";
				String tickerText = radioInStreaming.getNom();
				long when = System.currentTimeMillis();
				CharSequence contentText = radioInStreaming.getNom();

				Intent notificationIntent = null;
				// Tapping the notification reopens ContentActivity when that is the host,
				// otherwise NavDrawerActivity, with the action set to "RADIO".
				if (context instanceof ContentActivity)
					notificationIntent = new Intent(context,
							ContentActivity.class);
				else
					notificationIntent = new Intent(context,
							NavDrawerActivity.class);

				notificationIntent.setAction("RADIO");

				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, 0);

				Notification n = new NotificationCompat.Builder(context)
						.setContentIntent(contentIntent)
						.setSmallIcon(R.drawable.icon_club)
						.setTicker(tickerText).setWhen(when)
						.setContentTitle(contentTitle).setContentText(contentText)
						.build();

				// Fixed id 1: a later play replaces this notification, and the cancelAll calls in
				// the click handler remove it.
				mNotificationManager.notify(1, n);

				radioListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Stations are compared by name, so every station sharing the chosen name is
				// flagged as loading and all others are cleared.
				for (int i = 0; i < RadioList.listRadio.size(); i++) {
					if (!RadioList.listRadio.get(i).getNom()
							.equals(radioInStreaming.getNom())) {
						RadioList.listRadio.get(i).setLoading(false);
					} else {
						RadioList.listRadio.get(i).setLoading(true);
					}
				}
				// prepare blocks until the stream is ready, which is why it runs here. Any failure
				// clears notifications and yields false, so onPostExecute only clears the loading
				// flag.
				mp.prepare();
				mp.start();
			} catch (Exception e) {
				e.printStackTrace();
				if (mNotificationManager != null)
					mNotificationManager.cancelAll();
				return false;
			}
			return true;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button goes through back(), which finishes a ContentActivity host.
		case android.R.id.home:
			back();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
		
	}

}
