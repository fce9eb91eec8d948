/*
 * Runs one camera query or command on a background thread, picked by an integer type code. A
 * caller sets the code with setType and, for the three setter codes, a value in intArg1, then
 * executes the task. doInBackground switches on the code, calls the matching static ServiceNova
 * method and returns its string. Any code without a case, including the default 0, yields null.
 * onPostExecute passes the string only to the base class, so nothing here forwards it to the
 * activity.
 */
package com.cyteno.intercomcamera.comm;

import android.os.AsyncTask;

import com.cyteno.intercomcamera.MainActivity;
import com.cyteno.intercomcamera.service.ServiceNova;

public class AsycTaskNova extends AsyncTask <String, Integer, String > {
    /**
     * Codes below 100 read state from the camera and codes from 101 up change it. The numbers
     * match the same-named constants in AsyncTaskRequest. Only 132 to 136 exist in this class
     * alone, and only eleven codes have a case in doInBackground.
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
    public static final int REQUEST_SET_NOVA_SETTINGS = 132;

    public static final int REQUEST_RECORD_START = 133;
    public static final int REQUEST_RECORD_STOP = 134;
    public static final int REQUEST_TYPE_SET_CAPTURE_SIZE = 135;
    public static final int REQUEST_TYPE_SET_EXPOSURE = 136;
    public String strArg1;
    /**
     * Value for REQUEST_TYPE_SET_EV, REQUEST_TYPE_SET_CAPTURE_SIZE and
     * REQUEST_TYPE_SET_VIDEO_QUALITY. It must be set before execute, because doInBackground reads
     * it on the worker thread.
     */
    public int intArg1;

    /**
     * Static, so every task of this class shares one activity, and each setMainActivity call
     * replaces it for all of them.
     */
    static MainActivity activity;
    /**
     * Defaults to 0, which matches no case, so a task run without setType returns null.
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
    protected String doInBackground(String ... params) {
        // Stays null when the switch finds no matching case.
        String res = null;

        switch (type) {
            case REQUEST_TYPE_WIFI_INFO:
                res = ServiceNova.getWifiInfo();
                break;
            case REQUEST_TYPE_CAMERA_STATUS:
                res = ServiceNova.getCameraModToText();
                break;
            case REQUEST_TYPE_BASIC_INFORMATION:
                res = ServiceNova.getFWVersion();
                break;
            case REQUEST_TYPE_CAMERA_BATTERY_LEVEL:
                res = ServiceNova.getBatteryStatus();
                break;
            case REQUEST_TYPE_SETTINGS:
                res = ServiceNova.getDeviceStatus();
                break;
            case REQUEST_TYPE_RECORD_STATUS:
                res = ServiceNova.getRecTime();
                break;

            case REQUEST_SET_NOVA_SETTINGS:
                res = ServiceNova.getMenuItemList();
                break;
            case REQUEST_RECORD_START:
                // Passes "1" to start recording; REQUEST_RECORD_STOP below passes "0" to stop.
                res = ServiceNova.recordControl("1");
                break;
            case REQUEST_RECORD_STOP:
                res = ServiceNova.recordControl("0");
                break;
            case REQUEST_TYPE_SET_EV:
                // String concatenation turns the int into decimal text, so intArg1 = -2 is sent as
                // "-2".
                res = ServiceNova.setEV("" + intArg1);
                break;

            case REQUEST_TYPE_SET_CAPTURE_SIZE:
                res = ServiceNova.setCaptureSize("" + intArg1);
                break;

            case REQUEST_TYPE_SET_VIDEO_QUALITY:
                // Unlike the EV and capture-size cases, this passes intArg1 as an int, not as
                // text.
                res = ServiceNova.setVideoQuality(intArg1);
                break;

        }
        return res;
    }
    @Override
    protected void onPostExecute(String jsonObject) {
        // The result goes no further than the base class.
        super.onPostExecute(jsonObject);
    }



}
