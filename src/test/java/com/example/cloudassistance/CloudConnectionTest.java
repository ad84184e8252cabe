/*
 * Checks CloudConnection's file list and collection calls against a MockWebServer that answers
 * queued responses one per request, in order. Each test queues answers, calls CloudConnection,
 * then turns the main looper in awaitAnswer until a listener has filled a field, because Retrofit
 * posts callbacks to the main thread. Afterwards takeRequest hands back the sent requests in
 * order: for a 406 case that is the refused request, the authentication, then the repeat.
 */
package com.example.cloudassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.example.cloudassistance.ConenctionUtils.GetDataCompleteListener;
import com.example.cloudassistance.ConenctionUtils.GetFilesCompleteListener;
import com.example.cloudassistance.model.Collection;
import com.example.cloudassistance.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * CloudConnection's list and data calls as an app makes them, against a server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConnectionTest {
    /**
     * The first file has Status 1 and the second Status 0, so only the second should come back
     * deleted; MaxPages 3 and SystemDate D1 become the page count and the stored marker.
     */
    private static final String TWO_FILES = "{\"Files\":[{\"FileId\":\"1\",\"Title\":\"a\",\"DownloadLink\":\"l1\",\"Status\":1},"
            + "{\"FileId\":\"2\",\"Title\":\"b\",\"Status\":0}],\"ErrorList\":\"body error\",\"MaxPages\":3,\"SystemDate\":\"D1\"}";

    final MockWebServer server = new MockWebServer();
    Application app;
    CloudConnection cloud;

    /**
     * awaitAnswer stops once any of files, rows or error is non-null, so a test making a second
     * call resets them first.
     */
    List<File> files;
    String error;
    int pages;
    final GetFilesCompleteListener filesListener = new GetFilesCompleteListener() {
        @Override
        public void onGetFilesComplete(List<File> fileList, String errorMessage, int maxPage) {
            files = fileList;
            error = errorMessage;
            pages = maxPage;
        }
    };

    List<Collection> rows;
    /**
     * onFail writes the same error field as the file listener, so collection failures such as "No
     * New Data" are read through error.
     */
    final GetDataCompleteListener dataListener = new GetDataCompleteListener() {
        @Override
        public void onSuccess(List<Collection> Selections) {
            rows = Selections;
        }

        @Override
        public void onFail(String message) {
            error = message;
        }
    };

    @Before
    public void setUp() throws IOException {
        server.start();
        // url("/") ends in a slash, which Retrofit's baseUrl requires for relative paths such as
        // api/Core/GetFiles.
        System.setProperty("cloud.base.url", server.url("/").toString());
        // Both singletons are cleared so getInstance below builds new objects after the address is
        // set, not ones kept from an earlier test's server.
        ReflectionHelpers.setStaticField(CloudConnection.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudAuthentication.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // The session key is stored Base64-encoded; the header assertions expect the decoded
        // "session-1".
        prefs("cloudsp").edit().putString("akey", "app-key").putString("skey", base64("session-1")).commit();
        cloud = CloudConnection.getInstance(app);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        System.clearProperty("cloud.base.url");
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String base64(String text) {
        // Base64.DEFAULT ends the text with a line break, which is why the queued SessionKey
        // answers call trim before putting it inside a JSON string.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    void enqueue(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    void awaitAnswer() {
        // After 10 s the loop just returns; the following assertions then fail on the null fields.
        long end = System.currentTimeMillis() + 10000;
        while (files == null && rows == null && error == null && System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main looper; yield gives the OkHttp threads time to
            // finish the request.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    @Test
    public void listsFilesWithTheStoredKeysAndKeepsTheDateMarker() throws Exception {
        enqueue(200, TWO_FILES);
        cloud.getFilesFromCloud(1, 2, filesListener);
        awaitAnswer();

        assertEquals(2, files.size());
        assertEquals("l1", files.get(0).getDownloadLink());
        assertFalse(files.get(0).isDeleted());
        assertTrue(files.get(1).isDeleted());
        // Without a progress dialog the listener gets "" even though the body carries "body
        // error".
        assertEquals("", error);
        assertEquals(3, pages);
        // The answer's SystemDate D1 is stored as the marker for the next request for new files.
        assertEquals("D1", prefs("cloudspindex").getString("lastDate", ""));
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/Core/GetFiles", request.getPath());
        assertEquals("app-key", request.getHeader("akey"));
        assertEquals("session-1", request.getHeader("skey"));
        // Relies on Gson writing fields in declaration order, PageIndex before PageCount.
        assertTrue(request.getBody().readUtf8().contains("\"PageIndex\":1,\"PageCount\":2"));
    }

    @Test
    public void listsFilesUnderAProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(app);
        enqueue(200, TWO_FILES);
        cloud.getFilesFromCloud(0, 0, filesListener, dialog);
        // The dialog is shown synchronously, before any answer has arrived.
        assertTrue(dialog.isShowing());
        awaitAnswer();

        assertEquals(2, files.size());
        // With a dialog the body's error text reaches the listener instead of "".
        assertEquals("body error", error);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRefusedListUnderAProgressDialogAuthenticatesAgainThenClosesIt() throws Exception {
        ProgressDialog dialog = new ProgressDialog(app);
        enqueue(406, "");
        enqueue(200, "{\"SessionKey\":\"" + base64("session-2").trim() + "\"}");
        // Answers in order: refusal, new session key, then 500 for the repeated list request.
        enqueue(500, "");
        cloud.getFilesFromCloud(0, 0, filesListener, dialog);
        awaitAnswer();

        // A failing repeat still reports this message and still closes the dialog.
        assertEquals("do Authentication again failed", error);
        assertFalse(dialog.isShowing());
        server.takeRequest();
        server.takeRequest();
        // The third request is the repeat, and it carries the new key decoded from the
        // authentication answer.
        assertEquals("session-2", server.takeRequest().getHeader("skey"));
    }

    @Test
    public void a406AuthenticatesAgainAndRepeatsTheRequest() throws Exception {
        enqueue(406, "");
        enqueue(200, "{\"SessionKey\":\"" + base64("session-2").trim() + "\"}");
        enqueue(200, TWO_FILES);
        cloud.getFilesFromCloud(0, 0, filesListener);
        awaitAnswer();

        assertEquals(2, files.size());
        server.takeRequest();
        RecordedRequest auth = server.takeRequest();
        // The middle request is the authentication, sent with the stored app key.
        assertEquals("/api/Core/Authenticate", auth.getPath());
        assertEquals("app-key", auth.getHeader("akey"));
        assertEquals("session-2", server.takeRequest().getHeader("skey"));
    }

    @Test
    public void newFilesSendTheLastDateAlsoAfterA406() throws Exception {
        // Marker from an earlier run; both the first request and the repeat must send it.
        prefs("cloudspindex").edit().putString("lastDate", "D0").commit();
        enqueue(406, "");
        enqueue(200, "{\"SessionKey\":\"" + base64("session-2").trim() + "\"}");
        enqueue(200, "{\"Files\":[],\"MaxPages\":1,\"SystemDate\":\"D1\"}");
        cloud.getNewFilesFromCloud(0, 0, filesListener);
        awaitAnswer();

        assertEquals(0, files.size());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"LastDate\":\"D0\""));
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"LastDate\":\"D0\""));
        // SystemDate D1 is not stored because the page held no files.
        assertEquals("an empty page keeps the marker", "D0", prefs("cloudspindex").getString("lastDate", ""));
    }

    @Test
    public void failuresReachTheListener() throws IOException {
        // A 500 with no 406 before it: no authentication is queued, and the listener gets this
        // message and an empty list rather than null.
        enqueue(500, "");
        cloud.getFilesFromCloud(0, 0, filesListener);
        awaitAnswer();
        assertEquals("do Authentication again failed", error);
        assertEquals(0, files.size());

        files = null;
        error = null;
        // With the server gone no HTTP answer comes back, so the failure path runs; its message
        // here has nothing appended.
        server.shutdown();
        cloud.getFilesFromCloud(0, 0, filesListener);
        awaitAnswer();
        assertEquals("Unexpected Error!!! Try Later...", error);
    }

    @Test
    public void collectionRowsAndTheirMarkers() throws Exception {
        // Status 1 and 0 decide the deleted flag; SystemDate and LastRowId become the collection
        // markers.
        enqueue(200, "{\"Rows\":[{\"status\":1,\"id\":5,\"title\":\"x\"},{\"status\":0,\"id\":6}],\"SystemDate\":\"S1\",\"LastRowId\":\"6\"}");
        cloud.getDataFromCloud(0, 0, "news", dataListener);
        awaitAnswer();

        assertEquals(2, rows.size());
        assertEquals(5, rows.get(0).getId().intValue());
        assertEquals("x", rows.get(0).getData().getString("title"));
        assertTrue(rows.get(1).getDeleted());
        // Collection markers use their own keys, apart from the file list's lastDate.
        assertEquals("S1", prefs("cloudspindex").getString("getDataLastDate", ""));
        assertEquals("6", prefs("cloudspindex").getString("getDataLastRowId", ""));
        RecordedRequest request = server.takeRequest();
        // Collection.GET_COLLECTION resolves to this path.
        assertEquals("/api/Core/GetCollectionData", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("\"CollectionId\":\"news\""));
    }

    @Test
    public void newCollectionRowsSayNoNewDataAlsoAfterA406() throws Exception {
        prefs("cloudspindex").edit().putString("getDataLastDate", "S1").putString("getDataLastRowId", "6").commit();
        enqueue(406, "");
        enqueue(200, "{\"SessionKey\":\"" + base64("session-2").trim() + "\"}");
        enqueue(200, "{\"Rows\":[],\"SystemDate\":\"S2\",\"LastRowId\":\"6\"}");
        cloud.getNewDataFromCloud(0, 0, "news", dataListener);
        awaitAnswer();

        // An empty page of rows is reported through onFail with "No New Data".
        assertEquals("No New Data", error);
        // Unlike the file list, the date marker advances to S2 even though no rows came back.
        assertEquals("S2", prefs("cloudspindex").getString("getDataLastDate", ""));
        server.takeRequest();
        server.takeRequest();
        String repeated = server.takeRequest().getBody().readUtf8();
        // The repeat still sends the old markers, LastRowId 6 and LastDate S1; the check relies on
        // Gson keeping GetDataRequestBody's field order.
        assertTrue(repeated, repeated.contains("\"LastRowId\":\"6\",\"LastDate\":\"S1\""));
    }
}
