/*
 * Checks what launching Main sets up: the map, list and menu fragments by id, the menu hidden
 * until opened, the update service started and an action bar present. The second test forces a
 * full garbage collection in every activity's onActivityCreated callback. It then checks that Main
 * and a MapActivity still find their map fragments.
 */
package com.talletra.earthquakealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launcherStartsMainWithMapListMenuAndService() throws Exception {
		Main main = Feed.launch();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.map) instanceof MapFragments);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.alerts) instanceof Alerts);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
		// menu_frame is the view behind the sliding menu and stays GONE until the menu is toggled
		// open.
		assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
		// getNextStartedService returns the first recorded startService intent, which is the one
		// Main.onCreate issues.
		Intent service = org.robolectric.Shadows.shadowOf(main).getNextStartedService();
		assertEquals(EarthquakeUpdateService.class.getName(), service.getComponent().getClassName());
		assertNotNull(main.getSupportActionBar());
	}

	@Test
	public void mainAndQuakeMapInflateTheirFragmentsAfterACollectionDuringCreate() {
		// a full collection right after each activity's super.onCreate, before it inflates its layout
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
					if (method.getName().equals("onActivityCreated")) {
						System.gc();
					}
					return null;
				}));
		assertTrue(Feed.launch().getSupportFragmentManager().findFragmentById(R.id.map) instanceof MapFragments);
		// open builds a MapActivity from an intent with fixed extras and magnitude 5.0.
		assertNotNull(Feed.map(MapActivityTest.open("5.0")));
	}
}
