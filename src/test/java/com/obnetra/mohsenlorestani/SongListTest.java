/*
 * Drives the song list MyList, with the launcher menu checked first. Each test registers songs on
 * the backend with song(id, title, flag), opens the list and checks the table through MyData, the
 * "setting" preferences, the rows and the dialogs and toasts shown. The tests cover the first full
 * fetch, later changes, offline starts, downloads and their limits, the download receiver's
 * lifetime, opening the player and back. Taps on rows go through row(list, index) and the started
 * activity is read with nextStarted.
 */
package com.obnetra.mohsenlorestani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pandora.Pandora;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SongListTest extends AppTestBase {

    /**
     * Titles in the order getAllData returns them.
     */
    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (Sample sample : new MyData(app).getAllData()) {
            titles.add(sample.getTitle());
        }
        return titles;
    }

    /**
     * True while any dialog shown so far is still showing, which tells whether the wait dialog
     * closed.
     */
    private static boolean anyDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds "size", the stored file count, and "counter", which counts taps that open the player.
     */
    private SharedPreferences setting() {
        return app.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * The drawable resource an image view was set from, used to tell the play_list icon from the
     * ic_download icon.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startOpensTheMenuThenTheListOrTheFavourites() {
        assertTrue(app instanceof AppContext);
        assertEquals("market://details?id=com.obnetra.mohsenlorestani", Pandora.get().get_ShareAddress());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());

        // Each menu button finishes the menu, so a fresh menu is built before the second button is
        // tried.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        menu.findViewById(R.id.list).performClick();
        assertEquals(MyList.class.getName(), nextStarted(menu).getComponent().getClassName());
        menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        menu.findViewById(R.id.favorites).performClick();
        assertEquals(FavActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void firstLaunchStoresTheWholeListAndItsThumbnails() throws Exception {
        song("1", "First", 1);
        song("2", "Second", 1);
        song("3", "Third", 1);
        // Gives song 3 an empty thumbnail entry, so the wait below checks only the thumbnails of
        // songs 1 and 2.
        Files.write(new File(data, "files/3.properties").toPath(), "thumbnail=\n".getBytes(), StandardOpenOption.APPEND);
        MyList list = openList();

        assertEquals(Arrays.asList("First", "Second", "Third"), storedTitles());
        Sample first = new MyData(app).getAllData().get(0);
        assertEquals("0", first.getFav());
        assertEquals("0", first.getIsdownloaded());
        // "size" holds the number of files fetched, 3 here.
        assertEquals(3, setting().getInt("size", -1));
        assertEquals("Second", ((TextView) row(list, 1).findViewById(R.id.label)).getText().toString());
        assertEquals("about Second", ((TextView) row(list, 1).findViewById(R.id.time)).getText().toString());
        assertFalse(anyDialogShowing());
        // Thumbnails are stored after the list opens, so the test polls until both files hold
        // their 3 bytes.
        waitFor(() -> new File(app.getFilesDir(), "thumb1.png").length() == 3 && new File(app.getFilesDir(), "thumb2.png").length() == 3);
    }

    @Test
    public void laterLaunchAppliesAddedEditedAndRemovedFiles() throws Exception {
        song("1", "First", 1);
        song("2", "Second", 1);
        openList().finish();

        // Registering First again with a flag of 0 ends with it gone from the table. Meanwhile
        // Second is renamed and Third added, and all three changes are checked once the list
        // reopens.
        song("1", "First", 0);
        song("2", "Second, edited", 1);
        song("3", "Third", 1);
        MyList list = openList();
        waitFor(() -> storedTitles().equals(Arrays.asList("Second, edited", "Third")));
        waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.label)).getText().toString().equals("Second, edited"));
        // The wait dialog must not stay up once the changes are stored.
        assertFalse("the wait dialog closes once the changes are in", anyDialogShowing());
    }

    @Test
    public void storedSizeWithAnEmptyTableFetchesAgainAndOfflineShowsTheStoredRows() throws Exception {
        // A stored size of 2 with an empty table still leads to a fetch, which stores First.
        setting().edit().putInt("size", 2).commit();
        song("1", "First", 1);
        openList().finish();
        assertEquals(Arrays.asList("First"), storedTitles());

        song("2", "Second", 1);
        // A null active network means no connection. The list then shows the one stored row and
        // does not fetch Second.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MyList offline = openList();
        assertEquals(1, offline.Collections.size());
        assertFalse(anyDialogShowing());
    }

    @Test
    public void tappingARowDownloadsTheSongAndMarksItDownloaded() throws Exception {
        song("1", "First", 1);
        song("2", "Second", 1);
        MyList list = openList();
        // Tapping a row that is not downloaded starts a download rather than the player.
        row(list, 1).findViewById(R.id.panel_content).performClick();
        runDownloads();

        assertEquals(3000, new File(app.getFilesDir(), "song2.wav").length());
        assertEquals("1", new MyData(app).getAllData().get(1).getIsdownloaded());
        // The downloaded row's icon becomes play_list, while the untouched first row keeps
        // ic_download.
        waitFor(() -> image(row(list, 1).findViewById(R.id.down)) == R.drawable.play_list);
        assertEquals(R.drawable.ic_download, image(row(list, 0).findViewById(R.id.down)));
    }

    @Test
    public void theListTakesDownloadResultsOnceUntilItIsDestroyed() throws Exception {
        song("1", "First", 1);
        ActivityController<MyList> list = Robolectric.buildActivity(MyList.class).setup();
        waitFor(() -> !list.get().Collections.isEmpty());
        // A full pause, stop, restart, start and resume cycle must leave exactly one receiver for
        // the download broadcast, and destroy must remove it.
        list.pause().stop().restart().start().resume();
        Intent done = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");
        assertEquals(1, shadowOf(app).getReceiversForIntent(done).size());
        list.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(done).size());
    }

    @Test
    public void downloadsAreLimitedToTwoAndFailuresAreTold() throws Exception {
        song("1", "First", 1);
        song("2", "Second", 1);
        song("3", "Third", 1);
        MyList list = openList();
        // With the backend's file deleted, the download fails: an error_mess toast appears and the
        // row stays "0".
        new File(data, "media/song1.wav").delete();
        row(list, 0).findViewById(R.id.down).performClick();
        runDownloads();
        assertEquals(list.getString(R.string.error_mess), ShadowToast.getTextOfLatestToast());
        assertEquals("0", new MyData(app).getAllData().get(0).getIsdownloaded());

        row(list, 1).findViewById(R.id.down).performClick();
        row(list, 2).findViewById(R.id.down).performClick();
        // After the taps on the second and third rows, the latest toast is the limitation message.
        assertEquals(list.getString(R.string.limitation), ShadowToast.getTextOfLatestToast());
        runDownloads();

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, the download icon shows the connect_int toast.
        list.listenerDownloadIcon(2);
        assertEquals(list.getString(R.string.connect_int), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingADownloadedRowOpensThePlayerButEveryFifthTapShowsTheWaitDialog() throws Exception {
        song("1", "First", 1);
        MyList list = openList();
        // Rewrites First's row so it counts as downloaded. fillCollection is called so the rows
        // show this before the tap.
        new MyData(app).updateDB("First", "", "", "", "1", "1");
        list.fillCollection();

        row(list, 0).findViewById(R.id.panel_content).performClick();
        Intent player = nextStarted(list);
        assertEquals(PlayMediaActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("position", -1));
        assertEquals(0, player.getIntExtra("fav", -1));

        // With the counter at 4, the next tap shows the wait dialog instead of opening the player.
        // The dialog closes within two seconds, and no interstitial is logged while splashCode
        // keeps its default.
        setting().edit().putInt("counter", 4).commit();
        row(list, 0).findViewById(R.id.panel_content).performClick();
        assertNull(nextStarted(list));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        // With splashCode set to 1, five more taps reach the wait dialog once, and after two
        // seconds exactly one interstitial is logged.
        Pandora.splashCode = 1;
        row(list, 0).findViewById(R.id.panel_content).performClick();
        row(list, 0).findViewById(R.id.panel_content).performClick();
        row(list, 0).findViewById(R.id.panel_content).performClick();
        row(list, 0).findViewById(R.id.panel_content).performClick();
        row(list, 0).findViewById(R.id.panel_content).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void backFromTheListOpensTheMenu() throws Exception {
        song("1", "First", 1);
        MyList list = openList();
        list.findViewById(R.id.back).performClick();
        assertTrue(list.isFinishing());
        assertEquals(MenuActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        // The list screen does not show the share button.
        assertFalse(list.findViewById(R.id.share).isShown());
    }
}
