package com.raldebex.marseille.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registration of the device's push id on the push server.
 */
public class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    /** Base URL of the push server **/
    public static final String SERVER_URL = "http://push.example:7777/gcm";

    /**
     * Registers the device on the push server.
     * @return true when the server accepted it (HTTP 200), false otherwise
     */
    public static boolean register(Context context, String regId, String language) {
        Log.i(TAG, "Registering device (regId = " + regId + ")");
        try {
            // Only a 200 marks the device registered; another status or an IOException returns
            // false and leaves the mark unchanged.
            if (post(SERVER_URL + "/register", regId, language) == 200) {
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to register on the push server", e);
        }
        return false;
    }

    /**
     * Unregisters the device from the push server; once the server has accepted it,
     * the device is no longer marked as registered on the server.
     */
    public static void unregister(Context context, String regId, String language) {
        Log.i(TAG, "Unregistering device (regId = " + regId + ")");
        try {
            // On failure the device stays marked as registered on the server.
            if (post(SERVER_URL + "/unregister", regId, language) == 200) {
                GCMRegistrar.setRegisteredOnServer(context, false);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to unregister from the push server", e);
        }
    }

    /* POSTs the form fields regId and language to the url and gives the HTTP status */
    private static int post(String endpoint, String regId, String language) throws IOException {
        // A null regId or language throws NullPointerException, which propagates out of register
        // and unregister.
        byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")
                + "&language=" + URLEncoder.encode(language, "UTF-8")).getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Sends the exact body length instead of chunking; it must match the bytes written
            // below.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            return conn.getResponseCode();
        } finally {
            // disconnect runs even when writing or reading the response fails.
            conn.disconnect();
        }
    }
}
