/* Stand-in for the device-id SDK, which no registry serves: an id made for the app once, then kept. */
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UTDevice {
	public static String getUtdid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
		String utdid = prefs.getString("utdid", null);
		if (utdid == null) {
			utdid = UUID.randomUUID().toString();
			prefs.edit().putString("utdid", utdid).commit();
		}
		return utdid;
	}
}
