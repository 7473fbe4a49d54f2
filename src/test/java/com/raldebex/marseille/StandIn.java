package com.raldebex.marseille;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidquery.callback.AbstractAjaxCallback;
import com.raldebex.marseille.fragment.FragmentRadio;
import com.raldebex.marseille.service.Notification;
import com.raldebex.marseille.service.UpdateCommunity;
import com.raldebex.marseille.service.UpdateMatch;
import com.raldebex.marseille.service.UpdatePollComments;
import com.raldebex.marseille.service.UpdatePolls;
import com.raldebex.marseille.service.UpdateRss;
import com.raldebex.marseille.service.UpdateTable;
import com.raldebex.marseille.service.UpdateTwitter;
import com.raldebex.marseille.service.UpdateVideo;
import com.raldebex.marseille.widget.RssReaderWidget;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Test helpers: the stand-in server of stubs/server run as its own process for a test class (as a
 * ClassRule), waits on the main looper, and the reset of the static state the app keeps.
 */
public class StandIn extends ExternalResource {

    /**
     * Set by before() and used by after(); JUnit only runs after() once before() has returned.
     */
    private Process process;

    @Override
    protected void before() throws Exception {
        // Starts the test JVM's own java in source-file mode, with paths relative to the working
        // directory. Merging stderr into stdout lets one reader consume both.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StubServer.java", "stubs/data", "target/stub/server.p12")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // readLine gives null once the server's output ends, for example when it exits because a
        // port cannot be bound.
        while ((line = out.readLine()) != null && !line.startsWith("StubServer ready")) {
            System.out.println(line);
        }
        // Output ended before the ready line, so the server has died.
        if (line == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
        // The server prints a line for every request. If nobody read the pipe it would fill, block
        // the server's println and stall its request threads. The thread is a daemon so it never
        // keeps the test JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    protected void after() {
        // Waiting for exit frees ports 443, 80 and 7777 before the next test class starts its own
        // server.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to JUnit instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds, failing after 15 seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks already posted to the main looper, which is where results from
            // background HTTP threads arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that first holds at
            // the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // Gives worker threads time to finish their network calls before the next idle
                // pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Forgets what the app and AQuery keep in static fields, as a new process would. */
    public static void reset() throws Exception {
        UpdateRss.init();
        UpdateRss.currentArticle = null;
        UpdateRss.currentPosition = 0;
        UpdateCommunity.listCommunity = null;
        UpdateCommunity.lastUpdate = null;
        UpdatePolls.listPoll = null;
        UpdatePolls.lastUpdate = null;
        UpdatePollComments.commentsByPoll.clear();
        UpdatePollComments.lastUpdate = null;
        UpdateMatch.lastUpdate = null;
        UpdateMatch.currentMatch = null;
        // These two fields are reached through reflection because this code cannot assign them
        // directly. A renamed field makes getDeclaredField throw NoSuchFieldException.
        for (String list : new String[] {"listResults", "listFixtures"}) {
            java.lang.reflect.Field field = UpdateMatch.class.getDeclaredField(list);
            field.setAccessible(true);
            field.set(null, null);
        }
        UpdateTable.listTable = null;
        UpdateTable.lastUpdate = null;
        UpdateTwitter.listTweets = null;
        UpdateTwitter.lastUpdate = null;
        UpdateVideo.currentVideo = null;
        FragmentRadio.mp = null;
        AbstractAjaxCallback.cancel();
        Notification.listAlerts = null;
        RssReaderWidget.cursor = 0;
        RssReaderWidget.remoteViews = null;
    }
}
