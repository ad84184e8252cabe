/*
 * Downloads one file or a list of URLs through connectionApiService's blocking Retrofit calls,
 * streams each response body to disk while showing progress in notification 0, and broadcasts the
 * outcome. Callers set the public static fields and then start the service. onHandleIntent
 * snapshots and clears the four routing flags and calls one of seven init methods. Each init
 * method resets isCompleted, builds the output File and its URI, and hands the body to one of
 * three stream-copy helpers. It then sends a DEFUALT_DOWNLOAD_FILE_RECEIVER or
 * DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER broadcast with URIs, names, a KB size string and the
 * completion flag. The helpers share the notification builder, totalFileSize and isCompleted with
 * their callers.
 */
package com.example.cloudassistance.ConenctionUtils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.example.cloudassistance.R;
import com.example.cloudassistance.model.DownloadModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * As an IntentService it handles intents one at a time on a worker thread. That is why the init
 * methods may block on request.execute(), and why a queued request sees the static arguments as
 * they stand when it starts, not when it was queued.
 */
public class DownloadService extends IntentService {

    // service arguments
    public static String url;
    /**
     * Static arguments must be set before startService. onHandleIntent reads the flags below and
     * clears them as the request starts, so each request runs on what its own caller set.
     */
    public static String fileName;
    /**
     * Used only when isDesierdDirectory is set and inInternalStorage is not; internal downloads
     * always go to getFilesDir().
     */
    public static File inputDirectory;
    /**
     * URLs for the list branches, read item by item as the loop runs; each item is saved under the
     * text after its last '/'.
     */
    public static List<String> urlList;
    /**
     * These flags choose the branch in onHandleIntent.
     */
    public static boolean isDesierdFileName = false;
    public static boolean isDesierdDirectory = false;
    public static boolean isListFile = false;
    /**
     * Reset to true at the start of every download method and set to false on IOException or when
     * the server sends no file (an error status). For a list, one failed item keeps it false for
     * the rest of that run.
     */
    public static boolean isCompleted = true;
    /**
     * Chooses getFilesDir() over external storage. With it set, isDesierdDirectory is ignored and
     * isDesierdFileName matters only for a single file.
     */
    public static boolean inInternalStorage = false;

    /**
     * Must be assigned before startService; every init method calls its downloadFile(String) to
     * build the Retrofit call.
     */
    public static ConnectionApiService connectionApiService;
    /**
     * Whole megabytes of the current body's declared length, rewritten on every chunk the copy
     * helpers read and stored into each DownloadModel.
     */
    private int totalFileSize;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URI of the file a single download writes; the list methods also use it as a per-item holder
     * before adding it to default_download_list_file_uris.
     */
    private Uri default_download_file_uri;
    private List<Uri> default_download_list_file_uris;
    private ArrayList<String> file_list_download_names;
    private String file_download_name, file_download_size;
    private String file_download_size_list;
    /**
     * Sum of each list item's size in whole KB, each rounded down before adding, so three
     * 1,500-byte files give 3, not 4.
     */
    private int totalFileListSize;

    /**
     * IntentService needs a name for its worker thread; this passes "Download Service".
     */
    public DownloadService() {
        super("Download Service");
    }

