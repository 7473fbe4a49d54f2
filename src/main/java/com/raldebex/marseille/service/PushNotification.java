/*
 * Registers the device for GCM push messages and with the push server. registerPush first checks
 * the device and manifest, then takes one of three paths. With no registration id it starts GCM
 * registration. If the server already knows the device, it refreshes that registration. Otherwise
 * it registers with the server and undoes the GCM registration if that fails. Server calls run on
 * background tasks.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.raldebex.marseille.utils.AsyncTaskNetwork;
import com.raldebex.marseille.utils.ServerUtilities;
import com.raldebex.marseille.utils.StringUtils;
import com.raldebex.marseille.utils.Util;
import com.google.android.gcm.GCMRegistrar;

public class PushNotification {

	private Context mContext;
	
	private SharedPreferences settings;
	
	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * The notif flag is read from the app's private preferences file.
	 */
	public PushNotification(Context applicationContext) {
		this.mContext = applicationContext;
		// Only this app can read the file.
		this.settings = mContext.getSharedPreferences("Marseille RaldeBexPrefsFile", Context.MODE_PRIVATE);
	}

	public void registerPush() {

		// Make sure the device has the proper dependencies.
		StringUtils.checkNotNull(mContext, "http://push.example:7777/gcm", "SERVER_URL");
		StringUtils.checkNotNull(mContext, "YOUR_GCM_SENDER_ID", "SENDER_ID");
		GCMRegistrar.checkDevice(mContext);
		GCMRegistrar.checkManifest(mContext);
		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(mContext);

		if (regId.equals("")) {
			// Registration completes asynchronously, and this path does not contact the server.
			GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
		} else {
			if (GCMRegistrar.isRegisteredOnServer(mContext)) {
				new AsyncTaskNetwork<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// The notif preference defaults to true, so the server is refreshed unless
						// the flag is stored as false.
						if(settings.getBoolean("notif", true)){
							ServerUtilities.register(mContext, regId, Util.getLanguage(mContext));
						}
						return null;
					}
				}.execute();
			} else {
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(mContext, regId, Util.getLanguage(mContext));
						if (!registered) {
							// Dropping the GCM registration sends the next call back to the
							// empty-id path, which starts registration over.
							GCMRegistrar.unregister(mContext);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Clearing the field releases the reference once the task finishes.
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
}
