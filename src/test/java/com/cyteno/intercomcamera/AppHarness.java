/*
 * Base for the Robolectric tests. Before each test it gets a fresh CameraStandIn from
 * Host.setUp(), builds MainActivity through its whole start and idles. After each test it pauses,
 * stops and destroys that activity. The camera, activity and controller fields are set anew for
 * every test and hold only between those two steps. The driving helpers (connect, select, click)
 * poll Host.idleUntil on actionEnabled, so they return only once the app's progress work is over.
 * The remaining helpers read the shown dialogs and the settings rows.
 */
package com.cyteno.intercomcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cyteno.intercomcamera.data.SenaCameraSetting;
import com.cyteno.intercomcamera.host.CameraStandIn;
import com.cyteno.intercomcamera.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Starts the app on its host with a fresh camera stand-in, as Launch does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    CameraStandIn camera;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void startApp() throws Exception {
        camera = Host.setUp();
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle after it lets work posted during that start run before a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.idle(200);
    }

    @After
    public void closeApp() throws Exception {
        controller.pause().stop().destroy();
        Host.idle(100);
    }

    void connect(int cameraIndex) throws Exception {
        activity.connectCamera(cameraIndex);
        // Polls for up to 10 s for both a camera object and enabled actions; if they never come,
        // the assertion fails the test instead of letting it act on a half-connected app.
        assertTrue("connected", Host.idleUntil(() -> activity.data.camera != null && activity.actionEnabled(), 10000));
        Host.idle(200);
    }

    void select(int mode) throws Exception {
        activity.navigationDrawerFragment.selectItem(mode);
        waitIdle();
    }

    /** Idles until no progress bar shows. */
    void waitIdle() throws Exception {
        Host.idle(300);
        assertTrue("done", Host.idleUntil(activity::actionEnabled, 10000));
        Host.idle(100);
    }

    /** The newest dialog that shows and is not the progress bar. */
    static AlertDialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the end so the most recently shown dialog wins; ProgressDialog is a subclass
        // of AlertDialog, so it has to be excluded by name.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog) && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    SenaCameraSetting row(int id) {
        return activity.data.settings.get(activity.data.getSettingIndexWithID(id));
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        waitIdle();
    }

    /** The settings list row of the row id, drawn by its adapter. */
    View settingsRow(int id) {
        ListView listView = (ListView) activity.findViewById(R.id.lv_wifi_settings);
        int index = activity.data.getSettingIndexWithID(id);
        // A null convertView makes the adapter build a fresh row view, whatever the list currently
        // has on screen.
        return listView.getAdapter().getView(index, null, listView);
    }
}
