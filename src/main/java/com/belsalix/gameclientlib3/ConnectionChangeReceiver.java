/*
 * Sends the active network type to native code on each broadcast it receives: 0 for no connection,
 * 1 for Wi-Fi, 2 for mobile. AppBaseActivity registers and unregisters it.
 */
package com.belsalix.gameclientlib3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	String packnameString = null;
         @Override
         public void onReceive(Context context, Intent intent) 
         {    
        	packnameString = context.getPackageName();

            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
            {
            	// A connected network of any other type sends nothing, so native code keeps its
            	// last reported state.
            	if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            	{
            		nativeNetStatusChange(1);
            	}
            	else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            	{
            		nativeNetStatusChange(2);
            	}
            }
            else
            {
        		nativeNetStatusChange(0);
            }

         }

     /*
	 * broadcast receiver start
	 */
     public static native void nativeNetStatusChange(int type);

	/*
	 * broadcast receiver end
	 */
}
