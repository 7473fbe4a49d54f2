package com.raldebex.marseille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raldebex.marseille.service.UpdateCommunity;
import com.raldebex.marseille.service.UpdateMatch;
import com.raldebex.marseille.service.UpdateRss;
import com.raldebex.marseille.service.UpdateUser;
import com.raldebex.marseille.utils.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The syncs reach the stand-in server, and what the app posts is served back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @ClassRule
    public static StandIn server = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    @Test
    public void newsCalendarAndForumSyncsReachTheServer() throws Exception {
        UpdateRss.synchronization(context);
        assertFalse(UpdateRss.getRssList().isEmpty());
        UpdateMatch.synchronization(context);
        assertFalse(UpdateMatch.getResults().isEmpty());
        assertFalse(UpdateMatch.getFixtures().isEmpty());
        UpdateCommunity.synchronization(context);
        assertFalse(UpdateCommunity.listCommunity.isEmpty());
    }

    @Test
    public void aPostedForumMessageComesBackWithTheNextSync() throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(
                "https://forum-server.example/_ah/login?continue=x&auth=token-servertest").openConnection();
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        Util.getSharedPreferences(context).edit().putString("authCookie", cookie).commit();
        assertEquals("ok", UpdateUser.addUser(context, "Testeur"));

        assertEquals("", UpdateCommunity.addCommunity(context, "Allez l'OM !", null, "device-1"));
        UpdateCommunity.synchronization(context);
        assertEquals("Allez l'OM !", UpdateCommunity.listCommunity.get(0).getMessage());
        assertEquals("Testeur", UpdateCommunity.listCommunity.get(0).getUser());
        assertTrue(UpdateCommunity.listCommunity.size() > 1);
    }
}
