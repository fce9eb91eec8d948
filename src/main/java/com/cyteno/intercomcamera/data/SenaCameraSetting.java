package com.cyteno.intercomcamera.data;

import com.cyteno.intercomcamera.MainActivity;
import com.cyteno.intercomcamera.R;

import java.util.ArrayList;

/**
 * One row of the settings lists. A row without id is a title, an empty name a gap. viewType 1 is
 * an on/off switch, 3 a list of referenceValues, 6 a text value, 150 opens Wi-Fi settings and 151
 * shows stringDefaultValue or, for id 10, formats the SD card. viewWidthMain is the percent of the
 * row's width given to the name.
 */
public class SenaCameraSetting {
	public int id = 0;
	public int type = 0;
	public String name = null;
	public String description = null;
	public int valueType = 0;
	public int viewType = 0;
	public int viewWidthMain = 50;
	public int intDefaultValue = 0;
	public String stringDefaultValue = "";
	public int intCurrentValue = 0;
	public String stringCurrentValue = "";
	public int intOrigValue = 0;
	public String stringOrigValue = "";
	public int valueMin = 0;
	public int valueMax = 0;
	public String regularExpression = null;
	public String regularExpressionMessage = null;
	public int regularExpressionType = 0;
	public ArrayList<SenaCameraSettingReferenceValue> referenceValues = new ArrayList<SenaCameraSettingReferenceValue>();

	/** The intValue of the entry with that stringValue, or -1. */
	public int getReferenceValueIntWithStringValue(String stringValue) {
		for (SenaCameraSettingReferenceValue referenceValue : referenceValues) {
			if (referenceValue.stringValue != null && referenceValue.stringValue.equals(stringValue)) return referenceValue.intValue;
		}
		return -1;
	}

	/** The display name of the entry whose intValue is intCurrentValue, or null. */
	public String getReferenceValueStringWithIntValue() {
		for (SenaCameraSettingReferenceValue referenceValue : referenceValues) {
			if (referenceValue.intValue == intCurrentValue) return referenceValue.name;
		}
		return null;
	}

	/**
	 * The timelapse interval (id 12) only changes while the video mode (id 4) is timelapse; every
	 * other row may change.
	 */
	public boolean checkEnabled(MainActivity activity) {
		if (id != 12) return true;
		int index = activity.data.getSettingIndexWithID(4);
		if (index < 0 || index >= activity.data.settings.size()) return true;
		String videoMode = activity.data.settings.get(index).stringCurrentValue;
		return "TIMELAPSE".equals(videoMode) || activity.getString(R.string.ambarella_setting_option_video_mode_timelapse).equals(videoMode);
	}

	public String getConstraintMessage(MainActivity activity) {
		return checkEnabled(activity) ? null : activity.getString(R.string.setting_constraint_timelapse_only);
	}
}
