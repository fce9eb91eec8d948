/*
 * Checks SenaCameraData's rules on objects built directly, with no connection. It covers which
 * setting rows each model and firmware version gets, version thresholds, turning Ambarella
 * settings into rows, media ordering, cache reuse, download status and the video-mode index
 * mapping. Most tests build their own SenaCameraData through data(); the Ambarella and media tests
 * work on the activity's list and data.
 */
package com.cyteno.intercomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cyteno.intercomcamera.data.SenaAmbarellaCameraSetting;
import com.cyteno.intercomcamera.data.SenaCameraCamera;
import com.cyteno.intercomcamera.data.SenaCameraCameraVersion;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraMedia;
import com.cyteno.intercomcamera.data.SenaCameraSetting;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules of SenaCameraData and its data classes. */
public class DataTest extends AppHarness {

    /**
     * Builds a SenaCameraData bound to the running activity but separate from activity.data. Only
     * the model index and a camera with the given firmware version are set.
     */
    SenaCameraData data(int cameraIndex, String version) {
        SenaCameraData data = new SenaCameraData(activity);
        data.cameraIndexSelected = cameraIndex;
        data.camera = new SenaCameraCamera();
        data.camera.version = new SenaCameraCameraVersion(version);
        return data;
    }

    static ArrayList<Integer> ids(ArrayList<SenaCameraSetting> settings) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // Rows with id 0 are left out, so the comparisons cover only the rows that carry an id.
        for (SenaCameraSetting setting : settings) if (setting.id != 0) ids.add(setting.id);
        return ids;
    }

    @Test
    public void setSettingsGivesEachModelItsRows() {
        SenaCameraData data = data(SenaCameraData.CAMERA_INDEX_10C_PRO, "1.5");
        data.setSettings();
        // For the 10C Pro at 1.5, the twelve ids must come in this order. Row 4 holds three
        // reference values, the Wi-Fi list holds rows 1 and 2, and row 11's default text is the
        // camera's version string.
        assertEquals(Arrays.asList(4, 5, 16, 12, 13, 6, 17, 7, 8, 9, 10, 11), ids(data.settings));
        assertEquals(3, data.settings.get(data.getSettingIndexWithID(4)).referenceValues.size());
        assertEquals(Arrays.asList(1, 2), ids(data.wifiSettings));
        assertEquals("1.5", data.settings.get(data.getSettingIndexWithID(11)).stringDefaultValue);

        data = data(SenaCameraData.CAMERA_INDEX_PRISM_TUBE_WIFI, "1.1");
        data.setSettings();
        // The Prism Tube at 1.1 keeps only seven of those rows.
        assertEquals(Arrays.asList(4, 5, 6, 8, 9, 10, 11), ids(data.settings));
    }

    @Test
    public void versionThresholdsHoldWithAndWithoutTheThirdNumber() {
        // 1.4.9 still counts as below the 1.5 threshold, and 1.5 with no third number reaches it.
        assertFalse(data(SenaCameraData.CAMERA_INDEX_10C_PRO, "1.4").isVideoQualitySupported());
        assertFalse(data(SenaCameraData.CAMERA_INDEX_10C_PRO, "1.4.9").isVideoQualitySupported());
        assertTrue(data(SenaCameraData.CAMERA_INDEX_10C_PRO, "1.5").isVideoQualitySupported());
        // The date-format threshold differs by model: the Momentum Pro passes at 1.4.1 where the
        // 10C Pro does not. The ProRide2 at 0.1 has video quality but not date format.
        assertTrue(data(SenaCameraData.CAMERA_INDEX_MOMENTUM_PRO, "1.4.1").isDateFormatSupported());
        assertFalse(data(SenaCameraData.CAMERA_INDEX_10C_PRO, "1.4.1").isDateFormatSupported());
        assertTrue(data(SenaCameraData.CAMERA_INDEX_PRORIDE2_CAM, "0.1").isVideoQualitySupported());
        assertFalse(data(SenaCameraData.CAMERA_INDEX_PRORIDE2_CAM, "0.1").isDateFormatSupported());
        assertTrue(new SenaCameraCameraVersion("2.0").compare(new SenaCameraCameraVersion("1.10"), true) > 0);
    }

    @Test
    public void ambarellaSettingsBecomeRowsOnceWithTheCamerasValues() {
        SenaCameraData data = data(SenaCameraData.CAMERA_INDEX_R1_PRO, "2.0.1");
        activity.ambarellaCameraSettings.clear();
        activity.ambarellaCameraSettings.add(new SenaAmbarellaCameraSetting(activity, "video_mode", "loop_record",
                new ArrayList<String>(Arrays.asList("normal", "timelapse", "loop_record"))));
        activity.ambarellaCameraSettings.add(new SenaAmbarellaCameraSetting(activity, "timelapse_interval", "5",
                new ArrayList<String>(Arrays.asList("1", "5"))));
        activity.ambarellaCameraSettings.add(new SenaAmbarellaCameraSetting(activity, "beep", "off",
                new ArrayList<String>(Arrays.asList("on", "off"))));
        data.setAmbarellaSettings();
        // The second setAmbarellaSettings call must not add the rows again; each id below appears
        // once.
        data.setAmbarellaSettings();
        data.setAmbarellaSettingValues();
        assertEquals(Arrays.asList(4, 12, 1002, 9, 10, 11), ids(data.settings));
        SenaCameraSetting videoMode = data.settings.get(1);
        // The camera value loop_record is option index 2 of normal, timelapse, loop_record, so the
        // row stores 2 and shows the loop-recording text. The interval value 5 shows as "5 sec".
        assertEquals(2, videoMode.intCurrentValue);
        assertEquals(activity.getString(R.string.loop_recording_mode), videoMode.getReferenceValueStringWithIntValue());
        assertEquals("5 sec", data.settings.get(2).getReferenceValueStringWithIntValue());
        assertEquals(1, data.settings.get(3).viewType);
        assertEquals(0, data.settings.get(3).intCurrentValue);
    }

    @Test
    public void mediasStayNewestFirstAndTheCacheHandsOverWhatItKnows() {
        SenaCameraData data = activity.data;
        String[][] medias = {{"2026-01-01 10:00", "/A.MP4"}, {"2026-01-02 10:00", "/B.MP4"}, {null, "/C.MP4"}, {"2026-01-02 10:00", "/D.MP4"}};
        for (String[] values : medias) {
            SenaCameraMedia media = new SenaCameraMedia();
            media.time = values[0];
            media.name = values[1];
            data.addMediaToMedias(media);
        }
        ArrayList<String> names = new ArrayList<String>();
        for (SenaCameraMedia media : data.medias) names.add(media.name);
        // Newest comes first. D and B share a time, and D, added later, goes ahead of B; A
        // follows, and C, which has no time, goes last.
        assertEquals(Arrays.asList("/D.MP4", "/B.MP4", "/A.MP4", "/C.MP4"), names);

        data.medias.clear();
        SenaCameraMedia cached = new SenaCameraMedia();
        cached.name = "/tmp/SD0/DCIM/100MEDIA/FILE0001A.MP4";
        cached.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        data.medias.add(cached);
        // Clearing twice with true keeps what the cache knows: once the list is rebuilt from
        // ambaMediaFiles, the entry with the cached name gets its bitmap back.
        data.clearMedias(true);
        data.clearMedias(true);
        data.ambaMediaFiles.add(cached.name);
        data.ambaMediaFiles.add("/tmp/SD0/DCIM/100MEDIA/FILE0002.JPG");
        data.setMediasFromAmbaMediaFiles();
        // The photo was added second but comes first. It is named by its file part only and typed
        // as a photo; the video's second-stream name swaps the A before .MP4 for B.
        assertEquals("FILE0002.JPG", data.medias.get(0).ambarellaFileName);
        assertEquals(SenaCameraMedia.TYPE_PHOTO, data.medias.get(0).type);
        assertNotNull(data.medias.get(1).bitmap);
        assertEquals("/tmp/SD0/DCIM/100MEDIA/FILE0001B.MP4", data.medias.get(1).getAmbarellaBName());
    }

    @Test
    public void downloadStatusFollowsSelectionAndStoredMedia() throws Exception {
        SenaCameraMedia media = new SenaCameraMedia();
        media.name = "/SD/DCIM/100MEDIA/FILE0009A.MP4";
        // Status is 0 while unselected, 2 once selected, and 1 once a file of the same name exists
        // in the stored-media directory.
        assertEquals(0, media.checkDownloadStatus());
        media.selected = true;
        assertEquals(2, media.checkDownloadStatus());
        assertTrue(new File(MainActivity.getDirectoryStoredMedia(), "FILE0009A.MP4").createNewFile());
        assertEquals(1, media.checkDownloadStatus());
    }

    @Test
    public void videoModeViewIndexesAndModesAreInverse() {
        for (int mode = 0; mode < 7; mode++) {
            // Every mode from 0 to 6 survives the trip to a view index and back.
            assertEquals(mode, SenaCameraData.getVideoModeIndexFromViewIndex(SenaCameraData.getViewIndexFromVideoModeIndex(mode)));
        }
        assertNull(new SenaCameraSetting().getReferenceValueStringWithIntValue());
    }
}
