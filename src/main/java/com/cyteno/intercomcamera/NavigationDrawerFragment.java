package com.cyteno.intercomcamera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Drawer whose buttons select app sections by position and report each change, with the old
 * position, to the hosting activity.
 */
public class NavigationDrawerFragment extends Fragment {

	/** Remember the position of the selected item. */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/** Preference key for whether the user has learned the drawer. */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/** A pointer to the current callbacks instance (the Activity). */
	private NavigationDrawerCallbacks callbacks;

	/** Position of the currently selected item. */
	private int currentSelectedPosition = 0;

	/** buttons */
	private Button btDashboard;
	private Button btStoredMedia;
	private Button btGuide;
	private Button btAbout;

	/** from DrawerLayout */
	private DrawerLayout drawerLayout;
	private View fragmentContainerView;

	private LinearLayout linearLayout;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onAttach has already run, so the activity is notified of position 0. Nothing is
		// highlighted because position 0 has no button, and the drawer is not closed because setUp
		// has not run yet.
		super.onCreate(savedInstanceState);

		// initial item to be selected
		currentSelectedPosition = 0;

		// select initial item
		selectItem(currentSelectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// this fragment does not add actions to the action bar
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate container and retrieve buttons
		linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		btDashboard = (Button) linearLayout.findViewById(R.id.bt_drawer_dashboard);
		btDashboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(1);
			}
		});

		btStoredMedia = (Button) linearLayout.findViewById(R.id.bt_drawer_stored_media);
		btStoredMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(2);
			}
		});

		btGuide = (Button) linearLayout.findViewById(R.id.bt_drawer_guide);
		btGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(3);
			}
		});

		btAbout = (Button) linearLayout.findViewById(R.id.bt_drawer_about);
		btAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(6);
			}
		});
		return linearLayout;
	}

	public void openDrawer() {
		// Requires setUp to have run first, because drawerLayout and fragmentContainerView are
		// only assigned there.
		drawerLayout.openDrawer(fragmentContainerView);
	}

	public boolean isDrawerOpen() {
		// Returns false before setUp, when no drawer layout is set.
		return (drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView));
	}

	/** Users of this fragment must call this method to set up the navigation drawer interactions. */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// fragmentId must refer to a view in the activity layout; that view is what gets opened
		// and closed as the drawer.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// enable the home button in the action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// open drawer
		openDrawer();
	}

	/**
	 * Only positions 1, 2 and 6 map to buttons. Any other position returns null, and selectItem
	 * then leaves highlight states untouched.
	 */
	private Button getButton(int position) {

		Button button = null;

		switch(position) {

		case 1:
			button = btDashboard;
			break;

			case 2:
				button = btStoredMedia;
			break;

		case 6:
			button = btAbout;
			break;
		}

		return button;
	}

	public void setDrawerLock(boolean bOpen) {
		int drawerLockMode = bOpen ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
		drawerLayout.setDrawerLockMode(drawerLockMode);
	}

	/**
	 * The first selection of position 1 marks the app as launched and saves preferences, only
	 * once. The chosen button is disabled so it can't be pressed again, and the previous one is
	 * re-enabled.
	 */
	public void selectItem(int position) {

		// learned drawer
		if (position == 1) {
			MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity.appLaunched == false) {
				mainActivity.appLaunched = true;
				mainActivity.savePreferences();
			}
		}

		// prev selection
		int oldSelectedPosition = currentSelectedPosition;

		// retrieve current selected position
		currentSelectedPosition = position;

		Button button;

		// unselect old button
		button = getButton(oldSelectedPosition);
		if (button != null) {
			button.setSelected(false);
			button.setEnabled(true);
		}

		// select current button
		button = getButton(currentSelectedPosition);
		if (button != null) {
			button.setSelected(true);
			button.setEnabled(false);
		}

		// close drawer
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}

		// let main activity know
		if (callbacks != null) {
			// Fires even when the position is unchanged, so the activity must handle reselecting
			// the same item.
			callbacks.onNavigationDrawerItemSelected(position, oldSelectedPosition);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement NavigationDrawerCallbacks; otherwise attaching
			// fails with this clearer message.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selections made after detaching do not reach a stale activity.
		callbacks = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	  Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {

		/**
		  Called when an item in the navigation drawer is selected.
		 * @param position
	     * @param oldPos 
		 */
		void onNavigationDrawerItemSelected(int position, int oldPos);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open, the action bar is hidden.
		if (drawerLayout != null && isDrawerOpen()) {
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the action bar while the drawer is open.
	 */
	private void showGlobalContextActionBar() {
		ActionBar ab = getActionBar();
		ab.hide();
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}
}
