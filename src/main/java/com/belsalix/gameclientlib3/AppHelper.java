/*
 * Static entry points that read device and app details and delegate to the running
 * AppBaseActivity. They give native code the channel and SPM tags, battery, URL scheme, clipboard,
 * location, device IDs and the APK update. Each one takes the context from
 * Cocos2dxActivity.getContext(), so the current activity must be an AppBaseActivity. The channel
 * and SPM values are searched for in a META-INF file inside the APK first, then in manifest
 * meta-data, and are cached in static fields.
 */
package com.belsalix.gameclientlib3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ta.utdid2.device.UTDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppHelper {
	
	private static final String TAG = "AppHelper";
	/**
	 * Both caches stay null until their first lookup and keep their value for the rest of the
	 * process.
	 */
	protected static String sAppChannel = null;
	protected static String sAppSpm = null;

	public static String getMetaValue(String strKey) {
		String metaValue = "";
		Context context = Cocos2dxActivity.getContext();
		try {
			// Returns the string stored under strKey in the manifest's application meta-data. An
			// unknown package is logged and leaves "".
			metaValue = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(strKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaValue;
	}

	// 从apk的META-INF目录下读取指定文件的第一行
	public static String getMetaInfo(String channelKey) {
		// An empty or null key returns "" without opening the APK.
		if (channelKey == null || channelKey.equals("")) return "";

		Context context = Cocos2dxActivity.getContext();
		ApplicationInfo appInfo = context.getApplicationInfo();
		String sourceDir = appInfo.sourceDir;
		String channelNumber = "";
		String start = "META-INF/" + channelKey;
		ZipFile apkZip = null;
		try {
			apkZip = new ZipFile(sourceDir);
			Enumeration<? extends ZipEntry> entries = apkZip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				// The entry name match ignores case and skips zero-length entries, so an empty
				// META-INF/<key> file counts as absent.
				if (entryName.equalsIgnoreCase(start) && entry.getSize() > 0) {
					BufferedReader br = new BufferedReader(new InputStreamReader(apkZip.getInputStream(entry)));
					// Only the first line is read. A file with no line yields null, which
					// getAppChannel and getAppSpm treat like "".
					channelNumber = br.readLine();
					br.close();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (apkZip != null) {
					apkZip.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return channelNumber;
	}
	
	public static String getUmengChannel()
	{
		return getMetaValue("UMENG_CHANNEL");
	}
	
	public static String getAppChannel()
	{
		// After one lookup the value is never null, because "release" is the last fallback, so
		// later calls return the cached string without opening the APK.
		if (sAppChannel != null) 
		{
			return sAppChannel;
		}
		
		// Lookup order is the META-INF/AppChannel file, then APP_CHANNEL meta-data, then
		// "release".
		sAppChannel = getMetaInfo("AppChannel");
		if (sAppChannel == null || sAppChannel.equals("")) 
		{
			sAppChannel = getMetaValue("APP_CHANNEL");
		}
		
		if (sAppChannel == null || sAppChannel.equals("")) 
		{
			sAppChannel = "release";
		}
		
		Log.i(TAG, "AppChannel: " + sAppChannel);
		
		return sAppChannel;
	}
	
	public static int getBatteryLevel()
	{
		Context context = Cocos2dxActivity.getContext();
		// This cast throws ClassCastException if the current context is not an AppBaseActivity.
		AppBaseActivity activity = (AppBaseActivity)context;
		return activity.getBatteryLevel();
	}
	
	public static String getSchemeInfo()
	{
		Context context = Cocos2dxActivity.getContext();
		AppBaseActivity activity = (AppBaseActivity)context;
		return activity.getUrlSchemeInfo();
	}
	
	public static boolean isInstallApp(String packageName)
	{
		Context context = Cocos2dxActivity.getContext();
		AppBaseActivity activity = (AppBaseActivity)context;
		// The delegate also launches the app when it is installed.
		return activity.isAppInstall(context, packageName);
	}
	
 	// 拷贝到剪切板
	public static boolean copyToClipboard(String str)
	{
		Context context = Cocos2dxActivity.getContext();
		AppBaseActivity activity = (AppBaseActivity)context;
		return activity.copyToClipboard(context, str);
	}
	
	// 从剪切板获得字符串
	public static String getStringFromClipboard()
	{
		Context context = Cocos2dxActivity.getContext();
		AppBaseActivity activity = (AppBaseActivity)context;
		return activity.getStringFromClipboard(context);
	}
	
	// 获得utdid
	public static String getUtdid()
	{
		Context context = Cocos2dxActivity.getContext();
		return UTDevice.getUtdid(context);
	}
	
	// 获得设备id
	public static String getDeviceId()
	{
		String sDeviceId="";
		Context ctx = Cocos2dxActivity.getContext();
        if (ctx != null)
        {
            try {
            	TelephonyManager tm = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
            	if (tm != null) {
            		// Any exception here is swallowed and leaves "", so callers cannot tell a
            		// failure from an empty ID.
            		sDeviceId = tm.getDeviceId();
            	}
			} catch (Exception e) {
			}
        }
		        
	    return sDeviceId;
	}
	
	// 获得设备name
	public static String getDeviceName()
	{
		return Build.MODEL;
	}
	
	// 获得mac
	public static String getMacAddress()
	{
		String macAddress="";
		Context context = Cocos2dxActivity.getContext();
	    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    // Without the Wi-Fi state permission the result is "".
	    if(checkPermission(context,"android.permission.ACCESS_WIFI_STATE")){
	        WifiInfo info = wifi.getConnectionInfo();
	        macAddress = info.getMacAddress();
	    }

	    return macAddress;
	}
	
	/**
     * 判断当前程序是否拥有某权限
     */
    public static boolean checkPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
	
	public static String getAppSpm()
	{
		if (sAppSpm != null) 
		{
			return sAppSpm;
		}
		
		sAppSpm = getMetaInfo("AppSpm");
		if (sAppSpm == null || sAppSpm.equals("")) 
		{
			sAppSpm = getMetaValue("APP_SPM");
		}
		
		if (sAppSpm == null || sAppSpm.equals("")) 
		{
			// Unlike the channel, the last fallback here is "", which is still non-null and so is
			// cached. Later calls do not retry the lookup.
			sAppSpm = "";
		}
		
		Log.i(TAG, "AppSpm: " + sAppSpm);
		
		return sAppSpm;
	}
	
	public static float getLatitude()
	{
		Context context = Cocos2dxActivity.getContext();
		AppBaseActivity activity = (AppBaseActivity)context;
		// The narrowing to float keeps about 7 significant digits, so 31.2304567 becomes about
		// 31.230457. Before the first fix the value is 0.0.
		return (float)activity.getLatitude();
	}
	public static float getLongitude()
	{
		Context context = Cocos2dxActivity.getContext();
		AppBaseActivity activity = (AppBaseActivity)context;
		return (float)activity.getLongitude();
	}
	
	public static boolean statrDownloadApk(String url)
	{
		Context context = Cocos2dxActivity.getContext();
		AppBaseActivity activity = (AppBaseActivity)context;
		// The download is started asynchronously, so the returned true only means the request was
		// posted.
		activity.StartDownloadApk(context, url);
		return true;
	}
}
