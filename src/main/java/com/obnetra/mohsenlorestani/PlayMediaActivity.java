/*
 * Plays one song from a list of rows read from the local MyData database and shows its title,
 * cover image, favorite mark, seek bar and elapsed and total time. onCreate reads the chosen
 * position and a favorites-mode flag from the launching Intent, loads the list, then updateView
 * fills the screen and playMusic opens the song's file from app internal storage. startProgress
 * posts a Handler Runnable that ticks once a second, counting TimePlaying and moving the seek bar,
 * and moves to the next entry when the count reaches the song's length. The fields selected, stop,
 * TimePlaying and mp are shared by the button listeners, the tick and the lifecycle callbacks, and
 * chooser decides whether onStop resets the selection.
 */
package com.obnetra.mohsenlorestani;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.appbrain.AppBrainBanner;
import com.appbrain.InterstitialBuilder;
import com.bumptech.glide.Glide;
import com.example.cloudassistance.CloudConnection;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pandora.Banner.ad;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PlayMediaActivity extends AppCompatActivity {
    /**
     * All rows from MyData; selected is an index into this list, and fillCollection replaces it
     * with a fresh read.
     */
    public List<Sample> Collections;
    static final String TARGET_BASE_PATH = "/sdcard/appname/voices/";

    /**
     * Set in onCreate; updateView and playMusic use it to reach the internal files directory.
     */
    static PlayMediaActivity obj;
    private ProgressDialog mdialog;
    Handler ha;
    public JustifiedTextView poemContent;
    public LinearLayout detail;
    public RelativeLayout cover;
    ImageView imageSong;
    ImageView prev, next;
    TextView songName;
    LinearLayout backPress;
    MediaPlayer mp;
    Typeface font;
    float size = 16;
    TextView tvDuration;
    TextView tvElapsed;
    /**
     * Stays -1 only until onCreate reads the Intent, or after onStop resets it; onResume treats -1
     * as "no song" and opens the list screen.
     */
    int selected = -1;
    /**
     * Nonzero means prev, next and auto-advance walk only favorites; zero means they walk entries
     * whose isdownloaded is not "0".
     */
    int fav_list = 0;
    SeekBar seek;
    ToggleButton playing;
    /**
     * 0 after onCreate; onResume and onBackPressed set it to 1, and onStop resets the selection
     * and player only while it is still 0.
     */
    int chooser = 0;
    ImageView fav;
    LinearLayout share;
    private AppBrainBanner appBrain;
    private InterstitialBuilder interstitialBuilder;
    protected ImageView imageSongsmall;
    protected ImageView showText;
    protected ImageView zoomIn;
    protected ImageView zoomOut;
    ImageView appbrain_icon;
    ad pandora_banner;
    MyData myDb;
    private RoundCornerProgressBar progress;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Seconds counted by the tick; the tick compares it with the duration in seconds to detect the
     * end, and a seek-bar release sets it to the new position.
     */
    int TimePlaying = 0;
    /**
     * While true the tick neither counts nor advances and keeps the toggle checked; playMusic and
     * the play toggle set it back to false.
     */
    boolean stop = false;
@Override
    protected void onResume() {
        super.onResume();
        // The toggle being checked means the user paused, so only a player stopped for another
        // reason is resumed; the toggle is then shown as playing either way.
        if (mp != null && mp.isPlaying() == false) {
            if (playing.isChecked()==false){
                mp.start();
            }
            playing.setChecked(false);
        }

        chooser=1;
        // selected is -1 only after onStop ran with chooser 0; then the list screen is opened
        // instead and this activity closes.
        if (selected==-1){
            Intent in = new Intent(getApplicationContext(), MyList.class);
            startActivity(in);
            finish();

        }
        super.onResume();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_play_media_new);
        obj = this;
        // tvDuration and tvElapsed are looked up here because initView sets their typeface and
        // would otherwise find them null.
        tvDuration = (TextView) findViewById(R.id.tv);
        tvElapsed = (TextView) findViewById(R.id.tvl);
        RelativeLayout ban= (RelativeLayout) findViewById(R.id.Banner);
        Ad.ShowBanner(obj,ban);
        fav = (ImageView) findViewById(R.id.fav);

        chooser = 0;

        initView();
        Intent intent = getIntent();
        // Without a "position" extra the second entry (index 1) is played.
        selected = intent.getIntExtra("position", 1);
        fav_list = intent.getIntExtra("fav", 0);
        Log.e("jordannn", "--" + selected);
        myDb = new MyData(this);
        Collections = myDb.getAllData();
        updateView(selected);
        playMusic(selected);
        // playMusic calls finish when the file cannot be prepared; returning here keeps the rest
        // of setup from using that player.
        if (isFinishing()) {
            return;
        }
        // The seek bar counts whole seconds, e.g. a 185000 ms song gives a maximum of 185.
        seek.setMax(mp.getDuration() / 1000);
        tvDuration.setText(getTime(mp.getDuration() / 1000));
        tvElapsed.setText("0:00");


        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds, so it is multiplied by 1000 for seekTo; TimePlaying is
                // synced so the tick's end check matches the new position.
                mp.seekTo(progress * 1000);
                TimePlaying = progress;
            }
        });

        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is the string "0" or "1"; both the database row (by id) and the
                // in-memory Sample are changed so later updateView calls show the new mark without
                // a reload.
                if (Collections.get(selected).getFav().equals("0")) {
                    myDb.updateDB("1", Collections.get(selected).getId());
                    Collections.get(selected).setFav("1");
                    fav.setImageResource(R.drawable.favorite);
                } else {
                    myDb.updateDB("0", Collections.get(selected).getId());
                    Collections.get(selected).setFav("0");
                    fav.setImageResource(R.drawable.not_favorite);
                }

            }
        });

        playing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked means paused; stop=true makes the running tick stop counting rather than
                // removing it, so unchecking resumes counting on the next tick.
                if (playing.isChecked()){
                    mp.pause();
                    stop=true;
                }
                else {
                stop = false;
                    mp.start();
                }
            }
        });


        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                playing.setBackgroundResource(R.drawable.playpause);
                mp.pause();
                // Kept so the favorites search below gives up after one full lap back to where it
                // started.
                int current = selected;
                selected = selected - 1;
                // Wraps to the last entry, e.g. with 5 entries, 0 - 1 becomes 4.
                if (selected < 0) {
                    selected = Collections.size() - 1;
                }
                if (fav_list == 0) {
                    // At least one entry must have isdownloaded other than "0", otherwise this
                    // loop does not end. The favorites branch below stops at the entry it started
                    // from, which may no longer be a favorite.
                    while (Collections.get(selected).getIsdownloaded().equals("0")) {
                        selected = selected - 1;
                        if (selected < 0) {
                            selected = Collections.size() - 1;
                        }
                    }
                    seek.setProgress(0);
                    // playMusic sets stop back to false once the new song starts, and starts a
                    // fresh tick chain.
                    stop = true;
                    tvElapsed.setText("00:00");
                    // Publishes the new position to MyList.SELECTED_POSITION.
                    MyList.SELECTED_POSITION = selected;
                    updateView(selected);
                    playMusic(selected);
                    playing.setChecked(false);

                } else {
                    while (Collections.get(selected).getFav().equals("0") && selected != current) {
                        selected = selected - 1;
                        if (selected < 0) {
                            selected = Collections.size() - 1;
                        }
                    }
                    seek.setProgress(0);
                    stop = true;
                    tvElapsed.setText("00:00");
                    MyList.SELECTED_POSITION = selected;
                    updateView(selected);
                    playMusic(selected);
                    playing.setChecked(false);

                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playing.setBackgroundResource(R.drawable.playpause);
                mp.pause();
                // Kept so the favorites search below stops after one full lap.
                int current = selected;
                selected = selected + 1;
                // Wraps past the end to the first entry, e.g. with 5 entries, 4 + 1 becomes 0.
                if (selected == Collections.size()) {
                    selected = 0;

                }
                if (fav_list == 0) {
                    while (Collections.get(selected).getIsdownloaded().equals("0")) {
                        selected = selected + 1;
                        if (selected == Collections.size()) {
                            selected = 0;

                        }
                    }
                    tvElapsed.setText("00:00");
                    seek.setProgress(0);
                    stop = true;
                    MyList.SELECTED_POSITION = selected;
                    updateView(selected);
                    playMusic(selected);
                    playing.setChecked(false);

                } else {
                    while (Collections.get(selected).getFav().equals("0") && selected != current) {
                        selected = selected + 1;
                        if (selected == Collections.size()) {
                            selected = 0;

                        }
                    }
                    tvElapsed.setText("00:00");
                    seek.setProgress(0);
                    stop = true;
                    MyList.SELECTED_POSITION = selected;
                    updateView(selected);
                    playMusic(selected);
                    playing.setChecked(false);

                }

            }
        });

        backPress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stop= true;
        // Pending ticks are removed first so none runs against the released player.
        ha.removeCallbacksAndMessages(null);
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * Writes the row back by id with its current title, link, thumbnail and description plus "1",
     * then rereads the whole list so Collections matches the database.
     */
    public void markDownloaded(int pos) {
        myDb.updateDB(Collections.get(pos).getTitle(), Collections.get(pos).getLink(), Collections.get(pos).getThumbnail(), Collections.get(pos).getDesc(), "1",
                Collections.get(pos).getId());
        fillCollection();

    }

    /**
     * Drops whole hours and pads to two digits, e.g. 3725 seconds gives remainder 125, 2 minutes
     * and 5 seconds, "02:05".
     */
    private String getTime(int secs) {
        int remainder = secs % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;

        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

    }

    public void fillCollection() {
        // The index in selected still points at the same position in the reread list.
        Collections.clear();
        Collections = myDb.getAllData();
    }

    private CloudConnection connectionInstance;


    /**
     * True when the active network is connected or connecting; false when there is no active
     * network at all.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private Dialog showSingleOptionTextDialog(Context mContext) {
        Dialog textDialog = new Dialog(mContext, R.style.DialogAnimation);
        textDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        textDialog.setContentView(R.layout.dialog_singleoption_final);
        // Not cancelable, so only the two buttons close it.
        textDialog.setCancelable(false);
        return textDialog;
    }

    /**
     * Asks for confirmation before downloading; the Yes path uses selected, while sel only decides
     * which way the No path steps.
     */
    public void downloadNext(final int sel) {
        final Dialog dialog = showSingleOptionTextDialog(this);
        TextView tvDialogHeading = (TextView) dialog.findViewById(R.id.tvDialogHeading);
        TextView tvDialogText = (TextView) dialog.findViewById(R.id.tvDialogText);
        TextView tvDialogSubmit = (TextView) dialog.findViewById(R.id.tvDialogSubmit);
        TextView tvDialogDecline = (TextView) dialog.findViewById(R.id.tvDialogdecline);

        tvDialogHeading.setText(R.string.attention);
        tvDialogText.setText(R.string.exitt);
        tvDialogSubmit.setText(R.string.Yes);
        tvDialogDecline.setText(R.string.No);
        tvDialogSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvElapsed.setText("00:00");
                // Without a connection only a message is shown and nothing is downloaded.
                if (isConnected()) {

                    connectionInstance = CloudConnection.getInstance(PlayMediaActivity.this);
                    connectionInstance.downloadFileToInternalStorage(Collections.get(selected).getLink());
                    mdialog = new ProgressDialog(PlayMediaActivity.this);
                    mdialog.setMessage(getString(R.string.waittt));
                    mdialog.setCancelable(false);
                    mdialog.show();
                    // The download's result closes the wait dialog; a downloaded song is marked and
                    // played.
                    registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Unregisters on the first broadcast, so each download is handled
                            // once.
                            unregisterReceiver(this);
                            mdialog.dismiss();
                            if (intent.getBooleanExtra("download_file_single_completed", false)) {
                                markDownloaded(selected);
                                playMusic(selected);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new IntentFilter("DEFUALT_DOWNLOAD_FILE_RECEIVER"));
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.connect_int), Toast.LENGTH_LONG).show();
                }
                // Ticks stop whether or not the download started; a successful download restarts
                // them through playMusic.
                ha.removeCallbacksAndMessages(null);
                dialog.dismiss();
            }
        });
        tvDialogDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sel 0 steps forward, any other value steps back, both with wraparound, e.g. with
                // 5 entries and selected 4, sel 0 gives 0.
                if (sel==0)
                    selected=selected+1;
                else
                    selected=selected-1;
                if (selected < 0) {
                    selected = Collections.size() - 1;
                }
                if (selected == Collections.size()) {
                    selected = 0;

                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public void initView() {
        // Loaded from the assets folder; the same typeface is used for the title, times and poem
        // text.
        font = Typeface.createFromAsset(getApplicationContext().getAssets(), "Font.ttf");
        showText = (ImageView) findViewById(R.id.showText);
        poemContent = (JustifiedTextView) findViewById(R.id.poemContent);
        imageSongsmall = (ImageView) findViewById(R.id.imageview_small);

        zoomIn = (ImageView) findViewById(R.id.zoomIn);
        zoomOut = (ImageView) findViewById(R.id.zoomOut);
        detail = (LinearLayout) findViewById(R.id.detail);
        cover = (RelativeLayout) findViewById(R.id.cover);
        next = (ImageView) findViewById(R.id.next);
        prev = (ImageView) findViewById(R.id.prev);
        songName = (TextView) findViewById(R.id.musicname);
        backPress = (LinearLayout) findViewById(R.id.backpress);
        imageSong = (ImageView) findViewById(R.id.imageSong);
        progress = (RoundCornerProgressBar) findViewById(R.id.prog);
        seek = (SeekBar) findViewById(R.id.seekBar1);
        playing = (ToggleButton) findViewById(R.id.playing);
        // Texts are cleared so the toggle shows only its background drawable.
        playing. setText(null);
        playing. setTextOn(null);
        playing. setTextOff(null);

        songName.setTypeface(font);
        tvDuration.setTypeface(font);
        tvElapsed.setTypeface(font);
        // Created here, so initView must run before updateView, playMusic or any tick.
        ha = new Handler();
    }





    @Override
    public void onBackPressed() {
        // chooser 1 keeps onStop from touching the player after it is released here.
        chooser = 1;
        ha.removeCallbacksAndMessages(null);
        stop = true;
        if (mp != null) {
            mp.pause();
            mp.stop();
            mp.release();
        }

        super.onBackPressed();
    }


    public String getFileNameFromDownloadLink(String downloadLink) {
        // Takes the text after the last '/', e.g. "a/b.mp3" gives "b.mp3"; with no '/',
        // lastIndexOf is -1 and the whole string is returned.
        return downloadLink.substring(downloadLink.lastIndexOf("/") + 1);
    }

    public void updateView(int selected) {
        if (Collections.get(selected).getFav().equals("0"))
            fav.setImageResource(R.drawable.not_favorite);
        else
            fav.setImageResource(R.drawable.favorite);
        songName.setText(Collections.get(selected).getTitle());
        poemContent.setTypeface(font);
            // A cover already saved in internal storage is named after the last segment of the
            // thumbnail URL.
            File file = new File(obj.getFilesDir(), getFileNameFromDownloadLink(Collections.get(selected).getThumbnail()));
            if (!Collections.get(selected).getThumbnail().equals("")) {
                if (file.exists()) {
                    Glide.with(getApplicationContext()).load(file).error(R.drawable.defaultt).into(imageSong);
                } else {
                    // With no saved file and no connection, the image view keeps whatever it
                    // showed before.
                    if (isConnected()) {
                        Glide.with(getApplicationContext()).load(Uri.parse(Collections.get(selected).getThumbnail())).error(R.drawable.defaultt).into(imageSong);
                    }
                }
            } else {
                // An empty thumbnail always shows the default image.
                imageSong.setImageResource(R.drawable.defaultt);
            }

    }

    public void playMusic(int selected) {

        // Old ticks are removed and the old player released before a new one is built, so only one
        // player and one tick chain are live.
        ha.removeCallbacksAndMessages(null);
        if (mp != null) {
            mp.release();
        }

        try {
            mp = new MediaPlayer();
            // The audio file is looked up in internal storage under the last segment of the song's
            // link.
            File path = new File(obj.getFilesDir(), getFileNameFromDownloadLink(Collections.get(selected).getLink()));
            mp.setDataSource(String.valueOf(path));
            mp.prepare();

        } catch (IllegalArgumentException | IllegalStateException
                | IOException e) {
            // The song's file is missing or unreadable: say so and close the player.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A just-prepared player is not playing, so the start branch is the one taken.
        if (mp.isPlaying()) {
            mp.pause();
        } else {
            mp.start();
            stop = false;
            seek.setMax(mp.getDuration() / 1000);
            seek.setProgress(0);
            TimePlaying=0;
            // Begins the one-second tick chain for the new song.
            startProgress();
        }

    }

    /**
     * Same as playMusic but leaves the existing tick chain running instead of starting a new one.
     */
    public void playMusicInternal(int selected) {
        ha.removeCallbacksAndMessages(null);
        if (mp != null) {
            mp.release();
        }
        try {
            mp = new MediaPlayer();
            File path = new File(obj.getFilesDir(), getFileNameFromDownloadLink(Collections.get(selected).getLink()));
            mp.setDataSource(String.valueOf(path));
            mp.prepare();

        } catch (IllegalArgumentException | IllegalStateException
                | IOException e) {
            // The song's file is missing or unreadable: say so and close the player.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (mp.isPlaying()) {
            mp.pause();
        } else {
            mp.start();
            stop = false;
            seek.setMax(mp.getDuration() / 1000);
            seek.setProgress(0);
            TimePlaying=0;
        }

    }

    private void increaseProgressOne() {
        // The elapsed text comes from the player's real position, while the seek bar just moves
        // one step per tick.
        tvDuration.setText(getTime(mp.getDuration() / 1000));
        tvElapsed.setText(getTime(mp.getCurrentPosition() / 1000));
        seek.setProgress(seek.getProgress() + 1);
    }


    public void startProgress() {
        // The first tick runs one second after the call, and each tick re-posts itself at the end.
        ha.postDelayed(new Runnable() {
            public void run() {
                // While stopped the tick keeps running but only clears pending posts and keeps the
                // toggle checked.
                if (stop) {
                    ha.removeCallbacksAndMessages(null);
                    playing.setBackgroundResource(R.drawable.playpause);
                    playing.setChecked(true);
                } else {
                    // The song ends once the count reaches the length in whole seconds, e.g. 185
                    // ticks for a 185000 ms song.
                    if (mp.getDuration() / 1000 <= TimePlaying) {
                        playing.setBackgroundResource(R.drawable.play);
                        TimePlaying = 0;
                        stop = true;
                        seek.setProgress(0);
                        playing.setBackgroundResource(R.drawable.playpause);
                        playing.setChecked(false);
                        int current = selected;
                        selected = selected + 1;
                        if (selected == Collections.size()) {
                            selected = 0;

                        }
                        // The same skipping rules as the next button choose the entry to continue
                        // with.
                        if (fav_list == 0) {
                            while (Collections.get(selected).getIsdownloaded().equals("0")) {
                                selected = selected + 1;
                                if (selected == Collections.size()) {
                                    selected = 0;

                                }
                            }
                            MyList.SELECTED_POSITION = selected;
                            updateView(selected);
                            // playMusicInternal clears the ha, but this Runnable's re-post
                            // runs after it. That is why the Internal variant does not start a
                            // second chain.
                            playMusicInternal(selected);
                            playing.setChecked(false);

                        } else {
                            while (Collections.get(selected).getFav().equals("0") && selected != current) {
                                selected = selected + 1;
                                if (selected == Collections.size()) {
                                    selected = 0;

                                }
                            }
                            MyList.SELECTED_POSITION = selected;
                            updateView(selected);
                            playMusicInternal(selected);
                            playing.setChecked(false);

                        }
                    } else {
                        // Counts one second and refreshes the times and seek bar.
                        TimePlaying++;
                        increaseProgressOne();
                    }
                }
                ha.postDelayed(this, 1000);
            }
        }, 1000);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only while chooser is still 0, i.e. before onResume or onBackPressed set it: clears the
        // selection so the next onResume opens the list, stops the ticks and, if playing, stops
        // and releases the player.
        if (chooser == 0) {
            selected = -1;
            ha.removeCallbacksAndMessages(null);
            if (mp.isPlaying()) {
                mp.pause();
                mp.stop();
                mp.release();
            }
        }
        if (chooser == 0 && mp != null && mp.isPlaying()) {
            mp.pause();

        }
    }


}
