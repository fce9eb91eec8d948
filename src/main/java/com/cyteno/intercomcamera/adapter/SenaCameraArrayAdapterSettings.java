/*
 * Draws each settings row from its SenaCameraSetting and sends row taps to the matching action.
 * getView inflates a fresh row on every call, splits the width between name and value, and returns
 * early for gap and title rows. It then fills in the value widget by viewType and attaches a click
 * handler. The click handler acts only when actions are enabled, and each branch uses the
 * enablement computed while drawing. Text values are checked and stored through
 * openTextValueDialog. The SD card format is confirmed in openCheckFormatSDCard and then sent
 * either as an HTTP request or through the activity, depending on camera type.
 */
package com.cyteno.intercomcamera.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyteno.intercomcamera.FragmentWifiSettings;
import com.cyteno.intercomcamera.MainActivity;
import com.cyteno.intercomcamera.R;
import com.cyteno.intercomcamera.comm.AsyncTaskRequest;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraSetting;
import com.cyteno.intercomcamera.data.SenaCameraSettingReferenceValue;

import java.util.ArrayList;

/**
 * Draws each settings row by its fields: an empty name is a gap, a row without id a title;
 * viewType 1 an on/off switch, 3 a list value, 6 a text value, 150 the way to Wi-Fi settings and
 * 151 a fixed text or, for id 10, the SD card format.
 */
public class SenaCameraArrayAdapterSettings extends ArrayAdapter<SenaCameraSetting> {
	MainActivity activity;
	int layout;
	SenaCameraData data;

	public SenaCameraArrayAdapterSettings(MainActivity activity, int layout, ArrayList<SenaCameraSetting> settings) {
		super(activity, layout, settings);
		this.activity = activity;
		this.layout = layout;
	}

	public void setData(SenaCameraData data) {
		this.data = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so no listener or visibility state can carry over from
		// another row. The price is one inflation per call.
		View view = LayoutInflater.from(activity).inflate(layout, parent, false);
		final SenaCameraSetting setting = getItem(position);
		TextView tvName = (TextView) view.findViewById(R.id.tv_row_settings_name);
		TextView tvValue = (TextView) view.findViewById(R.id.tv_row_settings_value);
		Switch swValue = (Switch) view.findViewById(R.id.sw_row_settings);
		// The switch starts hidden, and only viewType 1 shows it again.
		swValue.setVisibility(View.GONE);

		// viewWidthMain splits 100 weight units between name and value, for example 60 gives the
		// name 60 and the value 40.
		tvName.setText(setting.name);
		((LinearLayout.LayoutParams) tvName.getLayoutParams()).weight = setting.viewWidthMain;
		((LinearLayout.LayoutParams) tvValue.getLayoutParams()).weight = 100 - setting.viewWidthMain;
		// A row with id 0 is a bold title even when it has a name. A row with an empty or null
		// name but a non-zero id is a gap, and its minimum height drops to 0.
		if (setting.name == null || setting.name.length() == 0 || setting.id == 0) {
			if (setting.id == 0) tvName.setTypeface(null, Typeface.BOLD);
			view.setMinimumHeight(setting.id == 0 ? view.getMinimumHeight() : 0);
			return view;
		}

		// Enablement is computed once here. The alpha, the switch and the click handler all use
		// this captured value, so a change only shows after the row is redrawn.
		final boolean enabled = setting.checkEnabled(activity);
		view.setAlpha(enabled ? 1.0f : 0.4f);
		switch (setting.viewType) {
			case 1:
				swValue.setVisibility(View.VISIBLE);
				// An intCurrentValue of 1 means on. Any other value shows the switch off.
				swValue.setChecked(setting.intCurrentValue == 1);
				swValue.setEnabled(enabled);
				// The listener is attached after setChecked, so setting the initial state does not
				// send a change.
				swValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Sends changeSetting once for each reference value whose intValue equals
						// 1 when checked or 0 when unchecked. If none matches, nothing is sent.
						for (SenaCameraSettingReferenceValue referenceValue : setting.referenceValues) {
							if (referenceValue.intValue == (isChecked ? 1 : 0)) activity.changeSetting(setting, referenceValue.intValue, referenceValue.stringValue);
						}
					}
				});
				break;
			case 3:
				tvValue.setText(setting.getReferenceValueStringWithIntValue());
				break;
			case 6:
				tvValue.setText(setting.stringCurrentValue);
				break;
			case 151:
				// Fixed-text rows show the setting's default value, not a current value.
				tvValue.setText(setting.stringDefaultValue);
				break;
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!activity.actionEnabled()) return;
				// A disabled row explains its constraint instead of opening an editor.
				if (!enabled) {
					activity.openMessageDialog(setting.getConstraintMessage(activity));
				} else if (setting.viewType == 3) {
					// openIntValueDialog takes no argument, so the row's position must be stored
					// in data.settingIndexSelected before the dialog is opened.
					data.settingIndexSelected = position;
					activity.openIntValueDialog();
				} else if (setting.viewType == 6) {
					openTextValueDialog(setting);
				} else if (setting.viewType == 150) {
					activity.navigationDrawerFragment.selectItem(8);
				} else if (setting.viewType == 151 && setting.id == 10) {
					openCheckFormatSDCard();
				}
			}
		});
		return view;
	}

	/** Takes the text only when it matches the row's regularExpression. */
	void openTextValueDialog(final SenaCameraSetting setting) {
		final EditText editText = new EditText(activity);
		editText.setText(setting.stringCurrentValue);
		new AlertDialog.Builder(activity).setTitle(setting.name).setMessage(setting.description).setView(editText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = editText.getText().toString();
						// A null regularExpression accepts any text. String.matches has to match
						// the whole text, not just part of it.
						if (setting.regularExpression != null && !text.matches(setting.regularExpression)) {
							activity.openMessageDialog(setting.regularExpressionMessage);
							return;
						}
						// The value is only stored on the setting object here, and the Wi-Fi
						// settings fragment is redrawn to show it.
						setting.stringCurrentValue = text;
						FragmentWifiSettings.newInstance().updateFragment();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	void openCheckFormatSDCard() {
		// The dialog cannot be dismissed by tapping outside it, so it closes only through yes or
		// no.
		new AlertDialog.Builder(activity).setMessage(R.string.dialog_message_format_sd_card).setCancelable(false)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress bar is shown before the format request is started, on
						// either path.
						activity.showProgressBar(2, activity.getString(R.string.progress_bar_description_writing_data));
						// AIT cameras format through the HTTP command sent by AsyncTaskRequest.
						// Any other camera type goes through activity.ambaFormatSDCard().
						if (data.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
							AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
							asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_FORMAT_SD_CARD);
							asyncTaskRequest.execute();
						} else {
							activity.ambaFormatSDCard();
						}
					}
				})
				.setNegativeButton(R.string.dialog_no, null).show();
	}
}
