/*
 * Robolectric tests that drive the app against an AIT camera model through AppHarness helpers.
 * Each test calls connect with the model index, then uses select to show a drawer item: the views
 * each test then finds show that 7 is the settings list, 10 the live preview and 11 the media
 * grid. Assertions check both the app's views and data and the harness's camera object, including
 * its settings map, files, recording flag and ssid. A change therefore counts only once it has
 * reached the camera. waitIdle and Host.idle or idleUntil let queued work and replies run between
 * steps.
 */
package com.cyteno.intercomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyteno.intercomcamera.comm.AsyncTaskRequest;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraMedia;
import com.cyteno.intercomcamera.data.SenaCameraSetting;
import com.cyteno.intercomcamera.host.CameraStandIn;
import com.cyteno.intercomcamera.host.Host;
import com.cyteno.intercomcamera.ui.VideoViewer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** An AIT camera (10C PRO) over its HTTP commands. */
public class AitTest extends AppHarness {

    /**
     * Reads the private mediaPlayer field of the live preview VideoViewer. It is null before
     * createPlayer runs and again after releasePlayer.
     */
    MediaPlayer player() {
        return ReflectionHelpers.getField(activity.findViewById(R.id.vv_live_preview_player), "mediaPlayer");
    }

    @Test
    public void connectShowsTheCamerasSettingsAndAChangeReachesIt() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        // With true, getVersionString gives all three numbers, so this checks the third number as
        // well.
        assertEquals("1.5.1", activity.data.camera.version.getVersionString(true));
        assertEquals(80, activity.data.camera.batteryLevel);
        select(7);
        // The value column shows the display text, not the raw value the camera keeps.
        assertEquals("1080p@60fps", ((TextView) settingsRow(5).findViewById(R.id.tv_row_settings_value)).getText().toString());
        assertEquals("1.5", ((TextView) settingsRow(11).findViewById(R.id.tv_row_settings_value)).getText().toString());
        assertEquals("CAMERA-STANDIN", activity.data.wifiSettings.get(activity.data.getSettingIndexWithID(1)).stringOrigValue);

        settingsRow(5).performClick();
        // Picks the third choice of the list dialog. Both the camera's "VideoRes" entry and the
        // row's stringOrigValue must then read "1440P30", so after the round trip the row treats
        // the new value as its original.
        shadowOf(dialog()).clickOnItem(2);
        waitIdle();
        assertEquals("1440P30", camera.settings.get("VideoRes"));
        assertEquals("1440P30", row(5).stringOrigValue);

