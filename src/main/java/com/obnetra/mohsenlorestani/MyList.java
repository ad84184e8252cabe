/*
 * Shows a one-column list of media items stored in the local MyData database, keeps that database
 * in step with the cloud file list, and downloads or plays an item on tap. If no "size" preference
 * is saved, the whole cloud list is inserted; once one is saved, a start loads the database and
 * asks the cloud only for changed files, which getNewFile adds, edits or removes. A tap on an
 * undownloaded row queues a CloudConnection download, allowed only while fewer than two ids are in
 * downloadingIds. The completion broadcast then marks that row downloaded. After database changes
 * the Collections field is reloaded and a fresh MainAdapter, which reads that field directly, is
 * set on the RecyclerView. Playing a downloaded item opens PlayMediaActivity, except when the play
 * count reaches a multiple of five, which takes an ad path instead.
 */
package com.obnetra.mohsenlorestani;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

import com.appbrain.AppBrainBanner;
import com.appbrain.InterstitialBuilder;
import com.bumptech.glide.Glide;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.example.cloudassistance.CloudConnection;
import com.example.cloudassistance.ConenctionUtils.GetFilesCompleteListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pandora.Banner.ad;
import com.pandora.Pandora;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyList extends AppCompatActivity {

    public static int SELECTED_POSITION = -1;

    /**
     * Rows currently shown. Each reload from myDb replaces this list rather than changing it in
     * place. MainAdapter reads this field directly, so it sees whatever list the field holds at
     * bind time.
     */
    public List<Sample> Collections;
    RecyclerView listView;
    /**
     * Preferences file "setting". It holds "size", the file count from the last full cloud fetch,
     * and "counter", the play count that startAct uses to space out ads. Static and set in
     * onCreate.
     */
    public static SharedPreferences sp;
    /**
     * Static reference to the running screen, set in onCreate; its getFilesDir() gives the folder
     * that thumbnails are saved to and read from.
     */
    static MyList obj;
    int UpdatePosition;


    ImageView manba;
    MyData myDb;
    private MyData db;
    Handler ha;
    public static final String TABLE_USER = "myUser_list";
    private CloudConnection connectionInstance;
    private List<com.example.cloudassistance.model.File> files = new ArrayList<>();
    private ProgressDialog dialog;
    /**
     * Mirrors the "size" preference; -1 means no full cloud fetch has completed yet, which sends
     * getDataFromServer down its first-run branch.
     */
    int sizeFile = 0;
    File file;
    /**
     * Index of the row whose download finished last; see onDownloadFinished.
     */
    int downloadedPosition = 0;

    /**
     * Ids of rows with a download in flight; rows listed here bind with a spinner instead of the
     * download icon.
     */
    public ArrayList<String> downloadingIds = new ArrayList<>();
    /////Ads

    int edit = 1;

    /**
     * Wait dialog used only by startAct's ad path, separate from dialog, which covers loading and
     * syncing.
     */
    private ProgressDialog mdialogs;

    private AppBrainBanner appBrain;
    ad pandora_banner;

    private InterstitialBuilder interstitialBuilder;
    ImageView appbrain_icon;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    /**
     * The default back handling finishes this screen, and MenuActivity is then started explicitly,
     * so back lands on the menu.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext() ,MenuActivity.class);
        startActivity(intent);
    }

    /**
     * Each receiver is unregistered once, matching the two registerReceiver calls at the end of
     * onCreate; Android throws IllegalArgumentException when asked to unregister a receiver that
     * is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadSingleFileRecevier);
        unregisterReceiver(downloadListOfFilesReceiver);
    }

    /**
     * Registered for the list-download action, but its onReceive is empty, so those broadcasts
     * have no effect on this screen.
     */
    BroadcastReceiver downloadListOfFilesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    BroadcastReceiver downloadSingleFileRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender supplies the finished file's name, which onDownloadFinished matches
            // against link names; a missing completion flag defaults to false and is treated as a
            // failure.
            String fileName = intent.getStringExtra("download_file_name");
            boolean isCompleted = intent.getBooleanExtra("download_file_single_completed", false);

            // Broadcasts act only while edit is 0, which a download tap sets. editRow sets it
            // back to 1.
            if (edit == 0) {
                if (!isCompleted) {

                    Toast.makeText(getApplicationContext(), getString(R.string.error_mess), Toast.LENGTH_SHORT).show();

                } else {

                    onDownloadFinished(fileName);

                }
            }
        }
    };

    /**
     * Rebuilds Collections from a new MyData instance and sets a fresh adapter, so coming back
     * from another screen shows the database as it is now. Called from onResume, which also runs
     * right after onCreate.
     */
    public void refreshlist() {
        Collections = new ArrayList<>();
        myDb = new MyData(this);
        Collections.clear();
        Collections = myDb.getAllData();
        MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());
        listView.setAdapter(imageGalleryAdapter);
    }

    @Override
    protected void onResume() {
        refreshlist();
        super.onResume();
    }

    @Override

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content is set
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_list);

        ha = new Handler();

        // Set before it is passed to Ad.ShowBanner and before any row is bound, since binding
        // reads obj.getFilesDir().
        obj = this;

        final RelativeLayout ban = (RelativeLayout) findViewById(R.id.Banner);
        Ad.ShowBanner(obj, ban);

        sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);


        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();


            }
        });


        listView = (RecyclerView) findViewById(R.id.mylist);
        listView.setLayoutManager(new GridLayoutManager(getApplicationContext(),1));
        myDb = new MyData(this);
        Collections = new ArrayList<>();

        // Read before getDataFromServer, which picks its branch on this value.
        sizeFile = sp.getInt("size", -1);

        // Not cancelable and shown before the server request. getDataFromServer dismisses it, and
        // during a sync addRow and editRow show it again until getNewFile closes it.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.waittt));
        dialog.setCancelable(false);
        dialog.show();
        getDataFromServer();

        mdialogs = new ProgressDialog(this);

        mdialogs.setMessage(getString(R.string.waittt));

        mdialogs.setCancelable(false);

        // Registered once for the screen's life, so a download that ends while another screen is
        // on top still marks its row. These action strings must match the broadcast senders
        // character for character, spelling included.
        registerReceiver(downloadSingleFileRecevier, new IntentFilter("DEFUALT_DOWNLOAD_FILE_RECEIVER"));
        registerReceiver(downloadListOfFilesReceiver, new IntentFilter("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER"));
    }

    /**
     * Picks one of four paths. Online with sizeFile -1: fetch the full cloud list, insert it, save
     * its size, queue thumbnails and show it. Online with a saved size: load the database, then
     * refetch the full list if it is empty or fetch only changes in getNewFile. Offline: show
     * whatever the database holds. Cloud results arrive through listeners, so the adapters set
     * inside them appear only once each call returns.
     */
    public void getDataFromServer() {
        if (isConnected()) {////////////// if connected

            connectionInstance = CloudConnection.getInstance(this);//// get cloud file from server(json)
            if (sizeFile == -1) {
                connectionInstance.getFilesFromCloud(0, 0, new GetFilesCompleteListener() {
                    @Override
                    public void onGetFilesComplete(List<com.example.cloudassistance.model.File> fileList, String errorMessage, int maxPage) {
                        files = fileList;
                        Log.e("QWERT", "" + fileList.size());

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Inserts every file with flag "0" and reloads Collections from the
                        // database, so the loop below indexes database rows, not fileList entries.
                        fillCollectionWithServer(files);
                        // Saving the count sends later starts down the saved-size branch.
                        sp.edit().putInt("size", files.size()).apply();
                        sizeFile = files.size();

                        // Walks as many rows as the server sent and queues a thumbnail download
                        // for each row that has one. The file is saved in filesDir under the
                        // link's last segment, which is where onBindViewHolder looks.
                        for (int i = 0; i < files.size(); i++) {
                            if (Collections.get(i).getThumbnail()!=null) {
                                downloadThumbnail(Collections.get(i).getThumbnail(), (String.valueOf(obj.getFilesDir())), getFileNameFromDownloadLink(Collections.get(i).getThumbnail()));
                            }
                        }
                        Log.e("HHHHHH","284" + Collections.size());
                        MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());
                        listView.setAdapter(imageGalleryAdapter);

                    }
                });
            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Loads the saved rows so the emptiness check below reflects the database.
                fillCollection();

                // A saved size with no rows repeats the full fetch instead of asking for changes.
                if (Collections.size() == 0) {

                    connectionInstance.getFilesFromCloud(0, 0, new GetFilesCompleteListener() {
                        @Override
                        public void onGetFilesComplete(List<com.example.cloudassistance.model.File> fileList, String errorMessage, int maxPage) {
                            files = fileList;

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            fillCollectionWithServer(files);
                            sp.edit().putInt("size", files.size()).apply();
                            sizeFile = files.size();

                            sp.edit().putInt("size", files.size()).apply();
                            sizeFile = files.size();
                            Log.e("HHHHHH","322" + Collections.size());
                            MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());

                            listView.setAdapter(imageGalleryAdapter);
                        }
                    });
                    // Runs right after the request is sent, before its listener; the listener
                    // reloads Collections again after its inserts.
                    fillCollection();
                } else {
                    Log.e("QWERT", "nnnn");

                    fillCollection();
                    // Collections is loaded first because getNewFile matches each changed file
                    // against it by id.
                    getNewFile();
                }


            }

        } else {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            fillCollection();
            Log.e("HHHH","354" + Collections.size());
            MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());

            listView.setAdapter(imageGalleryAdapter);

        }
    }

    /**
     * No active network (null info) counts as offline, while a network that is still connecting
     * counts as online.
     */
    public boolean isConnected() {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Applies the cloud's changed-file list to the database one file at a time, matching each
     * against Collections by id. Not found and not deleted is inserted; found and deleted is
     * removed; found and not deleted is overwritten. Each handler reloads Collections, so later
     * lookups in the same pass see earlier changes. For example, a changed file with id "7" that
     * is absent from Collections and not deleted becomes a new row with flag "0".
     */
    public void getNewFile() {
        connectionInstance = CloudConnection.getInstance(this);
        connectionInstance.getNewFilesFromCloud(0, 0, new GetFilesCompleteListener() {
            @Override
            public void onGetFilesComplete(List<com.example.cloudassistance.model.File> fileList, String errorMessage, int maxPage) {
                // q holds the matching row index or -1, and both branches reset it so one file's
                // match does not carry over to the next.
                int q = -1;
                for (com.example.cloudassistance.model.File r : fileList) {
                    // An exception on one file is caught and ignored, so the remaining files are
                    // still applied.
                    try {
                        for (int j = 0; j < Collections.size(); j++) {
                            if (Collections.get(j).getId().equals(r.getFileId())) {
                                q = j;

                                break;

                            }
                        }
                        if (q == -1) {

                            if (!r.isDeleted()) {
                                addRow(r);
                            }
                            Log.e("KJH", "fff");
                            q = -1;
                        } else {

                            if (r.isDeleted()) {
                                Log.e("KJH", "222");

                                UpdatePosition = q;
                                removeRow(r.getFileId());
                            } else {
                                Log.e("KJH", "333");

                                UpdatePosition = q;
                                editRow(r);
                            }
                            q = -1;

                        }
                    } catch (Exception ee) {

                    }
                }
                Log.e("HHHHHH","425" + Collections.size());
                // addRow and editRow show the wait dialog; it closes once all changes are in.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());
                listView.setAdapter(imageGalleryAdapter);
            }
        });
    }

    /**
     * Inserts the file as not downloaded ("0"); the "" + concatenations store a null thumbnail or
     * description as the text "null". A present thumbnail is queued for download, the wait dialog
     * is shown, and Collections is reloaded.
     */
    public void addRow(com.example.cloudassistance.model.File file) {
        myDb.insertData(file.getFileId(), "" + file.getTitle().toString(), file.getDownloadLink(), "" + file.getThumbnail(), "" + file.getDescription(), "0");

        if (file.getThumbnail() != null) {
            downloadThumbnail(file.getThumbnail(), (String.valueOf(obj.getFilesDir())), getFileNameFromDownloadLink(file.getThumbnail()));
        }

        dialog.show();
        fillCollection();
    }

    /**
     * Overwrites the row with the cloud's fields and sets its flag back to "0", so an edited item
     * shows the download icon again even if it was downloaded before.
     */
    public void editRow(com.example.cloudassistance.model.File file) {

        // Resets edit so a pending completion broadcast will not call onDownloadFinished until the
        // next download tap.
        edit = 1;
        if (file.getThumbnail() != null) {
            downloadThumbnail(file.getThumbnail(), (String.valueOf(obj.getFilesDir())), getFileNameFromDownloadLink(file.getThumbnail()));
        }
        dialog.show();
        myDb.updateDB(file.getTitle().toString(), file.getDownloadLink(), file.getThumbnail(), file.getDescription(), "0", file.getFileId());
        fillCollection();
    }


    /**
     * Starts a background PRDownloader transfer of url to dirPath/fileName. Every listener is
     * empty, so completion and errors are not reported back; a row bound before the file arrives
     * loads the remote URL or the default image instead.
     */
    public void downloadThumbnail(String url, String dirPath, String fileName) {

        PRDownloader.download(url, dirPath, fileName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {

                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {

                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {


                    }

                    @Override
                    public void onError(com.downloader.Error error) {

                    }
                });


    }


    /**
     * Rewrites row pos with its own fields and flag "1", keyed by its id, then reloads
     * Collections. For example, pos 2 updates the third row, whose next bind shows the play icon.
     */
    public void markDownloaded(int pos) {

        myDb.updateDB(Collections.get(pos).getTitle(), Collections.get(pos).getLink(),
                Collections.get(pos).getThumbnail(), Collections.get(pos).getDesc(),
                "1", Collections.get(pos).getId());
        fillCollection();
        Log.e("ffff", "updateee" + pos);
    }

    /**
     * Deletes by cloud id, not by position, then reloads Collections so later indexes refer to the
     * new list.
     */
    public void removeRow(String id) {

        myDb.delete(id);
        fillCollection();

    }

    /**
     * Inserts every file with flag "0" in list order, then replaces Collections with the database
     * contents; an empty list inserts nothing and only reloads.
     */
    public void fillCollectionWithServer(List<com.example.cloudassistance.model.File> file) {

        for (int i = 0; i < file.size(); i++) {
            myDb.insertData(file.get(i).getFileId(), "" + file.get(i).getTitle().toString(), file.get(i).getDownloadLink(),
                    "" + file.get(i).getThumbnail(), "" + file.get(i).getDescription(), "0");


        }
        Collections.clear();
        Collections = myDb.getAllData();


    }

    /**
     * Shared reload used after database changes. It does not touch the adapter, so callers set a
     * new one when the screen must change.
     */
    public void fillCollection() {

        Collections.clear();
        Collections = myDb.getAllData();

    }


    /**
     * Returns the text after the last '/'; for example, "a/b/song.mp3" gives "song.mp3". With no
     * '/', lastIndexOf returns -1 and the whole string comes back, and a trailing '/' gives an
     * empty name.
     */
    public String getFileNameFromDownloadLink(String downloadLink) {

        return downloadLink.substring(downloadLink.lastIndexOf('/') + 1);
    }

    /**
     * A flag above zero plays the item directly. Otherwise, when online, CloudConnection downloads
     * the link and later reports through the single-file broadcast; offline only shows a toast.
     * The flag is parsed as an integer, and this class writes only "0" or "1".
     */
    public void listenerDownloadIcon(int position) {

        if (Integer.parseInt(Collections.get(position).getIsdownloaded()) > 0) {/////////play Direct
            startAct(position);
        } else if (isConnected()) {
            connectionInstance = CloudConnection.getInstance(this);
            connectionInstance.downloadFileToInternalStorage(Collections.get(position).getLink());

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.connect_int), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Matches the broadcast file name against the last path segment of each link. The last match
     * wins, and with no match downloadedPosition keeps its previous value, which starts at 0.
     */
    public void onDownloadFinished(String fileName) {
        for (int i = 0; i < Collections.size(); i++) {
            if (getFileNameFromDownloadLink(Collections.get(i).getLink()).equals(fileName)) {
                downloadedPosition = i;
            }
        }
        Log.e("TTTTTTTTT","call");

        // downloadingIds is a list of Strings and getId() is passed as an object, so this removes
        // that id by value, not by index, which frees one of the two download slots.
        downloadingIds.remove(Collections.get(downloadedPosition).getId());
        markDownloaded(downloadedPosition);

        // A new adapter rebinds every row, so the finished row now binds as downloaded, and the
        // scroll brings it into view.
        MainAdapter imageGalleryAdapter = new MainAdapter(getApplicationContext());
        listView.setAdapter(imageGalleryAdapter);
        listView.smoothScrollToPosition(downloadedPosition);

    }

    /**
     * Binds rows straight from the outer Collections field and calls back into the activity for
     * downloads and playback; it keeps no list of its own.
     */
    public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final String TAG = "MyListActivity";

        public MainAdapter(Context mycon) {
            context = mycon;
        }

        Context context;

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            TextView txtname;
            TextView time;
            ImageView img;
            ImageView down;
            RelativeLayout lay;
            ProgressBar prog;

            public ImageViewHolder(View view) {
                super(view);
                txtname = (TextView) view.findViewById(R.id.label);
                time = (TextView) view.findViewById(R.id.time);
                img = (ImageView) view.findViewById(R.id.img);
                down = (ImageView) view.findViewById(R.id.down);
                lay = (RelativeLayout) view.findViewById(R.id.panel_content);
                prog = (ProgressBar) view.findViewById(R.id.prog);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adap, viewGroup, false);
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            // The cast holds because onCreateViewHolder builds only ImageViewHolder.
            final ImageViewHolder holder = (ImageViewHolder) viewHolder;

            // Hidden first; the state block at the end of this method decides whether the spinner
            // shows.
            holder.prog.setVisibility(View.GONE);

            // Same directory and name that downloadThumbnail used, so a fetched thumbnail is found
            // here.
            File file = new File(obj.getFilesDir() + "/" + getFileNameFromDownloadLink(Collections.get(position).getThumbnail()));

            // Order of choice: a saved file in filesDir, then the remote URL when online, else the
            // default image; an empty thumbnail goes straight to the default. Glide also shows the
            // default on a load error.
            if (!Collections.get(position).getThumbnail().equals("")) {

                if (file.exists()) {
                    Glide.with(getApplicationContext()).load(file).error(R.drawable.defaultt).into(holder.img);
                } else if (isConnected()) {

                    Glide.with(context).load(Uri.parse(Collections.get(position).getThumbnail())).error(R.drawable.defaultt).into(holder.img);


                } else {

                    holder.img.setImageResource(R.drawable.defaultt);
                }
            } else {

                holder.img.setImageResource(R.drawable.defaultt);
            }
            holder.txtname.setText(Collections.get(position).getTitle());
            holder.time.setText(Collections.get(position).getDesc());
            // position is the bind-time index captured by this listener; a row flagged "1" goes
            // straight to playback.
            holder.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Collections.get(position).getIsdownloaded().equals("1")) {
                        listenerDownloadIcon(position);
                    } else {
                        // At most two downloads wait at once. An id leaves downloadingIds only in
                        // onDownloadFinished, after its completion broadcast. Setting edit to 0
                        // arms downloadSingleFileRecevier for that broadcast.
                        if (downloadingIds.size() < 2) {/////////Limite for download/////
                            edit = 0;

                            downloadingIds.add(Collections.get(position).getId());
                            holder.prog.setVisibility(View.VISIBLE);
                            holder.down.setVisibility(View.GONE);
                            listenerDownloadIcon(position);


                        } else {
                            Toast.makeText(context, getString(R.string.limitation), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // A tap anywhere on the row follows the same rules as a tap on the download icon.
            holder.lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Collections.get(position).getIsdownloaded().equals("1")) {
                        listenerDownloadIcon(position);
                    } else {
                        if (downloadingIds.size() < 2) {
                            downloadingIds.add(Collections.get(position).getId());
                            edit = 0;
                            holder.prog.setVisibility(View.VISIBLE);
                            holder.down.setVisibility(View.GONE);
                            listenerDownloadIcon(position);

                        } else {
                            Toast.makeText(context, getString(R.string.limitation), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });


            final File filed1 = new File(obj.getFilesDir(), getFileNameFromDownloadLink(Collections.get(position).getLink()));
            // Each bind resets the row to one of three states: downloaded shows the play icon, an
            // id in downloadingIds shows the spinner, anything else shows the download icon.
            if (Collections.get(position).getIsdownloaded().equals("1")) {///////////////////If Play List
                Log.e("TTTTTTTTT","--1");
                holder.down.setImageResource(R.drawable.play_list);
                holder.prog.setVisibility(View.GONE);
                holder.lay.setClickable(true);
            }
            else if (downloadingIds.contains(Collections.get(position).getId())) {
                Log.e("TTTTTTTTT","---contain");
                holder.prog.setVisibility(View.VISIBLE);
                holder.down.setVisibility(View.GONE);
            } else {
                Log.e("TTTTTTTTT","notContain");

                holder.prog.setVisibility(View.GONE);
                holder.down.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Returning the position gives every row its own view type, so RecyclerView reuses a
         * holder only for the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return Collections.size();

        }
    }

    /**
     * Counts plays in the "counter" preference, which is kept across restarts. When the new count
     * is a multiple of five, for example going from 4 to 5, the ad path runs: the wait dialog
     * shows for 2000 ms, then an interstitial is shown if Pandora reports a positive splash code
     * or exchange ads. Any other count, such as 6, opens PlayMediaActivity with the row's position
     * and fav 0.
     */
    public void startAct(final int position) {

        sp.edit().putInt("counter", sp.getInt("counter", 0) + 1).apply();


        if (sp.getInt("counter", 0) % 5 == 0) {///////////////////Take Ads
            mdialogs.setMessage(getString(R.string.waittt));

            mdialogs.show();
            // A Handler created here on the main thread posts to its looper, so the delayed
            // dismiss runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    mdialogs.dismiss();
                    if ((Pandora.get().get_Splash_Code() > 0) || (Pandora.get().showExchangeAds())) {

                        //////////////////////Show Ini
                        Ad.ShowInterstitial(getApplicationContext());


                    }

                }


            }, 2000);


        } else {

            Intent is = new Intent(getApplicationContext(), PlayMediaActivity.class);
            is.putExtra("position", position);
            is.putExtra("fav", 0);
            startActivity(is);
        }
    }
}
