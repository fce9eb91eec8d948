/*
 * Shows the camera models as a single-choice list on the tiled background, with the saved choice
 * checked. A tapped row's position goes to MainActivity.connectCamera, which stores it as
 * cameraIndexSelected and starts connecting. getBgPolygon is also used by the connected dashboard.
 */
package com.cyteno.intercomcamera;

import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The dashboard without a camera: the user picks the camera model, which starts the connection.
 */
public class FragmentDashboardNotConnected extends Fragment {

	/** The background pattern of the app's screens, tiled. */
	public static BitmapDrawable getBgPolygon(int resourceId, MainActivity activity) {
		// Decodes the resource again on every call, so each screen gets its own bitmap and
		// drawable.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), resourceId));
		// REPEAT on both axes tiles the image across the view instead of stretching one copy.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return bitmapDrawable;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity activity = (MainActivity) getActivity();
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_dashboard_not_connected, container, false);
		linearLayout.setBackground(getBgPolygon(R.drawable.bg_polygon, activity));

		ListView lvModels = (ListView) linearLayout.findViewById(R.id.lv_dashboard_camera_models);
		lvModels.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.camera_models)));
		lvModels.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Only an index of 0 or more is checked; a negative saved index, as after a first launch,
		// leaves every row unchecked.
		if (activity.data.cameraIndexSelected > -1) lvModels.setItemChecked(activity.data.cameraIndexSelected, true);
		lvModels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is the index into camera_models and becomes
				// cameraIndexSelected. Taps are dropped while a progress dialog, such as an
				// ongoing connection, is showing.
				if (activity.actionEnabled()) activity.connectCamera(position);
			}
		});
		return linearLayout;
	}
}