        ((Switch) settingsRow(6).findViewById(R.id.sw_row_settings)).setChecked(false);
        waitIdle();
        // The date caption switch reaches the camera as the upper-case "OFF" that AIT uses.
        assertEquals("OFF", camera.settings.get("DateCaption"));
    }

    @Test
    public void aCameraThatStopsAnsweringTakesNoSettingAndTheAppBackToTheModelList() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(7);
        // From here on the camera gives no replies, so the next request fails.
        camera.answering = false;
        // Keeps a reference to row 16 before the failure, because afterwards the test checks this
        // same object.
        SenaCameraSetting quality = row(16);
        // openIntValueDialog works on settingIndexSelected, so that index has to be set before the
        // dialog opens.
        activity.data.settingIndexSelected = activity.data.getSettingIndexWithID(16);
        activity.openIntValueDialog();
        shadowOf(dialog()).clickOnItem(1);
        waitIdle();
        // The chosen item does not take: the value stays at "FINE" because no reply confirmed the
        // change.
        assertEquals("FINE", quality.stringCurrentValue);
        assertEquals(activity.getString(R.string.progress_bar_description_network_disconnected), message(dialog()));
        // The failure drops data.camera but keeps cameraIndexSelected, so the same model is still
        // chosen in mode 1 with the model list shown.
        assertNull(activity.data.camera);
        assertEquals(SenaCameraData.CAMERA_INDEX_10C_PRO, activity.data.cameraIndexSelected);
        assertEquals(1, activity.mode);
        assertNotNull(activity.findViewById(R.id.lv_dashboard_camera_models));
    }

    @Test
    public void timelapseIntervalChangesOnlyInTimelapseMode() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(7);
        settingsRow(12).performClick();
        // While the video mode is not timelapse, clicking the interval row shows the constraint
        // message that getConstraintMessage returns, and no editor opens.
        assertEquals(activity.getString(R.string.setting_constraint_timelapse_only), message(dialog()));
        activity.setVideoMode(1, "TIMELAPSE");
        waitIdle();
        // Row 4 now holds "TIMELAPSE", so checkEnabled lets row 12 change.
        assertTrue(row(12).checkEnabled(activity));
    }

    @Test
    public void recordStartsTheTimerAndStopLeavesAVideo() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(10);
        // Counts the files first, so the new video is measured against what the camera already
        // held.
        int files = camera.listFiles().size();
        click(R.id.iv_live_preview_menu_record);
        // statusCamera 1 stands for recording in this test and 0 for idle.
        assertTrue(camera.recording);
        assertEquals(1, activity.statusCamera);
        Host.idle(2200);
        assertTrue(activity.timeRecording >= 2000);
        // The label reads hh:mm:ss, so after about 2.2 s it starts with "00:00:0".
        assertTrue(((TextView) activity.findViewById(R.id.tv_live_preview_menu_time_recording)).getText().toString().startsWith("00:00:0"));
        click(R.id.iv_live_preview_menu_record);
        assertFalse(camera.recording);
        assertEquals(0, activity.statusCamera);
        assertEquals(files + 1, camera.listFiles().size());
    }

    @Test
    public void photoAddsAFileAndAFullCardWarns() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(10);
        int files = camera.listFiles().size();
        click(R.id.iv_live_preview_menu_photo);
        assertEquals(files + 1, camera.listFiles().size());

        // 5 is the full-card value of sd0Status, so the second photo must be refused before any
        // request is sent.
        activity.data.camera.sd0Status = 5;
        click(R.id.iv_live_preview_menu_photo);
        assertEquals(activity.getString(R.string.dialog_message_sd_card_full), message(dialog()));
        // The count still equals the earlier count plus one, so the refused shot added no file.
        assertEquals(files + 1, camera.listFiles().size());
    }

    @Test
    public void livePreviewPlaysTheGatewayStreamAndReleasesItOnLeaving() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        // Two visits check that leaving releases the player and that coming back creates a new
        // one.
        for (int visit = 0; visit < 2; visit++) {
            select(10);
            assertNotNull(player());
            assertEquals(DataSource.toDataSource(Host.STREAMS[0]), shadowOf(player()).getDataSource());
            VideoViewer viewer = (VideoViewer) activity.findViewById(R.id.vv_live_preview_player);
            FrameLayout frame = (FrameLayout) activity.findViewById(R.id.fl_live_preview_player);
            // The viewer scales by the smaller of the width and height ratios. On a portrait
            // screen 1080 wide with a 1280x720 video, that gives 720 × 1080/1280 = 607.5, and both
            // sides truncate it to 607.
            assertEquals(MainActivity.screenWidth * Host.VIDEO_HEIGHT / Host.VIDEO_WIDTH, viewer.layoutH);
            // The frame's height follows layoutH once the viewer's layout message has been
            // handled.
            assertEquals(viewer.layoutH, frame.getLayoutParams().height);
            select(1);
            assertNull(ReflectionHelpers.getField(viewer, "mediaPlayer"));
        }

        // Opens the live preview straight from the drawer and waits only until the fragment has
        // resumed, so the player has not been created yet.
        activity.navigationDrawerFragment.selectItem(10);
        assertTrue(Host.idleUntil(() -> FragmentLivePreview.newInstance().resumed, 5000));
        controller.pause();
        Host.idle(300);
        // A pause at that moment must stop the pending start, so nothing plays.
        assertNull("paused before the player starts, nothing plays", player());
        controller.resume();
        waitIdle();
        // After the resume, the player is created again.
        assertNotNull(player());
    }

    @Test
    public void aHeadsetAsksFirstAndEitherAnswerGoesOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        for (int answer : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // Resetting this flag makes the Bluetooth warning show on every round.
            activity.livePreviewBluetoothWarningDisplayed = false;
            activity.navigationDrawerFragment.selectItem(10);
            Host.idle(300);
            AlertDialog warning = dialog();
            assertEquals(activity.getString(R.string.dialog_message_live_preview_bluetooth_warning), message(warning));
            press(warning, answer);
            waitIdle();
            // Only the positive answer sets livePreviewbluetoothAdjust, but with either answer the
            // player still starts.
            assertEquals(answer == AlertDialog.BUTTON_POSITIVE, activity.livePreviewbluetoothAdjust);
            assertNotNull(player());
            // Leaves the live preview, so the next round enters it fresh.
            select(1);
        }
    }

    @Test
    public void swipeAndResolutionDialogChangeTheVideoMode() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(10);
        View frame = activity.findViewById(R.id.fl_live_preview_player);
        long time = SystemClock.uptimeMillis();
        // The touch goes down near the right edge and up at x 5 on the same row. This
        // right-to-left swipe over the player switches the video mode to TIMELAPSE.
        frame.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, MainActivity.screenWidth - 5, 50, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 5, 50, 0));
        waitIdle();
        assertEquals("TIMELAPSE", camera.settings.get("VideoMode"));

        click(R.id.tv_live_preview_menu_video_resolution);
        shadowOf(dialog()).clickOnItem(0);
        waitIdle();
        // The first choice of the resolution dialog reaches the camera as "1080P30".
        assertEquals("1080P30", camera.settings.get("VideoRes"));
    }

    @Test
    public void mediaListShowsThumbnailsAndDeletesTheSelection() throws Exception {
        // Adds two videos and two photos before connecting, so they are listed together with
        // whatever the camera already holds.
        for (int i = 0; i < 2; i++) {
            camera.addVideo();
            camera.addPhoto();
        }
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(11);
        // Waits for six entries, each with a bitmap, since thumbnails arrive after the list does.
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 6 && allThumbnails(), 10000));
        assertEquals(CameraStandIn.AIT_PREFIX + camera.listFiles().get(0), activity.data.medias.get(0).name);
        assertNotNull(activity.data.bitmapLivePreview);

        // Stores the name of the file at position 1, which is among the entries selected for
        // deletion.
        String deleted = camera.listFiles().get(1);
        FragmentMedia.newInstance().changeMode(0);
        GridView grid = (GridView) activity.findViewById(R.id.gv_media);
        // Clicks entries 1, 3 and 5, then entry 0. The asserts show that entry 0 ends up
        // unselected and entry 1 selected.
        for (int i = 1; i < 6; i += 2) grid.getAdapter().getView(i, null, grid).performClick();
        grid.getAdapter().getView(0, null, grid).performClick();
        assertTrue(activity.data.medias.get(1).selected);
        assertFalse(activity.data.medias.get(0).selected);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.cb_grid_media).getVisibility());
        assertTrue(activity.findViewById(R.id.iv_media_delete).isEnabled());
        activity.findViewById(R.id.iv_media_delete).performClick();
        // Delays the camera's replies during the delete, so the list reload and the thumbnail
        // loading overlap pending requests.
        camera.sendDelay = 200;
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitIdle();
        assertFalse(new File(camera.folder, deleted).exists());
        // Three entries were selected, so three remain.
        assertTrue(Host.idleUntil(() -> activity.data.medias.size() == 3, 10000));
        boolean[] unreferenced = {false};
        assertTrue("every remaining media gets its thumbnail", Host.idleUntil(() -> {
            // Records whether a thumbnail was ever missing while FragmentMedia held no
            // threadBitmap. That state would leave the loading thread beyond the reach of a stop.
            unreferenced[0] |= !allThumbnails() && FragmentMedia.newInstance().threadBitmap == null;
            return allThumbnails();
        }, 10000));
        assertFalse("the thread at work stays the one a stop reaches", unreferenced[0]);
    }

    boolean allThumbnails() {
        for (SenaCameraMedia media : activity.data.medias) if (media.bitmap == null) return false;
        return true;
    }

    @Test
    public void wifiSettingsRefuseAWrongNameAndApplyAValidOne() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(7);
        // Row 9 opens the Wi-Fi settings, which is mode 8.
        settingsRow(9).performClick();
        waitIdle();
        assertEquals(8, activity.mode);

        settingsRow(1).performClick();
        AlertDialog edit = dialog();
        ((EditText) shadowOf(edit).getView()).setText("a!");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // "a!" fails the SSID rule, so the rule's message shows and the current value keeps the
        // old name.
        assertEquals(activity.getString(R.string.ssid_description), message(dialog()));
        assertEquals("CAMERA-STANDIN", activity.data.wifiSettings.get(activity.data.getSettingIndexWithID(1)).stringCurrentValue);
        // The apply control stays disabled while nothing valid has changed.
        assertFalse(activity.findViewById(R.id.iv_wifi_settings_apply).isEnabled());

        settingsRow(1).performClick();
        edit = dialog();
        ((EditText) shadowOf(edit).getView()).setText("NEW-NAME");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.findViewById(R.id.iv_wifi_settings_apply).isEnabled());
        activity.findViewById(R.id.ll_wifi_settings_apply).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitIdle();
        assertEquals("NEW-NAME", camera.ssid);
        // After a successful apply the new name becomes the original value, so apply is disabled
        // again.
        assertFalse(activity.findViewById(R.id.iv_wifi_settings_apply).isEnabled());

        settingsRow(1).performClick();
        edit = dialog();
        ((EditText) shadowOf(edit).getView()).setText("OTHER-NAME");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // Feeds the handler a reply with rval=-1 to the Wi-Fi restart request, as if the camera
        // refused it. The pending "OTHER-NAME" must then fall back to the applied name.
        activity.triggerHandler(AsyncTaskRequest.REQUEST_TYPE_REACTIVATE_WIFI_INFO, "rval=-1\n");
        assertEquals("a refused restart keeps the name", "NEW-NAME", activity.data.wifiSettings.get(activity.data.getSettingIndexWithID(1)).stringCurrentValue);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void inLandscapeTheMenuScrollsToItsLastControl() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(10);
        View set = activity.findViewById(R.id.iv_live_preview_menu_vertical_set);
        ((ScrollView) activity.findViewById(R.id.ll_live_preview_menu_vertical).getParent()).scrollTo(0, set.getBottom());
        Host.idle(100);
        int[] location = new int[2];
        set.getLocationInWindow(location);
        // After the scroll, the control's bottom edge must lie inside the window.
        assertTrue(location[1] + set.getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    @Test
    @Config(qualifiers = "w320dp-h568dp-port")
    public void onANarrowScreenTheStatusRowFits() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(10);
        View sd0 = activity.findViewById(R.id.iv_live_preview_menu_sd0_error);
        int[] location = new int[2];
        sd0.getLocationInWindow(location);
        // On a 320dp portrait screen, the right edge of the SD error icon must stay within
        // screenWidth.
        assertTrue(location[0] + sd0.getWidth() <= MainActivity.screenWidth);
    }

    @Test
    public void formatEmptiesTheCard() throws Exception {
        connect(SenaCameraData.CAMERA_INDEX_10C_PRO);
        select(7);
        // Row 10 asks for confirmation, and the positive answer formats the card.
        settingsRow(10).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitIdle();
        assertEquals(0, camera.listFiles().size());
    }
}
