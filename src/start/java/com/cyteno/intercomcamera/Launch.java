package com.cyteno.intercomcamera;

import com.cyteno.intercomcamera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The app's start on its host, Robolectric: runs the camera stand-in, builds MainActivity, writes
 * target/screenshot-start.png and, with -Dmodel=NAME (a name of R.array.camera_models), connects
 * to that model and writes target/screenshot-connected.png; a failed connection fails the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Host.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(500);
        System.out.println("Screenshot: " + Host.screenshot(activity, "screenshot-start.png").getAbsolutePath());

        String model = System.getProperty("model");
        if (model != null && !model.isEmpty()) {
            int index = Arrays.asList(activity.getResources().getStringArray(R.array.camera_models)).indexOf(model);
            if (index < 0) throw new IllegalArgumentException("model is one of " + Arrays.toString(activity.getResources().getStringArray(R.array.camera_models)));
            activity.connectCamera(index);
            Host.idleUntil(() -> !activity.connecting, 15000);
            if (activity.connecting || activity.data.camera == null) throw new IllegalStateException("no connection to the " + model);
            Host.idle(300);
            System.out.println("Screenshot: " + Host.screenshot(activity, "screenshot-connected.png").getAbsolutePath());
        }
    }
}
