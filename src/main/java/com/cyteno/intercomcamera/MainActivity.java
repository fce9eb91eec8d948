/*
 * Hosts every screen and all camera traffic. onNavigationDrawerItemSelected turns a drawer
 * position into a fragment, falls back to the dashboard when no camera is connected, and remembers
 * the previous mode. For AIT cameras, AsyncTaskRequest answers arrive in triggerHandler as
 * key=value text. While connecting, triggerHandler chains basic information, status, settings and
 * Wi-Fi info until connected() shows the dashboard. For Ambarella cameras, every session task runs
 * on one executor thread over one socket, whose reader thread queues replies for ambaRequest and
 * hands events to the UI thread. Screens learn of changes only through applyCameraChange, and a
 * showing progress dialog makes actionEnabled false.
 */
package com.cyteno.intercomcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.WindowManager;

import com.cyteno.intercomcamera.comm.AsycTaskNova;
import com.cyteno.intercomcamera.comm.AsyncTaskRequest;
import com.cyteno.intercomcamera.comm.CameraCommand;
import com.cyteno.intercomcamera.data.SenaAmbarellaCameraSetting;
import com.cyteno.intercomcamera.data.SenaCameraCamera;
import com.cyteno.intercomcamera.data.SenaCameraCameraVersion;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraMedia;
import com.cyteno.intercomcamera.data.SenaCameraSetting;
import com.cyteno.intercomcamera.data.SenaCameraSettingReferenceValue;
import com.cyteno.intercomcamera.service.ServiceDownload;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's start and hub: it shows the screen of each drawer mode, connects to the camera of the
 * chosen model (AIT over HTTP commands, Ambarella over a JSON session on port 7878), applies the
 * camera's answers to data and passes camera events to the shown fragment's applyCameraChange.
 */
