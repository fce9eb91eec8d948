/*
 * Turns an integer request code and its arguments into a camera command URL, sends it off the UI
 * thread, and hands the text reply back to the main activity. The flow is: setMainActivity once
 * (it is static), then for each request create a task, call setType, fill strArg1, strArg2 and
 * intArg1 as that code needs, and execute. doInBackground maps the code to a CameraCommand URL
 * builder and passes the URL to CameraCommand.sendRequest. onPostExecute calls
 * activity.triggerHandler with the code and the reply on the UI thread. An unmatched code sends
 * nothing, but triggerHandler is still called, with null. The URL arguments given to execute are
 * not read.
 */
package com.cyteno.intercomcamera.comm;

import android.os.AsyncTask;

import com.cyteno.intercomcamera.MainActivity;

import java.net.URL;

/**
 * An AsyncTask instance can be executed only once, so each request needs a new task with its own
 * type and arguments.
 */
public class AsyncTaskRequest extends AsyncTask <URL, Integer, String > {
    /**
     * Codes below 100 fetch camera state and codes from 101 up send settings or actions. A caller
     * reads the code back in triggerHandler to tell which reply has arrived.
     */
    public static final int REQUEST_TYPE_WIFI_INFO = 1;
    public static final int REQUEST_TYPE_CAMERA_STATUS = 2;
    public static final int REQUEST_TYPE_RECORD_STATUS = 3;
    public static final int REQUEST_TYPE_CAM_ID = 4;
    public static final int REQUEST_TYPE_TIMESTAMP = 5;
    public static final int REQUEST_TYPE_QUERY_AV1 = 6;
    public static final int REQUEST_TYPE_QUERY_CAMERA_PREVIEW = 7;
    public static final int REQUEST_TYPE_SETTINGS = 8;
    public static final int REQUEST_TYPE_BASIC_INFORMATION = 9;
    public static final int REQUEST_TYPE_CAMERA_BATTERY_LEVEL = 10;
    public static final int REQUEST_TYPE_MEDIA_LIST = 11;
    public static final int REQUEST_TYPE_MEDIA_LIST_FOR_MEDIA_BITMAP = 13;
    public static final int REQUEST_TYPE_UPDATE_WIFI_INFO = 101;
    public static final int REQUEST_TYPE_REACTIVATE_WIFI_INFO = 102;
    public static final int REQUEST_TYPE_RECORD = 103;
    public static final int REQUEST_TYPE_SNAPSHOT = 104;
    public static final int REQUEST_TYPE_SWITCH_FRONT = 105;
    public static final int REQUEST_TYPE_SWITCH_REAR = 106;
    public static final int REQUEST_TYPE_SET_TIMESTAMP = 107;
    public static final int REQUEST_TYPE_SET_VIDEO_MODE = 108;
    public static final int REQUEST_TYPE_SET_VIDEO_RESOLUTION = 109;
    public static final int REQUEST_TYPE_SET_DATE_CAPTION = 110;
    public static final int REQUEST_TYPE_SET_SPEAKER_SOUND_RECORDING = 111;
    public static final int REQUEST_TYPE_SET_AUTO_CAM_SLEEP = 112;
    public static final int REQUEST_TYPE_SET_LOOPING_VIDEO = 113;
    public static final int REQUEST_TYPE_FORMAT_SD_CARD = 114;
    public static final int REQUEST_TYPE_SET_PHOTO_RESOLUTION = 115;
    public static final int REQUEST_TYPE_SET_EV = 116;
    public static final int REQUEST_TYPE_SET_MOTION_DETECTION = 117;
    public static final int REQUEST_TYPE_SET_FLICKER_FREQUENCY = 118;
    public static final int REQUEST_TYPE_SET_AWB = 119;
    public static final int REQUEST_TYPE_SET_DELETE_FILES = 120;
    public static final int REQUEST_TYPE_SET_DELETE_SINGLE_FILE = 121;
    public static final int REQUEST_TYPE_PLAY_FILE = 122;
    public static final int REQUEST_TYPE_FIND_ME = 123;
    public static final int REQUEST_TYPE_SET_TIMELAPSE_INTERVAL = 124;
    public static final int REQUEST_TYPE_SET_VIDEO_MICROPHONE_GAIN = 125;
    public static final int REQUEST_TYPE_SET_VIDEO_QUALITY = 126;
    public static final int REQUEST_TYPE_SET_DATE_FORMAT = 127;
    public static final int REQUEST_TYPE_SET_WHITE_BALANCE = 128;
    public static final int REQUEST_TYPE_SET_CONTRAST_LEVEL = 129;
    public static final int REQUEST_TYPE_SET_SATURATION_LEVEL = 130;
    public static final int REQUEST_TYPE_SET_SHARPNESS_LEVEL = 131;
    /**
     * Most setter codes send strArg1 together with intArg1. REQUEST_TYPE_SET_DELETE_SINGLE_FILE
     * and REQUEST_TYPE_PLAY_FILE use strArg1 alone.
     */
    public String strArg1;
    /**
     * Read only by REQUEST_TYPE_UPDATE_WIFI_INFO, as the second argument after strArg1.
     */
    public String strArg2;
    /**
     * Used alone by the media-list codes, REQUEST_TYPE_SET_EV and REQUEST_TYPE_SET_DELETE_FILES,
     * and together with strArg1 by the other setters.
     */
    public int intArg1;
    public int intArg2;

