/* Stand-in for the cocos2d-x engine's activity: it loads the game's native library, keeps itself as the
 * context and shows a Cocos2dxGLSurfaceView. Nothing of the engine runs here. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onLoadNativeLibraries();
		sContext = this;
		// The engine wraps this view in a FrameLayout; here it is the content itself.
		setContentView(new Cocos2dxGLSurfaceView(this));
	}

	// loads the library that the manifest's android.app.lib_name names
	protected void onLoadNativeLibraries() {
		try {
			String libName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.lib_name");
			System.loadLibrary(libName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
