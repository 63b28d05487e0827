/*
 * Robolectric tests of AppHelper's static helpers. Each test first launches AppActivity through
 * AppActivityTest.launch, then changes the shadow system services, the package info or the
 * broadcasts that the helpers read. broadcast delivers an intent and runs the main looper so
 * receivers act before the assertions. apkWith plants a zip as the app's apk. update runs the APK
 * download under a SecurityManager that refuses System.exit. Cached values such as sAppChannel and
 * sAppSpm are set back to null before a read, so each read is computed again.
 */
package com.belsalix.gameclientlib3;

import static com.belsalix.app.AppActivityTest.launch;
import static com.belsalix.app.AppActivityTest.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belsalix.app.AppActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
	static void broadcast(Context context, Intent intent) {
		// sendBroadcast only queues the delivery; idling the main looper runs the receivers before
		// the caller asserts.
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NetworkInfo network(int type) {
		// A connected, available network of the given type with subtype 0, as the connectivity
		// receiver would see it.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	// the apk at ApplicationInfo.sourceDir becomes a zip holding one entry
	static void apkWith(Context context, String name, String text) throws Exception {
		File apk = File.createTempFile("app", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes("UTF-8"));
		}
		// Points the app's ApplicationInfo at the temporary zip, so the channel and spm tests see
		// the planted entry.
		context.getApplicationInfo().sourceDir = apk.getPath();
	}

	// starts the update and waits for its thread to call System.exit, which is refused
	static void update(String url) throws Exception {
		// A one-element array lets the anonymous SecurityManager hand the exiting thread back to
		// this method.
		Thread[] exiting = new Thread[1];
		CountDownLatch exited = new CountDownLatch(1);
		// The empty checkPermission allows every other check, including the
		// setSecurityManager(null) in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exiting[0] = Thread.currentThread();
				exited.countDown();
				// Throwing here makes System.exit fail in the download thread, so the JVM running
				// the tests keeps going.
				throw new SecurityException("exit refused");
			}
		});
		try {
			AppHelper.statrDownloadApk(url);
			// Waits up to 30 seconds for the exit call, then joins that thread so the file and any
			// started activity are final before the caller asserts.
			assertTrue(exited.await(30, TimeUnit.SECONDS));
			exiting[0].join();
		} finally {
			// Restores the default so later tests can exit normally.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void batteryLevelIsTheLastBatteryBroadcasts() {
		AppActivity activity = launch().get();
		// Level 30 on scale 50 is read back as 60 percent.
		broadcast(activity, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
		assertEquals(60, AppHelper.getBatteryLevel());
		// A connectivity broadcast reaches the same receiver but must not change the stored level.
		broadcast(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(60, AppHelper.getBatteryLevel());
	}

	@Test
	public void networkChangeTellsTheGameWifiMobileOrNone() {
		AppActivity activity = launch().get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clears the launch messages so that only the three network changes are compared.
		ShadowLog.clear();
		// Wi-Fi, mobile and no active network are expected to map to 1, 2 and 0, in that order.
		for (NetworkInfo info : Arrays.asList(network(ConnectivityManager.TYPE_WIFI), network(ConnectivityManager.TYPE_MOBILE), null)) {
			shadowOf(cm).setActiveNetworkInfo(info);
			broadcast(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		assertEquals(Arrays.asList("nativeNetStatusChange 1", "nativeNetStatusChange 2", "nativeNetStatusChange 0"), logged("native"));
	}

	@Test
	public void clipboardGivesBackWhatWasCopied() {
		launch();
		// An empty clipboard gives an empty string, not null.
		assertEquals("", AppHelper.getStringFromClipboard());
		assertTrue(AppHelper.copyToClipboard("room 42"));
		assertEquals("room 42", AppHelper.getStringFromClipboard());
	}

	@Test
	public void installedAppIsLaunched() {
		AppActivity activity = launch().get();
		// An absent package gives false and starts nothing; the app's own package gives true and
		// starts its launch activity.
		assertFalse(AppHelper.isInstallApp("com.belsalix.absent"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(AppHelper.isInstallApp(activity.getPackageName()));
		assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void channelComesFromTheApkElseTheManifestElseRelease() throws Exception {
		AppActivity activity = launch().get();
		assertEquals("umeng", AppHelper.getUmengChannel());
		// The channel is cached in sAppChannel, so it is set back to null before each read to
		// force a new lookup.
		AppHelper.sAppChannel = null;
		assertEquals("official", AppHelper.getAppChannel());
		// Without the APP_CHANNEL meta-data the channel falls back to "release".
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.remove("APP_CHANNEL");
		AppHelper.sAppChannel = null;
		assertEquals("release", AppHelper.getAppChannel());
		// Only the first line of the entry is used, so "store7" is expected and "store8" is
		// ignored.
		apkWith(activity, "META-INF/AppChannel", "store7\nstore8\n");
		AppHelper.sAppChannel = null;
		assertEquals("store7", AppHelper.getAppChannel());
	}

	@Test
	public void spmComesFromTheApkElseTheManifest() throws Exception {
		AppActivity activity = launch().get();
		AppHelper.sAppSpm = null;
		assertEquals("main", AppHelper.getAppSpm());
		// The trailing newline is not part of the value read back.
		apkWith(activity, "META-INF/AppSpm", "a1.b2\n");
		AppHelper.sAppSpm = null;
		assertEquals("a1.b2", AppHelper.getAppSpm());
	}

	@Test
	public void deviceIdsAndMacAddress() {
		AppActivity activity = launch().get();
		String utdid = AppHelper.getUtdid();
		assertFalse(utdid.isEmpty());
		// A second call must return the same id.
		assertEquals(utdid, AppHelper.getUtdid());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		assertEquals("860000000000001", AppHelper.getDeviceId());
		assertEquals(Build.MODEL, AppHelper.getDeviceName());
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:01");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		assertEquals("02:00:00:00:00:01", AppHelper.getMacAddress());
		// When the package requests no permissions, the MAC address comes back empty.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
		assertEquals("", AppHelper.getMacAddress());
	}

	@Test
	public void locationIsTheFirstFix() {
		AppActivity activity = launch().get();
		// Before any fix the latitude is 0.
		assertEquals(0f, AppHelper.getLatitude(), 0f);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Two fixes are sent, but only the first, 31.25, must be kept.
		for (double latitude : new double[] {31.25, 40.5}) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(121.5);
			shadowOf(lm).simulateLocation(fix);
			// Delivers each fix to the listener before the next one is simulated.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(31.25f, AppHelper.getLatitude(), 0f);
		assertEquals(121.5f, AppHelper.getLongitude(), 0f);
	}

	@Test
	public void updateDownloadsAndInstallsOnlyWithStorageAndOurSignature() throws Exception {
		AppActivity activity = launch().get();
		byte[] apk = new byte[5000];
		Arrays.fill(apk, (byte) 7);
		// Port 0 lets the system pick a free port on the loopback address; the URL below reads it
		// back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/game.apk";
		File file = new File(Environment.getExternalStorageDirectory(), "K7GameDownload/com.belsalix.app.apk");
		try {
			// Storage is not yet set to mounted, so nothing may be written and no installer may
			// start.
			update(url);
			assertFalse(file.exists());
			assertNull(shadowOf(activity).getNextStartedActivity());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			PackageManager pm = activity.getPackageManager();
			// The installed signature 0a differs from the archive's 0b, so the file is downloaded
			// but not installed.
			shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a")};
			PackageInfo archive = new PackageInfo();
			archive.signatures = new Signature[] {new Signature("0b")};
			shadowOf(pm).setPackageArchiveInfo(file.getPath(), archive);
			update(url);
			assertTrue(file.exists());
			assertNull(shadowOf(activity).getNextStartedActivity());
			// With matching signatures, the third update starts the installer.
			archive.signatures = new Signature[] {new Signature("0a")};
			update(url);
		} finally {
			server.stop(0);
		}
		// A ProgressDialog is expected to have been shown for the download.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// getNextStartedActivity consumes the started intents; only the third update left one.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
