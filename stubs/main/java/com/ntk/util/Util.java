/*
 * Stand-in for the camera maker's com.ntk.util.Util, which no registry serves: only
 * getDeciceIP, the camera's address, which is the Wi-Fi gateway while the phone is joined to the
 * camera's access point.
 */
package com.ntk.util;

import android.app.ActivityThread;
import android.content.Context;
import android.net.wifi.WifiManager;

public class Util {
    public static String getDeciceIP() {
        WifiManager wifiManager = (WifiManager) ActivityThread.currentApplication().getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiManager.getDhcpInfo().gateway;
        return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
    }
}
