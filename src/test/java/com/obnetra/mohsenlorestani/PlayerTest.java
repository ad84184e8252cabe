/*
 * Drives PlayMediaActivity over four stored songs. First and Third are stored with a last insert
 * argument of "1" and Second and Fourth with "0", and Second and Fourth are marked favourite. The
 * tests check the title and play state, next and prev in both modes, the end of a track, the
 * favourite toggle, an unreadable file, release on destroy and a download from the player's
 * dialog. Each test opens the player through play with a table position and a fav flag.
 */
package com.obnetra.mohsenlorestani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PlayerTest extends AppTestBase {

    /**
     * Runs before each test, so every test starts from the same four rows and the same two
     * favourites.
     */
    @Before
    public void storeSongs() {
        MyData db = new MyData(app);
        db.insertData("1", "First", "http://localhost/media/song1.wav", "", "one", "1");
        db.insertData("2", "Second", "http://localhost/media/song2.wav", "", "two", "0");
        db.insertData("3", "Third", "http://localhost/media/song3.wav", "", "three", "1");
        db.insertData("4", "Fourth", "http://localhost/media/song4.wav", "", "four", "0");
        db.updateDB("1", "2");
        db.updateDB("1", "4");
    }

    /**
     * The position is an index into the whole table. A fav of 1 asks for favourites mode, and 0
     * asks for the full list.
     */
    private PlayMediaActivity play(int position, int fav) {
        Intent intent = new Intent(app, PlayMediaActivity.class).putExtra("position", position).putExtra("fav", fav);
        return Robolectric.buildActivity(PlayMediaActivity.class, intent).setup().get();
    }

    private static String title(PlayMediaActivity player) {
        return ((TextView) player.findViewById(R.id.musicname)).getText().toString();
    }

    @Test
    public void playerShowsTheSongAndTogglesPlayAndPause() {
        PlayMediaActivity player = play(0, 0);
        assertEquals("First", title(player));
        assertEquals("00:03", ((TextView) player.findViewById(R.id.tv)).getText().toString());
        assertTrue(player.mp.isPlaying());
        // The data source is a file in the app's files directory named after the last segment of
        // the song's address, so .../media/song1.wav plays from files/song1.wav.
        assertEquals(new File(player.getFilesDir(), "song1.wav").toString(),
                ReflectionHelpers.getField(shadowOf(player.mp).getDataSource(), "dataSource"));

        // The same button pauses and resumes.
        player.findViewById(R.id.playing).performClick();
        assertFalse(player.mp.isPlaying());
        player.findViewById(R.id.playing).performClick();
        assertTrue(player.mp.isPlaying());

        player.findViewById(R.id.backpress).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void nextAndPrevSkipSongsNotDownloadedAndWrap() {
        PlayMediaActivity player = play(0, 0);
        player.findViewById(R.id.next).performClick();
        assertEquals("Third", title(player));
        player.findViewById(R.id.next).performClick();
        assertEquals("First", title(player));
        player.findViewById(R.id.prev).performClick();
        assertEquals("Third", title(player));
        player.findViewById(R.id.prev).performClick();
        assertEquals("First", title(player));
    }

    @Test
    public void inFavouritesModeNavigationWalksTheFavourites() {
        // In favourites mode, next and prev move between Second and Fourth only, wrapping at
        // either end.
        PlayMediaActivity player = play(1, 1);
        assertEquals("Second", title(player));
        player.findViewById(R.id.next).performClick();
        assertEquals("Fourth", title(player));
        player.findViewById(R.id.next).performClick();
        assertEquals("Second", title(player));
        player.findViewById(R.id.prev).performClick();
        assertEquals("Fourth", title(player));
    }

    @Test
    public void theEndOfATrackMovesOnToTheNextDownloadedSong() {
        PlayMediaActivity player = play(2, 0);
        assertEquals("Third", title(player));
        // Five seconds of main-looper time run the track to its end. From Third (index 2), the end
        // passes over Fourth and wraps to First, which then plays.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("First", title(player));
        assertTrue(player.mp.isPlaying());
    }

    @Test
    public void theFavouriteToggleIsStoredInTheTable() {
        PlayMediaActivity player = play(0, 0);
        // The first tap stores "1" in First's row and shows the favourite drawable; the second tap
        // stores "0" again.
        player.findViewById(R.id.fav).performClick();
        assertEquals("1", new MyData(app).getAllData().get(0).getFav());
        assertEquals(R.drawable.favorite, shadowOf(((android.widget.ImageView) player.findViewById(R.id.fav)).getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.fav).performClick();
        assertEquals("0", new MyData(app).getAllData().get(0).getFav());
    }

    @Test
    public void unfavouritingTheLastFavouriteKeepsNextAndTheTrackEndOnTheSong() {
        // Unfavouriting Second still lets next reach Fourth. Once Fourth, the last favourite, is
        // also unfavourited, next and the end of the track both stay on Fourth and it keeps
        // playing.
        PlayMediaActivity player = play(1, 1);
        player.findViewById(R.id.fav).performClick();
        player.findViewById(R.id.next).performClick();
        assertEquals("Fourth", title(player));
        player.findViewById(R.id.fav).performClick();
        player.findViewById(R.id.next).performClick();
        assertEquals("Fourth", title(player));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Fourth", title(player));
        assertTrue(player.mp.isPlaying());
    }

    @Test
    public void aSongWhoseFileCannotBeReadIsToldAndThePlayerCloses() {
        // Makes setting that file as a data source throw an IOException. Only create is run,
        // because the player shows the error_mess toast and finishes during create.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(app.getFilesDir(), "song3.wav").toString()), new IOException("missing"));
        Intent intent = new Intent(app, PlayMediaActivity.class).putExtra("position", 2);
        PlayMediaActivity player = Robolectric.buildActivity(PlayMediaActivity.class, intent).create().get();
        assertEquals(player.getString(R.string.error_mess), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPlayerDestroyedWithoutBackReleasesItsMediaPlayer() {
        // Recreating the activity destroys it without back being pressed; its old MediaPlayer must
        // still reach the END state.
        ActivityController<PlayMediaActivity> controller = Robolectric.buildActivity(PlayMediaActivity.class,
                new Intent(app, PlayMediaActivity.class).putExtra("position", 0)).setup();
        MediaPlayer mp = controller.get().mp;
        controller.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void downloadingASongFromTheDialogClosesTheWaitAndPlaysIt() throws Exception {
        // Points the Second row at the media address on the backend named by cloud.base.url, so
        // the download below can reach the file.
        song("2", "Second", 1);
        new MyData(app).updateDB("Second", System.getProperty("cloud.base.url") + "media/song2.wav", "", "two", "0", "2");
        PlayMediaActivity player = play(1, 0);
        // Submitting the download dialog shows a wait dialog. Once the queued downloads run, the
        // wait closes, a 3000-byte song2.wav exists, the row reads downloaded and playback starts.
        player.downloadNext(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogSubmit).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        runDownloads();

        assertFalse(wait.isShowing());
        assertEquals(3000, new File(app.getFilesDir(), "song2.wav").length());
        assertEquals("1", new MyData(app).getAllData().get(1).getIsdownloaded());
        assertTrue(player.mp.isPlaying());
    }
}
