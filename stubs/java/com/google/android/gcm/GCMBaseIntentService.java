// Stand-in for Google's com.google.android.gcm.GCMBaseIntentService: an IntentService that hands
// registration, message and error intents on to the subclass's on* callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /** The sender ids are accepted for the callers' sake; the stand-in has no sender to check. */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returns whether the registration should be retried; true by default. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (error != null) {
                // Every error goes to onError here. The library sends SERVICE_NOT_AVAILABLE to
                // onRecoverableError and retries it with backoff.
                onError(context, error);
            }
        } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String messageType = intent.getStringExtra(GCMRegistrar.EXTRA_SPECIAL_MESSAGE);
            if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(messageType)) {
                onDeletedMessages(context, totalDeleted(intent));
            } else {
                onMessage(context, intent);
            }
        }
    }

    /** Reads "total_deleted", sent as a string by the push service (an int extra is accepted too). */
    private static int totalDeleted(Intent intent) {
        String value = intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED);
        if (value == null) {
            return intent.getIntExtra(GCMRegistrar.EXTRA_TOTAL_DELETED, 0);
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
