/*
 * Robolectric tests that start AppActivity, move it through its lifecycle and hand it deep-link
 * intents. Each test checks the effects through ShadowLog messages under the "native" and
 * "PluginWrapper" tags, the receivers registered on the application, the window flags, the
 * location listeners and AppHelper's stored scheme. The public static helpers launch and logged
 * are also used by AppHelperTest. Every launch clears the log first, so a test sees only what its
 * own activity logged.
 */
package com.belsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belsalix.gameclientlib3.AppHelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * Returns the messages of one tag in the order they were logged, dropping level and time.
	 */
	public static List<String> logged(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/**
	 * setup() takes the activity through create, start and resume, so the game is running when
	 * this returns.
	 */
	public static ActivityController<AppActivity> launch(Intent intent) {
		ShadowLog.clear();
		return Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	/**
	 * Uses the package's own launch intent, as a home-screen tap would, so the intent carries no
	 * data URI.
	 */
	public static ActivityController<AppActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Reads the listeners registered on the shadow LocationManager, which is how the tests see
	 * whether location updates were requested or removed.
	 */
	static List<LocationListener> locationListeners(AppActivity activity) {
		return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
	}

	@Test
	public void launchStartsTheGame() {
		AppActivity activity = launch().get();
		assertSame(activity, Cocos2dxActivity.getContext());
		assertTrue(logged("native").contains("nativeInitPlugins"));
		assertTrue(logged("PluginWrapper").contains("init " + activity));
		assertTrue(logged("PluginWrapper").contains("setGLSurfaceView " + Cocos2dxGLSurfaceView.class.getName()));
		assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Launch registers exactly two receivers; the lifecycle test expects none left after
		// destroy.
		assertEquals(2, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(1, locationListeners(activity).size());
		// A plain launch carries no link, so the stored scheme is an empty string, not null.
		assertEquals("", AppHelper.getSchemeInfo());
	}

	@Test
	public void lifecycleReachesPluginWrapper() {
		ActivityController<AppActivity> controller = launch();
		AppActivity activity = controller.get();
		// Drops the launch messages so that only the lifecycle calls below are compared.
		ShadowLog.clear();
		controller.pause().stop().restart().start().resume();
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
		controller.newIntent(new Intent());
		controller.pause().stop().destroy();
		// PluginWrapper has no onStart, so start() logs nothing. RESULT_OK shows as -1, and an
		// intent without data logs "onNewIntent null".
		assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onResume", "onActivityResult 7 -1",
				"onNewIntent null", "onPause", "onStop", "onDestroy"), logged("PluginWrapper"));
		assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
		assertEquals(0, locationListeners(activity).size());
	}

	@Test
	public void linkIsKeptAndANewOneReplacesIt() {
		ActivityController<AppActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("belsalixgame://room/1")));
		assertEquals("belsalixgame://room/1", AppHelper.getSchemeInfo());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belsalixgame://room/2")));
		assertEquals("belsalixgame://room/2", AppHelper.getSchemeInfo());
		assertTrue(logged("native").contains("nativeNewScheme"));
		// An intent with no URI must leave the last link in place rather than clear it.
		controller.newIntent(new Intent());
		assertEquals("belsalixgame://room/2", AppHelper.getSchemeInfo());
	}
}
