package com.norvevio.smarttouch.home.actions.loaders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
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
 * Builds the list of activities that answer ACTION_CREATE_SHORTCUT, sorted by label; loadInBackground() returns
 * the same result as loadSorted().
 */
public class ShortcutsLoader extends AsyncTaskLoader<List<AppActionItem>> {

	private Context context;
	/**
	 * Stays -1 unless the screen density is 240 dpi or lower, as in LauncherAppsLoader.
	 */
	private int iconDensity = -1;
	
	public ShortcutsLoader(Context context) {
		super(context);
		this.context = context;
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		if(densityDpi <= DisplayMetrics.DENSITY_HIGH) {//Adjusting the icon density for devices up to 240dpi.
			iconDensity = DisplayUtils.getIconDensity(densityDpi);
		}
	}
	
	private List<AppActionItem> loadShortcuts() {
		ArrayList<AppActionItem> shortcuts = new ArrayList<AppActionItem>();
		Drawable icon = null;
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);//Get all the apps with category create shortcut
		int i, size = apps.size();
		String name = null;
		ComponentInfo componentInfo;
		CharSequence charSequence;
		String cmpClassName;
		for (i = 0; i < size; i++) {
			// isLoadInBackgroundCanceled() is checked every fifth entry (0, 5, 10, ...). When it holds, null is returned
			// instead of a partial list.
			if (i % 5 == 0 && isLoadInBackgroundCanceled()) {
				Logger.debug("Load in background is Canceled");
				return null;//Load in background is Canceled. So return null 
			}
			ResolveInfo info = apps.get(i);
			// Only activity matches are kept. Any other ResolveInfo is skipped.
			if (info.activityInfo != null) {
				cmpClassName = info.activityInfo.name;
				componentInfo = info.activityInfo;
			} else {
				continue;
			}
			icon = ShortcutHelper.getAppIcon(pm, componentInfo, iconDensity);
			charSequence = componentInfo.loadLabel(pm);
			if (charSequence != null) {
				name = charSequence.toString();
			} else {
				name = null;
			}
			if (icon != null && name != null) {
				// Shortcut items always use kind 2 and the app type code, and need
				// both an icon and a non-null label.
				shortcuts.add(new AppActionItem(2, componentInfo.packageName, cmpClassName, ShortcutList.activityTypeCode, null, name, icon));
			}
		}
		return shortcuts;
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
	 * A null result is returned unsorted. A non-null list is sorted in place by label.
	 */
	public List<AppActionItem> loadSorted() {
        List<AppActionItem> shortcuts = loadShortcuts();
        if(shortcuts != null) {
        	Collections.sort(shortcuts, AppActionItem.LABEL_COMPARATOR);
        }
        return shortcuts;
	}
}