public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	/**
	 * Set in onCreate and refreshed in onConfigurationChanged, so it tracks the current
	 * orientation's width.
	 */
	public static int screenWidth = 0;
	/**
	 * Set in onCreate; getDirectoryStoredMedia builds its File from it, so that method needs
	 * onCreate to have run.
	 */
	public static String directoryStoredMedia = null;

	/**
	 * Results handed to completeDownload. Any value other than the first three selects the
	 * download_nothing message.
	 */
	public static final int DOWNLOAD_COMPLETED = 1001;
	public static final int DOWNLOAD_CANCELLED = 1002;
	public static final int DOWNLOAD_FAILED = 1003;
	public static final int DOWNLOAD_NOTHING = 1004;

	/**
	 * What values for handler messages. Worker threads send these, so the dialog work happens on
	 * the UI thread.
	 */
	static final int HANDLER_HIDE_PROGRESS_BAR = 1;
	static final int HANDLER_WARNING_DIALOG = 2;

	static final String PREFERENCES = "MainActivity";
	static final String KEY_APP_LAUNCHED = "KeyAppLaunched";
	static final String KEY_CAMERA_INDEX_SELECTED = "KeyCameraIndexSelected";

	/** AIT setting rows: row id, the request that sets it and the camera's name of the value. */
	static final int[][] AIT_SETTING_REQUESTS = {{4, AsyncTaskRequest.REQUEST_TYPE_SET_VIDEO_MODE}, {5, AsyncTaskRequest.REQUEST_TYPE_SET_VIDEO_RESOLUTION},
			{6, AsyncTaskRequest.REQUEST_TYPE_SET_DATE_CAPTION}, {7, AsyncTaskRequest.REQUEST_TYPE_SET_SPEAKER_SOUND_RECORDING},
			{8, AsyncTaskRequest.REQUEST_TYPE_SET_AUTO_CAM_SLEEP}, {12, AsyncTaskRequest.REQUEST_TYPE_SET_TIMELAPSE_INTERVAL},
			{13, AsyncTaskRequest.REQUEST_TYPE_SET_VIDEO_MICROPHONE_GAIN}, {16, AsyncTaskRequest.REQUEST_TYPE_SET_VIDEO_QUALITY},
			{17, AsyncTaskRequest.REQUEST_TYPE_SET_DATE_FORMAT}, {18, AsyncTaskRequest.REQUEST_TYPE_SET_WHITE_BALANCE},
			{19, AsyncTaskRequest.REQUEST_TYPE_SET_CONTRAST_LEVEL}, {20, AsyncTaskRequest.REQUEST_TYPE_SET_SATURATION_LEVEL},
			{21, AsyncTaskRequest.REQUEST_TYPE_SET_SHARPNESS_LEVEL}};
	/**
	 * Parallel to AIT_SETTING_REQUESTS: entry i is the answer key for row
	 * AIT_SETTING_REQUESTS[i][0], so both arrays must keep the same order and length. For example,
	 * index 0 pairs row 4 with VideoMode, and index 12 pairs row 21 with Sharpness.
	 */
	static final String[] AIT_SETTING_PROPERTIES = {"VideoMode", "VideoRes", "DateCaption", "SpeakerSound", "AutoSleep",
			"TimelapseInterval", "MicGain", "VideoQuality", "DateFormat", "WhiteBalance", "Contrast", "Saturation", "Sharpness"};

	/**
	 * Port of the JSON command session held by ambaSocket.
	 */
	static final int AMBA_PORT = 7878;
	/**
	 * Port that ambaData connects to afresh for each thumbnail or file.
	 */
	static final int AMBA_DATA_PORT = 8787;
	static final int AMBA_SET_SETTING = 2;
	static final int AMBA_GET_ALL_SETTINGS = 3;
	static final int AMBA_FORMAT = 4;
	static final int AMBA_GET_OPTIONS = 9;
	static final int AMBA_GET_DEVICE_INFO = 11;
	static final int AMBA_KEEP_ALIVE = 13;
	static final int AMBA_START_SESSION = 257;
	static final int AMBA_STOP_VF = 259;
	static final int AMBA_RESET_VF = 260;
	static final int AMBA_RECORD_START = 513;
	static final int AMBA_RECORD_STOP = 514;
	static final int AMBA_RECORD_TIME = 515;
	static final int AMBA_TAKE_PHOTO = 769;
	static final int AMBA_GET_THUMB = 1025;
	static final int AMBA_DELETE_FILE = 1281;
	static final int AMBA_LS = 1282;
	static final int AMBA_GET_FILE = 1285;
	static final int AMBA_GET_WIFI = 1536;
	static final int AMBA_SET_WIFI = 1537;
	/**
	 * Lines whose msg_id equals this are events. The reader thread sends them to ambaNotification
	 * instead of to ambaReplies.
	 */
	static final int AMBA_NOTIFICATION = 7;

	/**
	 * Shared model that the fragments read through their MainActivity; it is replaced only in
	 * onCreate.
	 */
	public SenaCameraData data;
	public NavigationDrawerFragment navigationDrawerFragment;
	/**
	 * Current drawer position. modePrevious changes only when a different position is chosen.
	 */
	public int mode = 0;
	public int modePrevious = 0;
	public int orientation;

	/**
	 * 1 keeps timerRecording running; setRecording sets it from camera answers and events.
	 */
	public int statusCamera = 0;
	/**
	 * Milliseconds, while uptimeRecording counts seconds. setRecording sets uptimeRecording to
	 * time / 1000.
	 */
	public long timeRecording = 0;
	public long uptimeRecording = 0;
	/**
	 * Camera's mode string, null until the first status. applyStatus compares against it to detect
	 * a mode change.
	 */
	public String sensorMode = null;

	public boolean appLaunched = false;
	public boolean livePreviewBluetoothWarningDisplayed = false;
	public boolean livePreviewbluetoothAdjust = false;
	public boolean recoveringBluetoothConnectionFromLivePreview = false;
	public boolean serviceDownloadStarted = false;

	public ArrayList<SenaAmbarellaCameraSetting> ambarellaCameraSettings = new ArrayList<SenaAmbarellaCameraSetting>();
	public int ambarellaFolderIndex = 0;
	/**
	 * Next media that callAmbaGetThumb examines; it skips media that already have a bitmap.
	 */
	public int ambarellaFileIndex = 0;
	/**
	 * Reset by initializeDownloadData. downloadMedia increases downloadCountCompleted and shows it
	 * against downloadCount.
	 */
	public int downloadCount = 0;
	public int downloadCountCompleted = 0;
	public long downloadBits = 0L;

	ProgressDialog progressDialog = null;
	Fragment currentFragment = null;
	/**
	 * True from connectCamera until connected() or cameraNotAnswering. While it is true,
	 * triggerHandler requests the next item instead of refreshing a screen.
	 */
	boolean connecting = false;
	/**
	 * The row whose new value awaits the camera's answer. Only one is tracked: a second change
	 * before the answer replaces it.
	 */
	SenaCameraSetting settingChanging = null;

	/**
	 * Null means no session; amba opens one before running a task.
	 */
	Socket ambaSocket = null;
	Writer ambaWriter = null;
	/**
	 * Taken from the start-session reply and sent with every later request and data fetch.
	 */
	int ambaToken = 0;
	/**
	 * Replies in arrival order. ambaRequest takes the head without matching msg_id, so only one
	 * request may be outstanding at a time; the single-thread executor ensures this.
	 */
	final LinkedBlockingQueue<JSONObject> ambaReplies = new LinkedBlockingQueue<JSONObject>();
	/**
	 * One thread runs every session task in turn, which keeps each request paired with its reply.
	 */
	final ExecutorService ambaExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Created on the UI thread with that thread's looper, so messages sent from worker threads are
	 * handled there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_HIDE_PROGRESS_BAR:
					hideProgressBar();
					break;
				case HANDLER_WARNING_DIALOG:
					hideProgressBar();
					// msg.obj carries the string given to sendMessageOfAmbarellaOpenWarningDialog.
					openMessageDialog((String) msg.obj);
					break;
			}
		}
	};

	/** Advances the recording time once a second while the camera records. */
	private final Runnable timerRecording = new Runnable() {
		@Override
		public void run() {
			// The chain ends itself once recording stops; setRecording also removes a pending
			// tick.
			if (statusCamera != 1) return;
			timeRecording += 1000;
			// Both counters advance together. For example, three ticks from 0 give timeRecording
			// 3000 and uptimeRecording 3.
			uptimeRecording++;
			applyCameraChange(10007);
			// Reposts itself, so one tick follows another every second.
			handler.postDelayed(this, 1000);
		}
	};

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ServiceDownload.BROADCAST_ACTION_DOWNLOAD_DOWNLOADING.equals(action)) {
				showProgressBar(2, intent.getStringExtra(getString(R.string.broadcast_download_message)));
			} else if (ServiceDownload.BROADCAST_ACTION_DOWNLOAD_DOWNLOADED.equals(action)) {
				int index = intent.getIntExtra(getString(R.string.broadcast_download_downloaded_index), -1);
				// The index is checked against the current list, which may have changed since the
				// service started.
				if (index > -1 && index < data.medias.size()) writeInfoFile(data.medias.get(index));
			} else {
				// Any action other than downloading or downloaded ends the service's download.
				// Completed and cancelled map to their own results; every other action maps to
				// DOWNLOAD_FAILED.
				serviceDownloadStarted = false;
				completeDownload(ServiceDownload.BROADCAST_ACTION_DOWNLOAD_COMPLETED.equals(action) ? DOWNLOAD_COMPLETED
						: ServiceDownload.BROADCAST_ACTION_DOWNLOAD_CANCELLED.equals(action) ? DOWNLOAD_CANCELLED : DOWNLOAD_FAILED);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both request classes get the activity before any request can be sent.
		AsyncTaskRequest.setMainActivity(this);
		AsycTaskNova.setMainActivity(this);
		data = new SenaCameraData(this);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		orientation = getResources().getConfiguration().orientation;
		directoryStoredMedia = Environment.getExternalStorageDirectory().getPath() + File.separator + getString(R.string.app_folder_name);
		// Needs data, created above, because it fills data's saved index and preview bitmap.
		readPreferences();

		setContentView(R.layout.activity_main);
		// The drawer is found through getFragmentManager, while content fragments go through
		// getSupportFragmentManager.
		navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceDownload.BROADCAST_ACTION_DOWNLOAD_DOWNLOADING);
		filter.addAction(ServiceDownload.BROADCAST_ACTION_DOWNLOAD_DOWNLOADED);
		filter.addAction(ServiceDownload.BROADCAST_ACTION_DOWNLOAD_COMPLETED);
		filter.addAction(ServiceDownload.BROADCAST_ACTION_DOWNLOAD_CANCELLED);
		filter.addAction(ServiceDownload.BROADCAST_ACTION_DOWNLOAD_FAILED);
		// From Android 13, the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(downloadReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadReceiver);
		// Drops pending recording ticks and queued handler messages so none runs against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		hideProgressBar();
		// Closing the socket makes the reader thread's readLine fail, which ends that thread.
		ambaClose();
		// shutdown lets already queued tasks finish but accepts no new ones.
		ambaExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Passes event 10006 so the shown screen can redraw for the new orientation and width.
		applyCameraChange(10006);
	}

	/** The action bar's home arrow opens the drawer, or closes it when it is open. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
		if (navigationDrawerFragment.isDrawerOpen()) ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(findViewById(R.id.navigation_drawer));
		else navigationDrawerFragment.openDrawer();
		return true;
	}

	public void readPreferences() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		appLaunched = preferences.getBoolean(KEY_APP_LAUNCHED, false);
		// INDEX_NOT_AVAILABLE is used when no model has been saved yet.
		data.cameraIndexSelected = preferences.getInt(KEY_CAMERA_INDEX_SELECTED, SenaCameraData.INDEX_NOT_AVAILABLE);
		data.fileNameBitmapLivePreview = preferences.getString(SenaCameraData.KEY_FILE_NAME_BITMAP_LIVE_PREVIEW, null);
		File bitmapFile = getFileStreamPath(SenaCameraData.FILE_NAME_BITMAP_LIVE_PREVIEW);
		// The preview bitmap is read from the app's private files only when the file exists, so
		// bitmapLivePreview otherwise stays as data created it.
		if (bitmapFile.exists()) data.bitmapLivePreview = BitmapFactory.decodeFile(bitmapFile.getPath());
	}

	public void savePreferences() {
		// commit writes synchronously, so the choice is stored before connectCamera goes on.
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
				.putBoolean(KEY_APP_LAUNCHED, appLaunched)
				.putInt(KEY_CAMERA_INDEX_SELECTED, data.cameraIndexSelected)
				.putString(SenaCameraData.KEY_FILE_NAME_BITMAP_LIVE_PREVIEW, data.fileNameBitmapLivePreview)
				.commit();
	}

	/** The app folder in external storage, made when missing. */
	public static File getDirectoryStoredMedia() {
		File directory = new File(directoryStoredMedia);
		if (!directory.exists()) directory.mkdirs();
		return directory;
	}

	/** The AIT live preview URL on the Wi-Fi gateway, or null without Wi-Fi. */
	public String getGateway() {
		String ip = CameraCommand.getCameraIp();
		return ip == null ? null : "rtsp://" + ip + FragmentLivePreview.DEFAULT_RTSP_MJPEG_AAC_URL;
	}

	public boolean isCameraInPreviewMode() {
		// True only on the live preview screen (mode 10) while the camera reports the mode string
		// Videomode.
		return mode == 10 && "Videomode".equals(sensorMode);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position, int oldPos) {
		// Position 0 is shown as the dashboard.
		if (position == 0) position = 1;
		// Camera screens need a connected camera. For example, choosing 10 with data.camera null
		// shows the dashboard and sets mode to 1.
		if (data.camera == null && (position == 7 || position == 8 || position == 10 || position == 11)) position = 1;
		// Choosing the shown screen again leaves modePrevious alone. For example, 1 → 7 → 7 keeps
		// modePrevious at 1.
		if (position != mode) {
			modePrevious = mode;
			mode = position;
		}

		Fragment fragment;
		switch (position) {
			case 2:
				// Modes 2 and 11 share FragmentMedia's instance. They differ in how data's media
				// list is prepared and in the flag given to initialize.
				data.clearMedias(false);
				fragment = FragmentMedia.newInstance();
				((FragmentMedia) fragment).initialize(true);
				break;
			case 3:
				fragment = FragmentText.newInstance(getString(R.string.guide_text));
				break;
			case 6:
				fragment = FragmentText.newInstance(getString(R.string.about_text));
				break;
			case 7:
				fragment = FragmentCameraSettings.newInstance();
				break;
			case 8:
				fragment = FragmentWifiSettings.newInstance();
				break;
			case 10:
				fragment = FragmentLivePreview.newInstance();
				break;
			case 11:
				data.initializeMedias(true);
				fragment = FragmentMedia.newInstance();
				((FragmentMedia) fragment).initialize(false);
				break;
			default:
				// Every position not listed above, and any camera screen chosen while
				// disconnected, lands here.
				fragment = data.camera == null ? new FragmentDashboardNotConnected() : new FragmentDashboardConnected();
				break;
		}

		// The same shared fragment shown again is detached and attached, so that it reads its
		// data anew.
		if (fragment == currentFragment && fragment.isAdded()) {
			// commitAllowingStateLoss lets the switch go ahead even after the activity saved its
			// state, for example on a late camera answer.
			getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
		}
		currentFragment = fragment;
	}

	/** Passes a camera event to the shown fragment. */
	public void applyCameraChange(int status) {
		Fragment fragment = currentFragment;
		// A fragment without a view is not on screen, so the event is dropped.
		if (fragment == null || fragment.getView() == null) return;
		// Only these four types get events; the dashboards and FragmentText ignore them.
		if (fragment instanceof FragmentLivePreview) ((FragmentLivePreview) fragment).applyCameraChange(status);
		else if (fragment instanceof FragmentMedia) ((FragmentMedia) fragment).applyCameraChange(status);
		else if (fragment instanceof FragmentWifiSettings) ((FragmentWifiSettings) fragment).applyCameraChange(status);
		else if (fragment instanceof FragmentCameraSettings) ((FragmentCameraSettings) fragment).applyCameraChange(status);
	}

	// ------------------------------------------------------------------ progress and dialogs

	public void showProgressBar(int type, String message) {
		// A dialog is not shown on a finishing activity, whose window is going away.
		if (isFinishing()) return;
		// One dialog is reused, so a second call only changes the message.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) progressDialog.show();
	}

	public void hideProgressBar() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so the next call creates a new dialog and actionEnabled returns true.
			progressDialog = null;
		}
	}

	public void sendMessageOfHideProgressBar() {
		// Posted to the handler, so this may be called from any thread.
		handler.sendEmptyMessage(HANDLER_HIDE_PROGRESS_BAR);
	}

	public boolean actionEnabled() {
		return progressDialog == null || !progressDialog.isShowing();
	}

	public void openMessageDialog(String message) {
		if (isFinishing()) return;
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public void sendMessageOfAmbarellaOpenWarningDialog(String message) {
		handler.sendMessage(handler.obtainMessage(HANDLER_WARNING_DIALOG, message));
	}

	/** Lists the selected row's values; a choice is sent to the camera. */
	public void openIntValueDialog() {
		// data.settingIndexSelected must point to a row of data.getSettings() before this is
		// called.
		final SenaCameraSetting setting = data.getSettings().get(data.settingIndexSelected);
		String[] names = new String[setting.referenceValues.size()];
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = setting.referenceValues.get(i).name;
			// If no value matches, checked stays -1 and nothing is preselected; if several match,
			// the last one is checked.
			if (setting.referenceValues.get(i).intValue == setting.intCurrentValue) checked = i;
		}
		new AlertDialog.Builder(this).setTitle(setting.name).setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SenaCameraSettingReferenceValue referenceValue = setting.referenceValues.get(which);
				changeSetting(setting, referenceValue.intValue, referenceValue.stringValue);
			}
		}).show();
	}

	public void setVideoMode(int intValue, String stringValue) {
		// Row id 4 is the video-mode row, the one AIT_SETTING_REQUESTS pairs with
		// REQUEST_TYPE_SET_VIDEO_MODE.
		int index = data.getSettingIndexWithID(4);
		if (index > -1 && index < data.settings.size()) changeSetting(data.settings.get(index), intValue, stringValue);
	}

	/** Sets a row's current value and sends it to the camera. */
	public void changeSetting(final SenaCameraSetting setting, int intValue, String stringValue) {
		// The new value is set before the camera answers, so the screen shows it at once.
		// confirmSettingChange keeps it or puts back the original.
		setting.intCurrentValue = intValue;
		setting.stringCurrentValue = stringValue;
		showProgressBar(2, getString(R.string.progress_bar_description_writing_data));
		settingChanging = setting;

		if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
			// Linear search by row id. For example, id 12 sends
			// REQUEST_TYPE_SET_TIMELAPSE_INTERVAL with the chosen int and string values.
			for (int[] request : AIT_SETTING_REQUESTS) {
				if (request[0] == setting.id) {
					AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
					asyncTaskRequest.setType(request[1]);
					asyncTaskRequest.intArg1 = intValue;
					asyncTaskRequest.strArg1 = stringValue;
					asyncTaskRequest.execute();
					return;
				}
			}
			// An AIT row with no matching request is rolled back at once.
			confirmSettingChange(false);
		} else {
			ambaSetSetting(setting);
		}
	}

	/** Keeps the row's new value as its original one, or puts the original back. */
	void confirmSettingChange(boolean accepted) {
		// Cleared first, so a second call, such as from cameraNotAnswering, finds nothing to
		// change.
		SenaCameraSetting setting = settingChanging;
		settingChanging = null;
		if (setting != null) {
			if (accepted) {
				setting.intOrigValue = setting.intCurrentValue;
				setting.stringOrigValue = setting.stringCurrentValue;
			} else {
				setting.intCurrentValue = setting.intOrigValue;
				setting.stringCurrentValue = setting.stringOrigValue;
			}
		}
		// Recomputed in both cases, because a rollback can move the video mode back as well.
		updateVideoModeView();
		hideProgressBar();
		applyCameraChange(10006);
	}

	void updateVideoModeView() {
		int index = data.getSettingIndexWithID(4);
		if (index > -1 && index < data.settings.size()) {
			data.currentIndexVideoModeView = SenaCameraData.getViewIndexFromVideoModeIndex(data.settings.get(index).intCurrentValue);
		}
	}

	void setWifiSettingValues(String ssid, String key) {
		String[] values = {ssid, key};
		// id 1 takes values[0], the ssid, and id 2 takes values[1], the key. A null value leaves
		// its row unchanged.
		for (int id = 1; id <= 2; id++) {
			int index = data.getSettingIndexWithID(id);
			if (index > -1 && index < data.wifiSettings.size() && values[id - 1] != null) {
				data.wifiSettings.get(index).stringCurrentValue = values[id - 1];
				data.wifiSettings.get(index).stringOrigValue = values[id - 1];
			}
		}
	}

	void setRecording(int status, long time) {
		statusCamera = status;
		timeRecording = time;
		// For example, time 65000 gives uptimeRecording 65.
		uptimeRecording = time / 1000;
		// Removing first ensures only one tick chain runs, whatever the previous status was.
		handler.removeCallbacks(timerRecording);
		if (status == 1) handler.postDelayed(timerRecording, 1000);
	}

	// ------------------------------------------------------------------ connection

	/** Picks the camera model and reads the camera's version, status and settings. */
	public void connectCamera(int cameraIndex) {
		// Any open session is closed and data reset before the new model is chosen.
		ambaClose();
		data.initializeAsCameraNotConnected();
		data.cameraIndexSelected = cameraIndex;
		// Stored at once, so the chosen model survives a failed connection.
		savePreferences();
		connecting = true;
		showProgressBar(2, getString(R.string.progress_bar_description_connecting_camera));

		// AIT starts its chain of requests here; Ambarella does all its steps inside ambaConnect.
		if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) request(AsyncTaskRequest.REQUEST_TYPE_BASIC_INFORMATION);
		else ambaConnect();
	}

	void connected() {
		connecting = false;
		hideProgressBar();
		// Mode 1 with data.camera now set shows the connected dashboard.
		navigationDrawerFragment.selectItem(1);
	}

	void cameraNotAnswering() {
		hideProgressBar();
		// A row still waiting for an answer is put back to its original value.
		if (settingChanging != null) confirmSettingChange(false);
		// Data is reset only while connecting or connected. The model index is put back, so the
		// model list stays checked.
		if (connecting || data.camera != null) {
			connecting = false;
			int cameraIndex = data.cameraIndexSelected;
			data.initializeAsCameraNotConnected();
			data.cameraIndexSelected = cameraIndex;
			navigationDrawerFragment.selectItem(1);
		}
		openMessageDialog(getString(R.string.progress_bar_description_network_disconnected));
	}

	void request(int type) {
		AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
		asyncTaskRequest.setType(type);
		asyncTaskRequest.execute();
	}

	/** Applies an AIT camera's answer, lines of key=value, to data and the screens. */
	public void triggerHandler(int type, String response) {
		// A null response is treated as no answer from the camera.
		if (response == null) {
			cameraNotAnswering();
			return;
		}
		Properties answer = new Properties();
		try {
			answer.load(new StringReader(response));
		} catch (IOException e) {
			return;
		}
		// A missing rval counts as accepted; any value other than "0" counts as refused.
		boolean accepted = "0".equals(answer.getProperty("rval", "0"));

		switch (type) {
			case AsyncTaskRequest.REQUEST_TYPE_BASIC_INFORMATION:
				if (data.camera == null) data.camera = new SenaCameraCamera();
				data.camera.version = new SenaCameraCameraVersion(answer.getProperty("version"));
				// Connecting chain, step 1 of 4: the status request comes next.
				if (connecting) request(AsyncTaskRequest.REQUEST_TYPE_CAMERA_STATUS);
				break;
			case AsyncTaskRequest.REQUEST_TYPE_CAMERA_STATUS:
			case AsyncTaskRequest.REQUEST_TYPE_RECORD_STATUS:
			case AsyncTaskRequest.REQUEST_TYPE_RECORD:
				// All three request types carry a status answer and are handled the same way.
				boolean modeChanged = applyStatus(answer);
				if (connecting) {
					request(AsyncTaskRequest.REQUEST_TYPE_SETTINGS);
				} else {
					hideProgressBar();
					// Event 10003 when the camera's mode changed, otherwise 10006.
					applyCameraChange(modeChanged ? 10003 : 10006);
				}
				break;
			case AsyncTaskRequest.REQUEST_TYPE_CAMERA_BATTERY_LEVEL:
				data.camera.batteryLevel = Integer.parseInt(answer.getProperty("battery", "0"));
				applyCameraChange(10004);
				break;
			case AsyncTaskRequest.REQUEST_TYPE_SETTINGS:
				// Rows are built on the first settings answer and reused afterwards.
				if (data.settings.isEmpty()) data.setSettings();
				for (SenaCameraSetting setting : data.settings) {
					for (int i = 0; i < AIT_SETTING_REQUESTS.length; i++) {
						String value = answer.getProperty(AIT_SETTING_PROPERTIES[i]);
						if (AIT_SETTING_REQUESTS[i][0] == setting.id && value != null) {
							// Only rows listed in AIT_SETTING_REQUESTS whose key is in the answer
							// are set. Current and original get the same value, so no change is
							// pending. For example, VideoRes sets row 5.
							setting.stringCurrentValue = setting.stringOrigValue = value;
							setting.intCurrentValue = setting.intOrigValue = setting.getReferenceValueIntWithStringValue(value);
						}
					}
				}
				updateVideoModeView();
				if (connecting) {
					// Connecting chain, step 3 of 4: Wi-Fi info comes next, and its answer ends
					// the chain in connected().
					request(AsyncTaskRequest.REQUEST_TYPE_WIFI_INFO);
				} else {
					hideProgressBar();
					applyCameraChange(10008);
				}
				break;
			case AsyncTaskRequest.REQUEST_TYPE_WIFI_INFO:
				setWifiSettingValues(answer.getProperty("ssid"), answer.getProperty("key"));
				if (connecting) connected();
				else applyCameraChange(10006);
				break;
			case AsyncTaskRequest.REQUEST_TYPE_MEDIA_LIST:
			case AsyncTaskRequest.REQUEST_TYPE_MEDIA_LIST_FOR_MEDIA_BITMAP:
				// The list is replaced, not merged. With count=2, the keys name0, name1, size0,
				// size1 and so on are read, and missing sizes and running times become 0.
				data.medias.clear();
				int count = Integer.parseInt(answer.getProperty("count", "0"));
				for (int i = 0; i < count; i++) {
					SenaCameraMedia media = new SenaCameraMedia();
					media.name = answer.getProperty("name" + i);
					// The name is appended directly after the camera's address.
					media.url = "http://" + CameraCommand.getCameraIp() + media.name;
					media.format = SenaCameraMedia.Format.getFormatOfName(media.name);
					media.size = Long.parseLong(answer.getProperty("size" + i, "0"));
					media.time = answer.getProperty("time" + i);
					// Only jpeg counts as a photo; every other format counts as a video.
					media.type = media.format == SenaCameraMedia.Format.jpeg ? SenaCameraMedia.TYPE_PHOTO : SenaCameraMedia.TYPE_VIDEO;
					media.runningTime = Float.parseFloat(answer.getProperty("runningTime" + i, "0"));
					data.addMediaToMedias(media);
				}
				FragmentMedia fragmentMedia = FragmentMedia.newInstance();
				// Thumbnails are redrawn only while the media screen (mode 11) has a view;
				// otherwise the dialog is just hidden.
				if (mode == 11 && fragmentMedia.getView() != null) {
					fragmentMedia.updateFragment();
					// a thread still working on the replaced list ends, and a new one takes this list
					fragmentMedia.stopThreadBitmap();
					fragmentMedia.startThreadBitmap();
				} else {
					hideProgressBar();
				}
				break;
			case AsyncTaskRequest.REQUEST_TYPE_QUERY_AV1:
				if (mode == 10) FragmentLivePreview.newInstance().finishResume();
				break;
			case AsyncTaskRequest.REQUEST_TYPE_SNAPSHOT:
				hideProgressBar();
				// The status is read again after a snapshot, and that answer refreshes the shown
				// screen.
				request(AsyncTaskRequest.REQUEST_TYPE_CAMERA_STATUS);
				break;
			case AsyncTaskRequest.REQUEST_TYPE_UPDATE_WIFI_INFO:
				// A Wi-Fi change takes two steps, update then reactivate. The new values are kept
				// only once the reactivation is accepted.
				if (accepted) {
					request(AsyncTaskRequest.REQUEST_TYPE_REACTIVATE_WIFI_INFO);
				} else {
					confirmWifiSettings(false);
				}
				break;
			case AsyncTaskRequest.REQUEST_TYPE_REACTIVATE_WIFI_INFO:
				confirmWifiSettings(accepted);
				break;
			case AsyncTaskRequest.REQUEST_TYPE_FORMAT_SD_CARD:
				data.medias.clear();
				hideProgressBar();
				applyCameraChange(10006);
				break;
			case AsyncTaskRequest.REQUEST_TYPE_SET_DELETE_SINGLE_FILE:
				FragmentMedia.newInstance().requestDeleteMedia();
				break;
			default:
				// Any type at or above REQUEST_TYPE_SET_VIDEO_MODE that is not handled above is
				// treated as a setting write; lower unhandled types are ignored.
				if (type >= AsyncTaskRequest.REQUEST_TYPE_SET_VIDEO_MODE) confirmSettingChange(accepted);
				break;
		}
	}

	/** Keeps the Wi-Fi rows' new values as their original ones, or puts the originals back. */
	void confirmWifiSettings(boolean accepted) {
		for (SenaCameraSetting setting : data.wifiSettings) {
			// Only the string values are kept or restored for Wi-Fi rows.
			if (accepted) setting.stringOrigValue = setting.stringCurrentValue;
			else setting.stringCurrentValue = setting.stringOrigValue;
		}
		hideProgressBar();
		applyCameraChange(10006);
	}

	/** Status of an AIT camera; true when its mode changed. */
	boolean applyStatus(Properties answer) {
		String cameraMode = answer.getProperty("mode");
		// A change counts only when both the old and the new mode are known and differ. For
		// example, null → Videomode is not a change.
		boolean modeChanged = sensorMode != null && cameraMode != null && !cameraMode.equals(sensorMode);
		sensorMode = cameraMode;
		data.camera.sd0Status = Integer.parseInt(answer.getProperty("sd0", "0"));
		data.camera.batteryLevel = Integer.parseInt(answer.getProperty("battery", "0"));
		data.camera.wifiChannel = Integer.parseInt(answer.getProperty("wifiChannel", "0"));
		int status = Integer.parseInt(answer.getProperty("record", "0"));
		// Recording is reset when the status changes or is 0. A repeated 1 leaves the running
		// count alone. recordTime comes in seconds and is turned into milliseconds.
		if (status != statusCamera || status == 0) setRecording(status, Long.parseLong(answer.getProperty("recordTime", "0")) * 1000);
		return modeChanged;
	}

	// ------------------------------------------------------------------ Ambarella session

	interface AmbaTask {
		void run() throws Exception;
	}

	/** Runs a task of the session on its own thread; a camera that does not answer is reported. */
	void amba(final AmbaTask task) {
		ambaExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The session opens lazily. After a failure ambaSocket is null, so the next
					// task reconnects.
					if (ambaSocket == null) ambaOpen();
					task.run();
				} catch (Exception e) {
					// Any exception, such as a timeout, an I/O error or bad JSON, ends the
					// session. The loss is then reported on the UI thread.
					ambaClose();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cameraNotAnswering();
						}
					});
				}
			}
		});
	}

	void ambaOpen() throws Exception {
		// Kept local until connected, so ambaSocket stays null if connect fails.
		final Socket socket = new Socket();
		socket.connect(new InetSocketAddress(CameraCommand.getCameraIp(), AMBA_PORT), CameraCommand.URL_CONNECTION_CONNECT_TIMEOUT);
		// Replies left from an earlier session are discarded before the new one starts.
		ambaReplies.clear();
		ambaWriter = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		ambaSocket = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					// Each line is one JSON message. An unparseable line ends the reader thread,
					// after which requests time out.
					for (String line; (line = reader.readLine()) != null; ) {
						final JSONObject message = new JSONObject(line);
						if (message.optInt("msg_id") == AMBA_NOTIFICATION) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ambaNotification(message);
								}
							});
						} else {
							ambaReplies.add(message);
						}
					}
				} catch (Exception e) {
					// the session ends with its socket
				}
			}
		}).start();
		// The first request of the session; its param becomes the token that every later request
		// carries.
		ambaToken = ambaRequest(AMBA_START_SESSION, null, null).getInt("param");
	}

	void ambaClose() {
		try {
			if (ambaSocket != null) ambaSocket.close();
		} catch (IOException e) {
			// already closed
		}
		ambaSocket = null;
	}

	/** Sends one request of the session and waits for its answer. */
	JSONObject ambaRequest(int msgId, String type, Object param) throws Exception {
		// One JSON object per line, for example msg_id, token and param for a folder listing.
		JSONObject request = new JSONObject().put("msg_id", msgId).put("token", ambaToken);
		if (type != null) request.put("type", type);
		if (param != null) request.put("param", param);
		ambaWriter.write(request + "\n");
		ambaWriter.flush();
		// Waits up to the read timeout. A null result means no reply, which becomes an exception
		// and so ends the session in amba.
		JSONObject reply = ambaReplies.poll(CameraCommand.URL_CONNECTION_READ_TIMEOUT, TimeUnit.MILLISECONDS);
		if (reply == null) throw new IOException("no answer to " + msgId);
		return reply;
	}

	/** Fetches a file's or thumbnail's bytes over the data port. */
	byte[] ambaData(int msgId, String path) throws Exception {
		// A new connection per fetch, separate from the command session; it ends when the camera
		// closes the stream.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(CameraCommand.getCameraIp(), AMBA_DATA_PORT), CameraCommand.URL_CONNECTION_CONNECT_TIMEOUT);
			socket.setSoTimeout(CameraCommand.URL_CONNECTION_READ_TIMEOUT);
			socket.getOutputStream().write((new JSONObject().put("msg_id", msgId).put("token", ambaToken).put("param", path) + "\n").getBytes("UTF-8"));
			InputStream inputStream = socket.getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until end of stream, so the whole file is held in memory.
			for (int read; (read = inputStream.read(buffer)) != -1; ) outputStream.write(buffer, 0, read);
			return outputStream.toByteArray();
		} finally {
			socket.close();
		}
	}

	void ambaConnect() {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				// The whole connection runs on the session thread: device info, all settings, the
				// options of each setting, Wi-Fi and recording time. data is filled once at the
				// end, on the UI thread.
				final JSONObject info = ambaRequest(AMBA_GET_DEVICE_INFO, null, null);
				JSONArray all = ambaRequest(AMBA_GET_ALL_SETTINGS, null, null).getJSONArray("param");
				final ArrayList<SenaAmbarellaCameraSetting> settings = new ArrayList<SenaAmbarellaCameraSetting>();
				for (int i = 0; i < all.length(); i++) {
					// Each entry is an object with a single key; that key names the setting.
					String key = all.getJSONObject(i).keys().next();
					JSONArray options = ambaRequest(AMBA_GET_OPTIONS, null, key).getJSONArray("options");
					ArrayList<String> optionList = new ArrayList<String>();
					for (int j = 0; j < options.length(); j++) optionList.add(options.getString(j));
					settings.add(new SenaAmbarellaCameraSetting(MainActivity.this, key, all.getJSONObject(i).getString(key), optionList));
				}
				final JSONObject wifi = ambaRequest(AMBA_GET_WIFI, null, null);
				final JSONObject recordTime = ambaRequest(AMBA_RECORD_TIME, null, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A non-null data.camera marks the camera as connected for the navigation
						// and the dashboards.
						data.camera = new SenaCameraCamera();
						data.camera.version = new SenaCameraCameraVersion(info.optString("fw_ver"));
						data.camera.batteryLevel = info.optInt("battery");
						data.camera.sd0Status = info.optInt("sd");
						data.camera.wifiChannel = info.optInt("wifi_channel");
						data.camera.checkAmbarellaPiv = info.optBoolean("piv");
						sensorMode = info.optString("mode");
						ambarellaCameraSettings.clear();
						ambarellaCameraSettings.addAll(settings);
						// Runs after ambarellaCameraSettings is refilled, so the rows are built
						// from this connection's settings.
						data.setAmbarellaSettings();
						data.setAmbarellaSettingValues();
						updateVideoModeView();
						setWifiSettingValues(wifi.optString("ssid"), wifi.optString("key"));
						applyRecordTime(recordTime);
						connected();
					}
				});
			}
		});
	}

	void applyRecordTime(JSONObject reply) {
		// rval 0 means recording, with param in seconds; for example, 42 gives 42000 ms. Any other
		// rval means stopped.
		if (reply.optInt("rval") == 0) setRecording(1, reply.optLong("param") * 1000);
		else setRecording(0, 0);
	}

	/** Camera events that arrive on the session. */
	void ambaNotification(JSONObject message) {
		String type = message.optString("type");
		// Events that arrive before the connection finishes are ignored.
		if (data.camera == null) return;
		if (type.equals("start_video_record")) {
			setRecording(1, 0);
			applyCameraChange(10006);
		} else if (type.equals("video_record_complete")) {
			setRecording(0, 0);
			applyCameraChange(10006);
		} else if (type.equals("battery")) {
			data.camera.batteryLevel = message.optInt("param");
			applyCameraChange(10004);
		} else if (type.equals("sd")) {
			data.camera.sd0Status = message.optInt("param");
			applyCameraChange(10005);
		} else if (type.equals("mode")) {
			sensorMode = message.optString("param");
			applyCameraChange(10003);
		}
	}

	public void ambaGetRecordTime() {
		// ambaCommand skips its first request when msgId is AMBA_RECORD_TIME, so only one request
		// is sent.
		ambaCommand(AMBA_RECORD_TIME, null, null);
	}

	public void ambaKeepAlive() {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				ambaRequest(AMBA_KEEP_ALIVE, null, null);
			}
		});
	}

	/**
	 * Sends a request, then reads the recording time; the live preview that waits for it is
	 * finished, another screen refreshed.
	 */
	void ambaCommand(final int msgId, final String type, final Object param) {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				// Without this check, the recording time would be asked for twice.
				if (msgId != AMBA_RECORD_TIME) ambaRequest(msgId, type, param);
				final JSONObject reply = ambaRequest(AMBA_RECORD_TIME, null, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						applyRecordTime(reply);
						hideProgressBar();
						FragmentLivePreview fragmentLivePreview = FragmentLivePreview.newInstance();
						// A live preview that is shown but not yet resumed is finished here
						// instead of getting event 10006.
						if (mode == 10 && !fragmentLivePreview.resumed && fragmentLivePreview.getView() != null) fragmentLivePreview.finishResume();
						else applyCameraChange(10006);
					}
				});
			}
		});
	}

	public void ambaRecordStart() {
		ambaCommand(AMBA_RECORD_START, null, null);
	}

	public void ambaRecordStop() {
		ambaCommand(AMBA_RECORD_STOP, null, null);
	}

	public void ambaTakePhoto() {
		ambaCommand(AMBA_TAKE_PHOTO, null, null);
	}

	public void ambaFormatSDCard() {
		// The list is cleared before the command is even sent.
		data.medias.clear();
		ambaCommand(AMBA_FORMAT, null, null);
	}

	public void setAmbarellaCameraTime() {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				// The camera's clock is set from the phone's local time in the given pattern.
				ambaRequest(AMBA_SET_SETTING, "camera_clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			}
		});
	}

	public void ambaSetWifiSetting(final String ssid, final String key) {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				final JSONObject reply = ambaRequest(AMBA_SET_WIFI, null, new JSONObject().put("ssid", ssid).put("key", key));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						confirmWifiSettings(reply.optInt("rval") == 0);
					}
				});
			}
		});
	}

	/** Changes a setting with the view finder stopped around it. */
	void ambaSetSetting(final SenaCameraSetting setting) {
		SenaAmbarellaCameraSetting found = null;
		for (SenaAmbarellaCameraSetting ambarellaSetting : ambarellaCameraSettings) {
			// Matched by the row's index in data.settings, with the last match winning. A row not
			// in that list gives -1.
			if (ambarellaSetting.getSettingIndex() == data.settings.indexOf(setting)) found = ambarellaSetting;
		}
		final SenaAmbarellaCameraSetting ambarellaSetting = found;
		if (ambarellaSetting == null) {
			confirmSettingChange(false);
			return;
		}
		// Event 10011 before the change and 10010 after it mark the stop and restart of the view
		// finder.
		applyCameraChange(10011);
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				// Stop, set, restart. If any step throws, amba closes the session and
				// cameraNotAnswering rolls the row back.
				ambaRequest(AMBA_STOP_VF, null, SenaCameraData.AMBARELLA_STOP_RESET_VF_SETTING);
				final JSONObject reply = ambaRequest(AMBA_SET_SETTING, ambarellaSetting.key, setting.stringCurrentValue);
				ambaRequest(AMBA_RESET_VF, null, SenaCameraData.AMBARELLA_STOP_RESET_VF_SETTING);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean accepted = reply.optInt("rval") == 0;
						// The Ambarella copy takes the new value only when the camera accepted it.
						if (accepted) ambarellaSetting.value = setting.stringCurrentValue;
						confirmSettingChange(accepted);
						applyCameraChange(10010);
					}
				});
			}
		});
	}

	/** Lists the folders of a DCIM folder, then their files, into the media list. */
	public void ambaLS(final String folder) {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				final ArrayList<String> folders = new ArrayList<String>();
				final ArrayList<String> files = new ArrayList<String>();
				JSONArray listing = ambaRequest(AMBA_LS, null, folder).getJSONArray("listing");
				// Each listed name is appended to the parent path as it is. Only two levels are
				// read: folders, then their files.
				for (int i = 0; i < listing.length(); i++) folders.add(folder + listing.getString(i));
				for (String path : folders) {
					JSONArray fileListing = ambaRequest(AMBA_LS, null, path).getJSONArray("listing");
					for (int i = 0; i < fileListing.length(); i++) files.add(path + fileListing.getString(i));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						data.clearMedias(false);
						data.ambaMediaFolders.clear();
						data.ambaMediaFolders.addAll(folders);
						data.ambaMediaFiles.clear();
						data.ambaMediaFiles.addAll(files);
						data.setMediasFromAmbaMediaFiles();
						// Thumbnails restart from the first media of the new list.
						ambarellaFolderIndex = 0;
						ambarellaFileIndex = 0;
						callAmbaGetThumb();
					}
				});
			}
		});
	}

	/** Fetches the next missing thumbnail, until the list ends or the drawing is stopped. */
	public void callAmbaGetThumb() {
		while (ambarellaFileIndex < data.medias.size() && data.medias.get(ambarellaFileIndex).bitmap != null) ambarellaFileIndex++;
		// When stopped or at the end, the media screen is told to redraw and the dialog is hidden.
		if (data.stopDrawingAmbaBitmap || ambarellaFileIndex >= data.medias.size()) {
			FragmentMedia.newInstance().sendMessageOfThreadBitmap();
			sendMessageOfHideProgressBar();
			return;
		}
		// The index moves past this media before the fetch, so a failed decode does not stop the
		// chain on it.
		final SenaCameraMedia media = data.medias.get(ambarellaFileIndex++);
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				byte[] bytes = ambaData(AMBA_GET_THUMB, media.name);
				final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null bitmap leaves the media without a thumbnail, and the chain still
						// goes on.
						if (bitmap != null) media.bitmap = FragmentLivePreview.getTopFilledBitmap(bitmap, 160, Color.BLACK);
						FragmentMedia.newInstance().sendMessageOfThreadBitmap();
						// The next fetch starts only after this one, so thumbnails load one at a
						// time.
						callAmbaGetThumb();
					}
				});
			}
		});
	}

	public void ambaDeleteFile(final String name) {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				ambaRequest(AMBA_DELETE_FILE, null, name);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FragmentMedia.newInstance().requestDeleteMedia();
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ downloads

	public void initializeDownloadData() {
		downloadCount = 0;
		downloadCountCompleted = 0;
		downloadBits = 0L;
	}

	/** The info file that lets stored media list a downloaded media. */
	File getInfoFile(SenaCameraMedia media) {
		// The folder lives in the app's external files directory and is created on first use.
		File folder = new File(getExternalFilesDir(null), getString(R.string.info_folder_name));
		if (!folder.exists()) folder.mkdirs();
		// The name after the last separator, with its extension replaced. For example, /a/clip.mp4
		// becomes clip plus the info extension.
		String fileName = media.name.substring(media.name.lastIndexOf(File.separator) + 1);
		return new File(folder, fileName.substring(0, fileName.lastIndexOf(".")) + "." + getString(R.string.info_file_extension));
	}

	void writeInfoFile(SenaCameraMedia media) {
		// A null time is written as "-" and a missing bitmap as an empty string.
		FragmentMedia.writeTypeRunningTimeBitmap(getInfoFile(media).getPath(), Integer.toString(media.type), media.time == null ? "-" : media.time,
				Float.toString(media.runningTime), media.bitmap == null ? "" : ServiceDownload.bitMapToString(media.bitmap));
	}

	/** Transfers each media to download from an Ambarella camera into stored media. */
	public void downloadMedia() {
		amba(new AmbaTask() {
			@Override
			public void run() throws Exception {
				// Iterates over a copy, so changes made to data.medias on the UI thread do not
				// disturb the loop.
				for (final SenaCameraMedia media : new ArrayList<SenaCameraMedia>(data.medias)) {
					int status = media.checkDownloadStatus();
					// Only status 2 without an info file is transferred. The info file, written
					// afterwards on the UI thread, marks the media as done.
					if (status == 2 && !getInfoFile(media).exists()) {
						storeMedia(media, ambaData(AMBA_GET_FILE, media.name));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								writeInfoFile(media);
							}
						});
					}
					// Every status above 0 counts toward the shown progress, whether or not it was
					// transferred this time.
					if (status > 0) {
						downloadCountCompleted++;
						final String message = getString(R.string.progress_bar_description_downloading_media)
								+ String.format(getString(R.string.progress_bar_description_downloaded_format), downloadCountCompleted, downloadCount);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showProgressBar(2, message);
							}
						});
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reported as completed even when nothing needed transferring.
						completeDownload(DOWNLOAD_COMPLETED);
					}
				});
			}
		});
	}

	void storeMedia(SenaCameraMedia media, byte[] bytes) throws IOException {
		String fileName = media.name.substring(media.name.lastIndexOf(File.separator) + 1);
		OutputStream outputStream;
		// From Android 10, the file goes through MediaStore into the image or video collection;
		// earlier versions write it into the app folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			Uri uri = getContentResolver().insert(media.format == SenaCameraMedia.Format.jpeg ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
			outputStream = getContentResolver().openOutputStream(uri);
		} else {
			outputStream = new FileOutputStream(new File(getDirectoryStoredMedia(), fileName));
		}
		outputStream.write(bytes);
		outputStream.close();
	}

	public void completeDownload(int result) {
		hideProgressBar();
		// Clears any keep-screen-on flag that was set for the download.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int message = result == DOWNLOAD_COMPLETED ? R.string.download_completed : result == DOWNLOAD_CANCELLED ? R.string.download_cancelled
				: result == DOWNLOAD_FAILED ? R.string.download_failed : R.string.download_nothing;
		openMessageDialog(getString(message));
	}
}
