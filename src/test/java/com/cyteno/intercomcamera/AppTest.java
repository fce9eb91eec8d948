/*
 * Runs the app against the camera from AppHarness and checks the screen state through
 * activity.mode, view ids and dialog texts. It covers the dashboard with an open drawer at start,
 * the screen each drawer button opens, and a connect attempt while the camera ignores every
 * request.
 */
package com.cyteno.intercomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.host.Host;

import org.junit.Test;

/** The start, the drawer's screens and a camera that does not answer. */
public class AppTest extends AppHarness {

    @Test
    public void startsToTheNotConnectedDashboardWithTheDrawer() throws Exception {
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals(1, activity.mode);
        // Before any camera is connected, the dashboard's model list holds nine entries.
        assertEquals(9, ((ListView) activity.findViewById(R.id.lv_dashboard_camera_models)).getAdapter().getCount());

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer starts open, so the first home press must close it and the second must reopen
        // it; Host.drawFrames runs after each press, before the drawer is read.
        for (boolean open : new boolean[]{false, true}) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
            Host.drawFrames(activity);
            assertEquals("the home arrow toggles the drawer", open, drawerLayout.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        activity.findViewById(R.id.bt_drawer_guide).performClick();
        waitIdle();
        assertEquals(3, activity.mode);
        assertEquals(activity.getString(R.string.guide_text), ((TextView) activity.currentFragment.getView()).getText().toString());
        activity.findViewById(R.id.bt_drawer_about).performClick();
        waitIdle();
        assertEquals(activity.getString(R.string.about_text), ((TextView) activity.currentFragment.getView()).getText().toString());
        activity.findViewById(R.id.bt_drawer_stored_media).performClick();
        waitIdle();
        assertEquals(2, activity.mode);
        assertEquals(6, activity.modePrevious);
        assertEquals(activity.getString(R.string.title_stored_media), ((TextView) activity.findViewById(R.id.tv_media_title)).getText().toString());
        activity.findViewById(R.id.bt_drawer_dashboard).performClick();
        waitIdle();
        assertEquals(1, activity.mode);
        // Selecting drawer item 10 with no camera connected is expected to leave the dashboard in
        // place.
        select(10);
        assertEquals("without a camera the dashboard shows", 1, activity.mode);
    }

    @Test
    public void aCameraThatIsOffLeavesTheNotConnectedDashboardWithAMessage() throws Exception {
        // With answering off, the camera closes each HTTP exchange and socket without a reply.
        // Both models' connects must then fail back to the dashboard with the disconnected
        // message, while the chosen index is still stored in the preferences.
        camera.answering = false;
        for (int cameraIndex : new int[]{SenaCameraData.CAMERA_INDEX_X1_PRO, SenaCameraData.CAMERA_INDEX_R1_PRO}) {
            activity.connectCamera(cameraIndex);
            waitIdle();
            assertNull(activity.data.camera);
            assertEquals(activity.getString(R.string.progress_bar_description_network_disconnected), message(dialog()));
            assertTrue(activity.findViewById(R.id.lv_dashboard_camera_models) != null);
            assertEquals(cameraIndex, activity.getSharedPreferences(MainActivity.PREFERENCES, 0).getInt(MainActivity.KEY_CAMERA_INDEX_SELECTED, -1));
            // Dismissing it keeps dialog(), which only takes showing dialogs, from finding this
            // one again on the next model.
            dialog().dismiss();
        }
        // Turning answers back on shows that the failed attempts leave nothing behind: the same
        // model then connects, and the live-preview button appears within 2 s.
        camera.answering = true;
        connect(SenaCameraData.CAMERA_INDEX_R1_PRO);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.bt_dashboard_live_preview) != null, 2000));
    }
}
