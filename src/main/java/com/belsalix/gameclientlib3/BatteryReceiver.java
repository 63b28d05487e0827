/*
 * Keeps the battery charge as a percentage from battery broadcasts, and getLevel returns the last
 * value stored, which is 0 until the first broadcast arrives.
 */
package com.belsalix.gameclientlib3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
	int mLevel = 0;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 只记录电量广播（同一个 IntentFilter 也带有网络状态变化）
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
		{
			// Level 30 on scale 50 gives 30 * 100 / 50 = 60; integer division drops any fraction,
			// and a missing scale counts as 100.
			mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		}
	}

	public int getLevel()
	{
		return mLevel;
	}
}
