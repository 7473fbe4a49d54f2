/*
 * Starts NavDrawerActivity without the StandIn rule that PushTest and PollsTest declare. It checks
 * that a failing server shows no alert dialog and that a failed push registration is undone.
 * StandIn.reset runs before each test.
 */
package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.android.gcm.GCMRegistrar;
import com.raldebex.marseille.activity.NavDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start-up alerts and push registration with the servers down.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServerDownTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    @Test
    public void noAlertShowsWhenTheServerIsDown() {
        // setup creates, starts and resumes the activity, which launches its start-up tasks.
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        // The news sync is started after the alerts task (AsyncTask's serial executor): once its
        // error shows, the alerts task is done.
        StandIn.until(() -> activity.getString(R.string.error_synchronize_rss).equals(ShadowToast.getTextOfLatestToast()));
        // The alerts task has finished by now, so a null dialog means none was shown rather than
        // none yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedServerRegistrationUnregistersFromGcm() {
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        // The first start queues a registration with GCM. The server step fails, so the id is kept
        // but not marked registered on the server.
        PushTest.runNextService(context);
        assertFalse(GCMRegistrar.isRegisteredOnServer(context));
        assertFalse(GCMRegistrar.getRegistrationId(context).isEmpty());

        // A second start finds that state and clears the kept id. The service it queues is then
        // run to completion before the final check.
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        StandIn.until(() -> GCMRegistrar.getRegistrationId(context).isEmpty());
        PushTest.runNextService(context);
        assertEquals("", GCMRegistrar.getRegistrationId(context));
    }
}
