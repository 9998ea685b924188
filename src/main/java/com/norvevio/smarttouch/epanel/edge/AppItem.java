/*
 * Represents one launchable activity in the panel, built from a database row, a flattened
 * component string or a ComponentName. Its key "0@<flattened component>" is what folders and the
 * database store, and loadInfo resolves label and icon through the PackageManager. componentName
 * and icon are transient, so after deserialization loadInfo re-parses the component from
 * componentKey before any lookup.
 */
package com.norvevio.smarttouch.epanel.edge;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.norvevio.smarttouch.epanel.util.FolderThemeHelper;
import com.norvevio.smarttouch.log.Logger;

import java.io.Serializable;

public class AppItem implements PanelItem, Serializable {
	private transient Drawable icon;
	private transient ComponentName componentName;
	private String componentKey;
	private String label;

	/**
	 * Returns null when the row is missing, when FolderThemeHelper reports the component as not
	 * enabled, or when anything throws, such as an info value with no "@" making parts[1] out of
	 * range; the cursor is closed in every case.
	 */
	public static AppItem loadFromDatabase(Context context, int id,
			AppDatabase db) {
		AppItem item = null;
		Cursor cursor = db.getAppInfo(id);
		if (cursor != null) {
			try {
				if (cursor.getCount() <= 0)
					return null;
				cursor.moveToFirst();
				item = new AppItem();
				// The info column holds "type@component"; the split limit of 2 keeps any later "@"
				// inside the component part, and the type prefix is ignored here.
				String[] parts = cursor.getString(
						cursor.getColumnIndex("info")).split("@", 2);
				item.componentName = ComponentName.unflattenFromString(parts[1]);
				if (FolderThemeHelper.isAppEnabled(context,
						item.componentName)) {
					item.componentKey = parts[1];
					item.loadInfo(context);
				} else {
					Logger.error(new Object[] { "makeFromDB: The component is not valid. "
							+ item });
					item = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				item = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return item;
	}

	public static AppItem fromFlattenedString(String key) {
		AppItem item = new AppItem();
		item.componentName = ComponentName.unflattenFromString(key);
		item.componentKey = key;
		return item;
	}

	public static AppItem fromComponent(ComponentName componentName) {
		AppItem item = new AppItem();
		item.componentName = componentName;
		item.componentKey = componentName.flattenToString();
		return item;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public Drawable getIcon(Context context) {
		return icon;
	}

	@Override
	public String getLabel(Context context, boolean checkEmpty) {
		return label;
	}

	@Override
	public boolean save(int pos, AppDatabase db) {
		try {
			db.addSingleItem(pos, getType(), getKey());
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public String getKey() {
		// Matches the info format read by loadFromDatabase and FolderItem.resolveItems, whose type
		// 0 prefix makes them rebuild an AppItem.
		return "0@" + getFlattenedComponent();
	}

	@Override
	public void loadInfo(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			try {
				if (componentKey != null && componentName == null) {
					componentName = ComponentName
							.unflattenFromString(componentKey);
				}

				// A failed label lookup leaves label as it was but still tries the icon; a failed
				// icon lookup is caught by the outer handler.
				ActivityInfo ai = packageManager.getActivityInfo(componentName,
						0);
				label = ai.loadLabel(packageManager).toString();
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			icon = packageManager.getActivityIcon(componentName);

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getFlattenedComponent() {
		return componentName != null ? componentName.flattenToString() : null;
	}

	@Override
	public ComponentName getComponent() {
		return componentName;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AppItem) {
			AppItem item = (AppItem) o;
			if (this == o) {
				return true;
			}
			// Two items with null components count as equal; otherwise only the component decides,
			// and label and icon are ignored.
			if (componentName == item.componentName)
				return true;
			if (componentName != null && componentName.equals(item.componentName))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "ComponentItem" + hashCode() + ":" + label + ":" + componentName;
	}

}
