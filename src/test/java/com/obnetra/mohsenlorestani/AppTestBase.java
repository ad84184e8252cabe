/*
 * Base for app tests that run activities under Robolectric against a real BackendServer reading a
 * temporary folder. startBackend creates data/files and data/media, starts the server on a port
 * the system picks, points cloud.base.url at it and clears both singletons so new ones use that
 * address; stopBackend undoes this. Subclasses add catalogue entries with song, open the list with
 * openList, and use runDownloads, idle and waitFor to let services, the main looper and network
 * threads progress.
 */
package com.obnetra.mohsenlorestani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.cloudassistance.CloudAuthentication;
import com.example.cloudassistance.CloudConnection;
import com.example.cloudassistance.ConenctionUtils.DownloadService;
import com.pandora.Pandora;
import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app against the backend stand-in, started on a free port over a data folder of the test's
 * own, with the client's setting cloud.base.url pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Deletes the data folder after each test, so catalogues do not carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected File data;
    private HttpServer server;

    @Before
    public void startBackend() throws IOException {
        app = RuntimeEnvironment.getApplication();
        data = folder.newFolder("data");
        new File(data, "files").mkdirs();
        new File(data, "media").mkdirs();
        // Port 0 lets the system choose a free port; the chosen one is read back on the next line.
        server = new BackendServer(data.toPath()).start(0);
        // The trailing slash is needed by Retrofit's baseUrl.
        System.setProperty("cloud.base.url", "http://localhost:" + server.getAddress().getPort() + "/");
        setStatic(CloudConnection.class, "instance", null);
        setStatic(CloudAuthentication.class, "instance", null);
        // Every media source reports a 3000 ms duration and no preparation delay, so players
        // prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stopBackend() {
        server.stop(0);
        System.clearProperty("cloud.base.url");
        // splashCode is static, so without this reset a value set by one test would carry into the
        // next.
        Pandora.splashCode = 0;
    }

    static void setStatic(Class<?> type, String field, Object value) {
        org.robolectric.util.ReflectionHelpers.setStaticField(type, field, value);
    }

    /** One catalogue entry of the backend: files/ID.properties and its song and thumbnail. */
    protected void song(String id, String title, int status) throws IOException {
        File entry = new File(data, "files/" + id + ".properties");
        // The file= and thumbnail= names match the two media files written below; status is
        // written as given.
        Files.write(entry.toPath(), ("title=" + title + "\ndescription=about " + title + "\nfile=song" + id
                + ".wav\nthumbnail=thumb" + id + ".png\nstatus=" + status + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "media/song" + id + ".wav").toPath(), new byte[3000]);
        Files.write(new File(data, "media/thumb" + id + ".png").toPath(), new byte[]{1, 2, 3});
    }

    protected MyList openList() {
        MyList list = Robolectric.buildActivity(MyList.class).setup().get();
        // Waits for both the loaded list and one laid-out row per item, since the data arrives
        // asynchronously and the layout comes after it.
        waitFor(() -> !list.Collections.isEmpty() && rows(list).getChildCount() == list.Collections.size());
        return list;
    }

    protected static RecyclerView rows(Activity activity) {
        return activity.findViewById(R.id.mylist);
    }

    protected static View row(Activity activity, int position) {
        return rows(activity).getChildAt(position);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the services the app started, as Android would, and delivers their broadcasts. */
    protected void runDownloads() {
        Intent intent;
        // Keeps going until no service is left, including services started while earlier ones ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        }
        // Delivers the broadcasts the services queued on the main looper.
        idle();
    }

    protected static void idle() {
        // idleFor also moves the looper clock ahead 50 ms, running delayed posts that fall due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main looper and the network work until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Unlike a bare loop, a condition that never holds fails the test here.
                throw new AssertionError("condition not met in 10 s");
            }
            idle();
            try {
                // Gives the server and network threads time to work between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
