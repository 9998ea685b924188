/*
 * Keeps the panel's slot-to-item map in memory and syncs it with AppDatabase. loadItems rebuilds
 * the map from position rows through ItemFactory, and saveItems wipes the database and writes
 * every slot back. Edits either go straight to the database or mark the map dirty, so the next
 * load saves first. positionedItems doubles as the lock for most operations, a single
 * ChangeListener is told after most changes, and beginSuspend and endSuspend nest to hold off
 * non-forced reloads.
 */
package com.norvevio.smarttouch.epanel.edge;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import com.norvevio.smarttouch.STApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class PanelItemStore
{
	/**
	 * Created lazily by getInstance on first call and shared by all callers after that.
	 */
	private static PanelItemStore instance;
    /**
     * Slot number to item; also the monitor most methods synchronize on.
     */
    private final SparseArray<PanelItem> positionedItems;
    private final ArrayList<PanelItem> knownItems;
    /**
     * Set by in-memory edits the database does not yet have; loadItems saves first when it is set,
     * and saveItems clears it.
     */
    private boolean dirty;
    private ChangeListener listener;
    private Context context;
    /**
     * Nesting count of beginSuspend calls; while it is above zero, only loadItems(true) reloads.
     */
    private int suspendDepth;

    private PanelItemStore()
    {
        positionedItems = new SparseArray<PanelItem>();
        knownItems = new ArrayList<PanelItem>();
        dirty = false;
        context = STApplication.getAppContext();
    }
    
    public static PanelItemStore getInstance() {
		if (instance == null) {
			instance = new PanelItemStore();
		}
		return instance;
    }

    public interface ChangeListener
    {
        void onChanged();
    }

    public PanelItem getItem(int position)
    {
        synchronized (positionedItems)
        {
            return positionedItems.get(position);
        }

    }

    /**
     * Linear search of knownItems by key, outside the lock; returns null when nothing matches.
     */
    public PanelItem findItem(String key)
    {
        Iterator iterator = knownItems.iterator();
        while (iterator.hasNext())
        {
            PanelItem item = (PanelItem)iterator.next();
            if (key.equals(item.getKey()))
                return item;
        }
        return null;
    }

    public void putItem(int position, PanelItem item)
    {
        putItem(position, item, true);
    }

    /**
     * Marks the map dirty even when the listener is not told, so the new item is written by the
     * next saveItems or loadItems.
     */
    public void putItem(int position, PanelItem item, boolean notify)
    {
        synchronized (positionedItems)
        {
            positionedItems.put(position, item);
            if ((notify) && (this.listener != null))
                this.listener.onChanged();
            this.dirty = true;
            return;
        }
    }

    public void updateFolder(int position, String title, int color)
    {
        synchronized (positionedItems)
        {
	        try
	        {
	            // A slot holding an AppItem throws ClassCastException, which is caught; the
	            // database update below still runs, outside the lock, whatever the slot held.
	            FolderItem folderItem = (FolderItem)positionedItems.get(position);
	            if (folderItem != null)
	            {
	                folderItem.setTitle(title);
	                folderItem.setColor(color);
	                if (this.listener != null)
	                    this.listener.onChanged();
	            }
	        }
	        catch (ClassCastException ex)
	        {
	            ex.printStackTrace();
	        }
        }
        AppDatabase.getInstance(context).updateFolderByPos(position, title, color);
    }

    public void removeItem(int position, boolean removeFromDatabase)
    {
        synchronized (positionedItems)
        {
            positionedItems.remove(position);
            // Deleting the row directly keeps the database in step, so dirty is set only for a
            // memory-only removal.
            if (removeFromDatabase)
            {
                AppDatabase.getInstance(context).removeAtPosition(position);
            }
            else
            {
                dirty = true;
            }
            if (listener != null)
                listener.onChanged();
            return;
        }
    }

    /**
     * Bundle keys "0" to "9" name each new slot and map it to the old slot its item came from, -1
     * for an empty slot; Bundle.getInt yields 0 for a missing key. For {"0":2,"2":0} with the
     * other keys -1, the two items swap in memory and the position rows found at 2 and 0 move to 0
     * and 2.
     */
    public void reorderItems(Bundle bundle)
    {
	    synchronized (positionedItems)
	    {
	        AppDatabase db;
	        SparseArray<PanelItem> movedItems;
	        SparseArray<Integer> positionUpdates;
	        
	        db = AppDatabase.getInstance(context);
	        movedItems = new SparseArray<PanelItem>();
	        positionUpdates = new SparseArray<Integer>();
	        for (int pagePos = 0; pagePos < 10; pagePos++)
	        {
	            int from = bundle.getInt(Integer.toString(pagePos));
		        if (from >= 0)
		        {
		            // Every filled slot is collected, moved or not, so the clear below keeps them all.
		            if (positionedItems.size() > 0)
		                movedItems.put(pagePos, positionedItems.get(from));
		        	if (from != pagePos)
		        	{
				            // All rows are looked up by their old slot before any update and are
				            // keyed by row id, so a swap cannot match a row that was just moved.
				            positionUpdates.put(db.getPositionId(from), pagePos);
		        	}
		        }
	        }
	
	        for (int i=0; i<positionUpdates.size(); i++) {
	            int positionId = positionUpdates.keyAt(i);
	            db.updatePosition(positionId, positionUpdates.get(positionId));
	        }
	
	        // Only slots 0 to 9 are read, so after the clear the map holds just the items gathered
	        // above.
	        if (movedItems.size() > 0)
	        {
	            positionedItems.clear();
	            for (int i = 0; i < movedItems.size(); i++) 
	            {
	                	int key = movedItems.keyAt(i);
	                	positionedItems.put(key, movedItems.get(key));
	            }
	        }
	        if (listener != null)
	            listener.onChanged();
	        return;
	    }
    }

    public void setListener(ChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Pending edits are saved before the map is cleared, so the reload does not lose them. Each
     * position row becomes an item at its slot: a folder with several members is kept, a folder
     * with one member is replaced by that app in the same slot, and an empty or unreadable entry
     * is dropped. After the listener is told, saveItems rewrites the database from the cleaned map
     * when needed.
     */
    public void loadItems(boolean force)
    {
        if ((force) || (this.suspendDepth <= 0))
        {
            if (dirty)
                saveItems();
            synchronized (positionedItems)
            {
                positionedItems.clear();
                boolean needSave = false;
                Cursor cursor = null;
                try
                {
                    AppDatabase db = AppDatabase.getInstance(context);
                    cursor = db.getPositions();
                    // nothing stored: leave without notifying the listener
                    if (cursor == null || cursor.getCount() <= 0)
                        return;
                    cursor.moveToFirst();
                    do
                    {
                        SelectedItem selectedItem = ItemFactory.createItem(context, cursor, db);
                        if (selectedItem != null)
                        {
                            if (selectedItem.getItem().getType() != 1)
                            {
                                positionedItems.put(selectedItem.getPosition(), selectedItem.getItem());
                                // In a do-while, continue jumps to moveToNext, so kept entries
                                // skip the needSave line.
                                continue;
                            }
                            FolderItem folderItem = (FolderItem)selectedItem.getItem();
                            ArrayList<String> appKeys = folderItem.getAppKeys();

                            switch (appKeys.size())
                            {
                                case 0:
                                    // empty folder is dropped
                                    break;
                                case 1:
                                    ArrayList<PanelItem> list = FolderItem.resolveItems(context, folderItem.getAppKeys(), true);
                                    PanelItem appItem = list.get(0);
                                    positionedItems.put(selectedItem.getPosition(), appItem);
                                    break;
                                default:
                                    positionedItems.put(selectedItem.getPosition(), selectedItem.getItem());
                                    continue;
                            }
                        }
                        // dropped or collapsed entries have to be written back
                        needSave = true;
                    } while (cursor.moveToNext());
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                        cursor = null;
                    }
                }

                if (listener != null)
                    listener.onChanged();
                if (needSave)
                {
                    saveItems();
                }
            }
        }
    }

    /**
     * Uses the item's equals: AppItem matches on component, while FolderItem, with no equals of
     * its own, matches only itself.
     */
    public boolean containsItem(PanelItem item)
    {
        synchronized (positionedItems)
        {
            for (int i = 0; i < positionedItems.size(); i++)
            {
                int key = positionedItems.keyAt(i);
                if (item.equals(positionedItems.get(key)))
                    return true;
            }
            return false;
        }
    }

    public void notifyChanged()
    {
        synchronized (positionedItems)
        {
            if (listener != null)
                listener.onChanged();
            return;
        }
    }

    public void addKnownItem(PanelItem item)
    {
        knownItems.add(item);
    }

    public void clearPositions()
    {
        synchronized (positionedItems)
        {
            positionedItems.clear();
            return;
        }
    }

    public void resetSuspend()
    {
        this.suspendDepth = 0;
    }

    public void endSuspend()
    {
        // Extra endSuspend calls floor the depth at zero instead of letting it go negative.
        this.suspendDepth = (-1 + this.suspendDepth);
        if (this.suspendDepth < 0)
            this.suspendDepth = 0;
    }

    public void beginSuspend()
    {
        this.suspendDepth = (1 + this.suspendDepth);
    }

    /**
     * Returns the live map, not a copy; the lock covers only handing out the reference.
     */
    public SparseArray<PanelItem> getItems()
    {
        synchronized (positionedItems)
        {
            return positionedItems;
        }
    }

    public void saveItems()
    {
        AppDatabase db = AppDatabase.getInstance(context);
    	// The database is wiped before the lock is taken, then each non-null slot saves itself at
    	// its own position.
    	db.clearAll();
        synchronized (positionedItems)
        {
            for (int i = 0; i < positionedItems.size(); i++)
            {
                int k = positionedItems.keyAt(i);
                PanelItem item = positionedItems.get(k);
                if (item != null)
                    item.save(k, db);
            }
        }
        dirty = false;
    }

    public ArrayList<PanelItem> getKnownItems()
    {
        return knownItems;
    }

    public void clearKnownItems()
    {
        knownItems.clear();
    }

    /**
     * Turns the current position row into a SelectedItem: type 0 loads an AppItem and type 1 a
     * FolderItem by id_by_type, while any other type or a failed load gives null; the cursor is
     * not moved.
     */
    private static class ItemFactory {
    	public static SelectedItem createItem(Context context, Cursor cursor, AppDatabase db) {
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int position = cursor.getInt(cursor.getColumnIndex("pos"));
        int idByType = cursor.getInt(cursor.getColumnIndex("id_by_type"));
        SelectedItem selectedItem = null;
        PanelItem item;
        switch (type) {
	        case 0:
	        	item = AppItem.loadFromDatabase(context, idByType, db);
	            break;
	        case 1:
	        	item = FolderItem.loadFromDatabase(context, idByType, db);
	        	break;
	        default:
	        	item = null;
        }
        
        if (item != null) {
        	item.loadInfo(context);
        	selectedItem = SelectedItem.create();
        	selectedItem.setItem(item);
        	selectedItem.setPosition(position);
        }
    
        return selectedItem;
    	}
    }
}
