/*
 * Bridges a Cocos2d-x game to Android services for native code. onCreate registers receivers for
 * battery level and network changes, captures a launch URL, starts the plugin layer and begins a
 * one-shot location fix. The results are stored in fields that getters return on demand: battery
 * level, URL, clipboard text and latitude/longitude. The later lifecycle callbacks forward to
 * PluginWrapper, and onDestroy unregisters what onCreate registered. StartDownloadApk fetches an
 * APK on a worker thread, checks that its signature matches the installed app, opens the installer
 * and then ends the process.
 */
package com.belsalix.gameclientlib3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.PluginWrapper;

public class AppBaseActivity extends Cocos2dxActivity{
	
	private static final int SDK_ALIPAY_FLAG = 1;
	
	// 获取电量
	BatteryReceiver mBatteryReceiver;
	
	// 获取url scheme
	String mUrlSchemeInfo;
	
	// 剪切版
	String mClipString;
	
	// 网络状态改变 消息
	ConnectionChangeReceiver mConChangeReceiver;
	
	// 地理位置信息
	Location mLocation = null;
    /**
     * Non-null only while location updates are registered. onLocationChanged clears it after the
     * first fix, so onDestroy skips removeUpdates once a fix has arrived.
     */
    LocationListener mLocationListener = null;

	public int getBatteryLevel()
	{
		// The receiver is created in onCreate, so calling this before onCreate has run throws a
		// NullPointerException.
		return mBatteryReceiver.getLevel();
	}

	public String getUrlSchemeInfo()
	{
		// Empty unless the activity was launched by an ACTION_VIEW intent that carries data;
		// onNewIntent can replace it later.
		return mUrlSchemeInfo;
	}

	// 拷贝到剪切板
	@SuppressLint("NewApi")
	public boolean copyToClipboard(Context context, final String str)
	{
		// The clipboard is written on the UI thread of the passed activity, so the context must be
		// an Activity or the cast fails.
		Runnable runnable = new Runnable(){  
	        @Override  
	        public void run() {
	        	ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	        	ClipData cd = ClipData.newPlainText("text", str);
	            
	            cm.setPrimaryClip(cd);
	        }
	    };      
	    ((Activity)context).runOnUiThread(runnable);//注意需要用runOnUiThread(Runnable action)这个方法                 
		
		// Returns true as soon as the write is posted, before it has run, so the result does not
		// confirm the copy.
		return true;
	}
	
	// 从剪切板获得字符串
	@SuppressLint("NewApi")
	public String getStringFromClipboard(Context context)
	{
		// The field is reset on each call, so an empty clipboard or any exception while reading
		// gives "" rather than stale text.
		mClipString = "";
		
		try
		{
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null)
			{
				ClipData cd = cm.getPrimaryClip();
				if (cd != null)
				{
					// Only the first clip item is read; non-text items give a null getText and
					// leave the result "".
					ClipData.Item item = cd.getItemAt(0);
					if (item != null && item.getText() != null)
					{
						mClipString = item.getText().toString();
					}
					
				}
			}
		}
		catch(Exception e)
		{
			mClipString = "";
		}
		
