/*
 * Contract shared by panel apps and folders: getType and getKey give the stored type and key,
 * loadInfo fills icon and label, and save writes rows at a slot.
 */
package com.norvevio.smarttouch.epanel.edge;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract interface PanelItem {
	public abstract boolean save(int pos, AppDatabase db);

	public abstract void loadInfo(Context context);

	public abstract Drawable getIcon(Context context);

	public abstract String getLabel(Context context, boolean checkEmpty);

	public abstract int getType();

	public abstract String getKey();

	public abstract ComponentName getComponent();
}
