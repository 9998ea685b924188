/*
 * A LaunchItem that gets its label and icon at construction, plus a comparator that orders items
 * by label using a locale-aware Collator.
 */
package com.norvevio.smarttouch.home.actions;

import android.graphics.drawable.Drawable;

import com.norvevio.smarttouch.model.action.LaunchItem;

import java.text.Collator;
import java.util.Comparator;

public class AppActionItem extends LaunchItem {
	public static final Comparator<AppActionItem> LABEL_COMPARATOR = new Comparator<AppActionItem>() {

		// The Collator uses the default locale and is created once, when the comparator is
		// initialised.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppActionItem o1, AppActionItem o2) {
			return collator.compare(o1.label, o2.label);
		}
	};

	public AppActionItem(int kind, String pack, String clazz, String action, String category, String label, Drawable icon) {
		super(kind, pack, clazz, action, category);
		this.label = label;
		this.icon = icon;
	}

}