		return mClipString;
	}
	
	// 检测程序是否安装，已安装则启动它
	public boolean isAppInstall(Context context, String packageName)
	{
		boolean hasInstalled = false;
		PackageManager pm = context.getPackageManager();
		
		// Scans every installed package for an exact name match; a null packageName never matches,
		// so the result is false.
		List<PackageInfo> list = pm.getInstalledPackages(0);
		for (PackageInfo p : list)
		{
			if (packageName != null && packageName.equals(p.packageName)){
				hasInstalled = true;
				break;
			}
		}
		
		if (hasInstalled)
		{
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			// A successful check also launches the found app, so callers that only want to test
			// for it still start it.
			startActivity(intent);
		}

		return hasInstalled;
	}
	
    
    public double getLatitude()
    {
    	Log.i("LocationModule", "getLatitude");
    	// Returns 0.0 until a last-known or live fix has been stored, so 0.0 means no location as
    	// well as the equator.
    	return mLocation != null ? mLocation.getLatitude() : 0.0;
    }
    public double getLongitude()
    {
    	Log.i("LocationModule", "getLongitude");
    	return mLocation != null ? mLocation.getLongitude() : 0.0;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// 注册电量监听
    	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
    	// The battery receiver is registered first, with a filter that holds only
    	// ACTION_BATTERY_CHANGED.
    	mBatteryReceiver = new BatteryReceiver();
    	registerReceiver(mBatteryReceiver, intentFilter);
    	
    	// 网络状态监听
    	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	// The same filter object now also holds CONNECTIVITY_ACTION, so the connectivity receiver
    	// runs on battery broadcasts as well and re-sends the current network type each time.
    	mConChangeReceiver = new ConnectionChangeReceiver();
    	registerReceiver(mConChangeReceiver, intentFilter);
    	
    	// url scheme
    	Intent i_getvalue = getIntent();  
	    String action = i_getvalue.getAction();
	    mUrlSchemeInfo = "";
	    // Only ACTION_VIEW launches are read; other launch intents leave the scheme string empty.
	    if(Intent.ACTION_VIEW.equals(action)) 
	    {
	        Uri uri = i_getvalue.getData();  
	        if(uri != null) 
	        {
	        	mUrlSchemeInfo = uri.toString();
	        }  
	    }
    	
		// load plugin start
    	PluginWrapper.init(this);  
    	// This runs after super.onCreate, so the plugins attach to the view the base activity has
    	// just set up, and nativeInitPlugins follows once the wrapper holds that view.
    	PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
    	nativeInitPlugins();
		// load plugin end
    	
    	initLocation();
    }
    
    /**
     * Uses GPS if the device has that provider, otherwise the network provider, and returns early
     * with no listener if it has neither. The listener is registered with a 2000 ms minimum
     * interval and a 10 m minimum distance.
     */
    protected void initLocation(){
		//初始化定位  
    	Log.i("LocationModule", "initLocation");
        //通过系统服务，取得LocationManager对象  
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        //优先使用GPS，其次网络定位
        String provideName = "";
        if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) 
        {  
            provideName = LocationManager.GPS_PROVIDER;  
            Log.i("LocationModule", "LocationManager.GPS_PROVIDER");
        } 
        else if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) 
        {
        	provideName = LocationManager.NETWORK_PROVIDER;
        	Log.i("LocationModule", "LocationManager.NETWORK_PROVIDER");
        }
        else
        {
        	Log.i("LocationModule", "NO PROVIDER");
        	return;
        }

        // The last known fix gives the getters a value at once instead of 0.0 while a live fix is
        // pending.
        mLocation = locationManager.getLastKnownLocation(provideName);  
        // When GPS was chosen but has no cached fix, the network provider's cached fix is tried as
        // well; the live updates still come only from GPS.
        if(mLocation == null && provideName == LocationManager.GPS_PROVIDER)
        {  
        	if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) 
        	{
        		mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
        	}
        }
        mLocationListener = new LocationListener(){  
            @Override  
            public void onStatusChanged(String provider, int status, Bundle extras) {  
            	Log.i("LocationModule", "onStatusChanged");
            }  
  
            @Override  
            public void onProviderEnabled(String provider) {  
            	Log.i("LocationModule", "onProviderEnabled");
            }  
  
            @Override  
            public void onProviderDisabled(String provider) {  
            	Log.i("LocationModule", "onProviderDisabled");
            }  
  
            @Override  
            public void onLocationChanged(Location location) { 
            	Log.i("LocationModule", "onLocationChanged");
            	if (location != null)
            	{
            		mLocation = location;
            	}
            	
            	// After the first usable fix the listener unregisters itself, so later movement is
            	// not tracked.
            	if (mLocation != null)
            	{
            		LocationManager lmm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            		lmm.removeUpdates(mLocationListener);
            		mLocationListener = null;
            	}

            }  
        };
        // The listener holds no reference to this call's LocationManager; it fetches its own in
        // order to unregister.
        locationManager.requestLocationUpdates(provideName, 2 * 1000, 10, mLocationListener);
    }
    
    // load lib
    @Override
    protected void onLoadNativeLibraries() {
		super.onLoadNativeLibraries();
    }
     
    protected void StartDownloadApk(final Context context, final String url) {

    	Runnable runnable = new Runnable(){  
	        @Override  
	        public void run() {
	    		// The dialog is created inside the UI-thread runnable because a dialog has to be
	    		// built and shown there. The download runs on a new thread so the UI thread is not
	    		// blocked.
	    		final ProgressDialog pd = new ProgressDialog(context);
	    		pd.setCancelable(false);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setMessage("正在下载安装包，请稍后");
				pd.setTitle("版本升级");
				pd.show();
	    		
	    		new Thread() {
					public void run() {
						try {
							File file = downloadFile(url, context, pd);
							// The 3-second pause comes between the finished download and the
							// installer launch.
							sleep(3000);
							installApk(context, file);
							pd.dismiss(); // 结束掉进度条对话框
							// The process exits on both success and failure, so the game does not
							// keep running after an update attempt.
							System.exit(0);
						} catch (Exception e) {
							pd.dismiss();
							System.exit(0);
						}
					}
				}.start();
	        }
	    };      
	    ((Activity)context).runOnUiThread(runnable);//注意需要用runOnUiThread(Runnable action)这个方法
	    
    }
  
    /**
     * Streams the URL in 1024-byte chunks to <external storage>/K7GameDownload/<package name>.apk
     * and overwrites any earlier file. The progress dialog is counted in kilobytes. The method
     * throws if external storage is not mounted.
     */
    private static File downloadFile(String path, Context context, ProgressDialog pd)  
            throws Exception {  
    	
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  
            throw new IOException("未发现有SD卡"); 
        }
  
        URL url = new URL(path);  
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
        conn.setConnectTimeout(5000);  
  
        // The maximum is set in whole kilobytes. A 2,097,152-byte body gives 2048. An unknown
        // length of -1 gives 0 by integer division.
        pd.setMax(conn.getContentLength() / 1024);  
        InputStream is = conn.getInputStream();  
  
        // SD卡的位置  
        String fileName = Environment.getExternalStorageDirectory()  
                + "/K7GameDownload/" + context.getPackageName() + ".apk";  
          
        // 保存到本地  
        File file = new File(fileName);  
          
        // 不存在就创建下载目录  
        if (!file.getParentFile().exists()) {  
            file.getParentFile().mkdirs();  
        }
  
        // 创建连接通道，向本地写文件  
        FileOutputStream fos = new FileOutputStream(file);  
        // 创建缓存输入流  
        BufferedInputStream bis = new BufferedInputStream(is);  
        byte[] buffer = new byte[1024];  
        // 当前值  
        int current = 0;     
        int len = 0;  
        while ((len = bis.read(buffer)) != -1) {  
            fos.write(buffer, 0, len);  
            current += len;  
            // The progress value is in kilobytes to match the maximum: after 3,000 bytes, 3000 /
            // 1024 = 2.
            pd.setProgress(current / 1024);  
        }  
        fos.close();  
        bis.close();  
        is.close();  
          
        return file;  
    }  
  
    private static void installApk(Context context, File file) throws Exception {  
        // 只安装与本程序签名相同的安装包
        PackageManager pm = context.getPackageManager();
        PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // The downloaded archive's signature array must equal the running app's own. A file that
        // cannot be parsed gives a null apk and is rejected too, which ends in the caller's catch
        // block.
        if (apk == null || !Arrays.equals(apk.signatures, pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures)) {
            throw new IOException("安装包签名不符");
        }
        Uri fileUri = Uri.fromFile(file);  
        Intent it = new Intent();  
        it.setAction(Intent.ACTION_VIEW);  
        it.setDataAndType(fileUri, "application/vnd.android.package-archive");  
        // NEW_TASK is added because the context passed in may not be an activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        context.startActivity(it);  
    }
 
    @Override
    protected void onDestroy() {
		// Undoes onCreate's registrations. The location listener is removed only if it has not
		// already removed itself.
		super.onDestroy();
    	// load plugin start
    	PluginWrapper.onDestroy();
    	// load plugin end
    	unregisterReceiver(mBatteryReceiver);
    	unregisterReceiver(mConChangeReceiver);
    	if (mLocationListener != null)
    	{
    		LocationManager lmm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		lmm.removeUpdates(mLocationListener);
    	}
    }
 
    @Override
    protected void onPause() {
    	super.onPause();
    	// load plugin start
    	
    	PluginWrapper.onPause();
    	// load plugin end
    }
 
    @Override
    protected void onResume() {
    	super.onResume();
    	// load plugin start
    	PluginWrapper.onResume();
    	// load plugin end
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // load plugin start
            PluginWrapper.onActivityResult(requestCode, resultCode, data);
            // load plugin end
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// Unlike onCreate, this takes the data of any new intent whatever its action, and tells
    	// native code about it through nativeNewScheme.
    	Uri uri = intent.getData();
    	if (uri != null)
    	{
    		mUrlSchemeInfo = uri.toString();
    		nativeNewScheme();
    	}
    	
    	// load plugin start
        PluginWrapper.onNewIntent(intent);
        // load plugin end
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// load plugin start
    	PluginWrapper.onStop();
    	// load plugin end
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// load plugin start
    	PluginWrapper.onRestart();
    	// load plugin end
    }
 
	/*
	 * load plugin start
	 */
	public static native void nativeInitPlugins();
	
	public static native void nativeNewScheme();
	/*
	 * load plugin end
	 */
}
