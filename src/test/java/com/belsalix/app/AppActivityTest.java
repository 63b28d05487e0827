package com.belsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belsalix.gameclientlib3.AppHelper;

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
	static List<String> logged(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	static ActivityController<AppActivity> launch(Intent intent) {
		ShadowLog.clear();
		return Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	static ActivityController<AppActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@Test
	public void launchStartsTheGame() {
		AppActivity activity = launch().get();
		assertSame(activity, Cocos2dxActivity.getContext());
		assertTrue(logged("native").contains("nativeInitPlugins"));
		assertTrue(logged("PluginWrapper").contains("init " + activity));
		assertTrue(logged("PluginWrapper").contains("setGLSurfaceView " + Cocos2dxGLSurfaceView.class.getName()));
		assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(2, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("", AppHelper.getSchemeInfo());
	}
}
