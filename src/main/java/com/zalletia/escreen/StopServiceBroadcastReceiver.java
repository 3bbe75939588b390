/*
 * Stops the screen capture service when a broadcast with the stop action arrives, but only if that
 * service shows up among the running services.
 */
package com.zalletia.escreen;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class StopServiceBroadcastReceiver extends BroadcastReceiver {

	public boolean isServiceRunning(Context context, String className)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only up to 30 running services are checked, so a match beyond the first 30 is missed.
		List<RunningServiceInfo> listServiceInfo = am.getRunningServices(30);
		if(listServiceInfo != null && listServiceInfo.size() > 0){
			for (int i = 0,len = listServiceInfo.size(); i < len; i++) {
				RunningServiceInfo serviceInfo = listServiceInfo.get(i);
				if (serviceInfo.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public void onReceive(Context context, Intent intent) {		
		if(intent.getAction().equals("com.zalletia.escreen.STOP_SCREENCAPSERVICE")){
			if(isServiceRunning(context, "com.zalletia.escreen.ScreenCapService")){
				// An explicit intent built from the class name, aimed at this package's own
				// service.
				context.stopService(new Intent().setClassName(context, "com.zalletia.escreen.ScreenCapService"));
			}
		}
	}

}
