/* Stand-in for the cocos2d-x plugin framework's PluginWrapper: it keeps what it is handed and logs each call. */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class PluginWrapper {
	private static final String TAG = "PluginWrapper";
	protected static Context sContext = null;
	protected static GLSurfaceView sGLSurfaceView = null;

	public static void init(Context context) {
		sContext = context;
		Log.i(TAG, "init " + context);
	}

	public static void setGLSurfaceView(GLSurfaceView value) {
		sGLSurfaceView = value;
		Log.i(TAG, "setGLSurfaceView " + value.getClass().getName());
	}

	/**
	 * This stub's lifecycle calls only log their names, unlike cocos2d-x's PluginWrapper, which
	 * passes them to registered plugin listeners.
	 */
	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void onStop() {
		Log.i(TAG, "onStop");
	}

	public static void onRestart() {
		Log.i(TAG, "onRestart");
	}

	public static void onDestroy() {
		Log.i(TAG, "onDestroy");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}

	public static void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent " + intent.getData());
	}
}
