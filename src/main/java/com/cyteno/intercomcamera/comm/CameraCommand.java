/*
 * Builds the AIT camera's HTTP command URLs and sends them. getCameraIp takes the phone's DHCP
 * gateway as the camera address. command turns an action, a property and an optional value into a
 * Config.cgi query on that address, and each named method fixes those three parts for one command.
 * sendRequest performs a GET on such a URL and returns the body as text, or null on any failure.
 * getCameraIp reads AsyncTaskRequest.activity, so that field must be set before any URL is built.
 */
package com.cyteno.intercomcamera.comm;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * URLs of the AIT camera's HTTP commands. Each is http:// on the camera address with the command
 * as action, property and value in the query; the camera answers with lines of key=value.
 */
public class CameraCommand {
    /**
     * Timeouts are in milliseconds: 5 s to connect and 10 s to wait for data.
     */
    public static final int URL_CONNECTION_CONNECT_TIMEOUT = 5000;
    public static final int URL_CONNECTION_READ_TIMEOUT = 10000;

    /** The Wi-Fi gateway, which is the camera while the phone is joined to its access point. */
    public static String getCameraIp() {
        WifiManager wifiManager = (WifiManager) AsyncTaskRequest.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager gives 0, and so does a phone without a DHCP gateway. Either way
        // the method returns null.
        int gateway = wifiManager == null ? 0 : wifiManager.getDhcpInfo().gateway;
        // formatIpAddress turns the integer gateway into a dotted IPv4 string.
        return gateway == 0 ? null : Formatter.formatIpAddress(gateway);
    }

    static URL command(String action, String property, String value) {
        try {
            return new URL("http://" + getCameraIp() + "/cgi-bin/Config.cgi?action=" + action + "&property=" + property
                    + (value == null ? "" : "&value=" + URLEncoder.encode(value, "UTF-8")));
        } catch (Exception e) {
            // Any failure while building the URL, such as a malformed address or an encoding
            // error, gives null instead of an exception.
            return null;
        }
    }

