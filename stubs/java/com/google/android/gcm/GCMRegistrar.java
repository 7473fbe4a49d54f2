// Stand-in for Google's com.google.android.gcm.GCMRegistrar (the push service is not reachable):
// the registration id and the "registered on server" flag are kept in the app's own private
// preferences, and register/unregister hand the result to the app's GCMIntentService the way the
// real service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String PROPERTY_ON_SERVER = "onServer";

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";

    private GCMRegistrar() {
    }

    /** Nothing to check: the stand-in works on any device. */
    public static void checkDevice(Context context) {
    }

    /** Verifies nothing. */
    public static void checkManifest(Context context) {
    }

    /** Makes a new registration id, stores it and hands it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        context.startService(serviceIntent(context).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /** Clears the stored registration id and tells the app's GCMIntentService which id was dropped. */
    public static void unregister(Context context) {
        String oldId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        context.startService(serviceIntent(context).putExtra(EXTRA_UNREGISTERED, oldId));
    }

    /** Returns the stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static Intent serviceIntent(Context context) {
        return new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
