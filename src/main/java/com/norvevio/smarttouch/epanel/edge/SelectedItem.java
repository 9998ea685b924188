/*
 * Pairs one panel item with the slot it occupies, as ItemFactory builds it from a position row;
 * instances come only from create() and are filled through the setters.
 */
package com.norvevio.smarttouch.epanel.edge;

import java.io.Serializable;

public class SelectedItem implements Serializable {
	private PanelItem item;
	private int position;

	private SelectedItem() {
	}

	public static SelectedItem create() {
		return new SelectedItem();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setItem(PanelItem item) {
		this.item = item;
	}

	public PanelItem getItem() {
		return this.item;
	}

	public String toString() {
		return "SelectedItem:pos=" + this.position
				+ this.item;
	}

	public int getPosition() {
		return this.position;
	}
}
