/*
 * Drives a live camera preview screen. It reads camera state from the hosting MainActivity, starts
 * and stops a VideoViewer stream, and redraws two copies of the control menu from the same camera
 * data: a horizontal set shown in portrait and a vertical set shown in landscape. Lifecycle calls
 * run in a fixed order: onResume may first show a Bluetooth dialog, then resume() starts the
 * camera-side setup, and finishResume(), when called, refreshes the UI and starts playback after a
 * 200 ms delay. onPause stops the player and reconnects the Bluetooth devices that the profile
 * listener disconnected. Camera events arrive through applyCameraChange and cameraStatusHandler,
 * and both lead back into updateFragment so icons, enabled states and the timer stay in step.
 * Static bitmap helpers for cropping, gray-scaling and framing thumbnails share no state with the
 * preview.
 */
package com.cyteno.intercomcamera;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyteno.intercomcamera.comm.AsyncTaskRequest;
import com.cyteno.intercomcamera.comm.CameraCommand;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraSetting;
import com.cyteno.intercomcamera.data.SenaCameraSettingReferenceValue;
import com.cyteno.intercomcamera.ui.VideoViewer;

import java.lang.reflect.Method;

/**
 * newInstance hands out one shared instance, so fields such as playing, menuOn and the Bluetooth
 * snapshot outlive any single view hierarchy. onDestroyView drops only the view references.
 */
public class FragmentLivePreview extends Fragment {

    /**
     * Public stream path constants. The URLs this class itself plays come from resume(): either
     * the activity gateway or an rtsp address ending in /live.
     */
    public static final String DEFAULT_RTSP_MJPEG_AAC_URL = "/liveRTSP/av1";
    public static final String DEFAULT_RTSP_H264_URL = "/liveRTSP/v1";
    public static final String DEFAULT_RTSP_H264_AAC_URL = "/liveRTSP/av2";
    public static final String DEFAULT_RTSP_H264_PCM_URL = "/liveRTSP/av4";
    public static final String DEFAULT_MJPEG_PUSH_URL = "/cgi-bin/liveMJPEG";
    public static final String DEFAULT_MJPEG_PULL_URL = "/cgi-bin/staticMJPEG";

    /**
     * Target edge in pixels for getRoundedCornerBitmap. An image whose shorter side exceeds
     * BITMAP_HEIGHT is scaled so that its longer side becomes this value.
     */
    public static final int BITMAP_WIDTH = 160;                 // 160
    public static final int BITMAP_HEIGHT = 160;        // 160
    /**
     * Milliseconds that playLiveStream passes to play(). Every restart path in this class waits
     * this long after showing the connecting progress bar.
     */
    public static final int CONNECTION_DELAY = 200;              // 200
    /**
     * Codes that buildMessage stores under the bundle key "msg" and that the first switch in
     * cameraStatusHandler reads. They are separate from the arg1 codes 1001 and 1002, which the
     * second switch handles.
     */
    private static final int MSG_VIDEO_RECORD = 1;
    private static final int MSG_VIDEO_STOP = 2;
    private static final int MSG_MODE_CHANGE = 3;
    private static final int MSG_MODE_WRONG = 4;

    /**
     * Backing field for newInstance. It is created on the first call and never cleared in this
     * class, so every later call returns the same object.
     */
    private static FragmentLivePreview fragment = null;

    /**
     * Member variable
     */
    public boolean menuOn;
    /**
     * Filled in by resume() from either the activity gateway or the camera IP, then passed to
     * createPlayer by the delayed task in play().
     */
    public String livePreviewUrl;
    public int currentViewIndex;
    public boolean resumed;

    /**
     * Snapshot taken in resume(): whether the adapter was on, and whether the headset or A2DP
     * profile was connected or connecting. onPause uses these flags to decide which devices to
     * reconnect.
     */
    boolean bluetoothEnabled;
    boolean bluetoothHeadsetEnabled;
    boolean bluetoothA2dpEnabled;
    /**
     * The Done flags start true in resume() and turn false when a proxy for that profile is
     * requested. The service listener sets them true again just before it disconnects a device.
     */
    boolean bluetoothHeadsetDone;
    boolean bluetoothA2dpDone;
    /**
     * Proxy and device kept by the service listener. The device is the first connected one
     * reported, and the proxy stays open until onPause reconnects that device and closes the
     * proxy.
     */
    BluetoothHeadset bluetoothHeadset;
    BluetoothDevice bluetoothDeviceHeadset;
    /**
     * Reflective handles to the profile's connect and disconnect methods, each taking a
     * BluetoothDevice. They are null when the lookup or the disconnect call failed, and a null
     * connect handle makes onPause skip the reconnect for that profile.
     */
    Method connectHeadset;
    Method disconnectHeadset;
    BluetoothA2dp bluetoothA2dp;
    BluetoothDevice bluetoothDeviceA2dp;
    Method connectA2dp;
    Method disconnectA2dp;

    /**
     * View component
     */
    private RelativeLayout rlLivePreview;
                private FrameLayout flPlayer;
                    private VideoViewer vvPlayer;
                private TextView tvNoView;
                private LinearLayout llMenu;
                    private LinearLayout llMenuStatusMargin;
                    private LinearLayout llMenuStatus;
                        private LinearLayout llBack;
                        private TextView tvTimeRecording;
                        private TextView tvVideoResolution;
                        private TextView tvBatteryReplacement;
                        private ImageView ivBattery;
                        private TextView tvWifiChannelReplacement;
                        private ImageView ivWifiChannel;
                        private ImageView ivSd0Error;
                    private ImageView ivRecord;
                    private ImageView ivMedia;
                    private ImageView ivPhoto;
                    private ImageView ivSet;
                    private ImageView ivVideoMode;

                private LinearLayout llMenuVertical;
                    private ImageView ivBackVertical;
                    private TextView tvTimeRecordingVertical;
                    private TextView tvVideoResolutionVertical;
                    private TextView tvBatteryVerticalReplacement;
                    private TextView tvBatteryVerticalMargin;
                    private ImageView ivBatteryVertical;
                    private TextView tvWifiChannelVerticalReplacement;
                    private TextView tvWifiChannelVerticalMargin;
                    private ImageView ivWifiChannelVertical;
                    private ImageView ivSd0ErrorVertical;
                    private ImageView ivRecordVertical;
                    private ImageView ivMediaVertical;
                    private ImageView ivPhotoVertical;
                    private ImageView ivSetVertical;
                    private ImageView ivVideoModeVertical;

    /**
     * True between a createPlayer call and the matching releasePlayer. Every start path checks it
     * so the player is not created twice, and every stop path checks it so release runs once.
     */
    private boolean playing;
    /**
     * Set by endReached() and cleared only once play() actually creates a new player. handleVout
     * restarts playback only while it is set.
     */
    private boolean endReached;
    /**
     * Public so other components can post to it. vvPlayer also receives it through setHandler in
     * onCreateView.
     */
    public Handler cameraStatusHandler;
    /**
     * Recomputed by each updateFragment from the video mode setting. doRecord allows recording on
     * a full card (sd0Status 5) only while this is true.
     */
    boolean loopRecording;

    /**
     * Swipe component
     */
    public int minDistanceHorizontal;
    private final int maxDistanceNoSwipe = 50;
    /**
     * Swipe thresholds. Both stay zero until onCreate sets them to one third of the screen width.
     */
    public int minDistanceVertical;

