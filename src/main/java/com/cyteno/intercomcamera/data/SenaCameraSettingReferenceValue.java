package com.cyteno.intercomcamera.data;

/**
 * One choice of a setting row: the number and text the camera uses, and the name shown.
 */
public class SenaCameraSettingReferenceValue {
	public int intValue = 0;
	public String stringValue = null;
	public String name = null;
}
