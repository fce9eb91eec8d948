/*
 * Downloads a list of camera media files over HTTP from the camera address and stores them in
 * shared storage, reporting progress and outcome through broadcasts. onStartCommand fills the list
 * and counters from intent extras (or from saved preferences when reading the extras throws),
 * saves them, then starts a single ThreadDownload worker. The worker walks the list in order,
 * skips or counts entries by their status, and streams each pending entry to MediaStore on Android
 * Q and later or to a file in the app media directory. While it runs it updates the shared
 * counters that displayDownloadStatus turns into progress text. Preferences are rewritten after
 * each finished item and on task removal or destroy, and wifi and wake locks are held only while
 * the worker runs.
 */
package com.cyteno.intercomcamera.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.cyteno.intercomcamera.MainActivity;
import com.cyteno.intercomcamera.R;
import com.cyteno.intercomcamera.comm.CameraCommand;
import com.cyteno.intercomcamera.data.SenaCameraMedia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ServiceDownload extends Service {

    /**
     * DOWNLOADING carries progress text and an integer percent, and DOWNLOADED carries the list
     * index of a finished item. COMPLETED, CANCELLED or FAILED is sent once when the worker ends.
     */
    public static final String BROADCAST_ACTION_DOWNLOAD_DOWNLOADING = "BroadcastActionDownloadDownloading";
    public static final String BROADCAST_ACTION_DOWNLOAD_DOWNLOADED = "BroadcastActionDownloadDownloaded";
    public static final String BROADCAST_ACTION_DOWNLOAD_CANCELLED = "BroadcastActionDownloadCancelled";
    public static final String BROADCAST_ACTION_DOWNLOAD_COMPLETED = "BroadcastActionDownloadCompleted";
    public static final String BROADCAST_ACTION_DOWNLOAD_FAILED = "BroadcastActionDownloadFailed";

    /**
     * Non-null while a worker exists; onStartCommand uses it to ignore starts during a run, and
     * the worker clears it itself when it ends.
     */
    ThreadDownload threadDownload;
    ArrayList<SenaCameraMediaForService> medias;

    boolean downloadStarted;
    DownloadManager downloadManager;
    long downloadReference;

    String cameraIp;

    WifiManager.WifiLock wifiLock;
    PowerManager.WakeLock wakeLock;

    /**
     * downloadCount and downloadBits are totals supplied by the caller; the two completed counters
     * grow as items finish or are found already done.
     */
    int downloadCount;
    int downloadCountCompleted;
    long downloadBits;
    long downloadBitsCompleted;

    /**
     * State of the item being fetched: its list index (-1 when none), its size, and the bytes read
     * so far, which is the unit the progress math uses.
     */
    int downloadIndex;
    long downloadBitsAtIndex;
    long downloadBitsCompletedAtIndex;

    /**
     * PNG ignores the quality argument because it is lossless; Base64.DEFAULT inserts line breaks
     * into the output text.
     */
    public static String bitMapToString(Bitmap bitmap){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte [] ba = outputStream.toByteArray();
        return Base64.encodeToString(ba,Base64.DEFAULT);
    }
    /**
     * Any decode error gives null, and decodeByteArray itself also returns null when the bytes are
     * not an image.
     */
    public static Bitmap stringToBitMap(String encodedString){
        try{
            byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte,0,encodeByte.length);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Adds a per-entry download status; the worker fetches only entries whose status is 2 and sets
     * a fetched entry to 3.
     */
    private class SenaCameraMediaForService extends SenaCameraMedia {
        int downloadStatus;

        public SenaCameraMediaForService() {
            initialize();
        }

        @Override
        public void initialize() {
            super.initialize();
            // Runs after the parent reset, so a freshly built entry has status 0, which the worker
            // neither counts nor fetches.
            downloadStatus = 0;
        }
    }

    /**
     * Only one worker is started; a second call while one exists does nothing.
     */
    public void startThreadDownload() {
        if (threadDownload == null) {
            threadDownload = new ThreadDownload();
            threadDownload.start();
        }
    }

    /**
     * Only raises the cancel flag; the worker sees it after its current read returns, so it may
     * keep running until then even though the reference is dropped at once.
     */
    public void stopThreadDownload() {
        if (threadDownload != null) {
            threadDownload.stopThread();
            threadDownload = null;
        }
    }

    /**
     * onThread is cleared by stopThread to cancel, and onFail is set on an error; either one ends
     * the item loop and picks the end broadcast.
     */
    private class ThreadDownload extends Thread {
        boolean onThread = true;
        boolean onFail = false;

        @Override
        public void run() {
            downloadStarted = true;
            // Locks are created only when not already held, and completeDownload or
            // initializeDownloadData releases them.
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadMedia:");
                wifiLock.acquire();
            }
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadMedia:");
                wakeLock.acquire();
            }
            byte[] buffer = new byte[1024];
            File file = null;
            ContentResolver resolver = null;
            ContentValues contentValues = null;
            ParcelFileDescriptor parcelFileDescriptor = null;
            Uri uri = null;
            Uri urlOfContents = null;
            HttpURLConnection httpURLConnection = null;
            InputStream inputStream = null;
            BufferedInputStream bufferedInputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            // The non-short-circuit & still evaluates both sides; the loop stops on cancel, on
            // failure, once downloadCount items are counted complete, or at the end of the list.
            // With downloadCount 3, the loop stops after the third completion even if entries with
            // status 2 remain.
            for (int i = 0; (onThread && !onFail && (downloadCount > downloadCountCompleted)) & i < medias.size(); i++) {
                SenaCameraMediaForService senaCameraMediaForService = medias.get(i);
                int downloadStatus = senaCameraMediaForService.downloadStatus;
                // On Q and later, an entry with status 2 counts as done when an info file exists
                // in the app's external files info folder named after the media file with its
                // extension replaced, e.g. "/DCIM/A001.MP4" looks for "A001." plus the info
                // extension.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String fileName = senaCameraMediaForService.name.substring(senaCameraMediaForService.name.lastIndexOf(File.separator) + 1);
                    File infoFile = new File(getExternalFilesDir(null) + File.separator + getResources().getString(R.string.info_folder_name) + File.separator + fileName.substring(0, fileName.lastIndexOf(".")) + "." + getResources().getString(R.string.info_file_extension));
                    if ((downloadStatus == 2) && infoFile.exists()) {
                        downloadStatus = 3;
                    }
                }
                // Status 1 counts toward the item total but adds no bytes, while status 3 adds
                // both, so only the latter moves the overall percent.
                if (downloadStatus == 1) {
                    downloadCountCompleted++;
                } else if (downloadStatus == 3) {
                    downloadCountCompleted++;
                    downloadBitsCompleted += senaCameraMediaForService.size;
                } else if (downloadStatus == 2) {
                    // Recorded before connecting so displayDownloadStatus and
                    // checkDeleteLastDownloadFile know which entry is in progress.
                    downloadIndex = i;
                    downloadBitsAtIndex = senaCameraMediaForService.size;
                    downloadBitsCompletedAtIndex = 0L;
                    // Forget the previous item's output so failure handling only removes this item's data
                    file = null;
                    parcelFileDescriptor = null;
                    try {
                        // The media name is appended directly after the address, so it must begin
                        // with a path separator.
                        httpURLConnection = (HttpURLConnection) (new URL("http://" + cameraIp + senaCameraMediaForService.name)).openConnection();
                        httpURLConnection.setRequestMethod("GET");
                        httpURLConnection.setConnectTimeout(CameraCommand.URL_CONNECTION_CONNECT_TIMEOUT);
                        httpURLConnection.setReadTimeout(CameraCommand.URL_CONNECTION_READ_TIMEOUT);
                        httpURLConnection.setUseCaches(false);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                        // Asks for the body without content coding, so the bytes read can be
                        // compared with the media size.
                        httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                        httpURLConnection.connect();
                        // A failed connect or an error response throws IOException here, which the
                        // outer catch handles as a failure.
                        inputStream = httpURLConnection.getInputStream();
                        bufferedInputStream = new BufferedInputStream(inputStream);
                        String fileName = senaCameraMediaForService.name.substring(senaCameraMediaForService.name.lastIndexOf(File.separator) + 1);
                        // Any failure while creating or writing the output marks the download as failed
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                contentValues = new ContentValues();
                                if (senaCameraMediaForService.format == SenaCameraMedia.Format.mp4 || senaCameraMediaForService.format == SenaCameraMedia.Format.mov || senaCameraMediaForService.format == SenaCameraMedia.Format.avi) {
                                    uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                } else if (senaCameraMediaForService.format == SenaCameraMedia.Format.jpeg) {
                                    uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                }
                                // IS_PENDING 1 keeps the new MediaStore entry hidden from other
                                // apps until it is cleared after writing.
                                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                                resolver = getContentResolver();
                                urlOfContents = resolver.insert(uri, contentValues);
                                parcelFileDescriptor = resolver.openFileDescriptor(urlOfContents, "w", null);
                                fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                            } else {
                                if (MainActivity.directoryStoredMedia == null) {
                                    MainActivity.directoryStoredMedia = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_folder_name);
                                }
                                file = new File(MainActivity.getDirectoryStoredMedia(), fileName);
                                // createNewFile returns false for an existing file, and the
                                // FileOutputStream then truncates it, so a rerun overwrites an
                                // earlier partial file.
                                file.createNewFile();
                                fileOutputStream = new FileOutputStream(file);
                            }
                            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                            int count = 0;
                            while (true) {
                                int dataRead = bufferedInputStream.read(buffer, 0, 1024);
                                if (dataRead == -1) {
                                    break;
                                } else {
                                    count++;
                                    bufferedOutputStream.write(buffer, 0, dataRead);
                                    downloadBitsCompletedAtIndex += dataRead;
                                    // With a 1024-byte buffer, one progress broadcast goes out per
                                    // 250 reads, i.e. at most about 250 KB between updates.
                                    if (count % 250 == 0) {
                                        displayDownloadStatus();
                                        count = 0;
                                    }
                                }
                                // Cancellation is checked after every read; streams are closed and
                                // nulled here so the later cleanup skips them and the skipped
                                // flush is not attempted on a closed stream.
                                if (!onThread) {
                                    bufferedInputStream.close();
                                    bufferedInputStream = null;
                                    bufferedOutputStream.close();
                                    bufferedOutputStream = null;
                                    httpURLConnection.disconnect();
                                    httpURLConnection = null;
                                    break;
                                }
                            }
                            if (bufferedOutputStream != null) {
                                bufferedOutputStream.flush();
                            }
                        } catch (Exception exception) {
                            // Errors that happen after a cancel are not counted as failures, so
                            // the run still ends with the cancelled broadcast.
                            if (onThread) {
                                onFail = true;
                            }
                        }
                        // Marking the entry 3 and saving preferences right away means a reload of
                        // the saved state skips this item.
                        if (onThread && !onFail) {
                            Intent intent = new Intent();
                            intent.setAction(ServiceDownload.BROADCAST_ACTION_DOWNLOAD_DOWNLOADED);
                            intent.putExtra(getResources().getString(R.string.broadcast_download_downloaded_index), downloadIndex);
                            sendBroadcast(intent);
                            downloadCountCompleted++;
                            downloadBitsCompleted += downloadBitsAtIndex;
                            downloadBitsAtIndex = 0L;
                            downloadBitsCompletedAtIndex = 0L;
                            senaCameraMediaForService.downloadStatus = 3;
                            savePreferences();
                            displayDownloadStatus();
                        } else {
                            // Removes the partial output of this item: the plain file, or the
                            // MediaStore row. Nulling resolver stops the later IS_PENDING update
                            // from touching the deleted row.
                            if ((file != null) && file.exists()) {
                                file.delete();
                            } else if (parcelFileDescriptor != null) {
                                parcelFileDescriptor.close();
                                resolver.delete(urlOfContents, null, null);
                                resolver = null;
                            }
                        }
                        if (bufferedInputStream != null) {
                            bufferedInputStream.close();
                            bufferedInputStream = null;
                        }
                        if (bufferedOutputStream != null) {
                            bufferedOutputStream.close();
                            bufferedOutputStream = null;
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                            httpURLConnection = null;
                        }
                        // Clearing IS_PENDING publishes the finished MediaStore entry; it only
                        // runs while resolver still refers to an entry that was not deleted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (parcelFileDescriptor != null) {
                                parcelFileDescriptor.close();
                            }
                            if (contentValues != null) {
                                contentValues.clear();
                                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                                if (resolver != null) {
                                    resolver.update(urlOfContents, contentValues, null, null);
                                }
                            }
                        }
                        // Success moves on to the next entry; cancel or failure leaves the loop.
                        if (onThread && !onFail) {
                            continue;
                        }
                        break;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        if (onThread) {
                            onFail = true;
                        }
                        if ((file != null) && file.exists()) {
                            file.delete();
                        }
                        try {
                            if (bufferedInputStream != null) {
                                bufferedInputStream.close();
                                bufferedInputStream = null;
                            }
                            if (bufferedOutputStream != null) {
                                bufferedOutputStream.close();
                                bufferedOutputStream = null;
                            }
                        } catch (Exception exception) {
                            // closing errors are ignored
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                            httpURLConnection = null;
                        }
                        if (onThread && !onFail) {
                            continue;
                        }
                        break;
                    }
                }
            }

            // Each outcome releases the locks before its broadcast; cancel is checked before
            // failure, so a cancelled run never reports failure.
            if (onThread && !onFail) {
                completeDownload();
                sendBroadcast(BROADCAST_ACTION_DOWNLOAD_COMPLETED);
            } else {
                if (!onThread) {
                    completeDownload();
                    sendBroadcast(BROADCAST_ACTION_DOWNLOAD_CANCELLED);
                } else {
                    completeDownload();
                    sendBroadcast(BROADCAST_ACTION_DOWNLOAD_FAILED);
                }
            }
            // Resets counters and empties the in-memory list; preferences still hold the last
            // saved state until the next save.
            initializeDownloadData();
            downloadStarted = false;
            threadDownload = null;
            stopSelf();
        }

        public void stopThread() {
            onThread = false;
        }
    };

    /**
     * Must run before readPreferences or the extras loop in onStartCommand, since they add to
     * medias and this is where the list is created. It also releases any held locks.
     */
    public void initializeDownloadData() {
        downloadStarted = false;
        downloadManager = null;
        downloadReference = -1L;
        cameraIp = null;
        downloadCount = 0;
        downloadCountCompleted = 0;
        downloadBits = 0L;
        downloadBitsCompleted = 0L;
        downloadIndex = -1;
        downloadBitsAtIndex = 0L;
        downloadBitsCompletedAtIndex = 0L;
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (medias == null) {
            medias = new ArrayList<SenaCameraMediaForService>();
        } else {
            medias.clear();
        }
    }

    /**
     * Keys for each entry are its base key with the list index appended; a missing count reads as
     * -1, so nothing is loaded when no state was saved.
     */
    public void readPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.service_preference), Context.MODE_PRIVATE);
        int mediaCount = sharedPreferences.getInt(getResources().getString(R.string.service_download_media_media_count), -1);
        cameraIp = sharedPreferences.getString(getResources().getString(R.string.service_download_media_camera_ip), null);
        downloadCount = sharedPreferences.getInt(getResources().getString(R.string.service_download_media_download_count), 0);
        downloadBits = sharedPreferences.getLong(getResources().getString(R.string.service_download_media_download_bits), 0L);
        for (int i = 0; i < mediaCount; i++) {
            SenaCameraMediaForService senaCameraMediaForService = new SenaCameraMediaForService();
            senaCameraMediaForService.name = sharedPreferences.getString(getResources().getString(R.string.service_download_media_name) + i, null);
            senaCameraMediaForService.format = SenaCameraMedia.Format.getFormat(sharedPreferences.getInt(getResources().getString(R.string.service_download_media_format) + i, 2));
            senaCameraMediaForService.size = sharedPreferences.getLong(getResources().getString(R.string.service_download_media_size) + i, 0L);
            senaCameraMediaForService.runningTime = sharedPreferences.getFloat(getResources().getString(R.string.service_download_media_running_time) + i, 0.0f);
            senaCameraMediaForService.downloadStatus = sharedPreferences.getInt(getResources().getString(R.string.service_download_media_download_status) + i, 0);
            medias.add(senaCameraMediaForService);
        }
    }

    /**
     * Clears the whole preference set and rewrites it, so entries left over from a longer earlier
     * list cannot survive. commit writes synchronously, which the worker thread does after each
     * finished item.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.service_preference), MODE_PRIVATE).edit();
        editor.clear();
        editor.putInt(getResources().getString(R.string.service_download_media_media_count), medias.size());
        editor.putString(getResources().getString(R.string.service_download_media_camera_ip), cameraIp);
        editor.putInt(getResources().getString(R.string.service_download_media_download_count), downloadCount);
        editor.putLong(getResources().getString(R.string.service_download_media_download_bits), downloadBits);
        for (int i = 0; i < medias.size(); i++) {
            SenaCameraMediaForService senaCameraMediaForService = medias.get(i);
            editor.putString(getResources().getString(R.string.service_download_media_name) + i, senaCameraMediaForService.name);
            editor.putInt(getResources().getString(R.string.service_download_media_format) + i, SenaCameraMedia.Format.getValue(senaCameraMediaForService.format));
            editor.putLong(getResources().getString(R.string.service_download_media_size) + i, senaCameraMediaForService.size);
            editor.putInt(getResources().getString(R.string.service_download_media_download_status) + i, senaCameraMediaForService.downloadStatus);
        }
        editor.commit();
    }

    /**
     * Acts only when the last recorded entry still has status 2, meaning it was interrupted before
     * being marked done. The local data is deleted and the state reset only when the built File
     * exists.
     */
    public void checkDeleteLastDownloadFile() {
        if ((downloadIndex > -1) & (downloadIndex < medias.size())) {
            SenaCameraMediaForService senaCameraMediaForService = medias.get(downloadIndex);
            if (senaCameraMediaForService.downloadStatus == 2) {
                String fileName = senaCameraMediaForService.name.substring(senaCameraMediaForService.name.lastIndexOf(File.separator) + 1);
                File deleteFile = null;
                if (MainActivity.directoryStoredMedia == null) {
                    MainActivity.directoryStoredMedia = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_folder_name);
                }
                // On Q and later the path is built from the collection URI text plus the file name
                // rather than from the app media directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = null;
                    if ((senaCameraMediaForService.format == SenaCameraMedia.Format.mov) || (senaCameraMediaForService.format == SenaCameraMedia.Format.avi) || (senaCameraMediaForService.format == SenaCameraMedia.Format.mp4)) {
                        uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        deleteFile = new File(uri.toString(), fileName);
                    } else if (senaCameraMediaForService.format == SenaCameraMedia.Format.jpeg) {
                        uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        deleteFile = new File(uri.toString(), fileName);
                    }
                } else {
                    deleteFile = new File(MainActivity.getDirectoryStoredMedia(), fileName);
                }
                if (deleteFile != null && deleteFile.exists()) {
                    deleteFile.delete();
                    initializeDownloadData();
                }
            }
        }
    }

    /**
     * Wraps a bare action into an Intent with no extras.
     */
    public void sendBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * Releases the locks without resetting counters, so the worker can still broadcast and reset
     * afterwards.
     */
    public void completeDownload() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Sends nothing until an item is in progress, because downloadIndex stays -1 before that.
     */
    public void displayDownloadStatus() {
        ArrayList<String> fileNames = new ArrayList<>();

        if ((downloadIndex > -1) & (downloadIndex < medias.size())) {
            SenaCameraMediaForService senaCameraMediaForService = medias.get(downloadIndex);
            String fileName = senaCameraMediaForService.name.substring(senaCameraMediaForService.name.lastIndexOf(File.separator) + 1);
            float progress;
            if (downloadBits == 0L) {
                progress = 0.0f;
            } else {
                // Overall percent covers finished bytes plus the current item's bytes; with
                // downloadBits 1000, 400 completed and 100 read of the current item, it shows
                // 50.00%.
                progress = ((( (float) (downloadBitsCompleted + downloadBitsCompletedAtIndex)) * 100.0f) / ((float)downloadBits));
            }

            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            StringBuffer downloadFiles = new StringBuffer(getResources().getString(R.string.progress_bar_description_downloading_media) + String.format(" %.2f%%", progress));
            downloadFiles.append("\n" + fileName + " ..." + String.format(" %.2f%%", (downloadBitsAtIndex == 0L) ? 0.0f : ((((float)downloadBitsCompletedAtIndex ) * 100.0f)/ ((float)downloadBitsAtIndex))));
            // Collects earlier entries with any nonzero status, in list order, for the
            // recent-files part of the message.
            for (int i = 0; i < downloadIndex; i++) {
                SenaCameraMediaForService earlierMediaForService = medias.get(i);
                if (earlierMediaForService.downloadStatus > 0) {
                    fileName = earlierMediaForService.name.substring(earlierMediaForService.name.lastIndexOf(File.separator) + 1);
                    fileNames.add("\n" + fileName);
                }
            }
            if (fileNames.size() > 0) {
                downloadFiles.append(String.format(getResources().getString(R.string.progress_bar_description_downloaded_format), downloadCountCompleted, downloadCount));
            }
            // Appends at most three names, newest first, by walking back from the end of the
            // collected list; "..." marks that more exist.
            for (int i = 0; i < 3; i++) {
                int index = (fileNames.size() - 1) - i;
                if (index < 0) {
                    break;
                }
                downloadFiles.append(fileNames.get(index));
            }
            if (fileNames.size() > 3) {
                downloadFiles.append("\n" + "...");
            }
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_DOWNLOAD_DOWNLOADING);
            intent.putExtra(getResources().getString(R.string.broadcast_download_message), downloadFiles.toString());
            // The integer rate truncates the percent, so 49.9 is sent as 49.
            intent.putExtra(getResources().getString(R.string.broadcast_download_download_rate), (int) progress);
            sendBroadcast(intent);
        }
    }

    public ServiceDownload() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a download runs leaves that download alone; its end broadcast still
        // reaches the activity. Any other start discards earlier in-memory state. The list is
        // refilled from the intent extras or, failing that, from preferences.
        if (threadDownload != null) {
            // START_STICKY asks the system to recreate the service after it is killed, and the
            // recreated service receives a null intent.
            return START_STICKY;
        }
        initializeDownloadData();
        threadDownload = null;
        // A missing intent (service restart) makes the extras lookup fail, so the saved state is restored instead
        try {
            int mediaCount = intent.getIntExtra(getResources().getString(R.string.service_download_media_media_count), -1);
            cameraIp = intent.getStringExtra(getResources().getString(R.string.service_download_media_camera_ip));
            downloadCount = intent.getIntExtra(getResources().getString(R.string.service_download_media_download_count), 0);
            downloadBits = intent.getLongExtra(getResources().getString(R.string.service_download_media_download_bits), 0L);
            // A missing count extra reads as -1, so the list stays empty and that empty state is
            // what savePreferences then writes.
            for (int i = 0; i < mediaCount; i++) {
                SenaCameraMediaForService senaCameraMediaForService = new SenaCameraMediaForService();
                senaCameraMediaForService.name = intent.getStringExtra(getResources().getString(R.string.service_download_media_name) + i);
                senaCameraMediaForService.format = SenaCameraMedia.Format.getFormat(intent.getIntExtra(getResources().getString(R.string.service_download_media_format) + i, 2));
                senaCameraMediaForService.size = intent.getLongExtra(getResources().getString(R.string.service_download_media_size) + i, 0L);
                senaCameraMediaForService.downloadStatus = intent.getIntExtra(getResources().getString(R.string.service_download_media_download_status) + i, 0);
                medias.add(senaCameraMediaForService);
            }
            // Saved before the worker starts so a restart with a null intent can reload this list.
            savePreferences();
        } catch (Exception exception) {
            readPreferences();
        }

        startThreadDownload();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // The worker is only flagged to stop, so the state saved here still shows the current item
        // with status 2, which checkDeleteLastDownloadFile then uses to remove its partial data.
        stopThreadDownload();
        savePreferences();
        checkDeleteLastDownloadFile();
    }

    @Override
    public void onDestroy() {
        stopThreadDownload();
        savePreferences();
        checkDeleteLastDownloadFile();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
