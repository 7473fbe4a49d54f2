/*
 * Receives GCM callbacks and turns pushed messages into status-bar notifications. Registration and
 * unregistration pass the registration id and the device language to the app server through
 * ServerUtilities. Each callback first stores its Context in the static field, because the static
 * generateNotification reads the context from there rather than taking it as a parameter.
 * generateNotification can therefore run only after a callback has set that field. The "action"
 * extra of a message chooses the notification: "open" launches NavDrawerActivity, and "link"
 * launches BrowserActivity with the link. Any other action, or null, posts nothing.
 */
package com.raldebex.marseille;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raldebex.marseille.activity.BrowserActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.utils.ServerUtilities;
import com.raldebex.marseille.utils.Util;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    /**
     * Written at the start of every callback and read by generateNotification, so it holds the
     * context of the most recent callback.
     */
    public static Context context;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        GCMIntentService.context = context;
        Log.i(TAG, "Device registered: regId = " + registrationId);
        ServerUtilities.register(context, registrationId, Util.getLanguage(context));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GCMIntentService.context = context;
        Log.i(TAG, "Device unregistered");
        // The server is told only when GCMRegistrar records that this device was registered there;
        // otherwise the callback only logs.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId, Util.getLanguage(context));
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        GCMIntentService.context = context;
        Log.i(TAG, "Received message");

        // A missing "message", "action" or "link" extra arrives here as null. A null action
        // matches neither branch in generateNotification, because both compare with
        // constant.equals.
        generateNotification(intent.getExtras().getString("message"), intent.getExtras()
                .getString("action"), intent.getExtras().getString("link"));
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        GCMIntentService.context = context;
        Log.i(TAG, "Received deleted messages notification");
        generateNotification("TODO", "TODO", "TODO");
    }

    @Override
    public void onError(Context context, String errorId) {
        GCMIntentService.context = context;
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        GCMIntentService.context = context;
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(String message, String action, String link) {

        // Relies on the static context already set by the calling callback.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Taken once, so either branch stamps its notification with the same time.
        long when = System.currentTimeMillis();

        String appname = context.getString(R.string.app_name);
        Intent notificationIntent = null;

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        // With the constant first, a null action is simply false and no notification is built.
        if ("open".equals(action)) {

            notificationIntent = new Intent(context, NavDrawerActivity.class);
            // If NavDrawerActivity is already in the task, the activities above it are closed and
            // the existing instance receives the intent instead of a new one being created.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // With request code 0 and flags 0, an equal pending intent that already exists is
            // reused as it is.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    0);
            Notification notification = mNotifyBuilder
                    .setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_club))
                    .setSmallIcon(R.drawable.ic_notification).setTicker(appname).setWhen(when)
                    .setAutoCancel(true).setContentTitle(appname).setContentText(message).build();

            // One fixed id per action, so each new "open" message replaces the previous "open"
            // notification instead of stacking.
            notificationManager.notify(72163, notification);

        } else if ("link".equals(action) && link != null) {

            // This branch needs a non-null link. A "link" action without one posts nothing.
            notificationIntent = new Intent(context, BrowserActivity.class);
            notificationIntent.putExtra("link", link);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Pending intents are matched without their extras, so FLAG_UPDATE_CURRENT is needed
            // to put the new link into an existing one. Without it a tap would open the link from
            // an earlier message.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = mNotifyBuilder
                    .setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_club))
                    .setSmallIcon(R.drawable.ic_notification).setTicker(appname).setWhen(when)
                    .setAutoCancel(true).setContentTitle(appname).setContentText(message).build();

            // A different id from the "open" case, so a link notification and an open notification
            // can be shown together.
            notificationManager.notify(72164, notification);
        }

    }

}