    /**
     * Only builds two callbacks, the status handler and the Bluetooth profile listener. All view
     * fields stay null until onCreateView. The no-argument Handler binds to the looper of the
     * thread that constructs the fragment, so its messages are handled on that thread.
     */
    public FragmentLivePreview() {
        super();
        this.rlLivePreview = null;
        this.flPlayer = null;
        this.vvPlayer = null;
        this.tvNoView = null;
        this.llMenu = null;
        this.llMenuStatusMargin = null;
        this.llMenuStatus = null;
        this.llBack = null;
        this.tvTimeRecording = null;
        this.tvVideoResolution = null;
        this.tvBatteryReplacement = null;
        this.ivBattery = null;
        this.tvWifiChannelReplacement = null;
        this.ivWifiChannel = null;
        this.ivSd0Error = null;
        this.ivRecord = null;
        this.ivMedia = null;
        this.ivPhoto = null;
        this.ivSet = null;
        this.ivVideoMode = null;
        // vertical
        this.llMenuVertical = null;
        this.ivBackVertical = null;
        this.tvTimeRecordingVertical = null;
        this.tvVideoResolutionVertical = null;
        this.tvBatteryVerticalReplacement = null;
        this.tvBatteryVerticalMargin = null;
        this.ivBatteryVertical = null;
        this.tvWifiChannelVerticalReplacement = null;
        this.tvWifiChannelVerticalMargin = null;
        this.ivWifiChannelVertical = null;
        this.ivSd0ErrorVertical = null;
        this.ivRecordVertical = null;
        this.ivMediaVertical = null;
        this.ivPhotoVertical = null;
        this.ivSetVertical = null;
        this.ivVideoModeVertical = null;

        /**
         * Swipe component
         */
        this.minDistanceHorizontal = 0;
        this.minDistanceVertical = 0;

        /**
         * Handler
         */
        this.cameraStatusHandler = new Handler() {
            // Runs two independent switches on every message: the bundle's "msg" value drives a UI
            // refresh or the mode-error dialog, and arg1 drives player release or frame resizing.
            // A message built by buildMessage carries arg1 0, so only the first switch acts on it.
            // A message without bundle data reads msg as 0, so only the second switch acts.
            @Override
            public void handleMessage(final Message msg) {
                Bundle bundle = msg.getData();
                int message = bundle.getInt("msg");
                String str = null;
                switch (message) {
                    case (MSG_VIDEO_RECORD):
                        // Both record and stop just refresh the menu. The activity check skips the
                        // refresh once the fragment is detached, because updateFragment reads the
                        // activity.
                        if (getActivity() != null) {
                            updateFragment();
                        }
                        break;
                    case (MSG_VIDEO_STOP):
                        if (getActivity() != null) {
                            updateFragment();
                        }
                        break;
                    // MSG_MODE_WRONG sets its text and falls through into the MSG_MODE_CHANGE
                    // case. That case's guard overwrites the text only for its own code, so both
                    // codes share one dialog.
                    case (MSG_MODE_WRONG):
                        str = "Camera is not at Video mode, please exit live view";
                    case (MSG_MODE_CHANGE):
                        if (message == MSG_MODE_CHANGE) {
                            str = "Camera mode was changed, please exit live view";
                        }
                        // The builder needs an attached activity. For the mode-change case
                        // applyCameraChange has already stopped the player, and OK only dismisses
                        // the dialog without restarting anything.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Mode Error!");
                        dialog.setMessage(str);
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                }

                switch (msg.arg1) {
                    case VideoViewer.MESSAGE_END_REACHED:
                        // Release the running player
                        if (playing) {
                            // Clearing playing before the release lets a later play() start a
                            // fresh player.
                            playing = false;
                            vvPlayer.releasePlayer();
                        }
                        break;
                    case VideoViewer.MESSAGE_LAYOUT:
                        // Resize the player frame to the viewer's layout size
                        ViewGroup.LayoutParams params = flPlayer.getLayoutParams();
                        // layoutW and layoutH come from the viewer. Copying them into the frame's
                        // params and invalidating makes the frame take the viewer's computed size.
                        params.width = vvPlayer.layoutW;
                        params.height = vvPlayer.layoutH;
                        flPlayer.setLayoutParams(params);
                        flPlayer.invalidate();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Bluetooth
         */
        profileListener = new BluetoothProfile.ServiceListener() {
            // Called once for each profile that resume() requested. It stores the proxy, looks up
            // the declared connect and disconnect methods by reflection, and disconnects only the
            // first connected device, keeping it so onPause can reconnect that same device. If the
            // lookup or the invocation throws, the proxy is closed and both handles are cleared,
            // which leaves nothing for onPause to reconnect.
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (profile == BluetoothProfile.HEADSET) {
                    bluetoothHeadset = (BluetoothHeadset) proxy;

                    try {
                        connectHeadset = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        disconnectHeadset = BluetoothHeadset.class.getDeclaredMethod("disconnect", BluetoothDevice.class);

                        for (BluetoothDevice dev : bluetoothHeadset.getConnectedDevices()) {
                            bluetoothDeviceHeadset = dev;

                            // Marked done before the disconnect call, so the flag is already true
                            // even if invoke then throws.
                            bluetoothHeadsetDone = true;
                            disconnectHeadset.invoke(bluetoothHeadset, bluetoothDeviceHeadset);
                            break;
                        }
                    } catch (Exception e) {
                        if (bluetoothHeadset != null) {
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                            bluetoothHeadset = null;
                        }
                        connectHeadset = null;
                        disconnectHeadset = null;
                    }
                } else if (profile == BluetoothProfile.A2DP) {
                    // Same sequence as the headset branch, applied to A2DP. The two branches keep
                    // separate proxies, devices and method handles, so a failure in one leaves the
                    // other untouched.
                    bluetoothA2dp = (BluetoothA2dp) proxy;

                    try {
                        connectA2dp = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        disconnectA2dp = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);

                        for (BluetoothDevice dev : bluetoothA2dp.getConnectedDevices()) {
                            bluetoothDeviceA2dp = dev;

                            bluetoothA2dpDone = true;
                            disconnectA2dp.invoke(bluetoothA2dp, bluetoothDeviceA2dp);
                            break;
                        }
                    } catch (Exception e) {
                        if (bluetoothA2dp != null) {
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
                            bluetoothA2dp = null;
                        }
                        connectA2dp = null;
                        disconnectA2dp = null;
                    }
                }
            }

            // Left empty, so a proxy that goes away is not cleared here. The stored proxy fields
            // stay set until onPause or a failure path closes them.
            @Override
            public void onServiceDisconnected(int profile) {

            }
        };
    }


    /**
     * Returns a fragment instance for this fragment.
     */
    public static FragmentLivePreview newInstance() {

        // Creates the instance on the first call only. Later calls return that same object, even
        // after its view has been destroyed.
        if (fragment == null)
            fragment = new FragmentLivePreview();
        return fragment;
    }

    /**
     * Turns a millisecond recording time into HH:MM:SS. With a positive fps and interval the time
     * is divided by fps*1000*interval: 3,600,000 ms at 30 fps and a 2 s interval gives 60 and
     * prints 00:01:00. Otherwise it is plain seconds: 3,725,000 ms gives 3725 s and prints
     * 01:02:05. Hours are not wrapped at 24.
     */
    public static String getStringUptime(final long timeRecording, final int fps, final int interval) {
        // The long cast keeps fps*1000*interval in long arithmetic. A zero or negative fps or
        // interval falls back to whole seconds, so the divisor is never zero.
        long uptimeRecording = (fps > 0 && interval > 0) ? timeRecording / ((long) fps * 1000 * interval) : timeRecording / 1000;

        long seconds = uptimeRecording % 60;
        long minutes = uptimeRecording / 60 % 60;
        long hours = uptimeRecording / 3600;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Returns a new bitmap of the same size, built by visiting every pixel, keeping its alpha and
     * replacing red, green and blue with one weighted gray. For r=200, g=100, b=50 the gray is
     * 59.78+58.70+5.70 = 124.18, truncated to 124. The weights sum to 0.9999, so pure white
     * becomes 254. The output is ARGB_4444, which stores each channel in 4 bits, so nearby grays
     * collapse together.
     */
    public static Bitmap getGrayScaledBitmap(final Bitmap orgBitmap) {
        int width, height;
        int a, g, r, b, pixel, gray;
        width = orgBitmap.getWidth();
        height = orgBitmap.getHeight();
        Bitmap bwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        for( int x = 0; x < width; x++ )
        {
            for( int y = 0; y < height; y++ )
            {
                pixel = orgBitmap.getPixel(x, y);

                a = Color.alpha(pixel);
                r = Color.red(pixel);
                g = Color.green(pixel);
                b = Color.blue(pixel);
                gray = (int)(0.2989 * r + 0.5870 * g + 0.1140 * b);

                bwBitmap.setPixel(x, y, Color.argb(a, gray, gray, gray));
            }
        }
        return bwBitmap;
    }

    /**
     * Trims x pixels from both the left and right edges and y pixels from the top and bottom. For
     * example, a 100x80 bitmap with x=10 and y=5 becomes the 80x70 region starting at (10,5). 2*x
     * must stay below the width and 2*y below the height, or createBitmap throws.
     */
    public static Bitmap cropBitmapIn(final Bitmap orgBitmap, final int x, final int y) {
        return Bitmap.createBitmap(orgBitmap, x, y, orgBitmap.getWidth() - (x * 2), orgBitmap.getHeight() - (y * 2));
    }

    /**
     * Takes the largest centered square: the shorter side becomes the edge and the longer side is
     * trimmed equally from both ends. A 300x200 bitmap gives a 200x200 square starting at x=50,
     * and a 200x300 one starts at y=50. With an odd difference, such as 301x200, integer division
     * drops the half pixel and the square still starts at x=50.
     */
    public static Bitmap cropBitmap(final Bitmap orgBitmap) {
        int width = orgBitmap.getWidth();
        int height = orgBitmap.getHeight();
        int rectX = 0;
        int rectY = 0;
        int rectW = 0;
        int rectH = 0;

        if (width < height) {
            rectX = 0;
            rectY = (height - width) / 2;
            rectW = width;
            rectH = width;
        } else {
            rectX = (width - height) / 2;
            rectY = 0;
            rectW = height;
            rectH = height;
        }

        return Bitmap.createBitmap(orgBitmap, rectX, rectY, rectW, rectH);
    }

    /**
     * Fits the bitmap into a size x size square filled with color, scaling it so its longer side
     * equals size. Along the other axis it is not centered: the free space is split 18/64 before
     * and 46/64 after, which pushes the image toward the top or left. A 400x200 source with size
     * 160 is drawn at 160x80, with recY = (160-80)*18/64 = 22.
     */
    public static Bitmap getTopFilledBitmap(final Bitmap orgBitmap, final int size, final int color) {
        float startX, startY;
        float drawW = orgBitmap.getWidth();
        float drawH = orgBitmap.getHeight();

        int recX = 0;
        int recY = 0;

        // drawW >= drawH covers both landscape and square sources. A square source fills the whole
        // canvas, because its free space is zero.
        if (drawW >= drawH) {
            recX = 0;
            drawW = size;
            drawH = (drawH / (float) orgBitmap.getWidth()) * drawW;
            recY = ((size - (int) drawH) * 18) / 64;
        } else {
            recY = 0;
            drawH = size;
            drawW = (drawW / (float) orgBitmap.getHeight()) * drawH;
            recX = ((size - (int) drawW) * 18) / 64;
        }

        startX = recX;
        startY = recY;

        // The background color is painted first, then the scaled source is drawn on top through
        // the source and destination rectangles.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, orgBitmap.getWidth(), orgBitmap.getHeight());
        final Rect rect2 = new Rect((int) startX, (int) startY, (int) (startX + drawW), (int) (startY + drawH));

        paint.setAntiAlias(true);
        canvas.drawColor(color);
        canvas.drawBitmap(orgBitmap, rect, rect2, paint);

        return output;
    }

    /**
     * Produces a framed square thumbnail. It scales large images down, center-crops to a square,
     * draws the crop with a 2-pixel inset, then strokes a rounded rectangle of the given color
     * around the whole canvas. The output edge is the crop edge plus 2. For a 640x480 source:
     * scaled to 160x120, crop edge 120, canvas 122x122, source rect (20,0)-(140,120).
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap orgBitmap, final float round, final int color) {
        Bitmap newBitmap = null;
        Bitmap rBitmap = orgBitmap;
        int bitmapSize = Math.min(rBitmap.getWidth(), rBitmap.getHeight());
        int newBitmapSize = bitmapSize + 2;
        float drawW = rBitmap.getWidth();
        float drawH = rBitmap.getHeight();
        int recX = 0;
        int recY = 0;

        // Scaling happens only when the shorter side exceeds 160, and then the longer side becomes
        // 160. A 100x400 image is therefore not scaled; it is cropped straight to 100x100.
        if (bitmapSize > BITMAP_HEIGHT) {
            if (drawW >= drawH) {
                drawW = BITMAP_WIDTH;
                drawH = (drawH / (float) rBitmap.getWidth()) * drawW;
            } else {
                drawH = BITMAP_HEIGHT;
                drawW = (drawW / (float) rBitmap.getHeight()) * drawH;
            }

            rBitmap = Bitmap.createScaledBitmap(rBitmap, (int) drawW, (int) drawH, false);
        }

        // Recomputed from the possibly scaled bitmap, replacing the values derived from the
        // original above.
        bitmapSize = Math.min(rBitmap.getWidth(), rBitmap.getHeight());
        newBitmapSize = bitmapSize + 2;
        // recX and recY center the square crop. For 160x120 the crop edge is 120, so recX =
        // (160-120)/2 = 20 and recY = 0.
        recX = (rBitmap.getWidth() - bitmapSize) / 2;
        recY = (rBitmap.getHeight() - bitmapSize) / 2;

        newBitmap = Bitmap.createBitmap(
                newBitmapSize,
                newBitmapSize,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(
                recX,
                recY,
                recX + bitmapSize,
                recY + bitmapSize);
        final Rect rect2 = new Rect(
                0,
                0,
                newBitmapSize,
                newBitmapSize);
        // The destination runs from 2 to bitmapSize, so a 120-pixel crop is drawn into 118x118
        // pixels, leaving a 2-pixel strip on every side of the 122-pixel canvas.
        final Rect rect3 = new Rect(
                2,
                2,
                bitmapSize,
                bitmapSize);
        final RectF rectF = new RectF(rect2);
        // The corner radius grows with the image: (shorter side + 10) / round. A 120-pixel square
        // with round 4 gets a radius of 32.5, and a larger round gives tighter corners.
        final float roundPx = (Math.min(rBitmap.getWidth(), rBitmap.getHeight()) + 10) / round;

        paint.setAntiAlias(true);

        // Clears the new canvas to transparent, so the 2-pixel margin around the picture stays
        // transparent wherever the stroke does not cover it.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(rBitmap, rect, rect3, paint);

        paint.setColor(color);
        // A stroke is centered on its path, so about 2.5 pixels of this 5-pixel stroke fall inside
        // the canvas edge. That covers the 2-pixel margin and slightly overlaps the picture.
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        return newBitmap;
    }

    /**
     * Only sets the flag; handleVout is what acts on it.
     */
    private void endReached() {
        endReached = true;
    }

    /**
     * Hides the progress bar through the activity's message path, then releases the player if one
     * is running. Because playing guards the release, calling it twice releases only once.
     */
    private void stop() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.sendMessageOfHideProgressBar();
        }

        if (playing) {
            playing = false;
            vvPlayer.releasePlayer();
        }
    }

