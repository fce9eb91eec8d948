/*
 * Shows the camera's settings list by reusing the Wi-Fi settings layout, with its title replaced
 * and its apply row hidden, and draws the rows from data.settings through
 * SenaCameraArrayAdapterSettings. newInstance keeps one shared instance, so modeBack keeps its
 * value between showings. onStart works out where back should lead and asks the camera for fresh
 * values behind a progress dialog. onResume, and camera events 10006 and 10008 arriving through
 * applyCameraChange, redraw the list through updateFragment. updateFragment leaves this screen
 * instead while statusCamera is 1.
 */
package com.cyteno.intercomcamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.intercomcamera.adapter.SenaCameraArrayAdapterSettings;
import com.cyteno.intercomcamera.comm.AsyncTaskRequest;
import com.cyteno.intercomcamera.data.SenaCameraData;

/**
 * The camera settings screen (mode 7): data.settings in a list, the twin of FragmentWifiSettings.
 */
public class FragmentCameraSettings extends Fragment {

	LinearLayout linearLayout;
	ListView lvSettings;
	/** The mode the back button returns to; Wi-Fi settings, opened from here, is not one. */
	int modeBack = 1;

	/**
	 * One object for the app's life; MainActivity relies on getting the same object back when it
	 * decides to detach and attach rather than replace.
	 */
	private static FragmentCameraSettings ourInstance = null;

	public static FragmentCameraSettings newInstance() {
		if (ourInstance == null) {
			ourInstance = new FragmentCameraSettings();
		}
		return ourInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity mainActivity = (MainActivity) getActivity();
		// Inflated from the Wi-Fi settings layout, so the following lines adjust it: the title is
		// swapped and the apply row is hidden.
		linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_main_wifi_settings, container, false);
		((TextView) linearLayout.findViewById(R.id.tv_wifi_settings_title)).setText(R.string.title_camera_settings);
		// INVISIBLE rather than GONE, so the row still takes its space and the layout keeps the
		// Wi-Fi screen's shape.
		linearLayout.findViewById(R.id.ll_wifi_settings_apply).setVisibility(View.INVISIBLE);

		lvSettings = (ListView) linearLayout.findViewById(R.id.lv_wifi_settings);
		// The adapter gets the data.settings list itself. notifyDataSetChanged in updateFragment
		// therefore shows values that were changed in that list in place.
		SenaCameraArrayAdapterSettings arrayAdapterSettings = new SenaCameraArrayAdapterSettings(mainActivity, R.layout.row_settings, mainActivity.data.settings);
		arrayAdapterSettings.setData(mainActivity.data);
		lvSettings.setAdapter(arrayAdapterSettings);

		linearLayout.findViewById(R.id.ll_wifi_settings_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				// Taps are ignored while a progress dialog shows, for example during the settings
				// read started in onStart.
				if (mainActivity.actionEnabled() == false) {
					return;
				}
				mainActivity.navigationDrawerFragment.selectItem(modeBack);
			}
		});
		return linearLayout;
	}

	public void applyCameraChange(int statusChange) {
		// Only these two events redraw the list; this screen ignores every other code.
		if (statusChange == 10006 || statusChange == 10008) {
			updateFragment();
		}
	}

	/** Reads the camera's settings (AIT) or status (Ambarella) each time the screen shows. */
	@Override
	public void onStart() {
		super.onStart();
		MainActivity mainActivity = (MainActivity) getActivity();
		// Modes 8 (Wi-Fi settings) and 7 (this screen) are skipped, so returning from Wi-Fi
		// settings keeps the earlier target. For example, 1 → 7 sets modeBack to 1; 7 → 8 → 7 then
		// gives modePrevious 8, which is skipped, and modeBack stays 1.
		if (mainActivity.modePrevious != 8 && mainActivity.modePrevious != 7) modeBack = mainActivity.modePrevious;
		mainActivity.data.isWifiSettings = false;
		// Until the answer hides this dialog, actionEnabled is false, so the back button does
		// nothing.
		mainActivity.showProgressBar(2, mainActivity.getResources().getString(R.string.progress_bar_description_reading_data));

		if (mainActivity.data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
			AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
			asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_SETTINGS);
			asyncTaskRequest.execute();
		} else {
			// On the Ambarella path, ambaCommand hides the dialog when the recording time arrives
			// and, with mode 7 shown, passes event 10006, which redraws the list.
			mainActivity.ambaGetRecordTime();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateFragment();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		linearLayout = null;
		lvSettings = null;
	}

	/** Leaves for the previous screen while the camera records. */
	public void updateFragment() {
		MainActivity mainActivity = (MainActivity) getActivity();
		// Covers late calls, such as a camera answer that arrives after the fragment lost its
		// activity or after onDestroyView cleared lvSettings.
		if (mainActivity == null || lvSettings == null) return;
		if (mainActivity.statusCamera == 1) {
			// Goes to modePrevious, not to modeBack, so the target can be the Wi-Fi settings
			// screen.
			mainActivity.navigationDrawerFragment.selectItem(mainActivity.modePrevious);
			return;
		}
		((SenaCameraArrayAdapterSettings) lvSettings.getAdapter()).notifyDataSetChanged();
	}
}
