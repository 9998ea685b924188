package com.norvevio.smarttouch.home.actions.loaders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;
import android.util.DisplayMetrics;

import com.norvevio.smarttouch.home.actions.AppActionItem;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.util.ShortcutHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the list of launcher activities as AppActionItem entries, sorted by label; loadInBackground() returns
 * the same result as loadSorted().
 */
public class LauncherAppsLoader extends AsyncTaskLoader<List<AppActionItem>> {

	private Context context;
	/**
	 * Stays -1 unless the screen density is 240 dpi or lower, and is passed unchanged to
	 * ShortcutHelper.getAppIcon.
	 */
	private int iconDensity = -1;
	
	public LauncherAppsLoader(Context context) {
		super(context);
		this.context = context;
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		if(densityDpi <= DisplayMetrics.DENSITY_HIGH) {//Adjusting the icon density for devices up to 240dpi.
			iconDensity = DisplayUtils.getIconDensity(densityDpi);
		}
	}
	/**
	 * This method is used to load all the Launcher Apps in the device.
	 * Loads all intents with category as "LAUNCHER"
	 * @return the launcher apps, or null if loading was canceled
	 */
	private List<AppActionItem> loadLauncherActivities() {
		ArrayList<AppActionItem> launchableApps = new ArrayList<AppActionItem>();
		Drawable icon = null;
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);// Get all the apps with category as Launcher
		int i, size = apps.size();
		String typeCode;
		String name = null;
		ComponentInfo componentInfo;
		CharSequence charSequence;
		for (i = 0; i < size; i++) {
			// isLoadInBackgroundCanceled() is checked only at i = 0, 5, 10 and so on. When it holds, no partial list is
			// returned and the caller gets null.
			if (i % 5 == 0 && isLoadInBackgroundCanceled()) {
				Logger.debug("Load in background is Canceled");
				return null;//Load in background is Canceled. So return null
			}
			ResolveInfo info = apps.get(i);
			// The branch order decides the type code: activity, then service, then provider. An
			// entry with none of these is skipped.
			if (info.activityInfo != null) {
				typeCode = ShortcutList.activityTypeCode;
				componentInfo = info.activityInfo;
			} else if (info.serviceInfo != null) {
				typeCode = ShortcutList.serviceTypeCode;
				componentInfo = info.serviceInfo;
			} else {
				// providerInfo is only read on API 19 and above. Below that, an entry without
				// activity or service info is skipped.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (info.providerInfo != null) {
						typeCode = ShortcutList.providerTypeCode;
						componentInfo = info.providerInfo;
					} else {
						continue;
					}
				} else {
					continue;
				}
			}
			// The name carried over from the previous entry is always overwritten below, so a
			// missing label cannot reuse an older one.
			icon = ShortcutHelper.getAppIcon(pm, componentInfo, iconDensity);
			charSequence = componentInfo.loadLabel(pm);
			if (charSequence != null) {
				name = charSequence.toString();
			} else {
				name = null;
			}
			// An entry needs both an icon and a label. Without either it is dropped, so the result
			// can be empty even when apps were found.
			if (icon != null && name != null) {
				// Launcher items are created with kind 0, while shortcut items use 2.
				launchableApps.add(new AppActionItem(0, componentInfo.packageName, componentInfo.name, typeCode, null, name, icon));
			}
		}
		return launchableApps;
	}
	
	@Override 
	public List<AppActionItem> loadInBackground() {
		return loadSorted();
	}

	@Override
	protected void onStartLoading() {
	    forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * this method loads the launcher apps and sorts them
	 * @return List<AppActionItem>
	 */
	public List<AppActionItem> loadSorted() {
        // A null list is passed through unsorted so callers can tell the null result apart from an
        // empty list.
        List<AppActionItem> launchableApps = loadLauncherActivities();
        if(launchableApps != null) {
        	Collections.sort(launchableApps, AppActionItem.LABEL_COMPARATOR);
        }
        return launchableApps;
	}
}