    /**
     * Shows the connecting progress bar at once. After delay milliseconds, the task re-reads the
     * activity, since the fragment may detach meanwhile, and creates the player only if none is
     * running, the fragment is still resumed and isCameraInPreviewMode() is true. The progress bar
     * is hidden after the delay whether or not a player started. Nothing is scheduled if there is
     * no activity at call time.
     */
    public void play(final int delay) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.showProgressBar(2, getResources().getString(R.string.progress_bar_description_connecting_camera));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    MainActivity activity = (MainActivity) getActivity();

                    if (activity != null) {
                        if (!playing && isResumed() && activity.isCameraInPreviewMode()) {
                            playing = true;
                            // endReached is cleared only after a real create, so a skipped attempt
                            // leaves the restart flag unchanged.
                            vvPlayer.createPlayer(livePreviewUrl, true, 600, 0);
                            endReached = false;
                        }

                        activity.hideProgressBar();
                    }
                }
            }, delay);
        }
    }

    /**
     * Every internal start goes through here with the fixed 200 ms CONNECTION_DELAY.
     */
    private void playLiveStream() {
        play(CONNECTION_DELAY);
    }

    /**
     * Reacts to a lost stream while the camera is still in preview mode. It shows a toast, then
     * for camera type 0 shows a progress bar and sends request type 2; other types ask the
     * activity for the record time. Requires an attached activity, because activity.data is read
     * first.
     */
    private void encounteredError() {
        MainActivity activity = (MainActivity) getActivity();
        SenaCameraData data = activity.data;

        if (activity.isCameraInPreviewMode()) {
            Toast.makeText(activity, activity.getResources().getString(R.string.progress_bar_description_network_disconnected), Toast.LENGTH_SHORT).show();

            if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
                activity.showProgressBar(2, getResources().getString(R.string.progress_bar_description_network_disconnected));

                AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
                asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_CAMERA_STATUS);
                asyncTaskRequest.execute();
            } else {
                activity.ambaGetRecordTime();
            }
        }
    }

    /**
     * Restarts playback only when endReached is set. stop() releases the current player, then
     * playLiveStream schedules a new one 200 ms later, and creating it clears the flag.
     */
    private void handleVout() {
        if (endReached) {
            stop();
            playLiveStream();
        }
    }

    /**
     * Wraps a MSG_* code in a bundle under the key "msg", the key handleMessage reads. arg1 stays
     * 0, so the player switch there ignores the message. obtainMessage already targets
     * cameraStatusHandler, so the result can go straight to sendMessage.
     */
    private Message buildMessage(final int message) {
        Message msg = cameraStatusHandler.obtainMessage();
        Bundle b = new Bundle();

        b.putInt("msg", message);
        msg.setData(b);

        return msg;
    }

    /**
     * Sets the flag first, so handleVout always stops and replays.
     */
    public void restartVideoViewer() {
        endReached();
        handleVout();
    }

    /**
     * Dispatches camera notifications by code. 10003 handles a sensor mode change. 10006 restarts
     * the stream when statusCamera is 1, then falls into the refresh shared with 10004, 10005 and
     * 10008. 10007 updates only the timer, and 10010 starts playback if idle. 10011 releases the
     * player without the progress-bar hide that stop() performs.
     */
    public void applyCameraChange(final int cmd) {
        MainActivity activity = (MainActivity) getActivity();

        switch (cmd) {
            case 10003: // camera mode changed
                // A sensorMode of "Videomode" restarts the stream. "NotVideomode" stops it and
                // posts the mode-change dialog. Any other value, or null, does nothing.
                if (activity.sensorMode != null) {
                    if (activity.sensorMode.equals("Videomode")) {
                        endReached();
                        handleVout();
                    } else if (activity.sensorMode.equals("NotVideomode")) {
                        stop();
                        cameraStatusHandler.sendMessage(buildMessage(MSG_MODE_CHANGE));
                    }
                }
                break;
            case 10006:
                // When statusCamera is 1, the player is restarted and the screen kept on. With no
                // break, control then continues into the refresh below, so 10006 always updates
                // the menu.
                if (activity.statusCamera == 1) {
                    stop();
                    playLiveStream();
                    vvPlayer.setKeepScreenOn(true);
                }
            case 10004: /** Intentional fall through */
            case 10005: /** Intentional fall through */
            case 10008:
                updateFragment();
                break;
            case 10007:
                updateFragmentRecordingTime();
                break;
            case 10010:
                if (!playing) {
                    playLiveStream();
                }
                break;
            case 10011:
                if (playing) {
                    playing = false;
                    vvPlayer.releasePlayer();
                }
                break;
        }
    }

    /**
     * Completes the start sequence that resume() began. It routes volume keys to the music stream,
     * refreshes the menu, schedules playback and keeps the screen on. Setting resumed to true arms
     * onPause to stop the player; until then onPause leaves the player alone.
     */
    public void finishResume() {
        MainActivity activity = (MainActivity) getActivity();

        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        updateFragment();
        playLiveStream();
        vvPlayer.setKeepScreenOn(true);
        resumed = true;
        activity.sendMessageOfHideProgressBar();
    }

    /**
     * Bluetooth
     */
    private BluetoothProfile.ServiceListener profileListener;

    /**
     * Returns true only when it shows the dialog, which happens when the headset or A2DP profile
     * is connected or connecting. With no adapter, or with neither profile active, it returns
     * false and onResume calls resume() itself. Either button stores the choice in
     * livePreviewbluetoothAdjust and then calls resume(), which disconnects devices only when the
     * answer was yes.
     */
    public boolean openLivePreviewBluetoothWarning() {
        MainActivity activity = (MainActivity) getActivity();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            return false;
        }

        boolean bluetoothOn = false;
        // The A2DP state is checked only when the headset profile is not already active.
        int profileState = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);

        switch (profileState) {
            case (BluetoothProfile.STATE_CONNECTED):/** Intentional fall through */
            case (BluetoothProfile.STATE_CONNECTING):
                bluetoothOn = true;
                break;
            default:
                break;
        }

        if (bluetoothOn == false) {
            profileState = bluetoothAdapter.getProfileConnectionState(BluetoothA2dp.A2DP);

            switch (profileState) {
                case (BluetoothProfile.STATE_CONNECTED):
                case (BluetoothProfile.STATE_CONNECTING):
                    bluetoothOn = true;
                    break;
                default:
                    break;
            }
        }

        if (bluetoothOn == false) {
            return false;
        }

        activity.livePreviewBluetoothWarningDisplayed = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity).setMessage(activity.getResources().getString(R.string.dialog_message_live_preview_bluetooth_warning));
        // Not cancelable, so the dialog can close only through one of its two buttons, and both
        // call resume(). Until the user picks one, the preview does not start.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.livePreviewbluetoothAdjust = true;

                resume();
            }
        });
        alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.livePreviewbluetoothAdjust = false;

                resume();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();

        return true;
    }

    /**
     * Writes the recording time to both time labels and returns whether the video mode is not
     * timelapse. fps and interval stay -1, so getStringUptime shows plain seconds, unless the
     * camera index is 5 or 7, statusCamera is 1 and setting 4 matches the timelapse string. Any
     * exception, such as a missing activity or a non-numeric interval, returns false, which
     * updateFragment treats like timelapse by showing the no-preview text.
     */
    public boolean updateFragmentRecordingTime() {
        int fps = -1, interval = -1;
        boolean isNotTimelapse = true;

        try {
            MainActivity activity = (MainActivity) getActivity();
            SenaCameraData data = activity.data;

            if ((data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_EVO || data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_KCA_HX7C) &&
                    activity.statusCamera == 1) {
                // Each setting lookup is bounds-checked against the list before use, so a missing
                // ID (index -1) just skips the branch.
                int settingIndex = data.getSettingIndexWithID(4);

                if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
                    SenaCameraSetting setting = data.getSettings().get(settingIndex);
                    String option = setting.getReferenceValueStringWithIntValue();

                    if (option != null && option.length() > 0) {
                        isNotTimelapse = option.equalsIgnoreCase(getResources().getString(R.string.timelapse_mode)) == false;

                        if (!isNotTimelapse) {
                            settingIndex = data.getSettingIndexWithID(5);

                            if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
                                setting = data.getSettings().get(settingIndex);
                                option = setting.getReferenceValueStringWithIntValue();

                                if (option != null && option.length() > 0) {
                                    // fps comes from the resolution option in setting 5: the
                                    // listed 30P names give 30 and the 60P names give 60. Any
                                    // other name leaves -1, so the timer falls back to plain
                                    // seconds even in timelapse.
                                    if (option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_3840x2160_30P_name)) ||
                                            option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_2560x1440_30P_name)) ||
                                            option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_1920x1080_30P_name)) ||
                                            option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_HDR_2560x1440_30P_name)) ||
                                            option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_HDR_1920x1080_30P_name))) {
                                        fps = 30;
                                    } else if (option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_1920x1080_60P_name)) ||
                                            option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_EIS_1920x1080_60P_name))) {
                                        fps = 60;
                                    } else if (option.equalsIgnoreCase(getResources().getString(R.string.ambarella_setting_option_video_resolution_EIS_1920x1080_30P_name))) {
                                        fps = 30;
                                    }

                                    // The interval is the number in setting 12 that comes before
                                    // the seconds unit. For an option "2" followed by the unit
                                    // string, indexOf returns 1 and interval becomes 2. indexOf
                                    // must be above 0, so an option that starts with the unit or
                                    // lacks it leaves -1.
                                    settingIndex = data.getSettingIndexWithID(12);

                                    if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
                                        setting = data.getSettings().get(settingIndex);
                                        option = setting.getReferenceValueStringWithIntValue();

                                        if (option != null && option.length() > 0) {
                                            settingIndex = option.indexOf(getResources().getString(R.string.unit_sec));

                                            if (settingIndex > 0) {
                                                interval = Integer.parseInt(option.substring(0, settingIndex));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Timelapse only: a keep-alive request goes out whenever the whole-second count is a
            // multiple of 30, for example at 30, 60 and 90 seconds.
            if (!isNotTimelapse && activity.timeRecording > 0) {
                // Keep-alive every 30 seconds of recording
                long remain = (activity.timeRecording / 1000) % 30;

                if (remain == 0) {
                    activity.ambaKeepAlive();
                }

                // Blank the message every third second
                remain = (activity.timeRecording / 1000) % 3;
                // At 9 s the remainder is 0 and the text is blank; at 10 and 11 s it shows the
                // no-preview string, so the message blinks.
                String message = "";

                if (remain != 0) {
                    message = getResources().getString(R.string.no_live_preview);
                }

                tvNoView.setText(message);
            }

            // Both label sets get the same time, so switching orientation shows a consistent
            // value. The null checks cover calls made while no view exists.
            if (tvTimeRecording != null) {
                tvTimeRecording.setText(getStringUptime(activity.timeRecording, fps, interval));
            }

            if (tvTimeRecordingVertical != null) {
                tvTimeRecordingVertical.setText(getStringUptime(activity.timeRecording, fps, interval));
            }
        } catch (Exception e) {
            return false;
        }

        // Reached only without an exception. true means normal recording and lets updateFragment
        // hide the no-preview text.
        return isNotTimelapse;
    }

    /**
     * Repaints the whole menu from activity.data and statusCamera: record and photo icons, button
     * visibility and enabled state, video mode icon, resolution text, battery, Wi-Fi, SD state,
     * and finally which menu layout the orientation shows. Every control exists twice, and both
     * copies always receive the same state. It returns early without an activity, but otherwise
     * expects the views from onCreateView to be present.
     */
    public void updateFragment() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        SenaCameraData data = activity.data;

        data.isWifiSettings = false;

        // Also refreshes the timer. A false result (timelapse or failure) shows the no-preview
        // text over the player.
        if (updateFragmentRecordingTime()) {
            tvNoView.setVisibility(View.INVISIBLE);
        } else {
            tvNoView.setVisibility(View.VISIBLE);
        }

        Drawable recordDrawable;
        Drawable recordDrawableVertical;
        Drawable photoDrawable = null;
        Drawable photoDrawableVertical = null;

        // statusCamera 1 (recording): record shows a stop icon, and media, settings and video mode
        // are hidden and disabled. Photo stays available as a snapshot button for index 2, and for
        // indexes 5 and 7 only when the camera's Piv flag is set.
        if (activity.statusCamera == 1) {
            recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_stop_record_button, null);
            recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_stop_record_button, null);

            ivMedia.setEnabled(false);
            ivMediaVertical.setEnabled(false);
            ivMedia.setVisibility(View.INVISIBLE);
            ivMediaVertical.setVisibility(View.INVISIBLE);

            if (data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_PRO) {
                ivPhoto.setEnabled(true);
                ivPhotoVertical.setEnabled(true);
                ivPhoto.setVisibility(View.VISIBLE);
                ivPhotoVertical.setVisibility(View.VISIBLE);
                photoDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_snapshot_button, null);
                photoDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_snapshot_button, null);
            } else if (data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_EVO ||
                    data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_KCA_HX7C) {
                if (data.camera.checkAmbarellaPiv) {
                    ivPhoto.setEnabled(true);
                    ivPhotoVertical.setEnabled(true);
                    ivPhoto.setVisibility(View.VISIBLE);
                    ivPhotoVertical.setVisibility(View.VISIBLE);
                    photoDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_snapshot_button, null);
                    photoDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_snapshot_button, null);
                } else {
                    ivPhoto.setEnabled(false);
                    ivPhotoVertical.setEnabled(false);
                    ivPhoto.setVisibility(View.INVISIBLE);
                    ivPhotoVertical.setVisibility(View.INVISIBLE);
                }
            } else {
                ivPhoto.setEnabled(false);
                ivPhotoVertical.setEnabled(false);
                ivPhoto.setVisibility(View.INVISIBLE);
                ivPhotoVertical.setVisibility(View.INVISIBLE);
            }

            ivSet.setEnabled(false);
            ivSetVertical.setEnabled(false);
            ivSet.setVisibility(View.INVISIBLE);
            ivSetVertical.setVisibility(View.INVISIBLE);

            ivVideoMode.setEnabled(false);
            ivVideoModeVertical.setEnabled(false);
            ivVideoMode.setVisibility(View.INVISIBLE);
            ivVideoModeVertical.setVisibility(View.INVISIBLE);
        } else {
            // Idle: record shows a start icon, and the recording time is reset to zero and redrawn
            // at once, so the timer shows 00:00:00 instead of the last recording's length.
            recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_start_record_button, null);
            recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_start_record_button, null);

            activity.uptimeRecording = 0;
            activity.timeRecording = 0;
            updateFragmentRecordingTime();

            ivMedia.setEnabled(true);
            ivMediaVertical.setEnabled(true);
            ivMedia.setVisibility(View.VISIBLE);
            ivMediaVertical.setVisibility(View.VISIBLE);

            if (data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_PRO) {
                ivPhoto.setEnabled(true);
                ivPhotoVertical.setEnabled(true);
                ivPhoto.setVisibility(View.VISIBLE);
                ivPhotoVertical.setVisibility(View.VISIBLE);
                photoDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_photo_button, null);
                photoDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_photo_button, null);
            } else if (data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_EVO ||
                    data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_KCA_HX7C) {
                ivPhoto.setEnabled(true);
                ivPhotoVertical.setEnabled(true);
                ivPhoto.setVisibility(View.VISIBLE);
                ivPhotoVertical.setVisibility(View.VISIBLE);
                photoDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_photo_button, null);
                photoDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_live_preview_photo_button, null);
            } else {
                ivPhoto.setEnabled(false);
                ivPhotoVertical.setEnabled(false);
                ivPhoto.setVisibility(View.INVISIBLE);
                ivPhotoVertical.setVisibility(View.INVISIBLE);
            }

            ivSet.setEnabled(true);
            ivSetVertical.setEnabled(true);
            ivSet.setVisibility(View.VISIBLE);
            ivSetVertical.setVisibility(View.VISIBLE);

            ivVideoMode.setEnabled(true);
            ivVideoModeVertical.setEnabled(true);
            ivVideoMode.setVisibility(View.VISIBLE);
            ivVideoModeVertical.setVisibility(View.VISIBLE);
        }

        ivRecordVertical.setImageDrawable(recordDrawableVertical);
        ivRecord.setImageDrawable(recordDrawable);

        // The photo image is replaced only when a branch above chose one, so a hidden photo button
        // keeps its previous drawable.
        if (photoDrawable != null) {
            ivPhoto.setImageDrawable(photoDrawable);
        }

        if (photoDrawableVertical != null) {
            ivPhotoVertical.setImageDrawable(photoDrawableVertical);
        }

        // Video mode icon from setting 4; loopRecording is reset first and set again only by a
        // loop branch. Camera type 0 reads the integer value: for index 2, 0 is video, 1 timelapse
        // and anything else loop; for other indexes, 0 is video and anything else loop. Other
        // camera types compare the string value with the mode names and fall back to the video
        // icon.
        int settingIndex = data.getSettingIndexWithID(4);
        loopRecording = false;

        if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
            SenaCameraSetting setting = data.getSettings().get(settingIndex);

            if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
                if (data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_PRO) {
                    if (setting.intCurrentValue == 0) {
                        recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                        recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                    } else if (setting.intCurrentValue == 1) {
                        recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_timelapse_button, null);
                        recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_timelapse_button, null);
                    } else {
                        recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_loop_recording_button, null);
                        recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_loop_recording_button, null);
                        loopRecording = true;
                    }
                } else {
                    if (setting.intCurrentValue == 0) {
                        recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                        recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                    } else {
                        recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_loop_recording_button, null);
                        recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_loop_recording_button, null);
                        loopRecording = true;
                    }
                }
            } else {
                if (setting.stringCurrentValue.equals(activity.getResources().getString(R.string.ambarella_setting_option_video_mode_normal))) {
                    recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                    recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                } else if (setting.stringCurrentValue.equals(activity.getResources().getString(R.string.ambarella_setting_option_video_mode_timelapse))) {
                    recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_timelapse_button, null);
                    recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_timelapse_button, null);
                    // Timelapse in portrait forces a screen-wide 16:9 frame: a 1080-pixel-wide
                    // screen gives 1080*9/16 = 607 pixels high. No other branch here resets the
                    // frame; the arg1 1002 message resizes it to the viewer's size.
                    if (activity.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        ViewGroup.LayoutParams params = flPlayer.getLayoutParams();
                        params.width = MainActivity.screenWidth;
                        params.height = (MainActivity.screenWidth * 9) / 16;
                        flPlayer.setLayoutParams(params);
                        flPlayer.invalidate();
                    }
                } else if (setting.stringCurrentValue.equals(activity.getResources().getString(R.string.ambarella_setting_option_video_mode_loop_record))) {
                    recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_loop_recording_button, null);
                    recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_loop_recording_button, null);

                    loopRecording = true;
                } else {
                    recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                    recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.selector_video_mode_video_button, null);
                }
            }

            ivVideoModeVertical.setImageDrawable(recordDrawableVertical);
            ivVideoMode.setImageDrawable(recordDrawable);
        }

        // Resolution text comes from setting 5 and is empty when the setting is missing. Its color
        // shows whether checkEnabled allows changing it; doVideoResolution applies the same check
        // and shows the constraint message instead.
        settingIndex = data.getSettingIndexWithID(5);
        String videoResolution = "";

        if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
            SenaCameraSetting setting = data.getSettings().get(settingIndex);
            videoResolution = setting.getReferenceValueStringWithIntValue();

            if (setting.checkEnabled(activity)) {
                tvVideoResolution.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.text_white, null));
                tvVideoResolutionVertical.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.text_white, null));
            } else {
                tvVideoResolution.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.text_disabled, null));
                tvVideoResolutionVertical.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.text_disabled, null));
            }
        }

        tvVideoResolution.setText(videoResolution);
        tvVideoResolutionVertical.setText(videoResolution);

        // Battery values above 100 carry an offset of 100 or 200 and select the charging icons
        // once it is removed: 175 becomes 75 and shows the 75 charge icon, while 212 becomes 12
        // and shows the 0 charge icon. Levels are bucketed at 13, 38, 63 and 99. 99 and above show
        // the full icon, including exactly 100, which takes the non-charging branch.
        if (data.camera.batteryLevel > 100) {
            if (data.camera.batteryLevel >= 200) {
                settingIndex = data.camera.batteryLevel - 200;
            } else {
                settingIndex = data.camera.batteryLevel - 100;
            }

            if (settingIndex < 13) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_0_charge, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_0_charge, null);
            } else if (settingIndex >= 13 && settingIndex < 38) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_25_charge, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_25_charge, null);
            } else if (settingIndex >= 38 && settingIndex < 63) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_50_charge, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_50_charge, null);
            } else if (settingIndex >= 63 && settingIndex < 99) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_75_charge, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_75_charge, null);
            } else {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_100_charge, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_100_charge, null);
            }
        } else {
            if (data.camera.batteryLevel < 13) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_0, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_0, null);
            } else if (data.camera.batteryLevel >= 13 && data.camera.batteryLevel < 38) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_25, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_25, null);
            } else if (data.camera.batteryLevel >= 38 && data.camera.batteryLevel < 63) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_50, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_50, null);
            } else if (data.camera.batteryLevel >= 63 && data.camera.batteryLevel < 99) {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_75, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_75, null);
            } else {
                recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_100, null);
                recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_battery_100, null);
            }
        }

        ivBatteryVertical.setImageDrawable(recordDrawableVertical);
        ivBattery.setImageDrawable(recordDrawable);

        // Wi-Fi channels 1 and 2 show their icons and the vertical margin. Any other value hides
        // the icons and shows the replacement text instead.
        if (data.camera.wifiChannel == 1) {
            recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_wifi_24g, null);
            recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_wifi_24g, null);

            tvWifiChannelReplacement.setVisibility(View.GONE);
            tvWifiChannelVerticalReplacement.setVisibility(View.GONE);
            ivWifiChannel.setImageDrawable(recordDrawable);
            ivWifiChannel.setVisibility(View.VISIBLE);
            ivWifiChannelVertical.setImageDrawable(recordDrawableVertical);
            ivWifiChannelVertical.setVisibility(View.VISIBLE);
            tvWifiChannelVerticalMargin.setVisibility(View.VISIBLE);
        } else if (data.camera.wifiChannel == 2) {
            recordDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_wifi_50g, null);
            recordDrawableVertical = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_wifi_50g, null);

            tvWifiChannelReplacement.setVisibility(View.GONE);
            tvWifiChannelVerticalReplacement.setVisibility(View.GONE);
            ivWifiChannel.setImageDrawable(recordDrawable);
            ivWifiChannel.setVisibility(View.VISIBLE);
            ivWifiChannelVertical.setImageDrawable(recordDrawableVertical);
            ivWifiChannelVertical.setVisibility(View.VISIBLE);
            tvWifiChannelVerticalMargin.setVisibility(View.VISIBLE);
        } else {
            tvWifiChannelReplacement.setVisibility(View.VISIBLE);
            tvWifiChannelVerticalReplacement.setVisibility(View.VISIBLE);
            ivWifiChannel.setVisibility(View.GONE);
            ivWifiChannelVertical.setVisibility(View.GONE);
            tvWifiChannelVerticalMargin.setVisibility(View.GONE);
        }

        // sd0Status 0 and 5 keep the buttons usable; doRecord and doPhoto then catch status 5 with
        // the card-full warning. Status 3 and every other value show an SD error icon and disable
        // media, photo and record, overriding the enabled states set earlier in this method.
        if (data.camera.sd0Status == 0 || data.camera.sd0Status == 5) {
            ivSd0Error.setVisibility(View.INVISIBLE);
            ivSd0ErrorVertical.setVisibility(View.INVISIBLE);

            ivMedia.setEnabled(true);
            ivMediaVertical.setEnabled(true);

            if (data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_PRO) {
                ivPhoto.setEnabled(true);
                ivPhotoVertical.setEnabled(true);
            } else if (data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_EVO ||
                    data.cameraIndexSelected == SenaCameraData.CAMERA_INDEX_KCA_HX7C) {
                // While recording on index 5 or 7, photo follows the camera's Piv flag, as in the
                // icon logic above. When idle it is always enabled.
                if (activity.statusCamera == 1) {
                    if (data.camera.checkAmbarellaPiv) {
                        ivPhoto.setEnabled(true);
                        ivPhotoVertical.setEnabled(true);
                    } else {
                        ivPhoto.setEnabled(false);
                        ivPhotoVertical.setEnabled(false);
                    }
                } else {
                    ivPhoto.setEnabled(true);
                    ivPhotoVertical.setEnabled(true);
                }
            } else {
                ivPhoto.setEnabled(false);
                ivPhotoVertical.setEnabled(false);
            }

            ivRecord.setEnabled(true);
            ivRecordVertical.setEnabled(true);
        } else {
            if (data.camera.sd0Status == 3) {
                ivSd0Error.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_sd0_fs_not_match, null));
                ivSd0ErrorVertical.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_sd0_fs_not_match, null));
            } else {
                ivSd0Error.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_sd0_error, null));
                ivSd0ErrorVertical.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_sd0_error, null));
            }

            ivSd0Error.setVisibility(View.VISIBLE);
            ivSd0ErrorVertical.setVisibility(View.VISIBLE);

            ivMedia.setEnabled(false);
            ivMediaVertical.setEnabled(false);
            ivPhoto.setEnabled(false);
            ivPhotoVertical.setEnabled(false);
            ivRecord.setEnabled(false);
            ivRecordVertical.setEnabled(false);
        }

        // Portrait uses the horizontal llMenu group and landscape the vertical one. The inactive
        // group is GONE, and the active one follows menuOn, which toggleMenu flips and onPause
        // clears.
        if (activity.orientation == Configuration.ORIENTATION_PORTRAIT) {
            llMenuVertical.setVisibility(View.GONE);
            llMenu.setVisibility(menuOn ? View.VISIBLE : View.GONE);
            llMenuStatusMargin.setVisibility(menuOn ? View.VISIBLE : View.GONE);
            llMenuStatus.setVisibility(menuOn ? View.VISIBLE : View.GONE);
        } else {
            llMenu.setVisibility(View.GONE);
            llMenuStatusMargin.setVisibility(View.GONE);
            llMenuStatus.setVisibility(View.GONE);
            llMenuVertical.setVisibility(menuOn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Flips menu visibility and repaints. Taps on the root layout and on the player frame trigger
     * it.
     */
    public void toggleMenu() {
        menuOn = !menuOn;
        updateFragment();
    }

    /**
     * Every do* handler first checks actionEnabled() and returns silently when it is false. Back
     * navigates with selectItem(1), the same target doDashboard uses.
     */
    public void doBack() {
        MainActivity activity = (MainActivity) getActivity();

        if (!activity.actionEnabled()) {
            return;
        }

        activity.navigationDrawerFragment.selectItem(1);
    }

    /**
     * Blocked while statusCamera is 1. For setting 5, it records the index in settingIndexSelected
     * before opening the integer value dialog. If checkEnabled refuses, it shows the setting's
     * constraint message instead, or nothing when that message is null or empty.
     */
    public void doVideoResolution() {
        MainActivity activity = (MainActivity) getActivity();

        if (!activity.actionEnabled()) {
            return;
        }

        if (activity.statusCamera == 1) { // Recording
            return;
        }

        SenaCameraData data = activity.data;
        int settingIndex = data.getSettingIndexWithID(5);

        if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
            SenaCameraSetting setting = data.getSettings().get(settingIndex);

            if (setting.checkEnabled(activity)) {
                activity.data.settingIndexSelected = settingIndex;
                activity.openIntValueDialog();
            } else {
                String message = setting.getConstraintMessage(activity);

                if (message != null && message.length() > 0) {
                    activity.openMessageDialog(message);
                }
            }
        }
    }

    /**
     * Same navigation as doBack: selectItem(1).
     */
    public void doDashboard() {
        MainActivity activity = (MainActivity) getActivity();

        if (!activity.actionEnabled()) {
            return;
        }

        activity.navigationDrawerFragment.selectItem(1);
    }

    /**
     * One button both starts and stops recording, and activity.data is read before actionEnabled,
     * so an attached activity is required. The progress text depends on statusCamera. Camera type
     * 0 then sends request type 103 in either direction, while other types call the activity's
     * explicit stop or start.
     */
    public void doRecord() {
        MainActivity activity = (MainActivity) getActivity();
        SenaCameraData data = activity.data;

        if (!activity.actionEnabled()) {
            return;
        }

        /** About SD disk full error */
        if (data.camera.sd0Status == 5 && loopRecording == false) {
            // A full card (status 5) blocks recording only when loop recording is off, and
            // loopRecording reflects the last updateFragment.
            activity.sendMessageOfAmbarellaOpenWarningDialog(getResources().getString(R.string.dialog_message_sd_card_full));
            return;
        }

        activity.showProgressBar(2, activity.statusCamera == 1 ? getResources().getString(R.string.progress_bar_description_stopping_record) : getResources().getString(R.string.progress_bar_description_starting_record));

        if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
            AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
            asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_RECORD);
            asyncTaskRequest.execute();
        } else {
            if (activity.statusCamera == 1) { /** Recording */
                activity.ambaRecordStop();
            } else {
                activity.ambaRecordStart();
            }
        }
    }

    public void doMedia() {
        MainActivity activity = (MainActivity) getActivity();

        if (!activity.actionEnabled()) {
            return;
        }

        if (activity.statusCamera == 1) { // Recording
            return;
        }

        activity.navigationDrawerFragment.selectItem(11);
    }

    /**
     * Unlike doRecord, a full card always blocks the snapshot. Otherwise it shows the snapshot
     * progress bar, then sends request type 104 for camera type 0 or asks the activity to take the
     * photo.
     */
    public void doPhoto() {
        MainActivity activity = (MainActivity) getActivity();
        SenaCameraData data = activity.data;

        if (!activity.actionEnabled()) {
            return;
        }

        /** About SD disk full error */
        if (data.camera.sd0Status == 5) {
            activity.sendMessageOfAmbarellaOpenWarningDialog(getResources().getString(R.string.dialog_message_sd_card_full));
            return;
        }

        activity.showProgressBar(2, getResources().getString(R.string.progress_bar_description_taking_snapshot));

        if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
            AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
            asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_SNAPSHOT);
            asyncTaskRequest.execute();
        } else {
            activity.ambaTakePhoto();
        }
    }

    /**
     * Opens the setting 4 editor under the same rules as doVideoResolution. It also requires the
     * menu to be visible, so a tap while menuOn is false is ignored.
     */
    public void doVideoMode() {
        MainActivity activity = (MainActivity) getActivity();
        SenaCameraData data = activity.data;

        if (!activity.actionEnabled()) {
            return;
        }

        if (activity.statusCamera == 1) { // Recording
            return;
        }

        if (menuOn == false) {
            return;
        }

        int settingIndex = data.getSettingIndexWithID(4);

        if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
            SenaCameraSetting setting = data.getSettings().get(settingIndex);

            if (setting.checkEnabled(activity)) {
                activity.data.settingIndexSelected = settingIndex;
                activity.openIntValueDialog();
            } else {
                String message = setting.getConstraintMessage(activity);

                if (message != null && message.length() > 0) {
                    activity.openMessageDialog(message);
                }
            }
        }
    }

    /**
     * Opens drawer item 7. Like doVideoMode, it is ignored while recording or while the menu is
     * hidden.
     */
    public void doSet() {
        MainActivity activity = (MainActivity) getActivity();

        if (!activity.actionEnabled()) {
            return;
        }

        if (activity.statusCamera == 1) { // Recording
            return;
        }

        if (menuOn == false) {
            return;
        }

        activity.navigationDrawerFragment.selectItem(7);
    }

    /**
     * Steps the video mode view index forward by one and maps it to a reference value of setting 4
     * through getVideoModeIndexFromViewIndex. Only a mapped index inside referenceValues commits
     * the new view index, refreshes the menu and passes that value's int and string to
     * setVideoMode. Otherwise the stored index is unchanged and the menu is only refreshed.
     */
    public void moveNextViewVideoMode() {
        MainActivity activity = (MainActivity) getActivity();
        SenaCameraData data = activity.data;

        if (!activity.actionEnabled()) {
            return;
        }

        if (activity.statusCamera == 1) { // Recording
            return;
        }

        if (menuOn == false) {
            return;
        }

        int viewIndex = data.currentIndexVideoModeView + 1;
        int valueIndex = SenaCameraData.getVideoModeIndexFromViewIndex(viewIndex);
        int settingIndex = data.getSettingIndexWithID(4);

        if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
            SenaCameraSetting setting = data.getSettings().get(settingIndex);

            if (valueIndex > -1 && valueIndex < setting.referenceValues.size()) {
                data.currentIndexVideoModeView = viewIndex;
                updateFragment();

                SenaCameraSettingReferenceValue referenceValue = setting.referenceValues.get(valueIndex);

                activity.setVideoMode(referenceValue.intValue, referenceValue.stringValue);
                return;
            }
        }

        updateFragment();
    }

    /**
     * Mirror of moveNextViewVideoMode, stepping back by one. The same range check on the mapped
     * index keeps it from leaving the list.
     */
    public void movePreviousViewVideoMode() {
        MainActivity activity = (MainActivity) getActivity();
        SenaCameraData data = activity.data;

        if (!activity.actionEnabled()) {
            return;
        }

        if (activity.statusCamera == 1) { // Recording
            return;
        }

        if (menuOn == false) {
            return;
        }

        int viewIndex = data.currentIndexVideoModeView - 1;
        int valueIndex = SenaCameraData.getVideoModeIndexFromViewIndex(viewIndex);
        int settingIndex = data.getSettingIndexWithID(4);

        if (settingIndex > -1 && settingIndex < data.getSettings().size()) {
            SenaCameraSetting setting = data.getSettings().get(settingIndex);

            if (valueIndex > -1 && valueIndex < setting.referenceValues.size()) {
                data.currentIndexVideoModeView = viewIndex;
                updateFragment();

                SenaCameraSettingReferenceValue referenceValue = setting.referenceValues.get(valueIndex);

                activity.setVideoMode(referenceValue.intValue, referenceValue.stringValue);
                return;
            }
        }

        updateFragment();
    }

    /**
     * Both swipe thresholds are one third of MainActivity.screenWidth, for example 360 pixels on a
     * 1080-pixel-wide screen. The vertical threshold is also derived from the width.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        minDistanceHorizontal = MainActivity.screenWidth / 3;
        minDistanceVertical = MainActivity.screenWidth / 3;
    }

    /**
     * Inflates the layout, finds every view of both menu sets and wires them to the shared do*
     * handlers, so either orientation behaves the same. menuOn starts true, so the first refresh
     * shows the menu. The fields set here are the ones updateFragment and the handler dereference,
     * and onDestroyView nulls them again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuOn = true;

        /** Layout creation */
        rlLivePreview = (RelativeLayout) inflater.inflate(R.layout.fragment_main_live_preview, container, false);
        // Taps on the background or the player frame toggle the menu, but only while
        // actionEnabled() is true.
        rlLivePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();

                if (!activity.actionEnabled()) {
                    return;
                }

                toggleMenu();
            }
        });

        flPlayer = (FrameLayout) rlLivePreview.findViewById(R.id.fl_live_preview_player);
        flPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();

                if (!activity.actionEnabled()) {
                    return;
                }

                toggleMenu();
            }
        });

        // A horizontal swipe over the player steps the video mode: right to left to the next one.
        flPlayer.setOnTouchListener(new View.OnTouchListener() {
            float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > Math.max(minDistanceHorizontal, maxDistanceNoSwipe)) {
                    if (event.getX() < downX) {
                        moveNextViewVideoMode();
                    } else {
                        movePreviousViewVideoMode();
                    }
                    return true;
                }
                return false;
            }
        });

        vvPlayer = (VideoViewer) rlLivePreview.findViewById(R.id.vv_live_preview_player);
        // Gives the viewer the status handler, whose arg1 cases 1001 and 1002 release this player
        // and resize flPlayer.
        vvPlayer.setHandler(this.cameraStatusHandler);

        tvNoView = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_no_live_preview);

        this.llMenuVertical = (LinearLayout) rlLivePreview.findViewById(R.id.ll_live_preview_menu_vertical);

        this.ivBackVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_back);
        this.ivBackVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        tvTimeRecordingVertical = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_vertical_time_recording);

        tvVideoResolutionVertical = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_vertical_video_resolution);
        tvVideoResolutionVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVideoResolution();
            }
        });

        this.tvBatteryVerticalReplacement = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_vertical_battery_replacement);
        this.tvBatteryVerticalMargin = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_vertical_battery_margin);
        this.ivBatteryVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_battery);

        this.tvWifiChannelVerticalReplacement = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_vertical_wifi_channel_replacement);
        this.tvWifiChannelVerticalMargin = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_vertical_wifi_channel_margin);
        this.ivWifiChannelVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_wifi_channel);

        this.ivSd0ErrorVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_sd0_error);
        this.ivRecordVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_record);
        this.ivRecordVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRecord();
            }
        });

        this.ivMediaVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_media);
        this.ivMediaVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMedia();
            }
        });

        this.ivPhotoVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_photo);
        this.ivPhotoVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPhoto();
            }
        });

        this.ivVideoModeVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_video_mode);
        this.ivVideoModeVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVideoMode();
            }
        });

        this.ivSetVertical = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_vertical_set);
        this.ivSetVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSet();
            }
        });

        llMenu = (LinearLayout) rlLivePreview.findViewById(R.id.ll_live_preview_menu);
        llBack = (LinearLayout) rlLivePreview.findViewById(R.id.ll_live_preview_menu_back);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        llMenuStatusMargin = (LinearLayout) rlLivePreview.findViewById(R.id.ll_live_preview_menu_status_margin);
        llMenuStatus = (LinearLayout) rlLivePreview.findViewById(R.id.ll_live_preview_menu_status);
        tvTimeRecording = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_time_recording);

        tvVideoResolution = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_video_resolution);
        tvVideoResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVideoResolution();
            }
        });

        tvBatteryReplacement = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_battery_replacement);
        ivBattery = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_battery);
        tvWifiChannelReplacement = (TextView) rlLivePreview.findViewById(R.id.tv_live_preview_menu_wifi_channel_replacement);
        ivWifiChannel = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_wifi_channel);
        ivSd0Error = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_sd0_error);
        ivRecord = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_record);
        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRecord();
            }
        });

        ivMedia = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_media);
        ivMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMedia();
            }
        });

        ivPhoto = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_photo);
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPhoto();
            }
        });

        ivVideoMode = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_video_mode);
        ivVideoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVideoMode();
            }
        });

        ivSet = (ImageView) rlLivePreview.findViewById(R.id.iv_live_preview_menu_set);
        ivSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSet();
            }
        });

        return rlLivePreview;
    }

    /**
     * For camera type 0, the Bluetooth dialog is offered until
     * livePreviewBluetoothWarningDisplayed is set. When it is shown, the early return leaves the
     * call to resume() to the dialog buttons. In every other case resume() runs directly, and
     * livePreviewbluetoothAdjust keeps its previous value.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        if (activity.data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT && !activity.livePreviewBluetoothWarningDisplayed) {
            if (openLivePreviewBluetoothWarning()) {
                return;
            }
        }

        resume();
    }

    /**
     * Starts a preview session. It resets the menu and Bluetooth state, disconnects active
     * Bluetooth audio if the user agreed, shows an initializing progress bar and starts the
     * camera-side setup. resumed is cleared so onPause does not stop a player until finishResume
     * sets it again.
     */
    public void resume() {
        MainActivity activity = (MainActivity) getActivity();
        SenaCameraData data = activity.data;

        this.resumed = false;
        this.menuOn = true;

        this.bluetoothEnabled = false;
        this.bluetoothA2dpEnabled = false;
        this.bluetoothHeadsetEnabled = false;
        this.bluetoothHeadset = null;
        this.bluetoothA2dp = null;
        this.bluetoothDeviceHeadset = null;
        this.bluetoothDeviceA2dp = null;
        // The Done flags start true, so a profile that is never requested counts as finished.
        this.bluetoothHeadsetDone = true;
        this.bluetoothA2dpDone = true;
        this.connectHeadset = null;
        this.connectA2dp = null;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Profile states are recorded only when the user chose yes and an adapter exists.
        // Otherwise all enabled flags stay false and no proxy is requested.
        if (activity.livePreviewbluetoothAdjust && bluetoothAdapter != null) {
            bluetoothEnabled = bluetoothAdapter.isEnabled();
            int profileStateHeadSet = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);

            switch (profileStateHeadSet) {
                case (BluetoothProfile.STATE_CONNECTED):
                    bluetoothHeadsetEnabled = true;
                    break;
                case (BluetoothProfile.STATE_CONNECTING):
                    bluetoothHeadsetEnabled = true;
                    break;
            }

            int profileState = bluetoothAdapter.getProfileConnectionState(BluetoothA2dp.A2DP);

            switch (profileState) {
                case (BluetoothProfile.STATE_CONNECTED):
                    bluetoothA2dpEnabled = true;
                    break;
                case (BluetoothProfile.STATE_CONNECTING):
                    bluetoothA2dpEnabled = true;
                    break;
            }
        }

        // Each active profile gets its own proxy request. The shared listener then disconnects
        // that profile's first connected device.
        if (bluetoothEnabled) {
            if (bluetoothHeadsetEnabled) {
                bluetoothHeadsetDone = false;
                bluetoothAdapter.getProfileProxy(activity, profileListener, BluetoothProfile.HEADSET);
            }

            if (bluetoothA2dpEnabled) {
                bluetoothA2dpDone = false;
                bluetoothAdapter.getProfileProxy(activity, profileListener, BluetoothProfile.A2DP);
            }
        }

        String message = activity.getResources().getString(R.string.progress_bar_description_initializing_live_preview);

        // The format argument picks the liveview text while recording and the preview text
        // otherwise.
        activity.showProgressBar(2, String.format(message, activity.statusCamera == 1 ? getResources().getString(R.string.liveview) : getResources().getString(R.string.preview)));

        if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
            // Camera type 0 uses the gateway as its URL. Without one, the progress bar is hidden
            // and the drawer goes to item 1, so no request is sent and resumed stays false.
            if ((livePreviewUrl = activity.getGateway()) == null) {
                activity.sendMessageOfHideProgressBar();
                activity.navigationDrawerFragment.selectItem(1);
                return;
            }

            AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
            asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_QUERY_AV1);
            asyncTaskRequest.execute();
        } else {
            // Other camera types play an RTSP stream at /live on the camera IP. The code then
            // syncs the camera time and requests the record time.
            livePreviewUrl = "rtsp://" + CameraCommand.getCameraIp() + "/live";
            activity.setAmbarellaCameraTime();
            activity.ambaGetRecordTime();
        }
    }

    /**
     * Stops playback only if finishResume ran, hides the menu, then restores Bluetooth.
     * Reconnection is tried only when resume() saw the adapter on and it is still on: A2DP first,
     * then the headset, each only when its proxy and connect handle survived, with each proxy
     * closed after use. recoveringBluetoothConnectionFromLivePreview is set true with a connecting
     * progress bar just before the attempt, and stays false when no attempt is made.
     */
    @Override
    public void onPause() {
        MainActivity activity = (MainActivity) getActivity();

        if (resumed) {
            stop();
            vvPlayer.setKeepScreenOn(false);
        }

        this.menuOn = false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        activity.recoveringBluetoothConnectionFromLivePreview = false;

        if (bluetoothAdapter != null) {
            boolean bEnabled = bluetoothAdapter.isEnabled();

            if (bluetoothEnabled && bEnabled) {
                try {
                    activity.recoveringBluetoothConnectionFromLivePreview = true;
                    activity.showProgressBar(2, getResources().getString(R.string.progress_bar_description_connecting_bluetooth));

                    if (bluetoothA2dpEnabled) {
                        if (bluetoothA2dp != null && connectA2dp != null) {
                            connectA2dp.invoke(bluetoothA2dp, bluetoothDeviceA2dp);
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
                            bluetoothA2dp = null;
                        }
                    }

                    if (bluetoothHeadsetEnabled) {
                        if (bluetoothHeadset != null && connectHeadset != null) {
                            connectHeadset.invoke(bluetoothHeadset, bluetoothDeviceHeadset);
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                            bluetoothHeadset = null;
                        }
                    }
                } catch (Exception e) {
                    // On any failure, whichever proxies are still open are closed. The recovery
                    // flag and progress bar set above are left as they are.
                    if (bluetoothA2dp != null) {
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
                        bluetoothA2dp = null;
                    }

                    if (bluetoothHeadset != null) {
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                        bluetoothHeadset = null;
                    }
                }
            }
        }

        super.onPause();
    }

    /**
     * Drops every view reference after the framework destroys the view, because the fragment
     * object lives on as the shared instance. Calls that touch views need onCreateView to run
     * again first.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rlLivePreview = null;
                    flPlayer = null;
                        vvPlayer = null;
                    tvNoView = null;
                    llMenu = null;
                        llMenuStatusMargin = null;
                        llMenuStatus = null;
                            this.llBack = null;
                            this.tvTimeRecording = null;
                            this.tvVideoResolution = null;
                            this.tvBatteryReplacement = null;
                            this.ivBattery = null;
                            this.tvWifiChannelReplacement = null;
                            this.ivWifiChannel = null;
                            this.ivSd0Error = null;
                        this.ivRecord = null;
                        this.ivMedia = null;
                        this.ivPhoto = null;
                        this.ivSet = null;
                        this.ivVideoMode = null;

        this.llMenuVertical = null;
            this.ivBackVertical = null;
            this.tvTimeRecordingVertical = null;
            this.tvVideoResolutionVertical = null;
            this.tvBatteryVerticalReplacement = null;
            this.tvBatteryVerticalMargin = null;
            this.ivBatteryVertical = null;
            this.tvWifiChannelVerticalReplacement = null;
            this.tvWifiChannelVerticalMargin = null;
            this.ivWifiChannelVertical = null;
            this.ivSd0ErrorVertical = null;
            this.ivRecordVertical = null;
            this.ivMediaVertical = null;
            this.ivPhotoVertical = null;
            this.ivSetVertical = null;
            this.ivVideoModeVertical = null;
    }
}
