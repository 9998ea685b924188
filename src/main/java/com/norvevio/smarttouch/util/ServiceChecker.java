/*
 * Reports whether a service of the given class is running by scanning every entry
 * ActivityManager.getRunningServices returns and comparing its component class name with the
 * class's fully qualified name.
 */
package com.norvevio.smarttouch.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.List;

public class ServiceChecker {
	
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo service : list) {
		    if (service.service.getClassName().equals(serviceClass.getName())) {
		        return true;
		    }
		}
		return false;
	}
}
