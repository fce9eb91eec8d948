package com.cyteno.intercomcamera.data;

/**
 * The connected camera's state. sd0Status: 0 ready, 3 file system mismatch, 5 full, other values
 * an error. batteryLevel: 0 to 100, above 100 while charging. wifiChannel: 1 is 2.4 GHz, 2 is 5 GHz.
 */
public class SenaCameraCamera {
	public SenaCameraCameraVersion version = new SenaCameraCameraVersion("0.0");
	public int sd0Status = 0;
	public int batteryLevel = 100;
	public int wifiChannel = 0;
	public boolean checkAmbarellaPiv = false;
}
