/*
 * Checks the favourites screen against three stored songs, of which the second and third are
 * marked favourite. The helper openFavourites stores the rows, opens the screen and waits for it
 * to fill, and each test starts from there. The tests cover the rows shown, the player intent a
 * tap sends, the share chooser and back.
 */
package com.obnetra.mohsenlorestani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavouritesTest extends AppTestBase {

    /**
     * Stores three songs and marks ids 2 and 3 favourite with updateDB("1", id). It then opens
     * FavActivity and waits until exactly two rows are shown, so work that runs after setup has
     * finished.
     */
    private FavActivity openFavourites() {
        MyData db = new MyData(app);
        db.insertData("1", "First", "http://localhost/media/song1.wav", "", "one", "1");
        db.insertData("2", "Second", "http://localhost/media/song2.wav", "", "two", "1");
        db.insertData("3", "Third", "http://localhost/media/song3.wav", "", "three", "0");
        db.updateDB("1", "2");
        db.updateDB("1", "3");
        FavActivity fav = Robolectric.buildActivity(FavActivity.class).setup().get();
        waitFor(() -> rows(fav).getChildCount() == 2);
        return fav;
    }

    @Test
    public void favouritesListShowsTheFavouritesAndOpensThePlayerInFavouritesMode() {
        FavActivity fav = openFavourites();
        assertEquals("Second", ((TextView) row(fav, 0).findViewById(R.id.label)).getText().toString());
        assertEquals("Third", ((TextView) row(fav, 1).findViewById(R.id.label)).getText().toString());
        // The down icon of the Third row stays visible.
        assertEquals(View.VISIBLE, row(fav, 1).findViewById(R.id.down).getVisibility());

        row(fav, 1).findViewById(R.id.panel_content).performClick();
        Intent player = nextStarted(fav);
        assertEquals(PlayMediaActivity.class.getName(), player.getComponent().getClassName());
        // The position is the song's place in the whole table, not in the favourites list: Third
        // is the second favourite row but the third stored song, so it is index 2.
        assertEquals(2, player.getIntExtra("position", -1));
        // A fav extra of 1 opens the player in favourites mode.
        assertEquals(1, player.getIntExtra("fav", -1));
    }

    @Test
    public void shareOffersTheShareAddressUnderTheInstallSubjectAndBackOpensTheMenu() {
        FavActivity fav = openFavourites();
        fav.findViewById(R.id.share).performClick();
        Intent chooser = nextStarted(fav);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the share address, sent under the install subject.
        assertEquals("market://details?id=com.obnetra.mohsenlorestani", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Install this app", send.getStringExtra(Intent.EXTRA_SUBJECT));

        fav.findViewById(R.id.back).performClick();
        // Back both finishes the favourites screen and starts the menu.
        assertTrue(fav.isFinishing());
        assertEquals(MenuActivity.class.getName(), nextStarted(fav).getComponent().getClassName());
    }
}
