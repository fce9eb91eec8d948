/*
 * Builds the dashboard for a connected camera. It shows a tiled background, the selected model's
 * name with the camera's version string, the last saved live-preview bitmap when there is one, and
 * three buttons. BUTTONS and MODES are parallel, so the button at index i opens drawer mode
 * MODES[i]. Every click is ignored while a progress dialog shows.
 */
package com.cyteno.intercomcamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dashboard of the connected camera, with its latest picture and the ways to live preview
 * (10), camera media (11) and camera settings (7).
 */
public class FragmentDashboardConnected extends Fragment {
	static final int[] BUTTONS = {R.id.bt_dashboard_live_preview, R.id.bt_dashboard_media, R.id.bt_dashboard_settings};
	/**
	 * Must keep the same length and order as BUTTONS, because the loop pairs MODES[i] with
	 * BUTTONS[i].
	 */
	static final int[] MODES = {10, 11, 7};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity activity = (MainActivity) getActivity();
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_dashboard_connected, container, false);
		linearLayout.setBackground(FragmentDashboardNotConnected.getBgPolygon(R.drawable.bg_polygon, activity));

		((TextView) linearLayout.findViewById(R.id.tv_dashboard_camera)).setText(getResources().getStringArray(R.array.camera_models)[activity.data.cameraIndexSelected]
				+ "\n" + activity.data.camera.version.getVersionString(true));
		if (activity.data.bitmapLivePreview != null) {
			((ImageView) linearLayout.findViewById(R.id.iv_dashboard_live_preview)).setImageBitmap(activity.data.bitmapLivePreview);
		}
		for (int i = 0; i < BUTTONS.length; i++) {
			// Copied into a final local so each listener keeps its own mode instead of reading the
			// loop counter.
			final int mode = MODES[i];
			linearLayout.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity.actionEnabled()) activity.navigationDrawerFragment.selectItem(mode);
				}
			});
		}
		return linearLayout;
	}
}
