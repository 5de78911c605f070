/*
 * Drives Main's sliding menu and the Preference settings screen. openMenu toggles the menu and
 * gives it 100 ms of looper time before reading its ListView, and pick clicks a row and checks
 * that the menu closed. The theme is stored as theme_list_preference before each launch.
 * settingsAs follows the single restart Preference makes to apply a non-dark theme and returns
 * whichever instance stays. Icons are compared by the resource id their drawable was created from.
 */
package com.talletra.earthquakealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.time.Duration;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sliding menu, the About dialog, Settings and the theme setting. */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {

	private static ListView openMenu(Main main) {
		// toggle flips the menu open, and the 100 ms of looper time lets that finish before the
		// frame's visibility is checked.
		main.toggle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
		return ((MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
	}

	private static void pick(Main main, ListView menu, int row) {
		// The row index serves as both position and id.
		menu.performItemClick(menu.getChildAt(row), row, row);
		assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
	}

	private static int icon(ListView menu, int row) {
		return shadowOf(((ImageView) menu.getChildAt(row).findViewById(R.id.menu_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void menuRowsOpenAlertsSettingsAndAboutAndCloseTheMenu() {
		Main main = Feed.launch();
		ListView menu = openMenu(main);
		// Row 0 is the title; rows 1 to 3 are the actions with themed icons.
		String[] rows = { "Earthquake Alerts", "Alerts", "Settings", "About" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], ((TextView) menu.getChildAt(i).findViewById(R.id.label)).getText().toString());
		}
		pick(main, menu, 1);
		Intent alerts = shadowOf(main).getNextStartedActivity();
		assertEquals(Main.class.getName(), alerts.getComponent().getClassName());
		// Alerts reorders the existing Main to the front rather than stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, alerts.getFlags());

		pick(main, openMenu(main), 2);
		assertEquals(Preference.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		pick(main, openMenu(main), 3);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		ImageView photo = (ImageView) about.findViewById(R.id.Photo);
		assertEquals(R.drawable.photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
		about.findViewById(R.id.MoreProds).performClick();
		// Each About button starts an activity whose data URI is compared exactly.
		assertEquals("market://search?q=pub:ExamplePublisher", shadowOf(main).getNextStartedActivity().getDataString());
		about.findViewById(R.id.upgrade).performClick();
		assertEquals("market://details?id=com.example.earthquakealertspro", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void storedThemePicksMenuIconsAndActionBarMenu() {
		String[] themes = { "AppThemeLight", "AppThemeLightDarkActionBar", "AppThemeDark" };
		// Both light variants use the _light menu icons and only the dark theme uses the plain
		// ones. For the action bar refresh icon, only the fully light theme uses refresh_light,
		// since the mixed theme has a dark action bar.
		int[][] icons = { { R.drawable.news_light, R.drawable.ic_action_settings_light, R.drawable.about_light },
				{ R.drawable.news_light, R.drawable.ic_action_settings_light, R.drawable.about_light },
				{ R.drawable.news, R.drawable.ic_action_settings, R.drawable.about } };
		int[] refresh = { R.drawable.refresh_light, R.drawable.refresh, R.drawable.refresh };
		for (int t = 0; t < themes.length; t++) {
			Feed.prefs().edit().putString("theme_list_preference", themes[t]).commit();
			Main main = Feed.launch();
			ListView menu = openMenu(main);
			for (int row = 1; row <= 3; row++) {
				assertEquals(themes[t], icons[t][row - 1], icon(menu, row));
			}
			assertEquals(themes[t], refresh[t], actionIcon(main.getWindow().getDecorView()));
		}
	}

	/** The drawable of the icon shown in the action bar. */
	private static int actionIcon(View view) {
		// Finds the action bar item view by simple class name and reads its left compound
		// drawable. A result of 0 means no such view exists in the subtree.
		if (view.getClass().getSimpleName().equals("ActionMenuItemView")) {
			return shadowOf(((TextView) view).getCompoundDrawables()[0]).getCreatedFromResId();
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			int found = actionIcon(((android.view.ViewGroup) view).getChildAt(i));
			if (found != 0) {
				return found;
			}
		}
		return 0;
	}

	private static Preference settings() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preference.class);
		return Robolectric.buildActivity(Preference.class, intent).setup().get();
	}

	/** The stored theme restarts Settings once with that theme; the restarted one stays. */
	private static Preference settingsAs(String theme, int flags) {
		// The theme is written before building because Preference reads it while being created.
		Feed.prefs().edit().putString("theme_list_preference", theme).commit();
		Preference first = settings();
		Intent restart = shadowOf(first).getNextStartedActivity();
		// With the dark theme no restart intent is recorded, and the first instance is kept.
		if (flags == ThemeManager.DARK) {
			// dark is the default: nothing to restart
			assertFalse(first.isFinishing());
			assertEquals(null, restart);
			return first;
		}
		assertTrue(first.isFinishing());
		// The restart intent carries the theme flags that ThemeManager reads back. Building from
		// that intent must not restart again, which ends the cycle.
		assertEquals(flags, ThemeManager.getTheme(restart));
		Preference again = Robolectric.buildActivity(Preference.class, restart).setup().get();
		assertFalse(again.isFinishing());
		assertEquals(null, shadowOf(again).getNextStartedActivity());
		return again;
	}

	@Test
	public void settingsAppliesEachStoredTheme() {
		settingsAs("AppThemeLightDarkActionBar", ThemeManager.MIXED);
		settingsAs("AppThemeDark", ThemeManager.DARK);
		// Only the light case's returned instance is checked here; the other two are checked
		// inside settingsAs.
		assertEquals(ThemeManager.LIGHT, ThemeManager.getTheme(settingsAs("AppThemeLight", ThemeManager.LIGHT)));
	}

	@Test
	public void settingsShowsUpAndTitleAndStoresWhatTheUserPicks() {
		Preference settings = settingsAs("AppThemeLight", ThemeManager.LIGHT);
		ActionBar bar = settings.getSupportActionBar();
		assertEquals("Settings", bar.getTitle().toString());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		for (String key : new String[] { "PREF_MIN_MAG", "PREF_MAP", "theme_list_preference", "PREF_AUTO_UPDATE",
				"PREF_UPDATE_FREQ", "PREF_RINGTONE", "PREF_RINGTONE_MUTE" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		ListPreference minMag = (ListPreference) settings.findPreference("PREF_MIN_MAG");
		minMag.setValue("4.5");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = settings.getListView();
		list.performItemClick(list.getChildAt(3), 3, 3);
		// Both values are read from the shared preferences, so they must have been stored, not
		// only shown. The click on row 3 is what turns PREF_AUTO_UPDATE on.
		assertEquals("4.5", Feed.prefs().getString("PREF_MIN_MAG", null));
		assertTrue(Feed.prefs().getBoolean("PREF_AUTO_UPDATE", false));
	}

	@Test
	public void upBackAndBackKeyGoToMainAfterTheAdPathOrStraightAway() {
		// Tries three ways to leave: the home/up item, onBackPressed and a raw back key. Each is
		// repeated 12 times because the ad-or-straight choice is random, yet every path must start
		// Main here.
		for (int way = 0; way < 3; way++) {
			// the ad path (two draws in three) shows no ad here
			for (int i = 0; i < 12; i++) {
				Preference settings = settingsAs("AppThemeDark", ThemeManager.DARK);
				if (way == 0) {
					assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
				} else if (way == 1) {
					settings.onBackPressed();
				} else {
					settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
				Intent next = shadowOf(settings).getNextStartedActivity();
				assertNotNull("way " + way, next);
				assertEquals(Main.class.getName(), next.getComponent().getClassName());
				// Leaving settings also clears the task, whereas MapActivity's straight path only
				// clears the top.
				assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
			}
		}
	}
}
