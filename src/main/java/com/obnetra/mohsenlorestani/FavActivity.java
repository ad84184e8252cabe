/*
 * Shows the favourite entries from the MyData store in a one-column RecyclerView and opens the
 * chosen one in PlayMediaActivity. Both onCreate and refreshlist, which runs from onResume, read
 * getAllData into Collections. They copy each entry whose fav flag is "1" into CollectionsFav and
 * add a matching -1 to rowStates, so the two lists keep the same length and index. The inner
 * MainAdapter binds rows from CollectionsFav and rowStates, and a row tap goes through
 * listenerDownloadIcon to startAct, which counts taps in shared preferences. The static obj and sp
 * are set in onCreate, and rows can be bound or tapped only after that.
 */
package com.obnetra.mohsenlorestani;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AppBrainBanner;
import com.appbrain.InterstitialBuilder;
import com.bumptech.glide.Glide;
import com.example.cloudassistance.CloudConnection;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pandora.Banner.ad;
import com.pandora.Pandora;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;
    public static final String TABLE_USER = "myUser_list";
    RecyclerView listView;
    private AdView mAdView;

    MyData myDb;
    public static int SELECTED_POSITION = -1;
    /**
     * Full list from MyData.getAllData; startAct searches it to turn a favourite row into the
     * index that PlayMediaActivity receives.
     */
    public List<Sample> Collections;
    /**
     * Favourites only, kept in getAllData order; adapter positions index into this list.
     */
    public List<Sample> CollectionsFav;

    File file;
    private ProgressDialog dialog;


    private AppBrainBanner appBrain;

    private ProgressDialog mdialogs;
    private InterstitialBuilder interstitialBuilder;
    ad pandora_banner;
    ImageView appbrain_icon, manba;
    Handler ha;
    private CloudConnection connectionInstance;
    private List<com.example.cloudassistance.model.File> files = new ArrayList<>();
    private MyData db;

    int sizeFile = 0;
    int MyPos = 0, UpdatePosition, limitation;
    /**
     * One state per CollectionsFav entry at the same index; the binder reads it only for rows that
     * are not yet downloaded.
     */
    ArrayList<Integer> rowStates = new ArrayList<>();
    int edit = 1;
    /**
     * Static so the adapter and startAct can reach the "setting" preferences, including the
     * "counter" tap count; assigned in onCreate.
     */
    public static SharedPreferences sp;


    /**
     * Sends a plain-text share whose subject comes from the installl string and whose body is the
     * share address reported by Pandora, offered through a system chooser.
     */
    public void share(View v) {

        Intent sharingIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String shareBody = Pandora.get().get_ShareAddress();
        sharingIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.installl));
        sharingIntent.putExtra(
                android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Runs the default back handling, then starts MenuActivity as a new screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(i);
    }

    /**
     * Set in onCreate; the adapter takes the files directory from it when building cached
     * thumbnail paths.
     */
    static FavActivity obj;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Rebuilds the favourites before the screen resumes, so fav flags changed while this
        // activity was in the background are shown again.
        refreshlist();

        super.onResume();

    }

    /**
     * Reloads every entry through a fresh MyData, refills CollectionsFav and rowStates together,
     * and sets a new adapter so the list redraws from scratch. It needs CollectionsFav to have
     * been created in onCreate first.
     */
    public void refreshlist() {

        Collections = new ArrayList<>();
        myDb = new MyData(this);
        CollectionsFav.clear();
        rowStates.clear();
        Collections.clear();
        Collections = myDb.getAllData();
        for (int i = 0; i < Collections.size(); i++) {
            if (Collections.get(i).getFav().equals("1")) {
                CollectionsFav.add(Collections.get(i));
                rowStates.add(-1);
            }
        }

        MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());
        listView.setAdapter(imageGalleryAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why these
        // window calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_list);
        ha = new Handler();
        obj = this;
        RelativeLayout ban = (RelativeLayout) findViewById(R.id.Banner);
        Ad.ShowBanner(obj, ban);
        sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View shareView = findViewById(R.id.share);
        shareView.setVisibility(View.VISIBLE);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(v);
            }
        });


        listView = (RecyclerView) findViewById(R.id.mylist);
        // A grid with a span of one lays the rows out as a single column.
        listView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        myDb = new MyData(this);
        Collections = new ArrayList<>();
        CollectionsFav = new ArrayList<>();

        // Stored "size" value, or -1 when none has been saved.
        sizeFile = sp.getInt("size", -1);

        CollectionsFav.clear();
        Collections.clear();
        // Same filtering as refreshlist: each entry flagged "1" goes to CollectionsFav with a -1
        // row state.
        Collections = myDb.getAllData();
        for (int i = 0; i < Collections.size(); i++) {
            if (Collections.get(i).getFav().equals("1")) {
                Log.e("TTTT", "----" + Collections.get(i).getFav());
                CollectionsFav.add(Collections.get(i));
                rowStates.add(-1);
            }
        }
        MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());
        listView.setAdapter(imageGalleryAdapter);

        // Wait dialog that startAct shows before an interstitial; it cannot be cancelled, so it
        // stays up until the delayed task dismisses it.
        mdialogs = new ProgressDialog(this);
        mdialogs.setMessage(getString(R.string.waittt));
        mdialogs.setCancelable(false);


    }


    /**
     * Adapter over CollectionsFav; each row shows a thumbnail, title and description, and a tap on
     * either the icon or the row body opens the entry.
     */
    public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final String TAG = "FavActivityActivity";
        Context context;

        public MainAdapter(Context mycon) {
            context = mycon;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adap, parent, false);
            ImageViewHolder holder = new ImageViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            final int position = pos;
            ImageViewHolder holder2 = (ImageViewHolder) holder;

            holder2.prog.setVisibility(View.GONE);
            // Cached thumbnails sit in the app files directory under the last path segment of the
            // thumbnail URL. The checks run in order: an empty thumbnail gives the default image,
            // then the cached file is used, then a network load when connected, and otherwise the
            // default.
            final File file = new File(obj.getFilesDir() + "/" + getFileNameFromDownloadLink(CollectionsFav.get(position).getThumbnail()));
            if (!CollectionsFav.get(position).getThumbnail().equals("")) {
                if (file.exists()) {
                    Glide.with(getApplicationContext()).load(file).error(R.drawable.defaultt).into(holder2.img);
                } else {
                    if (isConnected()) {
                        Glide.with(context).load(Uri.parse(CollectionsFav.get(position).getThumbnail())).error(R.drawable.defaultt).into(holder2.img);

                    } else {
                        holder2.img.setImageResource(R.drawable.defaultt);
                    }

                }
            } else {
                holder2.img.setImageResource(R.drawable.defaultt);
            }

            holder2.txtname.setText(CollectionsFav.get(position).getTitle());
            holder2.time.setText(CollectionsFav.get(position).getDesc());

            // The icon and the row body do the same thing; the icon also sets edit to 0.
            holder2.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit = 0;

                    listenerDownloadIcon(position);

                }
            });

            holder2.lay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listenerDownloadIcon(position);
                }
            });

            // Downloaded rows show the play icon. Otherwise rowStates holds the row state: -1 shows
            // the download icon, and any other value shows the progress bar.
            if (CollectionsFav.get(position).getIsdownloaded().equals("1")) {

                // Downloaded rows switch the icon image to play_list and hide the progress bar.
                holder2.down.setImageResource(R.drawable.play_list);
                holder2.prog.setVisibility(View.GONE);
                holder2.lay.setClickable(true);
            } else {

                if (rowStates.get(position) == 0) {

                    holder2.prog.setVisibility(View.VISIBLE);
                    holder2.down.setVisibility(View.GONE);

                } else if (rowStates.get(position) == -1) {

                    holder2.prog.setVisibility(View.GONE);
                    holder2.down.setVisibility(View.VISIBLE);

                } else {
                    holder2.prog.setVisibility(View.VISIBLE);
                    holder2.down.setVisibility(View.GONE);

                }
            }
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public int getItemViewType(final int position) {

            // Returning the position gives every row its own view type, so RecyclerView only
            // reuses a holder for the position it was created for.
            return position;
        }

        @Override
        public int getItemCount() {
            return CollectionsFav.size();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            TextView txtname, time;

            ImageView down, img;
            RelativeLayout lay;
            ProgressBar prog;

            public ImageViewHolder(View itemView) {
                super(itemView);
                txtname = (TextView) itemView.findViewById(R.id.label);
                time = (TextView) itemView.findViewById(R.id.time);
                img = (ImageView) itemView.findViewById(R.id.img);
                down = (ImageView) itemView.findViewById(R.id.down);
                lay = (RelativeLayout) itemView.findViewById(R.id.panel_content);
                prog = (ProgressBar) itemView.findViewById(R.id.prog);

            }
        }
    }

    public String getFileNameFromDownloadLink(String url) {
        // Takes the text after the last '/': "a/b/c.jpg" gives "c.jpg". A string with no slash
        // comes back whole, because lastIndexOf returns -1 and substring then starts at 0.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public void listenerDownloadIcon(final int position) {
        startAct(position);
    }

    public void startAct(final int position) {

        // Counts every tap before deciding; apply writes to disk in the background, but the
        // in-memory value read on the next line already includes this tap.
        sp.edit().putInt("counter", sp.getInt("counter", 0) + 1).apply();

        // every fifth tap shows an interstitial instead of opening the item
        if (sp.getInt("counter", 0) % 5 == 0) {
            mdialogs.setMessage(getString(R.string.waittt));
            mdialogs.show();
            // Trace: counter 4 becomes 5, and 5 % 5 is 0, so the dialog shows for 2000 ms. The
            // interstitial then appears only if Pandora reports a splash code above 0 or exchange
            // ads are enabled, and the item itself is not opened. Taps 6 to 9 open items.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mdialogs.dismiss();
                    if (Pandora.get().get_Splash_Code() > 0 || Pandora.get().showExchangeAds())
                        Ad.ShowInterstitial(getApplicationContext());
                }
            }, 2000);
        } else {

            // map the favourite entry back to its index in the full list
            int songIndex=0;
            // The last entry with a matching id wins. If none matches, songIndex stays 0 and the
            // first entry opens.
            for (int j = 0; j < Collections.size(); j++) {
                if (Collections.get(j).getId() == CollectionsFav.get(position).getId()) {
                    songIndex = j;
                }
            }
            Intent i = new Intent(getApplicationContext(), PlayMediaActivity.class);
            // The index is into the full getAllData list, not the favourites.
            i.putExtra("position", songIndex);
            i.putExtra("fav", 1);
            startActivity(i);
        }

    }

    /**
     * True when there is an active network that is connected or still connecting; with no active
     * network it returns false.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else return false;
    }


}
