/*
 * Robolectric tests that drive the app against Ambarella camera models, 10C EVO and in the last
 * test R1 PRO. These cameras report their own settings as key and value pairs, which the harness's
 * camera keeps in ambaSettings. Raw values use the camera's own strings, such as "normal", "off"
 * and "3840x2160 30P". The app's rows show display names mapped from those strings. Each test
 * checks that a change made in the app arrives in the camera's map or files.
 */
package com.cyteno.intercomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.widget.Switch;
import android.widget.TextView;

import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.host.CameraStandIn;
import com.cyteno.intercomcamera.host.Host;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** An Ambarella camera (10C EVO) over its JSON session and data port. */
public class AmbarellaTest extends AppHarness {

    @Test
    public void connectShowsTheCamerasOwnSettingsAndAChangeReachesIt() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_EVO);
        // Row 4 is the row id of the video_mode key; it keeps the raw "normal" and shows the name
        // mapped through VIDEO_MODE_NAMES.
        assertEquals("normal", row(4).stringCurrentValue);
        assertEquals(activity.getString(R.string.normal_recording_mode), row(4).getReferenceValueStringWithIntValue());
        // "led" is not a known key, so it keeps its raw name. Its id 1005 is 1000 plus its place 5
        // in the camera's list, and viewType 1 marks an on/off switch because its options are on
        // and off.
        assertEquals("led", row(1005).name);
        assertEquals(1, row(1005).viewType);
        assertEquals("standin00", activity.data.wifiSettings.get(activity.data.getSettingIndexWithID(2)).stringOrigValue);

        select(7);
        // The raw option is shown through its video resolution name resource.
        assertEquals("1080p 60fps", ((TextView) settingsRow(5).findViewById(R.id.tv_row_settings_value)).getText().toString());
        settingsRow(5).performClick();
        // The first choice reaches the camera as the raw "3840x2160 30P", and the row records it
        // as the original value.
        shadowOf(dialog()).clickOnItem(0);
        waitIdle();
        assertEquals("3840x2160 30P", camera.ambaSettings.get("video_resolution"));
        assertEquals("3840x2160 30P", row(5).stringOrigValue);

        ((Switch) settingsRow(1005).findViewById(R.id.sw_row_settings)).setChecked(false);
        waitIdle();
        // Unlike AIT's "OFF", the switch sends the camera's own lower-case "off".
        assertEquals("off", camera.ambaSettings.get("led"));
    }

    @Test
    public void livePreviewPlaysTheLiveStreamAndRecordsWithTheTimer() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_EVO);
        select(10);
        MediaPlayer player = ReflectionHelpers.getField(activity.findViewById(R.id.vv_live_preview_player), "mediaPlayer");
        // The Ambarella preview plays the second stream, not the AIT one.
        assertEquals(DataSource.toDataSource(Host.STREAMS[1]), shadowOf(player).getDataSource());
        // Entering the live preview has set the camera's clock.
        assertNotNull(camera.cameraClock);

        int files = camera.listFiles().size();
        click(R.id.iv_live_preview_menu_record);
        assertTrue(camera.recording);
        Host.idle(2200);
        assertTrue(activity.timeRecording >= 2000);
        click(R.id.iv_live_preview_menu_record);
        assertFalse(camera.recording);
        assertEquals(0, activity.statusCamera);
        assertEquals(files + 1, camera.listFiles().size());

        click(R.id.iv_live_preview_menu_photo);
        // The photo counts on top of the video just recorded, so the total is files plus two.
        assertEquals(files + 2, camera.listFiles().size());
    }

    @Test
    public void aRecordingStartedOnTheCameraReachesTheApp() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_EVO);
        select(10);
        camera.startRecordingOnCamera();
        // A recording started on the camera itself must reach statusCamera within 5 s, with no
        // click in the app.
        assertTrue(Host.idleUntil(() -> activity.statusCamera == 1, 5000));
        // While the camera records, the settings button in the preview menu is disabled.
        assertFalse(activity.findViewById(R.id.iv_live_preview_menu_set).isEnabled());
    }

    @Test
    public void timelapseTimerCountsFramesOfTheResolutionAndInterval() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_EVO);
        select(10);
        // The mode is set with the camera's raw lower-case string.
        activity.setVideoMode(1, "timelapse");
        waitIdle();
        assertEquals("timelapse", camera.ambaSettings.get("video_mode"));
        click(R.id.iv_live_preview_menu_record);
        // Forces the elapsed time to 240 s. The label then shows 2 s, the length that the frames
        // taken at the interval play for at the resolution's frame rate, not the time that passed.
        activity.timeRecording = 240000;
        FragmentLivePreview.newInstance().updateFragmentRecordingTime();
        assertEquals("00:00:02", ((TextView) activity.findViewById(R.id.tv_live_preview_menu_time_recording)).getText().toString());
    }

    @Test
    public void mediaListShowsThumbnailsAndDeletesAVideoWithItsSecondFile() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_EVO);
        select(11);
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 2 && activity.data.medias.get(1).bitmap != null, 10000));
        // The list order is not fixed, so the test finds which entry is the A video.
        int video = activity.data.medias.get(0).name.endsWith("A.MP4") ? 0 : 1;
        assertEquals(CameraStandIn.AMBA_PREFIX + "FILE0001A.MP4", activity.data.medias.get(video).name);

        // changeMode with the index selects that entry, so delete acts on the video alone.
        FragmentMedia.newInstance().changeMode(video);
        activity.findViewById(R.id.iv_media_delete).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitIdle();
        assertFalse(new File(camera.folder, "FILE0001A.MP4").exists());
        // Deleting "FILE0001A.MP4" also removes its second stream "FILE0001B.MP4", the name
        // getAmbarellaBName gives, while the photo stays.
        assertFalse(new File(camera.folder, "FILE0001B.MP4").exists());
        assertTrue(new File(camera.folder, "FILE0002.JPG").exists());
    }

    @Test
    public void saveStoresTheSelectedMediaWithItsInfoFile() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_EVO);
        select(11);
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 2 && activity.data.medias.get(1).bitmap != null, 10000));
        // Enters selection with no entry chosen, then selects every entry.
        FragmentMedia.newInstance().changeMode(-1);
        activity.data.selectAllMedia(true);
        activity.findViewById(R.id.iv_media_save_share).performClick();
        waitIdle();
        assertEquals(activity.getString(R.string.download_completed), message(dialog()));
        // One video and one image must land in MediaStore, one for each selected entry.
        assertEquals(1, activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        assertEquals(1, activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        // The video's info file is written under the app's external files info folder, named after
        // the A file.
        File info = new File(activity.getExternalFilesDir(null), "info/FILE0001A.info");
        assertTrue(info.exists());
    }

    @Test
    public void wifiSettingsAndFormatGoThroughTheSession() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_R1_PRO);
        select(8);
        // Edits the key row, id 2, directly and applies it without opening a dialog.
        activity.data.wifiSettings.get(activity.data.getSettingIndexWithID(2)).stringCurrentValue = "newkey123";
        FragmentWifiSettings.newInstance().applyWifiSettings();
        waitIdle();
        assertEquals("newkey123", camera.key);
        // Once the camera has the new key, the row's original value is updated to match it.
        assertEquals("newkey123", activity.data.wifiSettings.get(activity.data.getSettingIndexWithID(2)).stringOrigValue);

        select(7);
        settingsRow(10).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitIdle();
        // On R1 PRO, formatting goes through the same session and leaves the card with no files.
        assertEquals(0, camera.listFiles().size());
    }
}
