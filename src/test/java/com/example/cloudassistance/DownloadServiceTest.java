/*
 * Checks where each CloudConnection download call saves its file and what the final broadcast and
 * notification report. A CloudConnection call only starts DownloadService; run() takes that
 * started intent, runs the service's handleIntent synchronously on the test thread and returns the
 * newest broadcast. The server answers by path, not from a queue: 404 for any path containing
 * "missing", otherwise 3000 zero bytes, and serving busy.wav also starts a second download.
 */
package com.example.cloudassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.example.cloudassistance.ConenctionUtils.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Every download form of CloudConnection, run through DownloadService as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    final MockWebServer server = new MockWebServer();
    Application app;
    CloudConnection cloud;
    File folder;
    File downloads;

    @Before
    public void setUp() throws IOException {
        // The dispatcher runs on the server's thread while busy.wav's download waits for its
        // answer, so the later download is requested in the middle of another one.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("busy.wav")) {
                    // The second request gives its own name and asks for internal storage, unlike
                    // busy.wav's folder.
                    cloud.downloadFileToInternalStorage(url("later.wav"), "later");
                }
                return request.getPath().contains("missing") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(new byte[3000]));
            }
        });
        server.start();
        // Set before getInstance, which builds the services from this address.
        System.setProperty("cloud.base.url", server.url("/").toString());
        ReflectionHelpers.setStaticField(CloudConnection.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Grants write access to external storage, for the downloads into the public Downloads
        // folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cloud = CloudConnection.getInstance(app);
        // A caller-chosen folder, made under the cache directory.
        folder = new File(app.getCacheDir(), "chosen");
        folder.mkdirs();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        System.clearProperty("cloud.base.url");
    }

    String url(String name) {
        return server.url("/media/" + name).toString();
    }

    /** Runs the started service; returns its broadcast. */
    Intent run() {
        // getNextStartedService hands out each started intent once, oldest first; broadcasts pile
        // up across runs, so the last one belongs to this run.
        Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    static void assertSingle(Intent result, File file) {
        assertEquals("DEFUALT_DOWNLOAD_FILE_RECEIVER", result.getAction());
        assertTrue(result.getBooleanExtra(CloudConnection.DOWNLOAD_SINGLE_FILE_COMPLETED, false));
        assertEquals(file.getName(), result.getStringExtra(CloudConnection.DOWNLOAD_FILE_NAME_KEY));
        // 3000 bytes is reported in whole kilobytes: 3000/1024 is 2.93, shown as 2.
        assertEquals("2  KB", result.getStringExtra(CloudConnection.DOWNLOAD_FILE_SIZE_KEY));
        assertEquals(3000, file.length());
    }

    static void assertList(Intent result, File... files) {
        assertEquals("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER", result.getAction());
        assertTrue(result.getBooleanExtra(CloudConnection.DOWNLOAD_LIST_COMPLETED, false));
        // Names come back in the order the links were given.
        assertEquals(Arrays.asList("a.wav", "b.wav"), result.getStringArrayListExtra(CloudConnection.DOWNLOAD_LIST_FILES_NAMES_KEY));
        // The total is twice the 2 KB per file, not 6000 bytes converted (5.86).
        assertEquals("4  KB", result.getStringExtra(CloudConnection.DOWNLOAD_LIST_FILES_SIZE_KEY));
        for (File file : files) {
            assertEquals(3000, file.length());
        }
    }

    String notice() {
        // Reads the text of the notification posted under id 0.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void downloadsIntoInternalStorageThenIntoAGivenFolder() {
        cloud.downloadFileToInternalStorage(url("one.wav"));
        // Without a name, the file is named after the link's last path segment.
        assertSingle(run(), new File(app.getFilesDir(), "one.wav"));
        assertEquals("File Downloaded", notice());
        cloud.downloadFileToInternalStorage(url("two.wav"), "named");
        // With a name, the link's extension is appended: "named" becomes named.wav.
        assertSingle(run(), new File(app.getFilesDir(), "named.wav"));
        cloud.downloadFileToInternalStorage(Arrays.asList(url("a.wav"), url("b.wav")));
        assertList(run(), new File(app.getFilesDir(), "a.wav"), new File(app.getFilesDir(), "b.wav"));
        cloud.downloadFileFromCloudByURL(url("three.wav"), folder);
        assertSingle(run(), new File(folder, "three.wav"));
    }

    @Test
    public void eachDownloadGoesWhereItsOwnCallerSays() {
        cloud.downloadFileFromCloudByURL(url("three.wav"), folder, "named");
        assertSingle(run(), new File(folder, "named.wav"));
        cloud.downloadFileFromCloudByURL(url("one.wav"));
        // With no folder, downloadFileFromCloudByURL saves into the public Downloads folder.
        assertSingle(run(), new File(downloads, "one.wav"));
        cloud.downloadFileFromCloudByURL(url("two.wav"), folder);
        assertSingle(run(), new File(folder, "two.wav"));
        cloud.downloadListOfFilesFromCloudByURL(Arrays.asList(url("a.wav"), url("b.wav")));
        assertList(run(), new File(downloads, "a.wav"), new File(downloads, "b.wav"));
        cloud.downloadListOfFilesFromCloudByURL(Arrays.asList(url("a.wav"), url("b.wav")), folder);
        assertList(run(), new File(folder, "a.wav"), new File(folder, "b.wav"));
    }

    @Test
    public void aNamedDownloadOfALinkWithoutExtensionIsSavedUnderTheName() {
        cloud.downloadFileToInternalStorage(url("song"), "named");
        // The link "song" has no extension, so the file is named exactly "named".
        assertSingle(run(), new File(app.getFilesDir(), "named"));
        cloud.downloadFileFromCloudByURL(url("song"), folder, "named");
        assertSingle(run(), new File(folder, "named"));
    }

    @Test
    public void aRequestMadeWhileAnotherDownloadsKeepsItsOwnFlags() {
        cloud.downloadFileFromCloudByURL(url("busy.wav"), folder);
        // The first run serves busy.wav and so also starts later.wav's service.
        assertSingle(run(), new File(folder, "busy.wav"));
        // The second run takes that start; later.wav lands in internal storage, so busy.wav's
        // folder did not carry over to it.
        assertSingle(run(), new File(app.getFilesDir(), "later.wav"));
    }

    @Test
    public void aRefusedFileIsReportedAsFailed() {
        cloud.downloadFileToInternalStorage(url("missing.wav"));
        Intent result = run();
        // Default true, so a missing extra also fails the check.
        assertFalse(result.getBooleanExtra(CloudConnection.DOWNLOAD_SINGLE_FILE_COMPLETED, true));
        // No partial file is left behind for a refused download.
        assertFalse(new File(app.getFilesDir(), "missing.wav").exists());
        assertEquals("Download Failed!!!", notice());
    }
}
