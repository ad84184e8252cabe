/*
 * Walks the whole app once and prints each screen: menu, list, a download, the player, back to the
 * menu, favourites, share, then the list again. The helper next turns the intent an activity last
 * started into a live, set-up activity. runDownloads runs queued download services on the test
 * thread, and waitFor advances the main looper until a condition holds. show prints the visible
 * text and images of a screen.
 */
package com.obnetra.mohsenlorestani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.cloudassistance.ConenctionUtils.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would, under Robolectric: the Application AppContext, then the
 * launcher MenuActivity, against the backend stand-in that is already running (setting
 * cloud.base.url, by default http://localhost:8080/). It taps through the screens and prints what
 * each screen shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // the shadow player knows a file's length from the file itself (8000-byte-a-second WAV)
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(
                (int) (new File(ReflectionHelpers.<String>getField(source, "dataSource")).length() / 8), 0));
        System.out.println("Application: " + app.getClass().getName());

        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        show(menu);
        menu.findViewById(R.id.list).performClick();
        Activity list = next(menu);
        // Rows and thumbnails arrive after setup, so the walk first waits for a row and then for
        // its thumbnail drawable.
        waitFor(() -> ((ViewGroup) list.findViewById(R.id.mylist)).getChildCount() > 0);
        ImageView thumbnail = ((ViewGroup) list.findViewById(R.id.mylist)).getChildAt(0).findViewById(R.id.img);
        waitFor(() -> thumbnail.getDrawable() != null);
        show(list);

        ViewGroup rows = list.findViewById(R.id.mylist);
        System.out.println("-- tap the first song: it downloads");
        rows.getChildAt(0).findViewById(R.id.panel_content).performClick();
        runDownloads(app);
        show(list);

        System.out.println("-- tap it again: the player opens; mark it favourite, pause");
        rows.getChildAt(0).findViewById(R.id.panel_content).performClick();
        Activity player = next(list);
        ImageView cover = player.findViewById(R.id.imageSong);
        waitFor(() -> cover.getDrawable() != null);
        show(player);
        player.findViewById(R.id.fav).performClick();
        player.findViewById(R.id.playing).performClick();
        show(player);
        // The list is still alive, so back from the player needs no next.
        player.onBackPressed();

        System.out.println("-- back to the menu, then the favourites, share");
        list.onBackPressed();
        Activity menu2 = next(list);
        menu2.findViewById(R.id.favorites).performClick();
        Activity fav = next(menu2);
        show(fav);
        fav.findViewById(R.id.share).performClick();
        // A chooser intent names no activity class, so it is read directly rather than built
        // through next.
        Intent chooser = shadowOf(fav).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share chooser offers: " + shared.getStringExtra(Intent.EXTRA_SUBJECT) + ": " + shared.getStringExtra(Intent.EXTRA_TEXT));

        System.out.println("-- back to the menu, the songs again: stored rows, then the backend's changes");
        fav.onBackPressed();
        Activity menu3 = next(fav);
        menu3.findViewById(R.id.list).performClick();
        Activity again = next(menu3);
        waitFor(() -> ((ViewGroup) again.findViewById(R.id.mylist)).getChildCount() > 0);
        show(again);
    }

    /**
     * Builds and sets up the activity named by the last started intent, then idles the main looper
     * so work posted during setup runs. A class that cannot be found becomes an AssertionError.
     */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Drains every started service intent. Each is handled by a DownloadService on this thread,
     * and the main looper is then idled so the callbacks the downloads post reach the screens.
     */
    static void runDownloads(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 seconds. Each round advances the main looper by 50 ms and checks the
     * condition, then sleeps 20 ms of real time so background threads can progress. It fails with
     * "timed out".
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Prints the screen's class name, then its views from the window's root down.
     */
    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            // A checked toggle is printed as paused, an unchecked one as playing.
            System.out.println(indent + (((CompoundButton) view).isChecked() ? "[PLAY] (paused)" : "[PAUSE] (playing)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // An image is printed by its resource name, or as "image" when its drawable was not
            // made from a resource (id 0).
            System.out.println(indent + "[" + (id > 0 ? view.getResources().getResourceEntryName(id) : "image") + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed at the same indent, so the output is a flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
