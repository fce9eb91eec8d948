/*
 * Connects to an AIT camera model through AppHarness and checks the save path end to end. The Save
 * click only records a request for ServiceDownload; the test then creates and starts that service
 * itself and reads the results from MediaStore and the app's broadcasts. It also covers sharing
 * and deleting stored media, a camera that stops answering during a save, and a service restarted
 * with no intent that then stores both files.
 */
package com.cyteno.intercomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.host.Host;
import com.cyteno.intercomcamera.service.ServiceDownload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;

/** Saving AIT camera media through ServiceDownload, and stored media. */
public class DownloadTest extends AppHarness {

    /**
     * Counts the rows in MediaStore's external video and image tables together; this is where
     * saved media are counted.
     */
    int storedVideos() {
        return activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount()
                + activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount();
    }

    /**
     * Selects every camera media and saves; the host starts the service the app asked for, as
     * often as starts says, one start right after the other.
     */
    void saveAll(int starts) throws Exception {
        select(11);
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 2 && activity.data.medias.get(1).bitmap != null, 10000));
        saveSelection(starts);
    }

    void saveSelection(int starts) throws Exception {
        FragmentMedia.newInstance().changeMode(-1);
        activity.data.selectAllMedia(true);
        activity.findViewById(R.id.iv_media_save_share).performClick();
        // Robolectric records the service start without running it. The test therefore builds
        // ServiceDownload from that very intent and calls startCommand with ids 1 up to starts,
        // back to back.
        Intent service = shadowOf(activity).getNextStartedService();
        assertNotNull(service);
        ServiceController<ServiceDownload> started = Robolectric.buildService(ServiceDownload.class, service).create();
        for (int start = 1; start <= starts; start++) started.startCommand(0, start);
        waitIdle();
    }

    @Test
    public void saveDownloadsTheSelectionOnceAndStoredMediaListsSharesAndDeletesIt() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_X1_PRO);
        // Each file now takes 300 ms to send, so a second start arrives while the first download
        // is still running.
        camera.sendDelay = 300;
        saveAll(2);
        assertEquals(activity.getString(R.string.download_completed), message(dialog()));
        Host.idle(1000);
        assertEquals("a second start leaves the running download alone", 2, storedVideos());
        int rate = -1;
        // Each downloading broadcast overwrites rate, so the check sees the last one sent.
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (ServiceDownload.BROADCAST_ACTION_DOWNLOAD_DOWNLOADING.equals(broadcast.getAction())) {
                rate = broadcast.getIntExtra(activity.getString(R.string.broadcast_download_download_rate), -1);
            }
        }
        assertEquals("progress ends at 100%", 100, rate);
        // Saving the same two media again must not add rows, since both are already stored.
        saveAll(1);
        assertEquals("stored media are not fetched again", 2, storedVideos());

        select(2);
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 2 && activity.data.medias.get(1).bitmap != null, 10000));
        long bytes = 0;
        // listFiles leaves out the B.MP4 second streams, so the sum covers exactly the two main
        // files the stored-media list shows.
        for (String name : camera.listFiles()) bytes += new File(camera.folder, name).length();
        assertEquals(bytes, activity.data.medias.get(0).size + activity.data.medias.get(1).size);
        // The stored media's time must come from the file, not from the Unix epoch.
        assertFalse(activity.data.medias.get(0).time.startsWith("1970"));
        FragmentMedia.newInstance().changeMode(-1);
        activity.data.selectAllMedia(true);
        activity.findViewById(R.id.iv_media_save_share).performClick();
        // Sharing goes through a chooser that wraps one SEND_MULTIPLE intent with a URI for each
        // selected media.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());

        // Only the second media stays selected, so confirming the delete removes one row.
        activity.data.medias.get(0).selected = false;
        activity.findViewById(R.id.iv_media_delete).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitIdle();
        assertEquals(1, storedVideos());
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 1, 5000));
    }

    @Test
    public void aCameraThatStopsAnsweringFailsAndARestartedServiceResumes() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_X1_PRO);
        select(11);
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 2 && activity.data.medias.get(1).bitmap != null, 10000));
        // Answers stop after the thumbnails are in but before the save, so the download fails and
        // stores nothing.
        camera.answering = false;
        saveSelection(1);
        assertEquals(activity.getString(R.string.download_failed), message(dialog()));
        assertEquals(0, storedVideos());

        camera.answering = true;
        ServiceDownload restarted = Robolectric.buildService(ServiceDownload.class).create().get();
        // With the camera answering again, a null intent with start id 2 resumes the failed
        // download.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(Host.idleUntil(() -> storedVideos() == 2, 10000));
    }
}
