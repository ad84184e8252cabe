/*
 * Wraps calls to a cloud backend behind one shared instance. It fetches pages of file records and
 * JSON data rows through the ConnectionApiService built in the constructor, and hands downloads to
 * DownloadService. Each fetch method checks connectivity, then reads akey and a Base64-encoded
 * skey from the "cloudsp" preferences and sends both with its request body. Answers arrive
 * asynchronously through Retrofit's enqueue, and a 406 status runs
 * CloudAuthentication.doAuthentication and then the same call again. Download methods pass their
 * inputs by writing DownloadService's static fields before starting the service, so those fields
 * are state shared between the two classes.
 */
package com.example.cloudassistance;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.example.cloudassistance.AuthUtils.AuthCompleteListener;
import com.example.cloudassistance.ConenctionUtils.ConnectionApiService;
import com.example.cloudassistance.ConenctionUtils.ConnectionServiceGenerator;
import com.example.cloudassistance.ConenctionUtils.DownloadService;
import com.example.cloudassistance.ConenctionUtils.GetDataCompleteListener;
import com.example.cloudassistance.ConenctionUtils.GetFilesCompleteListener;
import com.example.cloudassistance.model.Collection;
import com.example.cloudassistance.model.File;
import com.example.cloudassistance.model.GetDataRequestBody;
import com.example.cloudassistance.model.GetFilesRequestBody;
import com.example.cloudassistance.model.GetFilesResponseBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Instances come only from getInstance, since the constructor is private, so every caller shares
 * one ConnectionApiService and one stored Context. All public methods return at once; results
 * reach the caller later through a listener or through the started service.
 */
public class CloudConnection {
    /**
     * Set by the first successful getInstance call and never replaced. The Context passed on that
     * first call is the one used afterwards for preferences, toasts, permission checks and
     * starting services; contexts given on later calls are ignored.
     */
    private static CloudConnection instance = null;
    /**
     * TAG is used only for the per-row id log in getDataFromCloud. The other log lines use
     * AWFYN_TAG, except the "No new File" line, which uses "okhttp".
     */
    private static final String TAG = "CloudAuthentication";
    private static final String AWFYN_TAG = "AwfynBackend";
    /**
     * Built once in the constructor and reused for every request. The download methods also copy
     * this same reference into DownloadService.connectionApiService before starting the service.
     */
    private ConnectionApiService connectionApiService;
    private Context context;
    private GetDataCompleteListener dataListener;

    public static final String DOWNLOAD_FILE_URI_KEY = "default_download_file_uri";
    public static final String DOWNLOAD_FILE_SIZE_KEY = "download_file_size";
    public static final String DOWNLOAD_FILE_NAME_KEY = "download_file_name";
    public static final String DOWNLOAD_SINGLE_FILE_COMPLETED = "download_file_single_completed";

    public static final String DOWNLOAD_LIST_FILES_URIS_KEY = "download_file_uri_list";
    public static final String DOWNLOAD_LIST_FILES_SIZE_KEY = "download_file_size_list";
    public static final String DOWNLOAD_LIST_FILES_NAMES_KEY = "download_file_name_list";
    public static final String DOWNLOAD_LIST_COMPLETED = "download_file_list_completed";

    /**
     * The id under which the constructor registers a notification channel on API 26 and later.
     */
    public static final String CHANNEL_ID = "mychannel_1";

