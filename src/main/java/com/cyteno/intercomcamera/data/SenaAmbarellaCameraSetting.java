/*
 * Wraps one key, value and option list that an Ambarella camera reports, and maps it onto the
 * app's numbered settings rows. A key found in KEYS takes the row id and display name at the same
 * position in IDS and NAMES, so those three arrays must stay aligned. Any other key keeps its raw
 * key as its name and gets an id from its place in the owner's ambarellaCameraSettings list.
 * getOptionsName turns the raw option strings into display text.
 */
package com.cyteno.intercomcamera.data;

import android.content.res.Resources;

import com.cyteno.intercomcamera.MainActivity;
import com.cyteno.intercomcamera.R;

import java.util.ArrayList;

/**
 * One setting as an Ambarella camera reports it: its key, its value and the values it offers.
 */
public class SenaAmbarellaCameraSetting {
	/** Keys the app knows, with the row ids and names the AIT rows of the same setting have. */
	static final String[] KEYS = {"video_mode", "video_resolution", "date_caption", "speaker_sound", "auto_cam_sleep", "timelapse_interval", "mic_gain"};
	/**
	 * Parallel to KEYS by position, so "mic_gain" at index 6 gets row id 13.
	 */
	static final int[] IDS = {4, 5, 6, 7, 8, 12, 13};
	static final int[] NAMES = {R.string.video_mode, R.string.video_resolution, R.string.date_caption, R.string.speaker_sound_recording,
			R.string.auto_cam_sleep, R.string.timelapse_interval, R.string.video_microphone_gain};
	/**
	 * Parallel to VIDEO_MODE_NAMES: the raw option at position i is shown as the name at position
	 * i.
	 */
	static final int[] VIDEO_MODES = {R.string.ambarella_setting_option_video_mode_normal, R.string.ambarella_setting_option_video_mode_timelapse,
			R.string.ambarella_setting_option_video_mode_loop_record};
	static final int[] VIDEO_MODE_NAMES = {R.string.normal_recording_mode, R.string.timelapse_mode, R.string.loop_recording_mode};

	MainActivity owner;
	public String key;
	public String value;
	ArrayList<String> options;
	/**
	 * Stays -1 until setSettingIndex is called; this class only stores it and returns it.
	 */
	int settingIndex = -1;

	public SenaAmbarellaCameraSetting(MainActivity owner, String key, String value, ArrayList<String> options) {
		this.owner = owner;
		this.key = key;
		this.value = value;
		this.options = options;
	}

	/**
	 * Linear search for the position of key in KEYS, or -1; for example "date_caption" gives 2.
	 */
	int known() {
		for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
		return -1;
	}

	public String getName() {
		return known() < 0 ? key : owner.getString(NAMES[known()]);
	}

	public ArrayList<String> getOptions() {
		return options;
	}

	public ArrayList<String> getOptionsName() {
		Resources resources = owner.getResources();
		ArrayList<String> names = new ArrayList<String>();
		for (String option : options) {
			String name = option;
			// Builds a resource name from the option with spaces turned into underscores, so
			// "1080p 60fps" looks up "ambarella_setting_option_video_resolution_1080p_60fps_name".
			// This is tried for every key, and getIdentifier returns 0 when no such string exists.
			int resolution = resources.getIdentifier("ambarella_setting_option_video_resolution_" + option.replace(' ', '_') + "_name", "string", owner.getPackageName());
			if (resolution != 0) name = resources.getString(resolution);
			else if (key.equals("timelapse_interval")) name = option + resources.getString(R.string.unit_sec);
			// Runs after the resolution and interval choice and overrides it, but only for the
			// video_mode key whose option equals a raw mode string.
			for (int i = 0; i < VIDEO_MODES.length; i++) {
				if (key.equals("video_mode") && option.equals(resources.getString(VIDEO_MODES[i]))) name = resources.getString(VIDEO_MODE_NAMES[i]);
			}
			names.add(name);
		}
		return names;
	}

	/** Other settings get 1000 and up, after their place in the camera's list. */
	public int getSettingId(MainActivity activity) {
		// A key not in KEYS at list position 5 gets 1005. indexOf uses Object.equals, which this
		// class does not override, so it matches this exact object.
		return known() < 0 ? 1000 + activity.ambarellaCameraSettings.indexOf(this) : IDS[known()];
	}

	public boolean isOnOffSwitch(MainActivity activity) {
		// Needs exactly two options, one equal to the on string and one to the off string; a list
		// of on and on fails the off check.
		return options.size() == 2 && options.contains(activity.getString(R.string.ambarella_setting_option_on))
				&& options.contains(activity.getString(R.string.ambarella_setting_option_off));
	}

	public int getSettingIndex() {
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex) {
		this.settingIndex = settingIndex;
	}
}
