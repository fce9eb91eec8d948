/*
 * Builds a padded TextView in white from the string given to newInstance. The string is kept in
 * the fragment's arguments, so it is available again when the system recreates the fragment.
 */
package com.cyteno.intercomcamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The guide and about screens: their text.
 */
public class FragmentText extends Fragment {
	static final String KEY_TEXT = "text";

	public static FragmentText newInstance(String text) {
		FragmentText fragment = new FragmentText();
		Bundle arguments = new Bundle();
		arguments.putString(KEY_TEXT, text);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView textView = new TextView(getActivity());
		// setPadding takes pixels, while setTextSize(float) is in scaled pixels, so the padding
		// does not scale with screen density.
		textView.setPadding(48, 48, 48, 48);
		textView.setTextSize(18);
		textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_white, null));
		textView.setText(getArguments().getString(KEY_TEXT));
		return textView;
	}
}
