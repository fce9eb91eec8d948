/*
 * Stand-in for the camera maker's com.ntk.util.Util, which no registry serves: only
 * getDeciceIP, the camera's address, which is the Wi-Fi gateway while the phone is joined to the
 * camera's access point.
 */
package com.ntk.util;

import android.app.ActivityThread;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class Util {
    public static String getDeciceIP() {
        WifiManager wifiManager = (WifiManager) ActivityThread.currentApplication().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
    }
}