    public static URL commandWifiInfoUrl() { return command("get", "Net.WIFI_AP", null); }
    public static URL commandCameraStatusUrl() { return command("get", "Camera.Status", null); }
    public static URL commandRecordStatusUrl() { return command("get", "Camera.Record", null); }
    public static URL commandCameraGetcamidUrl() { return command("get", "Camera.CamId", null); }
    public static URL commandTimeStampUrl() { return command("get", "Camera.TimeStamp", null); }
    /**
     * SSID and key are joined with a comma before encoding, so the comma reaches the camera as
     * %2C, as would any comma inside the SSID or key.
     */
    public static URL commandUpdateUrl(String ssid, String key) { return command("set", "Net.WIFI_AP", ssid + "," + key); }
    public static URL commandReactivateUrl() { return command("set", "Net.Dev", "reset"); }
    public static URL commandQueryAV1Url() { return command("get", "Camera.Preview.AV1", null); }
    public static URL commandQueryCameraPreviewProperty() { return command("get", "Camera.Preview", null); }
    public static URL commandCameraSnapshotUrl() { return command("set", "Video", "capture"); }
    public static URL commandCameraRecordUrl() { return command("set", "Video", "record"); }
    public static URL commandCameraSwitchtoFrontUrl() { return command("set", "Camera.Sensor", "front"); }
    public static URL commandCameraSwitchtoRearUrl() { return command("set", "Camera.Sensor", "rear"); }
    /**
     * Sends the phone's current time as whole seconds since the Unix epoch.
     */
    public static URL commandCameraTimeSettingsUrl() { return command("set", "TimeSettings", String.valueOf(System.currentTimeMillis() / 1000)); }
    /**
     * from is sent as the value of the DCIM directory listing, as a decimal string.
     */
    public static URL commandGetMediaList(int from) { return command("dir", "DCIM", String.valueOf(from)); }
    public static URL commandSetVideoModeUrl(int intValue, String value) { return command("set", "VideoMode", value); }
    public static URL commandSetDateCaptionUrl(int intValue, String value) { return command("set", "DateCaption", value); }
    public static URL commandSetSpeakerSoundRecordingUrl(int intValue, String value) { return command("set", "SpeakerSound", value); }
    public static URL commandSetAutoCamSleepUrl(int intValue, String value) { return command("set", "AutoSleep", value); }
    public static URL commandSetLoopingVideoUrl(int intValue, String value) { return command("set", "LoopingVideo", value); }
    public static URL commandFormatSDCardUrl() { return command("set", "SD0", "format"); }
    public static URL commandSetimageresolutionUrl(int intValue, String value) { return command("set", "ImageRes", value); }
    /**
     * EV goes out as a signed decimal, for example -1 is sent as "-1".
     */
    public static URL commandSetEVUrl(int value) { return command("set", "EV", String.valueOf(value)); }
    public static URL commandSetmovieresolutionUrl(int intValue, String value) { return command("set", "VideoRes", value); }
    public static URL commandGetMenuSettingsValuesUrl() { return command("get", "Camera.Menu", null); }
    public static URL commandGetBasicInformationUrl() { return command("get", "Camera.BasicInfo", null); }
    public static URL commandGetCameraBatteryLevelUrl() { return command("get", "Camera.Battery", null); }
    public static URL commandSetmotiondetectionUrl(int intValue, String value) { return command("set", "MotionDetection", value); }
    public static URL commandSetflickerfrequencyUrl(int intValue, String value) { return command("set", "Flicker", value); }
    public static URL commandSetAWBUrl(int intValue, String value) { return command("set", "AWB", value); }
    public static URL commandSetdeletefilesUrl(int count) { return command("del", "DCIM", String.valueOf(count)); }
    /**
     * The whole file name is encoded, so slashes in a path are sent as %2F.
     */
    public static URL commandSetdeletesinglefileUrl(String name) { return command("del", "File", name); }
    public static URL commandPlayfilestreamingUrl(String name) { return command("play", "File", name); }
    public static URL commandFindCameraUrl() { return command("set", "FindMe", "1"); }
    public static URL commandSetTimelapseIntervalUrl(int intValue, String value) { return command("set", "TimelapseInterval", value); }
    public static URL commandSetVideoMicrophoneGainUrl(int intValue, String value) { return command("set", "MicGain", value); }
    public static URL commandSetVideoQualityUrl(int intValue, String value) { return command("set", "VideoQuality", value); }
    public static URL commandSetDateFormatUrl(int intValue, String value) { return command("set", "DateFormat", value); }
    public static URL commandSetWhiteBalanceUrl(int intValue, String value) { return command("set", "WhiteBalance", value); }
    public static URL commandSetContrastLevelUrl(int intValue, String value) { return command("set", "Contrast", value); }
    public static URL commandSetSaturationLevelUrl(int intValue, String value) { return command("set", "Saturation", value); }
    public static URL commandSetSharpnessLevelUrl(int intValue, String value) { return command("set", "Sharpness", value); }

    /** The answer's text, or null when the camera does not answer. */
    public static String sendRequest(URL url) {
        // The connection is declared outside the try so that the finally block can disconnect it
        // on every path.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(URL_CONNECTION_CONNECT_TIMEOUT);
            connection.setReadTimeout(URL_CONNECTION_READ_TIMEOUT);
            // getInputStream throws for an HTTP error status, so an error answer also ends in the
            // null return.
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int read; (read = inputStream.read(buffer)) != -1; ) outputStream.write(buffer, 0, read);
            inputStream.close();
            // The body is decoded as UTF-8 no matter what charset the camera declares.
            return outputStream.toString("UTF-8");
        } catch (Exception e) {
            // Timeouts, I/O errors and a null url (which throws when it is dereferenced) all give
            // null here.
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
