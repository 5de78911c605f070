/*
 * Builds the sliding side menu as a list of four localized labels, gives the alerts, settings and
 * about rows an icon picked from the saved theme, and turns taps on those rows into navigation.
 * onActivityCreated opens the shared preferences file into SP, registers this fragment for
 * changes, logs a page view and installs MenuArrayAdapter. The adapter reads SP each time it draws
 * a row, so SP must be set before the list is shown. onListItemClick matches the tapped label
 * against string resources, logs an analytics event and toggles the sliding menu, then starts
 * Main, starts the settings activity or shows an About dialog.
 */
package com.talletra.earthquakealerts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class MenuFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private boolean mSettingsChanged = false;
	/**
	 * Assigned in onActivityCreated and read by MenuArrayAdapter.getView for every row's icon
	 * choice.
	 */
	SharedPreferences SP;
	public static final String SHARED_PREFS_NAME = "earthquakealertssettings";
	String theme;
	private GoogleAnalyticsTracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Theme check

		SP = getActivity().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// From here on, onSharedPreferenceChanged runs for each later edit to this preferences
		// file, including edits from the settings screen, which writes to the same file name.
		SP.registerOnSharedPreferenceChangeListener(this);
		if (SP.getString("theme_list_preference", "AppThemeLight").equals(
				"AppThemeLight")
				|| SP.getString("theme_list_preference",
						"AppThemeLightDarkActionBar").equals(
						"AppThemeLightDarkActionBar")) {
		} else if (SP.getString("theme_list_preference", "AppThemeDark")
				.equals("AppThemeDark")) {
		}

		super.onActivityCreated(savedInstanceState);

		// A NullPointerException from these analytics calls is swallowed, so the menu still gets
		// its adapter below.
		try {
			this.tracker = GoogleAnalyticsTracker.getInstance();
			this.tracker.trackPageView("/Menu");
			this.tracker.dispatch();
		} catch (NullPointerException npe) {

		}
		// Array order is row order. Row 0 shows the app name, which matches no click branch and no
		// icon branch, so tapping it does nothing and its icon view keeps the layout's default.
		String[] MENUS = new String[] { getString(R.string.app_name),
				getString(R.string.alerts), getString(R.string.settings),
				getString(R.string.about) };

		MenuArrayAdapter adapter = new MenuArrayAdapter(this.getActivity(),
				MENUS);

		setListAdapter(adapter);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The adapter holds the MENUS strings, so the cast holds. The branches below match by
		// label text rather than position, so reordering MENUS does not change what each row does.
		String selectedValue = (String) getListAdapter().getItem(position);

		if (selectedValue.equals(getString(R.string.alerts))) {
			this.tracker.trackEvent("Menu", "AlertsMenu",
					getString(R.string.alerts), 1);
			this.tracker.dispatch();
			this.tracker.stopSession();
			((SlidingFragmentActivity) this.getActivity()).toggle();
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), Main.class);
			// REORDER_TO_FRONT brings an existing Main instance to the top of the task instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

		if (selectedValue.equals(getString(R.string.settings))) {
			this.tracker.trackEvent("Menu", "SettingsMenu",
					getString(R.string.settings), 1);
			this.tracker.dispatch();
			this.tracker.stopSession();
			((SlidingFragmentActivity) this.getActivity()).toggle();

			Intent intent = new Intent();
			intent.setClass(this.getActivity(), Preference.class);
			// With CLEAR_TOP, if the settings activity is already in the task, the activities
			// above it are finished rather than a second copy being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		if (selectedValue.equals(getString(R.string.about))) {
			this.tracker.trackEvent("Menu", "AboutMenu",
					getString(R.string.about), 1);
			this.tracker.dispatch();
			this.tracker.stopSession();
			((SlidingFragmentActivity) this.getActivity()).toggle();
			// custom dialog
			final Dialog dialog = new Dialog(this.getActivity());
			dialog.setContentView(R.layout.about);
			dialog.setTitle(R.string.about);
			dialog.setCancelable(true);
			// These lookups work only after setContentView above, and the about layout must
			// contain the Photo, MoreProds and upgrade ids.
			ImageView Photo = (ImageView) dialog.findViewById(R.id.Photo);
			Photo.setImageResource(R.drawable.photo);
			Button moreProds = (Button) dialog.findViewById(R.id.MoreProds);

			moreProds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://search?q=pub:ExamplePublisher"));
					startActivity(i);
				}
			});

			// opens the store page of the paid version
			Button upgrade = (Button) dialog.findViewById(R.id.upgrade);
			upgrade.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.example.earthquakealertspro"));
					startActivity(i);
				}
			});

			dialog.show();
		}
	}

	/**
	 * Built with no items and resource 0. getView inflates menu_row only when no recycled view is
	 * given, shows a toast with the fragment list's label at the same position, and returns the
	 * row without filling in its text or icon.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		public SampleAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.menu_row, null);
			}
			String selectedValue = (String) getListAdapter().getItem(position);
			Toast.makeText(MenuFragment.this.getActivity(), selectedValue,
					Toast.LENGTH_SHORT).show();
			return convertView;
		}

	}

	private class SampleItem {
		public String tag;
		public int iconRes;
		public SlidingFragmentActivity frag;

		public SampleItem(SlidingFragmentActivity f, String tag, int iconRes) {
			this.frag = f;
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Supplies the menu rows: each row's text is the label at its position, and its icon comes
	 * from that label together with the theme stored in SP.
	 */
	public class MenuArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;

		public MenuArrayAdapter(Context context, String[] values) {
			super(MenuFragment.this.getActivity(), R.layout.menu_row, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is not reused, so every call inflates a fresh row; parent supplies the
			// layout params, but the row is not attached to it.
			View rowView = inflater.inflate(R.layout.menu_row, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.menu_icon);
			textView.setText(values[position]);

			// Change icon based on name
			String s = values[position];

			// With no theme stored, the first default "AppThemeLight" matches. A stored
			// AppThemeLight or AppThemeLightDarkActionBar also matches and gives the light
			// drawables. Any other value, such as AppThemeDark, falls to the else branch and its
			// non-light drawables.
			if (SP.getString("theme_list_preference", "AppThemeLight").equals(
					"AppThemeLight")
					|| SP.getString("theme_list_preference",
							"AppThemeLightDarkActionBar").equals(
							"AppThemeLightDarkActionBar")) {

				if (s.equals(getString(R.string.alerts))) {
					imageView.setImageResource(R.drawable.news_light);
				} else if (s.equals(getString(R.string.settings))) {
					imageView
							.setImageResource(R.drawable.ic_action_settings_light);
				} else if (s.equals(getString(R.string.about))) {
					imageView.setImageResource(R.drawable.about_light);
				}

			} else {
				if (s.equals(getString(R.string.alerts))) {
					imageView.setImageResource(R.drawable.news);
				} else if (s.equals(getString(R.string.settings))) {
					imageView.setImageResource(R.drawable.ic_action_settings);
				} else if (s.equals(getString(R.string.about))) {
					imageView.setImageResource(R.drawable.about);
				}
			}

			return rowView;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences Prefs, String Key) {
		// Runs on any key change. The changed key's name is passed as the default, so theme holds
		// that key name when no theme entry is stored.
		this.theme = Prefs.getString("theme_list_preference", Key);
		this.mSettingsChanged = true;
	}

}
