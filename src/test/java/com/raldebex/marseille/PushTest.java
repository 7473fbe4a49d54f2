/*
 * Checks push registration and push message handling in GCMIntentService, and the start-up alerts,
 * against one StandIn server for the whole class. The server is reset before each test.
 * runNextService runs the service intent the app queued until the service stops for it.
 * pushServerState reads the push server's recorded state as text, which tests search for
 * registration lines. PushServerDownTest reuses runNextService.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.raldebex.marseille.activity.BrowserActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.raldebex.marseille.utils.Util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push registration from the start of the app, push messages and the start-up alerts, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @ClassRule
    public static StandIn server = new StandIn();

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    /** Runs the service intent the app (or GCM) started, as the system would, until it is handled. */
    static void runNextService(Context context) {
        // getNextStartedService pops the oldest recorded service intent, so each call handles the
        // next one in order.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create();
        service.startCommand(0, 1);
        // The service is taken as done with the intent once it calls stopSelf with start id 1.
        StandIn.until(() -> shadowOf(service.get()).getStopSelfId() == 1);
    }

    static String pushServerState() throws Exception {
        // The state comes back over HTTP as UTF-8 text.
        try (InputStream in = new URL("http://push.example:7777/stub/state").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void startRegistersANewIdOnThePushServerAndUnregisteringReachesIt() throws Exception {
        // The fr qualifier makes the registration line carry language fra; without it the later
        // test expects eng.
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        runNextService(context);
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
        String regId = GCMRegistrar.getRegistrationId(context);
        assertTrue(pushServerState().contains("registration " + regId + " language fra"));

        // Unregistering queues another service intent, which the next line runs so the server sees
        // the removal.
        GCMRegistrar.unregister(context);
        runNextService(context);
        assertFalse(GCMRegistrar.isRegisteredOnServer(context));
        assertFalse(pushServerState().contains(regId));
    }

    @Test
    public void aLaterStartSendsTheKeptIdAgainOnlyWhenNotifIsOn() throws Exception {
        // Registers with GCM directly and discards the queued service intent, so the id is kept
        // and marked as registered without contacting the push server.
        GCMRegistrar.register(context);
        shadowOf(context).getNextStartedService();
        GCMRegistrar.setRegisteredOnServer(context, true);
        String regId = GCMRegistrar.getRegistrationId(context);

        // The push task runs before the alerts task (AsyncTask's serial executor): once the alert
        // shows, the push task is done.
        Util.getSharedPreferences(context).edit().putBoolean("notif", false).commit();
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(pushServerState().contains(regId));

        Util.getSharedPreferences(context).edit().putBoolean("notif", true).commit();
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        // pushServerState throws a checked exception that the condition lambda cannot; it is
        // rethrown as an AssertionError so a failure still ends the test.
        StandIn.until(() -> {
            try {
                return pushServerState().contains("registration " + regId + " language eng");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void pushMessagesPostNotificationsThatOpenTheAppOrTheLink() throws Exception {
        // One service receives all three messages with start ids 1 to 3. The wait below ends when
        // it stops for id 3, the last.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
        String[][] messages = {{"Ce soir", "other", null}, {"But de l'OM !", "open", null},
                {"Le résumé", "link", "https://www.gazette-velodrome.example/resume"}};
        for (int i = 0; i < messages.length; i++) {
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("message", messages[i][0]).putExtra("action", messages[i][1])
                    .putExtra("link", messages[i][2]);
            service.withIntent(message).startCommand(0, i + 1);
        }
        StandIn.until(() -> shadowOf(service.get()).getStopSelfId() == messages.length);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three messages give two notifications: the message with action other posts none.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        android.app.Notification open = shadowOf(manager).getNotification(72163);
        assertEquals("But de l'OM !", shadowOf(open).getContentText());
        // Sending the notification's content intent records the activity it starts, here
        // NavDrawerActivity.
        open.contentIntent.send();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(NavDrawerActivity.class.getName(), started.getComponent().getClassName());

        android.app.Notification link = shadowOf(manager).getNotification(72164);
        assertEquals("Le résumé", shadowOf(link).getContentText());
        // The link notification starts BrowserActivity with the message's link as the link extra.
        link.contentIntent.send();
        started = shadowOf(context).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(messages[2][2], started.getStringExtra("link"));
    }

    @Test
    public void startShowsTheAlertsAndTheirLinkOpensOnDemand() {
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        // The alert comes from a background task, so the test waits for it to exist before reading
        // it.
        StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OM - PSG dimanche à 20h45 : suivez le match en direct dans l'application !",
                shadowOf(alert).getMessage().toString());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.gazette-velodrome.example/om-psg-direct", started.getStringExtra("link"));
        // Building BrowserActivity from the captured intent shows that it loads the link extra
        // into the WebView set as its content view.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        assertEquals("https://www.gazette-velodrome.example/om-psg-direct",
                shadowOf((WebView) shadowOf(browser).getContentView()).getLastLoadedUrl());
    }
}
