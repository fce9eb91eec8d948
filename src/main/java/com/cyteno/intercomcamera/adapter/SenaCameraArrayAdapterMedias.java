/*
 * Builds and wires each cell of a media grid from a list of SenaCameraMedia items. getView reuses
 * a recycled cell when one is given, so every widget state is set on each call: thumbnail or
 * placeholder, running time shown only for videos, and a selection box shown only in select mode.
 * Mode and origin are read from the fragment returned by FragmentMedia.newInstance(), both when
 * drawing and when a tap arrives. A tap toggles the item's selected flag and redraws the fragment
 * in select mode, otherwise openMedia hands the media to another app. A long tap in play mode
 * calls changeMode with the cell's position.
 */
package com.cyteno.intercomcamera.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyteno.intercomcamera.FragmentLivePreview;
import com.cyteno.intercomcamera.FragmentMedia;
import com.cyteno.intercomcamera.MainActivity;
import com.cyteno.intercomcamera.R;
import com.cyteno.intercomcamera.comm.CameraCommand;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraMedia;

import java.util.ArrayList;

/**
 * A cell of the media grid: the thumbnail, a video's running time and, in select mode, whether it
 * is selected. A tap selects in select mode and opens the media in play mode; a long tap enters
 * select mode with that media.
 */
public class SenaCameraArrayAdapterMedias extends ArrayAdapter<SenaCameraMedia> {
	MainActivity activity;
	int layout;
	SenaCameraData data;

	public SenaCameraArrayAdapterMedias(MainActivity activity, int layout, ArrayList<SenaCameraMedia> medias) {
		super(activity, layout, medias);
		this.activity = activity;
		this.layout = layout;
	}

	public void setData(SenaCameraData data) {
		this.data = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view still carries the previous item's image, visibility and check state,
		// which is why each of them is set explicitly below.
		View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(layout, parent, false);
		final SenaCameraMedia media = getItem(position);
		final FragmentMedia fragmentMedia = FragmentMedia.newInstance();

		ImageView ivMedia = (ImageView) view.findViewById(R.id.iv_grid_media);
		// The placeholder is set on purpose so that a reused cell without a bitmap does not keep
		// the previous item's thumbnail.
		if (media.bitmap != null) ivMedia.setImageBitmap(media.bitmap);
		else ivMedia.setImageResource(R.drawable.ic_media_placeholder);

		TextView tvRunningTime = (TextView) view.findViewById(R.id.tv_grid_media_running_time);
		// A cell counts as a video only if the TYPE_PHOTO bit is clear and the running time is
		// above zero, so a clip whose running time is 0.0 shows no label.
		boolean video = (media.type & SenaCameraMedia.TYPE_PHOTO) == 0 && media.runningTime > 0.0f;
		tvRunningTime.setVisibility(video ? View.VISIBLE : View.GONE);
		// Running time is in seconds and is converted to milliseconds, for example 12.5f becomes
		// 12500. The text is set even when the label is hidden.
		tvRunningTime.setText(FragmentLivePreview.getStringUptime((long) (media.runningTime * 1000), -1, -1));

		CheckBox cbSelected = (CheckBox) view.findViewById(R.id.cb_grid_media);
		cbSelected.setVisibility(fragmentMedia.mode == FragmentMedia.MODE_SELECT ? View.VISIBLE : View.GONE);
		cbSelected.setChecked(media.selected);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While actionEnabled() is false, taps do nothing.
				if (!activity.actionEnabled()) return;
				if (fragmentMedia.mode == FragmentMedia.MODE_SELECT) {
					media.selected = !media.selected;
					fragmentMedia.updateFragment();
				} else {
					openMedia(media, fragmentMedia.storedMedia);
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returns false outside play mode so that the long press is not consumed. Select
				// mode is entered only from play mode.
				if (!activity.actionEnabled() || fragmentMedia.mode != FragmentMedia.MODE_PLAY) return false;
				fragmentMedia.changeMode(position);
				return true;
			}
		});
		return view;
	}

	/** Stored media open on their content uri or file, camera media on their url. */
	void openMedia(SenaCameraMedia media, boolean storedMedia) {
		Uri uri;
		if (storedMedia) uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Uri.parse(media.name) : Uri.parse("file://" + media.name);
		else uri = Uri.parse(media.url != null ? media.url : "http://" + CameraCommand.getCameraIp() + media.name);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, media.format == SenaCameraMedia.Format.jpeg ? "image/jpeg" : "video/*");
		// Lets the receiving app read a content uri it would otherwise have no access to.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
}