    /**
     * The intent itself carries no data; every argument comes from the static fields.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // This request's flags, cleared before its download runs: a caller may set the next
        // request's flags while this one is still downloading.
        boolean inInternalStorage = DownloadService.inInternalStorage;
        boolean isListFile = DownloadService.isListFile;
        boolean isDesierdDirectory = DownloadService.isDesierdDirectory;
        boolean isDesierdFileName = DownloadService.isDesierdFileName;
        DownloadService.inInternalStorage = DownloadService.isListFile = false;
        DownloadService.isDesierdDirectory = DownloadService.isDesierdFileName = false;
        // The manager and builder are rebuilt for each intent and shared with the helpers, which
        // update the same notification id 0 for progress, completion and failure.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id must name a channel the app has registered, or the notification won't
        // show on platform levels that use channels; setAutoCancel lets a tap dismiss it.
        notificationBuilder = new NotificationCompat.Builder(this, "mychannel_1")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle("Download")
                .setContentText("Downloading File")
                .setAutoCancel(true);
        notificationManager.notify(0, notificationBuilder.build());

        // External: a single file goes to the public Downloads folder, or to inputDirectory when
        // isDesierdDirectory is set, under fileName plus the URL's extension when isDesierdFileName
        // is also set; a list goes to the Downloads folder or inputDirectory. Internal: a list, a
        // named single file or an unnamed one under getFilesDir().
        if (!inInternalStorage) {
            // url, fileName, inputDirectory and urlList are not snapshotted like the flags; each
            // init method reads them when it runs.
            if (!isListFile) {
                if (!isDesierdDirectory) {
                    initDownload(url);
                } else if (!isDesierdFileName) {
                    initDownload(url, inputDirectory);
                } else {
                    initDownload(url, inputDirectory, fileName);
                }
            } else if (!isDesierdDirectory) {
                initListDownloads();
            } else {
                initListDownloads(inputDirectory);
            }
        } else {
            if (isListFile) {
                initListDownloadsInternalStorage();
            } else if (!isDesierdFileName) {
                initInternalDownload(url);
            } else {
                initInternalDownload(url, fileName);
            }
        }
    }

    private void initInternalDownload(String singleUrl) {
        isCompleted = true;

        // The call is only built here; nothing goes over the network until execute() below.
        Call<ResponseBody> request = connectionApiService.downloadFile(singleUrl);

        String outputName = singleUrl.substring(singleUrl.lastIndexOf('/') + 1);
        File outputFile = new File(getFilesDir(), outputName);
        default_download_file_uri = Uri.fromFile(outputFile);
        file_download_name = outputName;
        Intent myIntent;
        try {

            // execute() blocks on this worker thread. body() is null for an error status; the
            // helper then sets isCompleted false without throwing, so the success branch below
            // still runs.
            downloadFileInternalStorage(request.execute().body(), outputName);

        } catch (IOException e) {
            e.printStackTrace();
            isCompleted = false;
            myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");
            myIntent.putExtra("default_download_file_uri", "");
            myIntent.putExtra("download_file_name", "");
            myIntent.putExtra("download_file_size", "");
            myIntent.putExtra("download_file_single_completed", isCompleted);
            sendBroadcast(myIntent);
            return;
        }
        // Whole kilobytes by integer division; for example 5,000 bytes gives 4. A file that was
        // never written measures 0, because File.length() returns 0 for a missing file.
        int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
        file_download_size = String.valueOf(file_size) + "  KB";
        myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");

        myIntent.putExtra("default_download_file_uri", default_download_file_uri.toString());
        myIntent.putExtra("download_file_name", file_download_name);
        myIntent.putExtra("download_file_size", file_download_size);
        // After a null body isCompleted is false here, so the receiver gets the planned URI and
        // name with the completed flag false.
        if (isCompleted)
            myIntent.putExtra("download_file_single_completed", true);
        else
            myIntent.putExtra("download_file_single_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * The extension starts at the last '.' of the last path segment and keeps the dot. For
     * example, name "x" with ".../report.v2.pdf" gives "x.pdf", and with ".../report" gives "x".
     */
    private void initInternalDownload(String singleUrl, String name) {
        isCompleted = true;

        Call<ResponseBody> request = connectionApiService.downloadFile(singleUrl);

        String fileExtension = singleUrl.lastIndexOf('.') > singleUrl.lastIndexOf('/') ? singleUrl.substring(singleUrl.lastIndexOf('.')) : "";
        File outputFile = new File(getFilesDir(), name + fileExtension);
        default_download_file_uri = Uri.fromFile(outputFile);
        file_download_name = name + fileExtension;
        Intent myIntent;
        try {

            // Passing name plus extension keeps the written file on the same path as outputFile,
            // which is measured and broadcast below.
            downloadFileInternalStorage(request.execute().body(), name + fileExtension);

        } catch (IOException e) {
            e.printStackTrace();
            isCompleted = false;
            myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");
            myIntent.putExtra("default_download_file_uri", "");
            myIntent.putExtra("download_file_name", "");
            myIntent.putExtra("download_file_size", "");
            myIntent.putExtra("download_file_single_completed", isCompleted);
            sendBroadcast(myIntent);
            return;
        }
        int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
        file_download_size = String.valueOf(file_size) + "  KB";
        myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");

        myIntent.putExtra("default_download_file_uri", default_download_file_uri.toString());
        myIntent.putExtra("download_file_name", file_download_name);
        myIntent.putExtra("download_file_size", file_download_size);
        if (isCompleted)
            myIntent.putExtra("download_file_single_completed", true);
        else
            myIntent.putExtra("download_file_single_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * Downloads every urlList entry into getFilesDir() in order, then sends one
     * DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER broadcast with all planned URIs, names and the summed
     * KB size. An empty urlList still sends that broadcast, with empty lists, "0  KB" and true.
     */
    private void initListDownloadsInternalStorage() {
        isCompleted = true;
        default_download_list_file_uris = new ArrayList<>();
        file_list_download_names = new ArrayList<>();
        file_download_size_list = "";
        totalFileListSize = 0;

        // Items run one after another on this thread, each as its own blocking call; nothing ends
        // the loop early.
        for (String item : urlList) {
            // Two URLs ending in the same segment map to one file: the later download overwrites
            // the earlier, while both names stay in the list.
            String outputName = item.substring(item.lastIndexOf('/') + 1);
            File outputFile = new File(getFilesDir(), outputName);//Here you can change the name
            default_download_file_uri = Uri.fromFile(outputFile);
            Call<ResponseBody> request = connectionApiService.downloadFile(item);
            try {
                downloadFileInternalStorage(request.execute().body(), outputName);


            } catch (IOException e) {
                e.printStackTrace();
                isCompleted = false;
                Intent myIntent = new Intent("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER");

                ArrayList<String> uriStringList = new ArrayList<>();
                myIntent.putStringArrayListExtra("download_file_uri_list", uriStringList);
                myIntent.putStringArrayListExtra("download_file_name_list", new ArrayList<>());
                myIntent.putExtra("download_file_size_list", "");
                myIntent.putExtra("download_file_list_completed", isCompleted);
                sendBroadcast(myIntent);
            }
            file_list_download_names.add(outputName);
            default_download_list_file_uris.add(default_download_file_uri);
            int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
            totalFileListSize += file_size;
        }
        // The URIs are turned into strings because the extra is put with putStringArrayListExtra.
        Intent myIntent = new Intent("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER");

        ArrayList<String> uriStringList = new ArrayList<>();
        for (Uri item : default_download_list_file_uris) {
            uriStringList.add(item.toString());
        }
        myIntent.putStringArrayListExtra("download_file_uri_list", uriStringList);
        myIntent.putStringArrayListExtra("download_file_name_list", file_list_download_names);
        myIntent.putExtra("download_file_size_list", String.valueOf(totalFileListSize) + "  KB");
        if (isCompleted)
            myIntent.putExtra("download_file_list_completed", true);
        else
            myIntent.putExtra("download_file_list_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * Same flow as initInternalDownload(String), but the file is saved in the public Downloads
     * folder through downloadFile(body, name). That folder must exist and be writable; otherwise
     * the FileOutputStream failure arrives as the IOException branch.
     */
    private void initDownload(String singleUrl) {
        isCompleted = true;
        Call<ResponseBody> request = connectionApiService.downloadFile(singleUrl);
        // Stays empty only if substring throws. With no '/', lastIndexOf returns -1 and the whole
        // URL becomes the name; a URL ending in '/' gives an empty name.
        String outputName = "";
        try {
            outputName = singleUrl.substring(singleUrl.lastIndexOf('/') + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File outputFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS),
                outputName);//Here you can change the name

        default_download_file_uri = Uri.fromFile(outputFile);
        file_download_name = outputName;

        Intent myIntent;
        try {

            // downloadFile rebuilds the same Downloads path from outputName, so the file it writes
            // is the outputFile measured below.
            downloadFile(request.execute().body(), outputName);

        } catch (IOException e) {
            e.printStackTrace();
            isCompleted = false;
            myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");
            myIntent.putExtra("default_download_file_uri", "");
            myIntent.putExtra("download_file_name", "");
            myIntent.putExtra("download_file_size", "");
            myIntent.putExtra("download_file_single_completed", isCompleted);
            sendBroadcast(myIntent);
            return;
        }
        int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
        file_download_size = String.valueOf(file_size) + "  KB";
        myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");

        myIntent.putExtra("default_download_file_uri", default_download_file_uri.toString());
        myIntent.putExtra("download_file_name", file_download_name);
        myIntent.putExtra("download_file_size", file_download_size);
        if (isCompleted)
            myIntent.putExtra("download_file_single_completed", true);
        else
            myIntent.putExtra("download_file_single_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * Like initDownload(String), but the file goes into directory, which is passed to downloadFile
     * so the written and measured paths agree; the directory is not created here.
     */
    private void initDownload(String singleUrl, File directory) {
        isCompleted = true;
        Call<ResponseBody> request = connectionApiService.downloadFile(singleUrl);
        String outputName = "";
        try {
            outputName = singleUrl.substring(singleUrl.lastIndexOf('/') + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File outputFile = new File(directory, outputName);//Here you can change the name

        default_download_file_uri = Uri.fromFile(outputFile);
        file_download_name = outputName;

        Intent myIntent;
        try {

            downloadFile(request.execute().body(), outputName, directory);

        } catch (IOException e) {
            e.printStackTrace();
            isCompleted = false;
            myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");
            myIntent.putExtra("default_download_file_uri", "");
            myIntent.putExtra("download_file_name", "");
            myIntent.putExtra("download_file_size", "");
            myIntent.putExtra("download_file_single_completed", isCompleted);
            sendBroadcast(myIntent);
            return;
        }
        int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
        file_download_size = String.valueOf(file_size) + "  KB";
        myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");

        myIntent.putExtra("default_download_file_uri", default_download_file_uri.toString());
        myIntent.putExtra("download_file_name", file_download_name);
        myIntent.putExtra("download_file_size", file_download_size);
        if (isCompleted)
            myIntent.putExtra("download_file_single_completed", true);
        else
            myIntent.putExtra("download_file_single_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * External single download saved as directory/name plus the URL's extension (from the last
     * '.' of its last segment). The directory must exist, otherwise FileOutputStream throws and
     * the IOException branch runs.
     */
    private void initDownload(String singleUrl, File directory, String name) {
        isCompleted = true;
        Call<ResponseBody> request = connectionApiService.downloadFile(singleUrl);

        // For example, ".../file.tar.gz" with name "a" gives "a.gz", and ".../file" gives "a".
        String fileExtention = singleUrl.lastIndexOf('.') > singleUrl.lastIndexOf('/') ? singleUrl.substring(singleUrl.lastIndexOf('.')) : "";
        File outputFile = new File(directory, name + fileExtention);
        default_download_file_uri = Uri.fromFile(outputFile);
        file_download_name = name + fileExtention;
        Intent myIntent;
        try {

            downloadFile(request.execute().body(), name + fileExtention, directory);

        } catch (IOException e) {
            e.printStackTrace();
            isCompleted = false;
            myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");
            myIntent.putExtra("default_download_file_uri", "");
            myIntent.putExtra("download_file_name", "");
            myIntent.putExtra("download_file_size", "");
            myIntent.putExtra("download_file_single_completed", isCompleted);
            sendBroadcast(myIntent);
            return;
        }
        int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
        file_download_size = String.valueOf(file_size) + "  KB";
        myIntent = new Intent("DEFUALT_DOWNLOAD_FILE_RECEIVER");

        myIntent.putExtra("default_download_file_uri", default_download_file_uri.toString());
        myIntent.putExtra("download_file_name", file_download_name);
        myIntent.putExtra("download_file_size", file_download_size);
        if (isCompleted)
            myIntent.putExtra("download_file_single_completed", true);
        else
            myIntent.putExtra("download_file_single_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * External list into the public Downloads folder, with the same loop, per-item failure
     * broadcast and final summary as initListDownloadsInternalStorage.
     */
    private void initListDownloads() {
        isCompleted = true;

        default_download_list_file_uris = new ArrayList<>();
        file_list_download_names = new ArrayList<>();
        file_download_size_list = "";
        totalFileListSize = 0;

        for (String item : urlList) {
            String outputName = item.substring(item.lastIndexOf('/') + 1);
            File outputFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS),
                    outputName);
            default_download_file_uri = Uri.fromFile(outputFile);
            Call<ResponseBody> request = connectionApiService.downloadFile(item);
            try {
                downloadFile(request.execute().body(), outputName);


            } catch (IOException e) {
                e.printStackTrace();
                isCompleted = false;
                Intent myIntent = new Intent("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER");

                ArrayList<String> uriStringList = new ArrayList<>();
                myIntent.putStringArrayListExtra("download_file_uri_list", uriStringList);
                myIntent.putStringArrayListExtra("download_file_name_list", new ArrayList<>());
                myIntent.putExtra("download_file_size_list", "");
                myIntent.putExtra("download_file_list_completed", isCompleted);
                sendBroadcast(myIntent);
            }
            file_list_download_names.add(outputName);
            default_download_list_file_uris.add(default_download_file_uri);
            // Measured after the attempt, so an item that threw still adds the KB of whatever is
            // at that path.
            int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
            totalFileListSize += file_size;

        }
        Intent myIntent = new Intent("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER");

        ArrayList<String> uriStringList = new ArrayList<>();
        for (Uri item : default_download_list_file_uris) {
            uriStringList.add(item.toString());
        }
        myIntent.putStringArrayListExtra("download_file_uri_list", uriStringList);
        myIntent.putStringArrayListExtra("download_file_name_list", file_list_download_names);
        myIntent.putExtra("download_file_size_list", String.valueOf(totalFileListSize) + "  KB");
        if (isCompleted)
            myIntent.putExtra("download_file_list_completed", true);
        else
            myIntent.putExtra("download_file_list_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * List variant that writes every item into directory. If that directory is missing, each item
     * throws and sends its own failure broadcast; the final broadcast still lists every name, with
     * "0  KB" and false.
     */
    private void initListDownloads(File directory) {
        isCompleted = true;

        default_download_list_file_uris = new ArrayList<>();
        file_list_download_names = new ArrayList<>();
        file_download_size_list = "";
        totalFileListSize = 0;

        for (String item : urlList) {
            String outputName = item.substring(item.lastIndexOf('/') + 1);
            File outputFile = new File(directory, outputName);
            default_download_file_uri = Uri.fromFile(outputFile);

            Call<ResponseBody> request = connectionApiService.downloadFile(item);
            try {
                downloadFile(request.execute().body(), outputName, directory);


            } catch (IOException e) {
                e.printStackTrace();
                isCompleted = false;
                Intent myIntent = new Intent("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER");

                ArrayList<String> uriStringList = new ArrayList<>();
                myIntent.putStringArrayListExtra("download_file_uri_list", uriStringList);
                myIntent.putStringArrayListExtra("download_file_name_list", new ArrayList<>());
                myIntent.putExtra("download_file_size_list", "");
                myIntent.putExtra("download_file_list_completed", isCompleted);
                sendBroadcast(myIntent);
            }
            file_list_download_names.add(outputName);
            default_download_list_file_uris.add(default_download_file_uri);
            int file_size = Integer.parseInt(String.valueOf(outputFile.length() / 1024)); // Size in kb
            totalFileListSize += file_size;

        }
        Intent myIntent = new Intent("DEFUALT_DOWNLOAD_LIST_FILES_RECEIVER");

        ArrayList<String> uriStringList = new ArrayList<>();
        for (Uri item : default_download_list_file_uris) {
            uriStringList.add(item.toString());
        }
        myIntent.putStringArrayListExtra("download_file_uri_list", uriStringList);
        myIntent.putStringArrayListExtra("download_file_name_list", file_list_download_names);
        myIntent.putExtra("download_file_size_list", String.valueOf(totalFileListSize) + "  KB");
        if (isCompleted)
            myIntent.putExtra("download_file_list_completed", true);
        else
            myIntent.putExtra("download_file_list_completed", false);
        sendBroadcast(myIntent);
    }

    /**
     * Copies the body into getFilesDir()/name in 4 KB chunks through an 8 KB buffered stream and
     * updates the progress notification at most once a second. A null body writes nothing, sets
     * isCompleted false and shows a failure notice instead.
     */
    private void downloadFileInternalStorage(ResponseBody body, String name) throws IOException {
        int count;
        byte data[] = new byte[1024 * 4];
        long fileSize;
        long total = 0;
        long startTime = System.currentTimeMillis();
        int timeCount = 1;

        if (body != null) {
            // contentLength() is -1 when the server sends no length; the progress line below maps
            // that to 0.
            fileSize = body.contentLength();
            InputStream bis = new BufferedInputStream(body.byteStream(), 1024 * 8);
            File outputFile = new File(getFilesDir(), name);
            // Opening the stream replaces any existing file of this name.
            OutputStream output = new FileOutputStream(outputFile);
            try {
                while ((count = bis.read(data)) != -1) {

                    total += count;
                    // Whole megabytes of the declared length; for example 5,767,168 bytes gives 5,
                    // and -1 gives 0 after the cast.
                    totalFileSize = (int) (fileSize / (Math.pow(1024, 2)));
                    // Bytes so far in megabytes, rounded to the nearest: 2,700,000 bytes is about
                    // 2.57 MB and gives 3.
                    double current = Math.round(total / (Math.pow(1024, 2)));

                    // Integer percent of the declared length; for example 2,097,152 of 4,194,304
                    // bytes gives 50. An unknown or zero length gives 0, so there is no division
                    // by zero.
                    int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;

                    long currentTime = System.currentTimeMillis() - startTime;

                    // A new model for each chunk; only its progress reaches the notification,
                    // because sendNotification reads nothing else.
                    DownloadModel download = new DownloadModel();
                    download.setTotalFileSize(totalFileSize);

                    // update the notification at most once per second
                    if (currentTime > 1000 * timeCount) {

                        download.setCurrentFileSize((int) current);
                        download.setProgress(progress);
                        sendNotification(download);
                        // timeCount counts the seconds already reported. At 1,200 ms elapsed the
                        // check passes and timeCount becomes 2, so the next update needs more than
                        // 2,000 ms.
                        timeCount++;
                    }

                    output.write(data, 0, count);
                }
                // Runs before flush and close and reads isCompleted as the caller last left it.
                // Inside a list, an earlier failure makes even this successful file show "Download
                // Failed".
                onDownloadComplete();
                output.flush();
            } finally {
                // The finally closes both streams whether the loop ends normally or a read or
                // write throws; the IOException still goes up to the caller.
                output.close();
                bis.close();
            }

        } else {
            isCompleted = false;
            // No exception is thrown on this path, so the caller carries on to its success-path
            // broadcast with isCompleted false.
            notificationManager.cancel(0);
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText("Download Failed!!!");
            notificationManager.notify(0, notificationBuilder.build());

        }
    }

    /**
     * Same loop as downloadFileInternalStorage, but the target is the public Downloads folder.
     * Callers pass the same name they used to build outputFile, so both point at one path.
     */
    private void downloadFile(ResponseBody body, String name) throws IOException {
        int count;
        byte data[] = new byte[1024 * 4];
        long fileSize;
        long total = 0;
        long startTime = System.currentTimeMillis();
        int timeCount = 1;
        if (body != null) {
            fileSize = body.contentLength();
            InputStream bis = new BufferedInputStream(body.byteStream(), 1024 * 8);
            File outputFile = new File((Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS)), name);
            OutputStream output = new FileOutputStream(outputFile);
            try {
                while ((count = bis.read(data)) != -1) {

                    total += count;
                    totalFileSize = (int) (fileSize / (Math.pow(1024, 2)));
                    double current = Math.round(total / (Math.pow(1024, 2)));

                    int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;

                    long currentTime = System.currentTimeMillis() - startTime;

                    DownloadModel download = new DownloadModel();
                    download.setTotalFileSize(totalFileSize);

                    if (currentTime > 1000 * timeCount) {

                        download.setCurrentFileSize((int) current);
                        download.setProgress(progress);
                        sendNotification(download);
                        timeCount++;
                    }

                    output.write(data, 0, count);
                }
                onDownloadComplete();
                output.flush();
            } finally {
                output.close();
                bis.close();
            }

        } else {
            isCompleted = false;
            notificationManager.cancel(0);
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText("Download Failed!!!");
            notificationManager.notify(0, notificationBuilder.build());

        }
    }

    /**
     * Same loop, writing to directory/name. If the directory is missing, FileOutputStream
     * throws FileNotFoundException, which callers handle as a failed download.
     */
    private void downloadFile(ResponseBody body, String name, File directory) throws IOException {
        int count;
        byte data[] = new byte[1024 * 4];
        long fileSize;
        long total = 0;
        long startTime = System.currentTimeMillis();
        int timeCount = 1;
        if (body != null) {
            fileSize = body.contentLength();
            InputStream bis = new BufferedInputStream(body.byteStream(), 1024 * 8);
            File outputFile = new File(directory, name);
            OutputStream output = new FileOutputStream(outputFile);
            try {
                while ((count = bis.read(data)) != -1) {

                    total += count;
                    totalFileSize = (int) (fileSize / (Math.pow(1024, 2)));
                    double current = Math.round(total / (Math.pow(1024, 2)));

                    int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;

                    long currentTime = System.currentTimeMillis() - startTime;

                    DownloadModel download = new DownloadModel();
                    download.setTotalFileSize(totalFileSize);

                    if (currentTime > 1000 * timeCount) {

                        download.setCurrentFileSize((int) current);
                        download.setProgress(progress);
                        sendNotification(download);
                        timeCount++;
                    }

                    output.write(data, 0, count);
                }
                onDownloadComplete();
                output.flush();
            } finally {
                output.close();
                bis.close();
            }

        } else {
            isCompleted = false;
            notificationManager.cancel(0);
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText("Download Failed!!!");
            notificationManager.notify(0, notificationBuilder.build());

        }
    }

    /**
     * Sets a determinate bar out of 100 from the model's progress and reposts id 0; the model's
     * size fields are set by the helpers but are not shown.
     */
    private void sendNotification(DownloadModel download) {

        notificationBuilder.setProgress(100, download.getProgress(), false);
        notificationBuilder.setContentText("Downloading file... ");
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Clears the bar and shows the result text for id 0. Because it reads only isCompleted, it
     * reports the state of the whole run so far, not of the file just copied.
     */
    private void onDownloadComplete() {
        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);

        if (isCompleted)
            notificationBuilder.setContentText("File Downloaded");
        else
            notificationBuilder.setContentText("Download Failed");
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Removes the notification when the app's task is removed from recents; a download in progress
     * is not stopped here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        notificationManager.cancel(0);
    }
}
