/*
 * Pairs a parsed launch item with a numeric category and an enabled flag; the category comes from
 * the item's kind or is given directly, and the factories build disabled items from empty input.
 */
package com.norvevio.smarttouch.model.action;

public class LaunchCategory extends LaunchItem {
	public int category = 0;
	public boolean enabled = true;
	
	public LaunchCategory(String input, boolean enabled) {
		super(input);
		// derive the category from the item kind
		if (kind == 1) {
			category = 4;
		} else if (kind == 0) {
			category = 3;
		} else if (kind == 2) {
			category = 5;
		}
		this.enabled = enabled;
	}
	
	public LaunchCategory(String input, int category, boolean enabled) {
		super(input);
		this.category = category;
		this.enabled = enabled;
	}

	public boolean isCategoryUnset() {
		return category == 0;
	}

	public static LaunchCategory createUnsetCategory() {
		return new LaunchCategory("", 0, false);
	}

	public static LaunchCategory createMainCategory() {
		return new LaunchCategory("", 2, false);
	}

	public static LaunchCategory createAddCategory() {
		return new LaunchCategory("", 1, false);
	}
	
}
