/*
 * The Robolectric host's part, shared by the start and the tests: it runs the camera stand-in on
 * 127.0.0.1, points the host's Wi-Fi gateway there (the setting that takes the app to this
 * machine), registers the MediaStore stand-in and the camera's live streams with the host's media
 * player, idles the main looper while the app's background work runs, and writes screenshots.
 */
package com.cyteno.intercomcamera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
    public static final String CAMERA_ADDRESS = "127.0.0.1";
    /** The streams the camera serves: the AIT one on its gateway URL, the Ambarella one at /live. */
    public static final String[] STREAMS = {"rtsp://" + CAMERA_ADDRESS + "/liveRTSP/av1", "rtsp://" + CAMERA_ADDRESS + "/live"};
    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;

    static CameraStandIn camera;

    /** The camera, running once and set back to a fresh state, the gateway on it, the media provider and the streams. */
    public static CameraStandIn setUp() throws Exception {
        if (camera == null) {
            camera = new CameraStandIn(Files.createTempDirectory("camera").toFile());
            camera.start();
        }
        camera.reset();

        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007f;
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);

        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        for (String stream : STREAMS) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", VIDEO_WIDTH);
            ReflectionHelpers.setField(shadow, "videoHeight", VIDEO_HEIGHT);
        });
        return camera;
    }

    /** Idles the main looper while background work runs, until the condition holds or time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    public static void idle(long ms) throws InterruptedException {
        idleUntil(() -> false, ms);
    }

    /**
     * Draws the activity's window a few times, as a screen would: the host draws no frames by
     * itself, and animations that advance on drawing (the drawer's) settle so.
     */
    public static Bitmap drawFrames(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 30; frame++) {
            view.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window, once its animations settled, into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        Bitmap bitmap = drawFrames(activity);
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        return file;
    }
}