    /**
     * Runs once, inside getInstance, so the channel below is registered at most once per instance.
     */
    private CloudConnection(Context mContext) {
        connectionApiService = ConnectionServiceGenerator.createService(ConnectionApiService.class);
        context = mContext;
        // NotificationChannel and createNotificationChannel exist only from Android O (API 26).
        // Older versions have no channels, so the constructor skips this block there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "channel_1";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Double-checked creation: the outer null test avoids taking the lock once the instance
     * exists. The inner test stops a second thread, which waited on the lock, from building
     * another instance. For example, if two threads arrive together, only the first to enter the
     * block calls the constructor.
     */
    public static CloudConnection getInstance(Context mContext) {
        if (instance == null) {
            synchronized (CloudConnection.class) {
                if (instance == null) {
                    instance = new CloudConnection(mContext);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when getActiveNetworkInfo gives null, which happens when no network is active.
     * A network that is still connecting counts as available, so a request may go out before the
     * link is fully up.
     */
    private boolean internetCheck() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    /**
     * Fetches one page of file records and reports through listener.onGetFilesComplete(files,
     * errorText, maxPages). Without a connection it shows a toast and returns without calling the
     * listener. On a 406 the listener is called by the retried request, not by this one.
     */
    public void getFilesFromCloud(Integer pageIndex, Integer pageCount, GetFilesCompleteListener listener) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }
        // Created per call and filled inside the callback. A retry after a 406 therefore builds
        // its own list rather than adding to this one.
        List<File> fileList = new ArrayList<>();

        // akey is sent exactly as stored; skey is stored Base64-encoded and decoded here into a
        // UTF-8 string first.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("cloudsp", Context.MODE_PRIVATE);
        final String akey = sp.getString("akey", "");
        String skey = sp.getString("skey", "");
        byte[] data;
        // UTF-8 is a charset every Java platform must support, so the catch only logs. A malformed
        // skey makes Base64.decode throw IllegalArgumentException, which is not caught and reaches
        // the caller of this method.
        try {
            data = Base64.decode(skey, Base64.DEFAULT);
            skey = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Sends the caller's pageIndex and pageCount unchanged, with an empty string as the third
        // field.
        GetFilesRequestBody getFilesRequestBody = new GetFilesRequestBody(pageIndex, pageCount, "");
        Call<GetFilesResponseBody> call = connectionApiService.getFiles(getFilesRequestBody, akey, skey);
        call.enqueue(new Callback<GetFilesResponseBody>() {
            @Override
            public void onResponse(Call<GetFilesResponseBody> call, Response<GetFilesResponseBody> response) {
                // Any 2xx status lands here. Every returned file is flagged from its status: 0
                // marks it deleted, and any other value, for example 1, marks it not deleted.
                if (response.isSuccessful()) {
                    for (File item : response.body().getFiles()) {
                        if (item.getStatus() == 0) {
                            item.setDeleted(true);
                        } else {
                            item.setDeleted(false);
                        }
                        fileList.add(item);
                    }
                    // Called before the listener, so whatever saveLastDate stores is already in
                    // place when the caller reacts to the result.
                    response.body().saveLastDate(context);
                    listener.onGetFilesComplete(fileList, "", response.body().getMaxPages());
                }
                else if (response.code() == 406) {
                    CloudAuthentication cloudAuthentication = CloudAuthentication.getInstance(context, akey);
                    cloudAuthentication.doAuthentication(new AuthCompleteListener() {
                        @Override
                        public void onAuthComplete(String sessionKey, String error) {
                            getFilesFromCloud(pageIndex, pageCount, listener);
                        }
                    });
                }
                else {
                    // Any other non-success status gives an empty list, a fixed error text and 0
                    // as maxPages.
                    List<File> errorList = new ArrayList<>();
                    listener.onGetFilesComplete(errorList, "do Authentication again failed", 0);
                }
            }

            @Override
            public void onFailure(Call<GetFilesResponseBody> call, Throwable t) {
                // Reached when no HTTP answer was received or the body could not be converted. It
                // is reported the same way as an error status, with an empty list and 0 pages.
                List<File> errorList = new ArrayList<>();
                listener.onGetFilesComplete(errorList, "Unexpected Error!!! Try Later...", 0);
            }
        });
    }

    /**
     * Same request as above, but under a progress dialog. Here the error text on success comes
     * from the response body's getErrorList rather than being empty. The dialog is dismissed on
     * every answer.
     */
    public void getFilesFromCloud(Integer pageIndex, Integer pageCount, GetFilesCompleteListener listener, ProgressDialog progressDialog) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        // Touches outside the dialog and the back key cannot close it, so it stays up until one of
        // the callbacks below dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // Shown before the request is queued, so the dialog is already visible while the call
        // runs.
        progressDialog.show();

        List<File> fileList = new ArrayList<>();
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("cloudsp", Context.MODE_PRIVATE);
        final String akey = sp.getString("akey", "");
        String skey = sp.getString("skey", "");
        byte[] data;
        try {
            data = Base64.decode(skey, Base64.DEFAULT);
            skey = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        GetFilesRequestBody getFilesRequestBody = new GetFilesRequestBody(pageIndex, pageCount, "");
        Call<GetFilesResponseBody> call = connectionApiService.getFiles(getFilesRequestBody, akey, skey);
        call.enqueue(new Callback<GetFilesResponseBody>() {
            @Override
            public void onResponse(Call<GetFilesResponseBody> call, Response<GetFilesResponseBody> response) {
                if (response.isSuccessful()) {
                    for (File item : response.body().getFiles()) {
                        if (item.getStatus() == 0) {
                            item.setDeleted(true);
                        } else {
                            item.setDeleted(false);
                        }
                        fileList.add(item);
                    }
                    response.body().saveLastDate(context);
                    // The error text passed on success comes from the response body, and the
                    // listener runs before the dialog is dismissed.
                    listener.onGetFilesComplete(fileList, response.body().getErrorList(), response.body().getMaxPages());
                    // The isShowing check means a dialog that is already gone is not dismissed a
                    // second time.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                else if (response.code() == 406) {
                    // The dialog is left showing here. The retried call runs show() on the same
                    // dialog again and dismisses it when its own answer arrives.
                    CloudAuthentication cloudAuthentication = CloudAuthentication.getInstance(context, akey);
                    cloudAuthentication.doAuthentication(new AuthCompleteListener() {
                        @Override
                        public void onAuthComplete(String sessionKey, String error) {
                            getFilesFromCloud(pageIndex, pageCount, listener, progressDialog);
                        }
                    });
                }
                else {
                    // Same error report as the non-dialog version, followed by closing the dialog.
                    List<File> errorList = new ArrayList<>();
                    listener.onGetFilesComplete(errorList, "do Authentication again failed", 0);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<GetFilesResponseBody> call, Throwable t) {
                // A transport or conversion failure also closes the dialog after the listener has
                // been told.
                List<File> errorList = new ArrayList<>();
                listener.onGetFilesComplete(errorList, "Unexpected Error!!! Try Later...", 0);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Like getFilesFromCloud, but it also sends the date stored under "lastDate" in the
     * "cloudspindex" preferences, asking for records relative to that date. Without a connection
     * it shows a toast and does not call the listener.
     */
    public void getNewFilesFromCloud(Integer pageIndex, Integer pageCount, GetFilesCompleteListener listener) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        List<File> fileList = new ArrayList<>();

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("cloudsp", Context.MODE_PRIVATE);
        final String akey = sp.getString("akey", "");
        String skey = sp.getString("skey", "");
        byte[] data;
        try {
            data = Base64.decode(skey, Base64.DEFAULT);
            skey = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // "cloudspindex" is a separate preferences file from "cloudsp". If "lastDate" has never
        // been stored, an empty string is sent in its place.
        SharedPreferences spIndex = context.getApplicationContext().getSharedPreferences("cloudspindex", Context.MODE_PRIVATE);
        String lastDate = spIndex.getString("lastDate", "");

        // The six-argument body places lastDate fourth, between an empty third field and two empty
        // trailing fields.
        GetFilesRequestBody getFilesRequestBody = new GetFilesRequestBody(pageIndex, pageCount, "", lastDate, "", "");
        Call<GetFilesResponseBody> call = connectionApiService.getFiles(getFilesRequestBody, akey, skey);
        call.enqueue(new Callback<GetFilesResponseBody>() {
            @Override
            public void onResponse(Call<GetFilesResponseBody> call, Response<GetFilesResponseBody> response) {
                if (response.isSuccessful()) {
                    // All files are collected first; the deleted flags are set only when the list
                    // turned out non-empty.
                    for (File item : response.body().getFiles()) {
                        fileList.add(item);
                    }
                    // With nothing returned, saveLastDate is not called. The stored marker is
                    // therefore left unchanged, and the next call sends the same lastDate.
                    if (fileList.size() == 0)
                        Log.d("okhttp", "No new File");
                    else {
                        for (File item : fileList) {
                            if (item.getStatus() == 0) {
                                item.setDeleted(true);
                            } else {
                                item.setDeleted(false);
                            }
                        }
                        // Runs only when at least one file came back, so the stored marker moves
                        // only on a non-empty answer.
                        response.body().saveLastDate(context);
                    }

                    // The listener is called on every successful answer, including one with an
                    // empty list; callers must check the list size themselves.
                    listener.onGetFilesComplete(fileList, "", response.body().getMaxPages());
                }
                else if (response.code() == 406) {
                    CloudAuthentication cloudAuthentication = CloudAuthentication.getInstance(context, akey);
                    cloudAuthentication.doAuthentication(new AuthCompleteListener() {
                        @Override
                        public void onAuthComplete(String sessionKey, String error) {
                            getNewFilesFromCloud(pageIndex, pageCount, listener);
                        }
                    });
                }
                else {
                    List<File> errorList = new ArrayList<>();
                    // Unlike getFilesFromCloud, a non-406 error here reports an empty error text
                    // together with 0 pages, so only the empty list and the 0 show that it failed.
                    listener.onGetFilesComplete(errorList, "", 0);
                }
            }

            @Override
            public void onFailure(Call<GetFilesResponseBody> call, Throwable t) {
                List<File> errorList = new ArrayList<>();
                listener.onGetFilesComplete(errorList, "Unexpected Error!!! Try Later...", 0);
            }
        });
    }

    /**
     * Starts DownloadService for one file's getDownloadLink. Nothing is returned or called back
     * from here; permission and connectivity problems are shown only as toasts.
     */
    public void downloadFileFromCloud(File file) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        // From API 23 (M), WRITE_EXTERNAL_STORAGE must be granted at run time, so it is checked
        // first. Earlier versions grant it at install, and the else branch skips the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // The service gets its inputs from static fields, not from intent extras. They are
                // assigned before startService so they already hold this call's values when the
                // intent is sent.
                DownloadService.url = file.getDownloadLink();
                DownloadService.connectionApiService = connectionApiService;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                // The permission is not requested here. The call just ends with a toast, and the
                // caller has to obtain the permission and call again.
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            DownloadService.url = file.getDownloadLink();
            DownloadService.connectionApiService = connectionApiService;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Same as the one-argument version, but it also stores the target directory and sets
     * isDesierdDirectory to true.
     */
    public void downloadFileFromCloud(File file, java.io.File directory) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                DownloadService.url = file.getDownloadLink();
                DownloadService.connectionApiService = connectionApiService;
                DownloadService.inputDirectory = directory;
                // None of the methods in this class sets isDesierdDirectory, isDesierdFileName,
                // isListFile or inInternalStorage back to false; they only ever set them to true.
                DownloadService.isDesierdDirectory = true;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            DownloadService.url = file.getDownloadLink();
            DownloadService.connectionApiService = connectionApiService;
            DownloadService.inputDirectory = directory;
            DownloadService.isDesierdDirectory = true;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Sends every file's download link, in list order, as one batch. An empty fileList still
     * starts the service, with an empty urlList.
     */
    public void downloadListOfFilesFromCloud(List<File> fileList) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // The links go into a new ArrayList, so later changes to the caller's fileList do
                // not change what DownloadService holds.
                List<String> urlList = new ArrayList<>();
                for (File item : fileList) {
                    urlList.add(item.getDownloadLink());
                }

                // For a batch, isListFile and urlList are set; url is not assigned by this method.
                DownloadService.isListFile = true;
                DownloadService.urlList = urlList;
                DownloadService.connectionApiService = connectionApiService;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            List<String> urlList = new ArrayList<>();
            for (File item : fileList) {
                urlList.add(item.getDownloadLink());
            }

            DownloadService.isListFile = true;
            DownloadService.urlList = urlList;
            DownloadService.connectionApiService = connectionApiService;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Batch download into a chosen directory: the same link list as above, plus inputDirectory
     * with isDesierdDirectory set to true.
     */
    public void downloadListOfFilesFromCloud(List<File> fileList, java.io.File directory) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                List<String> urlList = new ArrayList<>();
                for (File item : fileList) {
                    urlList.add(item.getDownloadLink());
                }

                DownloadService.isListFile = true;
                DownloadService.urlList = urlList;
                DownloadService.inputDirectory = directory;
                DownloadService.isDesierdDirectory = true;
                DownloadService.connectionApiService = connectionApiService;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            List<String> urlList = new ArrayList<>();
            for (File item : fileList) {
                urlList.add(item.getDownloadLink());
            }

            DownloadService.isListFile = true;
            DownloadService.urlList = urlList;
            DownloadService.inputDirectory = directory;
            DownloadService.isDesierdDirectory = true;
            DownloadService.connectionApiService = connectionApiService;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Like downloadFileFromCloud, but it takes a ready link string instead of reading
     * getDownloadLink from a File record.
     */
    public void downloadFileFromCloudByURL(String downloadLink) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                DownloadService.url = downloadLink;
                DownloadService.connectionApiService = connectionApiService;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            DownloadService.url = downloadLink;
            DownloadService.connectionApiService = connectionApiService;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Link-based download into the given directory, with the same permission handling as the other
     * external-storage methods.
     */
    public void downloadFileFromCloudByURL(String downloadLink, java.io.File directory) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                DownloadService.url = downloadLink;
                DownloadService.connectionApiService = connectionApiService;
                DownloadService.inputDirectory = directory;
                DownloadService.isDesierdDirectory = true;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            DownloadService.url = downloadLink;
            DownloadService.connectionApiService = connectionApiService;
            DownloadService.inputDirectory = directory;
            DownloadService.isDesierdDirectory = true;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Also stores fileName and sets isDesierdFileName, together with the directory fields, before
     * starting the service.
     */
    public void downloadFileFromCloudByURL(String downloadLink, java.io.File directory, String fileName) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                DownloadService.url = downloadLink;
                DownloadService.connectionApiService = connectionApiService;
                DownloadService.inputDirectory = directory;
                DownloadService.fileName = fileName;
                DownloadService.isDesierdFileName = true;
                DownloadService.isDesierdDirectory = true;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            DownloadService.url = downloadLink;
            DownloadService.connectionApiService = connectionApiService;
            DownloadService.inputDirectory = directory;
            DownloadService.fileName = fileName;
            DownloadService.isDesierdFileName = true;
            DownloadService.isDesierdDirectory = true;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Batch download from plain link strings. Each string is copied into a new list, so the
     * caller's list and the one handed to DownloadService are separate objects.
     */
    public void downloadListOfFilesFromCloudByURL(List<String> listOfString) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                List<String> urlList = new ArrayList<>();
                for (String item : listOfString) {
                    urlList.add(item);
                }

                DownloadService.isListFile = true;
                DownloadService.urlList = urlList;
                DownloadService.connectionApiService = connectionApiService;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            List<String> urlList = new ArrayList<>();
            for (String item : listOfString) {
                urlList.add(item);
            }

            DownloadService.isListFile = true;
            DownloadService.urlList = urlList;
            DownloadService.connectionApiService = connectionApiService;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Batch of link strings into a chosen directory, combining the copy above with inputDirectory
     * and isDesierdDirectory.
     */
    public void downloadListOfFilesFromCloudByURL(List<String> listOfString, java.io.File directory) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                List<String> urlList = new ArrayList<>();
                for (String item : listOfString) {
                    urlList.add(item);
                }

                DownloadService.isListFile = true;
                DownloadService.urlList = urlList;
                DownloadService.inputDirectory = directory;
                DownloadService.isDesierdDirectory = true;
                DownloadService.connectionApiService = connectionApiService;

                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } else {
                Toast.makeText(context, "No Write Storage Permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            List<String> urlList = new ArrayList<>();
            for (String item : listOfString) {
                urlList.add(item);
            }

            DownloadService.isListFile = true;
            DownloadService.urlList = urlList;
            DownloadService.inputDirectory = directory;
            DownloadService.isDesierdDirectory = true;
            DownloadService.connectionApiService = connectionApiService;

            Intent intent = new Intent(context, DownloadService.class);
            context.startService(intent);
        }
    }

    /**
     * Sets inInternalStorage and skips the WRITE_EXTERNAL_STORAGE check used by the other download
     * methods; only connectivity is tested before the service starts.
     */
    public void downloadFileToInternalStorage(String downloadLink) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadService.url = downloadLink;
        DownloadService.connectionApiService = connectionApiService;
        DownloadService.inInternalStorage = true;

        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Internal-storage download under a given name: both fileName with isDesierdFileName and
     * inInternalStorage are set to true.
     */
    public void downloadFileToInternalStorage(String downloadLink, String fileName) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadService.url = downloadLink;
        DownloadService.connectionApiService = connectionApiService;
        DownloadService.fileName = fileName;
        DownloadService.isDesierdFileName = true;
        DownloadService.inInternalStorage = true;

        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Batch version for internal storage. The links are copied into a new list, and isListFile and
     * inInternalStorage are both set to true.
     */
    public void downloadFileToInternalStorage(List<String> listOfString) {
        if (!internetCheck()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> urlList = new ArrayList<>();
        for (String item : listOfString) {
            urlList.add(item);
        }

        DownloadService.isListFile = true;
        DownloadService.inInternalStorage = true;
        DownloadService.urlList = urlList;
        DownloadService.connectionApiService = connectionApiService;

        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Fetches one page of JSON rows for collectionID and reports through listener.onSuccess or
     * listener.onFail. Unlike the file methods, a missing connection also calls onFail("No
     * Internet") as well as showing the toast.
     */
    public void getDataFromCloud(Integer pageIndex, Integer pageCount, String collectionID, GetDataCompleteListener listener) {
        if (!internetCheck()) {
            listener.onFail("No Internet");
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        dataListener = listener;
        // Filled inside the callback and passed to onSuccess; each call, including a retry, starts
        // with its own empty list.
        List<Collection> dataList = new ArrayList<>();

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("cloudsp", Context.MODE_PRIVATE);
        final String akey = sp.getString("akey", "");
        String skey = sp.getString("skey", "");
        byte[] data;
        try {
            data = Base64.decode(skey, Base64.DEFAULT);
            skey = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Sends pageIndex, pageCount and collectionID, with empty strings for the four fields
        // between them.
        GetDataRequestBody getDataRequestBody = new GetDataRequestBody(pageIndex, pageCount, "", "", "", "", collectionID);
        // The raw ResponseBody is requested so the JSON can be read by hand below, rather than
        // mapped by a converter.
        Call<ResponseBody> call = connectionApiService.getDatas(getDataRequestBody, akey, skey);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory and can be read only once. A
                        // read failure throws IOException, which the catch turns into onFail.
                        JSONObject json = new JSONObject(response.body().string());
                        // A missing "Rows" key, or a value that is not an array, throws
                        // JSONException, which ends in onFail with the exception text.
                        JSONArray rows = json.getJSONArray("Rows");
                        Log.d(AWFYN_TAG, "onResponse / rows.length / " + rows.length());
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);

                            // status 0 means deleted. For example, a row {"status":0,"id":7} gives
                            // a Collection with status 0, id 7 and isDeleted true.
                            boolean isDeleted = row.getInt("status") == 0;
                            Log.d(TAG, "onResponse / row.id / " + row.getInt("id"));
                            // Each Collection also keeps the whole row JSONObject, so fields other
                            // than status and id stay reachable.
                            dataList.add(new Collection(row.getInt("status"), row.getInt("id"), isDeleted, row));
                        }

                        // This local sp hides the "cloudspindex" preferences behind the same name
                        // as the outer "cloudsp" sp. commit writes synchronously on the callback
                        // thread.
                        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("cloudspindex", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        // If "LastRowId" is missing, getString throws before commit is reached.
                        // Nothing is written, and the caller gets onFail instead of onSuccess,
                        // even though the rows were parsed.
                        ed.putString("getDataLastDate", json.getString("SystemDate"));
                        ed.putString("getDataLastRowId", json.getString("LastRowId"));
                        ed.commit();

                        // Runs only after both markers have been stored, so a later
                        // getNewDataFromCloud call can already read them.
                        listener.onSuccess(dataList);
                    } else {
                        Log.d(AWFYN_TAG, "onResponse: Else");
                        // Same re-authentication flow as the file methods: the retry reissues this
                        // call with identical arguments once doAuthentication calls back.
                        if (response.code() == 406) {
                            CloudAuthentication cloudAuthentication = CloudAuthentication.getInstance(context, akey);
                            cloudAuthentication.doAuthentication(new AuthCompleteListener() {
                                @Override
                                public void onAuthComplete(String sessionKey, String error) {
                                    getDataFromCloud(pageIndex, pageCount, collectionID, listener);
                                }
                            });
                        } else {
                            listener.onFail("do Authentication again failed");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFail(e.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFail(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(AWFYN_TAG, "onFailure: " + t.getMessage());
                listener.onFail("Unexpected Error!!! Try Later...\nError: "+t.getMessage());
            }
        });
    }

    /**
     * Like getDataFromCloud, but it sends back the markers that getDataFromCloud stored,
     * getDataLastRowId and getDataLastDate, with the request. An answer with no rows is reported
     * through onFail rather than onSuccess.
     */
    public void getNewDataFromCloud(Integer pageIndex, Integer pageCount, String collectionID, GetDataCompleteListener listener) {
        if (!internetCheck()) {
            listener.onFail("No Internet");
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        dataListener = listener;
        List<Collection> dataList = new ArrayList<>();

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("cloudsp", Context.MODE_PRIVATE);
        final String akey = sp.getString("akey", "");
        String skey = sp.getString("skey", "");
        byte[] data;
        try {
            data = Base64.decode(skey, Base64.DEFAULT);
            skey = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Both markers default to an empty string until getDataFromCloud has stored them.
        SharedPreferences spIndex = context.getApplicationContext().getSharedPreferences("cloudspindex", Context.MODE_PRIVATE);
        String lastDate = spIndex.getString("getDataLastDate", "");
        String lastIndex = spIndex.getString("getDataLastRowId", "");

        // lastIndex goes in the third field and lastDate in the fourth; the other fields match
        // getDataFromCloud's request.
        GetDataRequestBody getDataRequestBody = new GetDataRequestBody(pageIndex, pageCount, lastIndex, lastDate, "", "", collectionID);
        Call<ResponseBody> call = connectionApiService.getDatas(getDataRequestBody, akey, skey);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(AWFYN_TAG, "onResponse / response.code " + response.code());
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONArray rows = json.getJSONArray("Rows");
                        Log.d(AWFYN_TAG, "onResponse / rows.length / " + rows.length());
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);

                            boolean isDeleted = row.getInt("status") == 0;
                            Log.d(AWFYN_TAG, "onResponse / row.id / " + row.getInt("id"));
                            dataList.add(new Collection(row.getInt("status"), row.getInt("id"), isDeleted, row));
                        }

                        // Only getDataLastDate moves forward here; getDataLastRowId keeps the
                        // value from the last getDataFromCloud. For example, two calls in a row
                        // send the same row id but the newer SystemDate.
                        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("cloudspindex", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("getDataLastDate", json.getString("SystemDate"));
                        ed.commit();

                        // The date is saved before this check, so an empty answer still moves
                        // getDataLastDate forward, and the caller then receives onFail("No New
                        // Data").
                        if (rows.length() == 0)
                            listener.onFail("No New Data");
                        else
                            listener.onSuccess(dataList);
                    } else {
                        Log.d(AWFYN_TAG, "onResponse: Else");
                        // On a 406, the listener is answered by the retried call after
                        // re-authentication, not by this one.
                        if (response.code() == 406) {
                            CloudAuthentication cloudAuthentication = CloudAuthentication.getInstance(context, akey);
                            cloudAuthentication.doAuthentication(new AuthCompleteListener() {
                                @Override
                                public void onAuthComplete(String sessionKey, String error) {
                                    getNewDataFromCloud(pageIndex, pageCount, collectionID, listener);
                                }
                            });
                        } else {
                            listener.onFail("do Authentication again failed");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFail(e.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFail(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport or conversion failures are logged, then reported with the Throwable's
                // message appended.
                Log.d(AWFYN_TAG, "onFailure: " + t.getMessage());
                listener.onFail("Unexpected Error!!! Try Later...\nError: "+t.getMessage());
            }
        });
    }

}
