/*
 * Shows the camera's Wi-Fi settings in a list and lets the user send changed values back to the
 * camera. The list adapter works on the activity's shared SenaCameraData. onStart flags that data
 * as being in Wi-Fi settings, shows a progress bar and starts a read. updateFragment then
 * refreshes the list and turns the apply control on only when the setting with ID 1 or ID 2
 * differs from its original value. Apply asks for confirmation first, then writes through an
 * AsyncTaskRequest or the activity, depending on camera type.
 */
package com.cyteno.intercomcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.intercomcamera.adapter.SenaCameraArrayAdapterSettings;
import com.cyteno.intercomcamera.comm.AsyncTaskRequest;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraSetting;

public class FragmentWifiSettings extends Fragment {

	LinearLayout linearLayout;
	TextView tvWifiSettingsTitle;
	ListView lvSettings;
	private LinearLayout llBack = null;
	private LinearLayout llApply = null;
	private ImageView ivApply = null;

	// singleton stuff for this fragment
	private static FragmentWifiSettings ourInstance = null;
	/**
	 * Creates the fragment on the first call and returns that same object on every later call, so
	 * all callers share one instance and its view fields.
	 */
	public static FragmentWifiSettings newInstance() {
		if (ourInstance == null) {
			ourInstance = new FragmentWifiSettings();
		}
		return ourInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {

		// inflate layout
		linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_main_wifi_settings, container, false);

		tvWifiSettingsTitle = (TextView) linearLayout.findViewById(R.id.tv_wifi_settings_title);

		// get list view
		lvSettings = (ListView) linearLayout.findViewById(R.id.lv_wifi_settings);

		// get context
		MainActivity mainActivity = (MainActivity) getActivity();

		// retrieve wifi settings
		SenaCameraArrayAdapterSettings arrayAdapterSettings = new SenaCameraArrayAdapterSettings(mainActivity,
				                                                                                 R.layout.row_settings,
				                                                                                 mainActivity.data.wifiSettings);

		// set data
		arrayAdapterSettings.setData(mainActivity.data);

		// list view
		lvSettings.setAdapter(arrayAdapterSettings);

		// assign main ll back
		llBack = (LinearLayout) linearLayout.findViewById(R.id.ll_wifi_settings_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MainActivity mainActivity = (MainActivity) getActivity();
				// Taps are ignored while the activity's actionEnabled() returns false.
				if (mainActivity.actionEnabled() == false) {
					return;
				}
				// getButton has no button for position 7, so selectItem changes no button state
				// here; it closes the drawer and, if callbacks are set, passes 7 and the old
				// position to the activity.
				mainActivity.navigationDrawerFragment.selectItem(7);
			}
		});

		// apply settings
		llApply = (LinearLayout) linearLayout.findViewById(R.id.ll_wifi_settings_apply);
		llApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity.actionEnabled() == false) {
					return;
				}
				openCheckApplyWifiSettings();
			}
		});
		ivApply = (ImageView) linearLayout.findViewById(R.id.iv_wifi_settings_apply);

		// return inflated layout
		return linearLayout;
	}

	public void applyCameraChange(int statusChange) {
		// Only a status change of 10006 refreshes the view; every other value is ignored.
		if (statusChange == 10006) {
			updateFragment();
		}
	}

	public void applyWifiSettings() {

		MainActivity mainActivity = (MainActivity) getActivity();
		SenaCameraData data = mainActivity.data;

		// A lookup that is not found, or that falls outside the settings list, returns before the
		// progress bar is shown, so nothing is written.
		int indexName = data.getSettingIndexWithID(1);
		int indexPass = data.getSettingIndexWithID(2);

		if (indexName <= -1 || indexName >= data.getSettings().size()) return;
		if (indexPass <= -1 || indexPass >= data.getSettings().size()) return;

		mainActivity.showProgressBar(2, mainActivity.getResources().getString(R.string.progress_bar_description_writing_data));

		AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();

		// Both camera types send the same two current values; only the transport differs.
		if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {

			asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_UPDATE_WIFI_INFO);
			asyncTaskRequest.strArg1 = data.getSettings().get(indexName).stringCurrentValue;
			asyncTaskRequest.strArg2 = data.getSettings().get(indexPass).stringCurrentValue;

			// execute task
			asyncTaskRequest.execute();

		} else {

			mainActivity.ambaSetWifiSetting(data.getSettings().get(indexName).stringCurrentValue, data.getSettings().get(indexPass).stringCurrentValue);
		}
	}

	public void openCheckApplyWifiSettings() {

		// main activity reference
		MainActivity ma = (MainActivity) getActivity();

		// build dialog box
		AlertDialog.Builder builder = new AlertDialog.Builder(ma).setMessage(ma.getResources().getString(R.string.dialog_message_apply_wifi_settings));

		// The dialog cannot be dismissed by back or an outside tap, so the user must choose yes or
		// no; only yes calls applyWifiSettings.
		builder.setCancelable(false);
		builder.setPositiveButton(ma.getResources().getString(R.string.dialog_yes),
				                  new DialogInterface.OnClickListener() {
					                  public void onClick(DialogInterface dialog, int id) {
						                  applyWifiSettings();
					                  }
				                  });
		builder.setNegativeButton(ma.getResources().getString(R.string.dialog_no),
				                  new DialogInterface.OnClickListener() {
					                  public void onClick(DialogInterface dialog, int id) {
						                  dialog.cancel();
					                  }
				                  });

		// show dialog box
		AlertDialog alertDialog = builder.create();
		// requestWindowFeature must run before show(), because Android rejects window features
		// once content has been added.
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
	}

	@Override
	public void onStart() {
		// The data is flagged as being in Wi-Fi settings before the read starts.
		super.onStart();

		// scroll to top
		lvSettings.smoothScrollToPosition(0);

		// main activity
		MainActivity mainActivity = (MainActivity) getActivity();

		// going to fragment
		mainActivity.data.isWifiSettings = true;

		// show progress bar
		mainActivity.showProgressBar(2, mainActivity.getResources().getString(R.string.progress_bar_description_reading_data));

		// read data
		if (mainActivity.data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {

			// AIT cameras read a camera status; other camera types ask the activity for the record
			// time instead.
			AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
			asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_CAMERA_STATUS);
			asyncTaskRequest.execute();

		} else {

			mainActivity.ambaGetRecordTime();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, so the list and the apply state follow whatever the data
		// holds by then.
		updateFragment();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// clear widgets
		linearLayout = null;
		// Clears the view references so the shared instance does not keep destroyed views;
		// onCreateView assigns them again.
		tvWifiSettingsTitle = null;
		lvSettings = null;
		llBack = null;
		llApply = null;
		ivApply = null;
	}

	public void updateFragment() {

		// get context
		MainActivity mainActivity = (MainActivity) getActivity();

		// check if not killed
		if (mainActivity == null) return;

		// shortcut for data
		SenaCameraData data = mainActivity.data;

		// if camera started recording
		if (mainActivity.statusCamera == 1) {
			// If statusCamera is 1, the fragment hands navigation back to the previous mode and
			// skips the refresh.
			mainActivity.navigationDrawerFragment.selectItem(mainActivity.modePrevious);
			return;
		}

		// retrieve settings that can be applied
		int indexName = data.getSettingIndexWithID(1);
		int indexPass = data.getSettingIndexWithID(2);

		// The apply state changes only when both settings are found; otherwise it keeps its last
		// value.
		if (indexName > -1 && indexName < data.getSettings().size() &&
			indexPass > -1 && indexPass < data.getSettings().size()) {

			SenaCameraSetting scsName = data.getSettings().get(indexName);
			SenaCameraSetting scsPass = data.getSettings().get(indexPass);

			// enable apply check mark depending if settings changed
			if (scsName.stringOrigValue.equals(scsName.stringCurrentValue) == false ||
					scsPass.stringOrigValue.equals(scsPass.stringCurrentValue) == false) {
				// For example, if the first setting's original value is "A" and its current value
				// is "B", and the second is unchanged, the first comparison fails and apply is
				// enabled.
				llApply.setEnabled(true);
				ivApply.setEnabled(true);
			} else {
				llApply.setEnabled(false);
				ivApply.setEnabled(false);
			}
		}

		// update
		((SenaCameraArrayAdapterSettings) lvSettings.getAdapter()).notifyDataSetChanged();
	}
}
