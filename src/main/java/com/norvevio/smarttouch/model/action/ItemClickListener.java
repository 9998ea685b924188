/*
 * Callback contract for reacting when a launch item's view is clicked.
 */
package com.norvevio.smarttouch.model.action;

import android.view.View;

public interface ItemClickListener {
	public void onItemClick(LaunchItem item, View view);
}
