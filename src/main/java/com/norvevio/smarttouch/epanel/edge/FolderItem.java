/*
 * Models a panel folder as a title, a color index and an ordered list of member keys in
 * "type@component" form, from which it draws its own composite icon. loadFromDatabase and save map
 * it to folder, app and position rows, and resolveItems turns keys back into AppItem objects.
 * rebuildIcon hands up to nine of them to FolderIconBuilder, which paints a folder background and
 * a 2x2 or 3x3 grid of member icons on a 500px bitmap. Each call to addApp or loadInfo redraws the
 * icon.
 */
package com.norvevio.smarttouch.epanel.edge;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.norvevio.smarttouch.epanel.util.FolderResourceHelper;
import com.norvevio.smarttouch.epanel.util.FolderThemeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class FolderItem implements PanelItem, Serializable {
	/**
	 * Member keys in insertion order; duplicates are kept, and the order decides grid placement in
	 * the icon.
	 */
	private final ArrayList<String> appKeys = new ArrayList<String>();
	private int color;
	private transient Drawable icon;
	private String title;
	private transient Bundle extras;

	/**
	 * Title and color stay null and 0 when the folder row is missing. Type 0 members whose
	 * component is not enabled are skipped, and null is returned when no member survives, so an
	 * empty folder never reaches the caller.
	 */
	public static FolderItem loadFromDatabase(Context context, int id,
			AppDatabase db) {
		FolderItem folderItem = new FolderItem();
		Cursor cursor = db.getFolder(id);
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0 && cursor.moveToFirst()) {
					folderItem.title = cursor.getString(cursor
							.getColumnIndex("label"));
					folderItem.color = cursor.getInt(cursor
							.getColumnIndex("color"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		cursor = db.getAppsInFolder(id);
		try {
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				do {
					int appId = cursor.getInt(cursor
							.getColumnIndex("apps_id"));
					Cursor cursor2 = db.getAppInfo(appId);
					if (cursor2 != null) {
						try {
							if ((cursor2.getCount() > 0)
									&& cursor2.moveToFirst()) {
								String info = cursor2.getString(
										cursor2.getColumnIndex("info"));
								String[] infoArr = info.split("@", 2);
								// Integer.parseInt throws out of this method for a non-numeric
								// type prefix, since the finally blocks only close the cursors.
								if ((Integer.parseInt(infoArr[0]) == 0)
										&& (!FolderThemeHelper.isAppEnabled(context,
												ComponentName
														.unflattenFromString(infoArr[1]))))
									info = null;
								if (info != null) {
									folderItem.appKeys.add(info);

								}
							}
						} finally {
							cursor2.close();
						}
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		if (folderItem.appKeys.size() > 0) {
			folderItem.loadInfo(context);
			return folderItem;
		}
		return null;
	}

	private void rebuildIcon(Context context) {
		// Keys are resolved without loading info, and only the drawn ones get loadInfo below. For
		// 12 members maxSize stays 9 and the builder picks 3x3; for 3 members maxSize is 3 and it
		// picks 2x2.
		ArrayList<PanelItem> items = resolveItems(context, appKeys, false);
		int maxSize = 9;
		int size = items.size();
		if (size <= 9) {
			maxSize = items.size();
		}
		FolderIconBuilder builder = new FolderIconBuilder(
				context, color, maxSize);

		for (int i = 0; i < maxSize; i++) {
			PanelItem item = items.get(i);
			item.loadInfo(context);
			builder.drawIcon(i, item.getIcon(context));
		}

		Bitmap bitmap = builder.getBitmap();
		icon = new BitmapDrawable(context.getResources(), bitmap);
	}

	public static ArrayList<PanelItem> resolveItems(Context context,
			ArrayList<String> appKeys) {
		return resolveItems(context, appKeys, true);
	}

	/**
	 * Only type 0 keys become items; any other prefix throws IllegalStateException. With a null
	 * context or loadFromContext false, the items carry no label or icon.
	 */
	public static ArrayList<PanelItem> resolveItems(Context context,
			ArrayList<String> appKeys, boolean loadFromContext) {
		ArrayList<PanelItem> items = new ArrayList<PanelItem>();
		for (String key : appKeys) {
			PanelItem item = null;
			String[] parts = key.split("@", 2);
			if (Integer.parseInt(parts[0]) == 0) {
				item = AppItem.fromFlattenedString(parts[1]);
				if (context != null) {
					if (loadFromContext) {
						item.loadInfo(context);
					}
				}
			}
			if (item != null) {
				items.add(item);
			} else {
				throw new IllegalStateException("parseItems:item is null. key="
						+ key);
			}
		}

		return items;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public Drawable getIcon(Context context) {
		return icon;
	}

	@Override
	public String getLabel(Context context, boolean checkEmpty) {
		return title;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Redraws the icon at once, so context must be usable for resources and the PackageManager.
	 */
	public void addApp(Context context, PanelItem item) {
		String key = item.getKey();
		appKeys.add(key);
		rebuildIcon(context);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean save(int pos, AppDatabase db) {
		// An empty key list leaves a folder row with no position row, and true is still returned.
		// Otherwise each member gets its own app row linked to the folder, then one type 1
		// position row places the folder at pos; resolveItems with a null context only parses the
		// keys.
		int folderId = (int) db.addFolder(title, color);
		ArrayList<PanelItem> items = resolveItems(null, appKeys);
		if (items.size() > 0) {
			Iterator<PanelItem> iterator = items.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					db.addPosition(getType(), folderId, pos);
					return true;
				}
				PanelItem item = iterator.next();
				db.addAppToFolder(
						folderId,
						(int) db.addApp(item.getKey()));
			}
		}
		return true;
	}

	@Override
	public String getKey() {
		// Built from the title alone, so two folders with the same title share a key in
		// PanelItemStore.findItem.
		return "1|" + getTitle();
	}

	@Override
	public void loadInfo(Context context) {
		rebuildIcon(context);
	}

	public String getTitle() {
		return title;
	}

	@Override
	public ComponentName getComponent() {
		return null;
	}

	public int getColor() {
		return color;
	}

	public ArrayList<String> getAppKeys() {
		return appKeys;
	}

	public Bundle getExtras() {
		return extras;
	}

	@Override
	public String toString() {
		return "FolderItem" + hashCode() + ":" + title + ":" + color + ",str="
				+ appKeys;
	}

	/**
	 * Paints one composite folder icon: construct it, call drawIcon for indices 0 to iconCount -
	 * 1, then read getBitmap.
	 */
	public static class FolderIconBuilder {
		private Bitmap bitmap;
		private Canvas canvas;
		private int gridSize;
		private int cellWidth = 100;
		private int cellHeight = 100;

		/**
		 * An iconCount of four or fewer uses a 2x2 layout with 180px cells, more use
		 * 3x3 with 125px cells on a 500px canvas.
		 */
		public FolderIconBuilder(Context context, int colorIndex, int iconCount) {
			Resources resources = context.getResources();

			bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			gridSize = iconCount;

			cellWidth = (gridSize <= 4) ? 180 : 125;
			cellHeight = cellWidth;

			// Without resources the bitmap stays blank and transparent, though drawIcon still
			// works.
			if (resources == null)
				return;

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Bitmap folderBitmap = BitmapFactory.decodeResource(resources,
					FolderResourceHelper.getFolderIconRes(colorIndex));
			Rect src = new Rect(0, 0, folderBitmap.getWidth(), folderBitmap.getHeight());
			Rect dst = new Rect(0, 0, 500, 500);
			canvas.drawBitmap(folderBitmap, src, dst, paint);
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void drawIcon(int index, Drawable icon) {
			canvas.save();

			if (icon != null) {
				if (gridSize <= 4) {
					int column = index % 2;
					// e.g. index 3 lands at x=65+180+10=255, y=65+180+10=255.
					int x = 65 + column * cellWidth;
					int y = 65 + (index / 2) * cellHeight;
					if (column == 1) {
						x += 10;
					}
					if (index >= 2) {
						y += 10;
					}
					// setBounds changes the passed drawable itself, so the member's icon keeps
					// these bounds after drawing; both sides use cellHeight because cells are
					// square.
					icon.setBounds(x, y, x + cellHeight, y + cellHeight);
				} else {

					// The 3x3 grid starts at 60px: index 4 gives x=60+125=185, y=185, and index 8
					// gives 310,310 with bounds to 435.
					int x = 65 - 5 + index % 3 * cellWidth;
					int y = 65 - 5 + index / 3 * cellHeight;
					icon.setBounds(x, y, x + cellHeight, y + cellHeight);
				}
				icon.draw(canvas);
			}
			canvas.restore();
		}
	}

}
