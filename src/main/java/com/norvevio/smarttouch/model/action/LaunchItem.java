/*
 * Describes one launchable entry, which is an app component, a built-in shortcut action or a
 * stored shortcut intent, and converts it to and from a five-field string joined by
 * ShortcutList.fieldSeparator. Both constructors set the cached key; serialize returns it and
 * equals compares it first. Label and icon are not part of that string, so they stay null until
 * loadLabelAndIcon is called with a Context. hashCode uses only the package and class names.
 */
package com.norvevio.smarttouch.model.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.norvevio.smarttouch.constants.ShortcutAction;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.util.ShortcutHelper;

public class LaunchItem {
	/*
	 * 0 => application component
	 * 1 => shortcut resource
	 * 2 => intent shortcut
	 */
	public int kind;
	/*
	 * app => component package name
	 */
	public String packageName = null;
	/*
	 * app => component class name
	 */
	public String className = null;
	/*
	 * app => component type code (activity, service or provider)
	 */
	public String type = null;
	/*
	 * shortcut => resource id
	 * intent => base64 encoded parcel of the intent extras
	 */
	public String data = null;
	/*
	 * serialized form of this item
	 */
	private String cachedKey = null;
	/*
	 * not persistent value
	 */
	public String label = null;
	public Drawable icon = null;

    public LaunchItem(final int inputKind, 
    			final String inputPackageName, final String inputClassName, 
    			final String inputType, final String inputData) {
    	kind = inputKind;
    	packageName = inputPackageName;
    	className = inputClassName;
    	type = inputType;
    	data = inputData;
		// The key is built once here, so later edits to the public fields do not change what
		// serialize returns; null fields appear in it as the text "null".
		cachedKey = serialize();
    }
    
	public LaunchItem(String persistValue) {
		// Empty input, a field count other than five or a non-numeric kind leaves kind 0 and every
		// string null. For such an item, serialize later yields "0" followed by four "null"
		// fields.
		if (TextUtils.isEmpty(persistValue)) return;
		// String.split drops trailing empty fields, so a value whose data field is empty splits
		// into four parts and is rejected.
		String[] items = persistValue.split(ShortcutList.fieldSeparator);
		if (items != null && items.length == 5) { 
			try {
				kind = Integer.parseInt(items[0]);
			} catch (NumberFormatException e) {
				return;
			}
			packageName = items[1];
			className = items[2];
			type = items[3];
			data = items[4];
			// The input string itself becomes the key, so it round-trips exactly through
			// serialize.
			cachedKey = persistValue;
		}
	}
	    
	public String serialize() {
		// The key is only rebuilt while it is empty, which after either constructor happens only
		// for rejected input.
		if (TextUtils.isEmpty(cachedKey)) {
			cachedKey = kind + ShortcutList.fieldSeparator +
					packageName + ShortcutList.fieldSeparator + className +
            		ShortcutList.fieldSeparator + type +
            		ShortcutList.fieldSeparator + data;
		}
		return cachedKey;
	}

	/**
	 * Fills label and icon according to kind. It returns false for an app item with a missing name
	 * or an unknown type code, and for a shortcut action that fails to resolve. A missing
	 * component throws NameNotFoundException. Kinds outside 0 to 2 return true with both fields
	 * set to null.
	 */
	public boolean loadLabelAndIcon(Context context) throws PackageManager.NameNotFoundException {
		Drawable icon = null;
		CharSequence label = null;
		
		if (kind == 0) {
			if (TextUtils.isEmpty(packageName)) return false;
			if (TextUtils.isEmpty(className)) return false;
	        final PackageManager pm = context.getPackageManager();
	        final ComponentName componentName = new ComponentName(packageName, className);
	        int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
	        // Densities up to 240 dpi go through DisplayUtils.getIconDensity; higher ones pass -1
	        // to getAppIcon.
	        screenDensity = screenDensity <= 240 ? DisplayUtils.getIconDensity(screenDensity) : -1;
			final ComponentInfo info;
			
		       
			if (ShortcutList.activityTypeCode.equals(type)) {
				info = pm.getActivityInfo(componentName, 0);
			} else  if (ShortcutList.serviceTypeCode.equals(type)) {
				info = pm.getServiceInfo(componentName, 0);
			} else if (ShortcutList.providerTypeCode.equals(type)) {
				info = pm.getProviderInfo(componentName, 0);
			} else {
				return false;
			}
			
			label = info.loadLabel(pm);
			icon = ShortcutHelper.getAppIcon(pm, info, screenDensity);
		} else if (kind == 1) {
			// shortcut resource item
			try {
				// data holds the numeric action id; a parsing, lookup or resource failure is
				// caught and reported as false.
				ShortcutAction action = ShortcutAction.fromId(Integer.parseInt(data));
				label = context.getResources().getString(action.getLabelResId());
				icon = ContextCompat.getDrawable(context, action.getRippleResId());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (kind == 2) {
			// intent link item
			Intent dataIntent = null;
			// data is a Base64 parcel of a Bundle. The parcel is rewound to position 0 after
			// unmarshalling so readFromParcel starts at the first byte, then recycled. Nothing in
			// this branch catches exceptions.
			byte[] blob = Base64.decode(data, Base64.DEFAULT);
			Bundle inBundle = new Bundle ();
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(blob, 0, blob.length);
			parcel.setDataPosition(0);
			inBundle.readFromParcel(parcel);			
			parcel.recycle();
			dataIntent = new Intent();
			dataIntent.putExtras(inBundle);
			label = dataIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			icon = ShortcutHelper.getShortcutIcon(context, dataIntent);
		}
		
		// The label stays null when the component label or the shortcut name extra is absent.
		this.label = label != null ? label.toString() : null;
		this.icon = icon;
		
		return true;
	}

	public boolean equals(Object object) {
    	if (object instanceof LaunchItem) {
    		LaunchItem target = (LaunchItem) object;
    		
    		// Items match when their keys are identical and non-empty, when both are kind 0 or 1
    		// with equal non-empty package and class names, or when both are kind 2 with equal
    		// non-empty data; anything else falls back to identity.
    		if (!TextUtils.isEmpty(cachedKey) && cachedKey.equals(target.cachedKey)) return true;
    		if (kind == target.kind
    				&& !TextUtils.isEmpty(packageName) && packageName.equals(target.packageName) 
    				&& !TextUtils.isEmpty(className) && className.equals(target.className)
    				&& (kind == 0 || kind == 1)) {
    			return true;
    		}
    		if (kind == target.kind && kind == 2
    				&& !TextUtils.isEmpty(data) && data.equals(target.data)) return true;
    	}
    	return super.equals(object);
    }
    
    public int hashCode() {
        // Combines the two name hashes with the usual 31 multiplier, counting null as 0.
        int result = 0;    
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        return result;
    }
    
}