    /**
     * Static, so every task shares the activity last passed to setMainActivity, including tasks
     * that are already running.
     */
    static MainActivity activity;
    /**
     * Selects the URL builder in doInBackground and is passed back unchanged to triggerHandler.
     * Its default of 0 matches no case.
     */
    private int type;
    public void setType(int type){
        this.type = type;
    }


    public int getType() {
        return this.type;
    }

    public static void setMainActivity(MainActivity myActivity){
        activity = myActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(URL ... params) {
        // Stays null for a code with no case, such as 0 or a code defined only in AsycTaskNova,
        // and that skips the network call below.
        URL url = null;
        switch (type) {
            case REQUEST_TYPE_WIFI_INFO:
                url = CameraCommand.commandWifiInfoUrl();
                break;
            case REQUEST_TYPE_CAMERA_STATUS:
                url = CameraCommand.commandCameraStatusUrl();
                break;
            case REQUEST_TYPE_RECORD_STATUS:
                url = CameraCommand.commandRecordStatusUrl();
                break;
            case REQUEST_TYPE_CAM_ID:
                url = CameraCommand.commandCameraGetcamidUrl();
                break;
            case REQUEST_TYPE_TIMESTAMP:
                url = CameraCommand.commandTimeStampUrl();
                break;
            case REQUEST_TYPE_UPDATE_WIFI_INFO:
                // The only case that takes two string arguments: strArg1 first, then strArg2.
                url = CameraCommand.commandUpdateUrl(strArg1,strArg2);
                break;
            case REQUEST_TYPE_REACTIVATE_WIFI_INFO:
                url = CameraCommand.commandReactivateUrl();
                break;
            case REQUEST_TYPE_QUERY_AV1:
                url = CameraCommand.commandQueryAV1Url();
                break;
            case REQUEST_TYPE_QUERY_CAMERA_PREVIEW:
                url = CameraCommand.commandQueryCameraPreviewProperty();
                break;
            case REQUEST_TYPE_SNAPSHOT:
                url = CameraCommand.commandCameraSnapshotUrl();
                break;
            case REQUEST_TYPE_RECORD:
                url = CameraCommand.commandCameraRecordUrl();
                break;
            case REQUEST_TYPE_SWITCH_FRONT:
                url = CameraCommand.commandCameraSwitchtoFrontUrl();
                break;
            case REQUEST_TYPE_SWITCH_REAR:
                url = CameraCommand.commandCameraSwitchtoRearUrl();
                break;
            case REQUEST_TYPE_SET_TIMESTAMP:
                url = CameraCommand.commandCameraTimeSettingsUrl();
                break;
            case REQUEST_TYPE_MEDIA_LIST:
            case REQUEST_TYPE_MEDIA_LIST_FOR_MEDIA_BITMAP://both request types fetch the same media list
                // intArg1 is passed through to the media-list URL builder, for either media-list
                // code.
                url = CameraCommand.commandGetMediaList(intArg1);
                break;
            case REQUEST_TYPE_SET_VIDEO_MODE:
                url = CameraCommand.commandSetVideoModeUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_SET_DATE_CAPTION:
                url = CameraCommand.commandSetDateCaptionUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_SET_SPEAKER_SOUND_RECORDING:
                url = CameraCommand.commandSetSpeakerSoundRecordingUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_SET_AUTO_CAM_SLEEP:
                url = CameraCommand.commandSetAutoCamSleepUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_SET_LOOPING_VIDEO:
                url = CameraCommand.commandSetLoopingVideoUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_FORMAT_SD_CARD:
                url = CameraCommand.commandFormatSDCardUrl();
                break;
            case  REQUEST_TYPE_SET_PHOTO_RESOLUTION:
                url = CameraCommand.commandSetimageresolutionUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_EV:
                // EV is the one setter that sends only intArg1 and no strArg1.
                url = CameraCommand.commandSetEVUrl(intArg1);
                break;
            case  REQUEST_TYPE_SET_VIDEO_RESOLUTION:
                url = CameraCommand.commandSetmovieresolutionUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SETTINGS:
                url = CameraCommand.commandGetMenuSettingsValuesUrl();
                break;
            case REQUEST_TYPE_BASIC_INFORMATION:
                url = CameraCommand.commandGetBasicInformationUrl();
                break;
            case REQUEST_TYPE_CAMERA_BATTERY_LEVEL:
                url = CameraCommand.commandGetCameraBatteryLevelUrl();
                break;

            case REQUEST_TYPE_SET_MOTION_DETECTION:
                url = CameraCommand.commandSetmotiondetectionUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_SET_FLICKER_FREQUENCY:
                url = CameraCommand.commandSetflickerfrequencyUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_SET_AWB:
                url = CameraCommand.commandSetAWBUrl(intArg1,strArg1);
                break;
            case REQUEST_TYPE_SET_DELETE_FILES:
                // Bulk delete sends only intArg1, while the single-file delete below sends only
                // strArg1.
                url = CameraCommand.commandSetdeletefilesUrl(intArg1);
                break;
            case REQUEST_TYPE_SET_DELETE_SINGLE_FILE:
                url = CameraCommand.commandSetdeletesinglefileUrl(strArg1);
                break;
            case REQUEST_TYPE_PLAY_FILE:
                url = CameraCommand.commandPlayfilestreamingUrl(strArg1);
                break;
            case REQUEST_TYPE_FIND_ME:
                url = CameraCommand.commandFindCameraUrl();
                break;
            case REQUEST_TYPE_SET_TIMELAPSE_INTERVAL:
                url = CameraCommand.commandSetTimelapseIntervalUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_VIDEO_MICROPHONE_GAIN:
                url = CameraCommand.commandSetVideoMicrophoneGainUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_VIDEO_QUALITY:
                url = CameraCommand.commandSetVideoQualityUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_DATE_FORMAT:
                url = CameraCommand.commandSetDateFormatUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_WHITE_BALANCE:
                url = CameraCommand.commandSetWhiteBalanceUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_CONTRAST_LEVEL:
                url = CameraCommand.commandSetContrastLevelUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_SATURATION_LEVEL:
                url = CameraCommand.commandSetSaturationLevelUrl(intArg1,strArg1);
                break;
            case  REQUEST_TYPE_SET_SHARPNESS_LEVEL:
                url = CameraCommand.commandSetSharpnessLevelUrl(intArg1,strArg1);
                break;

        }

        // A null URL returns null at once, whether the code had no case or the builder itself gave
        // null.
        if (url!=null) {
            // Runs on the worker thread. Whatever text sendRequest returns becomes the argument of
            // onPostExecute.
            return CameraCommand.sendRequest(url);
        }
        else
            return null;
    }
    @Override
    protected void onPostExecute(String jsonObject) {
        // Without an activity the reply is dropped. With one, a null reply is still delivered, so
        // triggerHandler has to expect null.
        if (activity != null) {
            // Passing type lets one handler route each reply, for example code 10 for the battery
            // level versus code 9 for basic information. It runs on the UI thread, so the handler
            // may update views directly.
            activity.triggerHandler(type, jsonObject);
        }


        // Called after the activity handler, so the base-class step runs last.
        super.onPostExecute(jsonObject);
    }



}
