/*
 * Persists an edge panel's layout in SQLite: apps stored as unique info strings, folders with a
 * label and color, app-to-folder links, and a position table that maps a slot number to an item of
 * a given type. One shared helper comes from getInstance, and every private write or query helper
 * locks on that object and runs its statement inside its own transaction. Adding goes
 * addSingleItem → addApp → addPosition, where insert constraint failures become
 * IllegalArgumentException and are caught to look up or overwrite existing rows. removeAtPosition
 * reads a slot, deletes it, then removes the app, or the folder and all its member apps. Public
 * methods that return a Cursor leave closing it to the caller.
 */
package com.norvevio.smarttouch.epanel.edge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvevio.smarttouch.log.Logger;

public class AppDatabase extends SQLiteOpenHelper {

    private final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "apps.db";

    /**
     * Created lazily on the first getInstance call and then shared; later calls ignore their
     * Context argument.
     */
    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Static synchronized locks the class, so two threads cannot both see null and build two
     * helpers.
     */
    public synchronized static AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context);
        }
        return instance;
    }

    /**
     * Each id is "integer primary key", which SQLite treats as the rowid, so the value
     * insertWithOnConflict returns is the new row's id. In position, type 0 means an app and 1 a
     * folder, and id_by_type holds apps.id or folder.id accordingly.
     */
    private void createTables(SQLiteDatabase db) {
        // create table
        db.beginTransaction();
        // apps table
        db.execSQL("create table apps("
                + "id integer primary key, "
                + "info TEXT NOT NULL UNIQUE ON CONFLICT IGNORE);");
        // folder table
        db.execSQL("create table folder("
                + "id integer primary key, "
                + "label text,"
                + "color integer);");
        // app_in_folder table
        db.execSQL("create table app_in_folder("
                + "id integer primary key, "
                + "folder_id integer, "
                + "apps_id integer, "
                + "foreign key (folder_id) references folder(id), "
                + "foreign key (apps_id) references apps(id));");
        // position table
        db.execSQL("create table position("
                + "id integer primary key, "
                + "type integer, "
                + "pos integer , "
                + "id_by_type integer);");
        // Without this mark, endTransaction would roll back all four CREATE statements.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the number of rows changed, or 0 when an argument is null or SQLite throws; a null
     * selection is refused, so this helper never updates a whole table.
     */
    private int updateRows(String tableName, ContentValues value, String selection, String[] selectionArgs) {
        if (tableName == null || value == null || selection == null) {
            Logger.error("update() : tableName = " + tableName
                    + ", value = " + value + ", selection =" + selection);
            return 0;
        }
        // Serializes with the other helpers on the same singleton so transactions from different
        // threads do not interleave.
        synchronized (this) {
            int rows = 0;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    rows = db.update(tableName, value, selection, selectionArgs);
                    db.setTransactionSuccessful();
                }
            } catch (SQLiteException e) {
                // The failure is swallowed and rows stays 0, which callers read as nothing
                // updated.
                e.printStackTrace();
            } finally {
                if (db != null) {
                    // Runs on every path; if setTransactionSuccessful was not reached, the update
                    // is rolled back.
                    db.endTransaction();
                }
            }
            return rows;
        }
    }

    /**
     * Insert information into the specific table.
     *
     * @param tableName Table's name.
     * @param insertData Insert data.
     * @param throwOnConstraintException if this parameter is 'true', IllegalArgumentException will be thrown when the table unique constraint exception happen.
     * @return inserted row's id
     */
    private long insertRow(String tableName, ContentValues insertData, boolean throwOnConstraintException) {
        if (tableName == null || insertData == null) {
            Logger.error("insert() : table = " + tableName
                    + ", insertData =" + insertData);
            return -1;
        }
        synchronized (this) {
            long retId = -1;
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    // CONFLICT_FAIL overrides the table's ON CONFLICT IGNORE on apps.info, so a
                    // duplicate raises SQLiteConstraintException instead of silently returning -1.
                    retId = db.insertWithOnConflict(tableName, null, insertData, SQLiteDatabase.CONFLICT_FAIL);
                    db.setTransactionSuccessful();
                }
            } catch (SQLiteConstraintException e) {
                if (throwOnConstraintException) {
                    // The finally block still ends the transaction before this exception reaches
                    // the caller, which uses it as a "row already exists" signal.
                    throw new IllegalArgumentException();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            return retId;
        }
    }

    /**
     * Returns an open Cursor, or null on null SQL or a SQLite error. The SQL is run as given, so
     * callers build it only from ints or escaped strings.
     */
    private Cursor runQuery(String sql) {
        if (sql == null) {
            Logger.error("query() : sql = " + sql);
            return null;
        }
        synchronized (this) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = this.getReadableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    cursor = db.rawQuery(sql, null);
                    db.setTransactionSuccessful();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            return cursor;
        }
    }

    private void updateFolder(int folderId, String label, int color) {
        String condition = "id = " + folderId;
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("color", color);
        updateRows("folder", values, condition, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored layout data; dropTables recreates the empty
        // schema.
        dropTables(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS apps");
        db.execSQL("DROP TABLE IF EXISTS folder");
        db.execSQL("DROP TABLE IF EXISTS app_in_folder");
        db.execSQL("DROP TABLE IF EXISTS position");
        createTables(db);
    }

    private long findAppId(String info) {
        long id = -1;
        // SQLite table names are case-insensitive, so Apps matches apps; sqlEscapeString quotes
        // the value, so info text containing quotes still forms valid SQL.
        Cursor c = runQuery("SELECT id FROM Apps WHERE info =" + DatabaseUtils.sqlEscapeString(info));
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // Only the first match is read; info is UNIQUE, so there is at most one. The id
                // stays -1 when nothing matches.
                id = c.getLong(c.getColumnIndex("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Returns the apps.id of every app in the folder, read from app_in_folder; empty when the
     * query fails.
     */
    private int[] getAppIdsOfFolder(int folderId) {
        Cursor c = getAppsInFolder(folderId);
        if (c == null) {
            return new int[0];
        }
        try {
            int[] ids = new int[c.getCount()];
            // moveToNext starts from before the first row, so index i tracks each row in cursor
            // order.
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getInt(c.getColumnIndex("apps_id"));
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * Deletes the folder row. Its app_in_folder rows stay until removeApp deletes each app, so
     * getAppIdsOfFolder can still read them.
     */
    private void deleteFolder(int folderId) {
        deleteRows("folder", "id=?", folderId);
    }

    /**
     * Deletes the app row and every folder membership that points at it.
     */
    private void removeApp(int appId) {
        deleteRows("app_in_folder", "apps_id=?", appId);
        deleteRows("apps", "id=?", appId);
    }

    /**
     * The id is passed as a bound argument for the single "?" in whereClause; errors are logged
     * and the delete is rolled back.
     */
    private void deleteRows(String tableName, String whereClause, int id) {
        synchronized (this) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                db.delete(tableName, whereClause, new String[]{String.valueOf(id)});
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                Logger.error(e.getMessage());
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    private void deletePositionByPos(int position) {
        synchronized (this) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    // Removes every row at that slot; a count of 0 is only logged.
                    int rows = db.delete("position", "pos=?", new String[]{String.valueOf(position)});
                    db.setTransactionSuccessful();
                    if (rows <= 0) {
                        Logger.error("deletePositionTableByPos is failed");
                    }
                }
            } catch (SQLiteConstraintException e) {
                Logger.error(e.getMessage());
            } catch (SQLiteException e) {
                Logger.error(e.getMessage());
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Returns the item id stored at the slot, which may be an app or folder id depending on type,
     * or -1 when the slot is empty.
     */
    private int findIdByPos(int position) {
        long id = -1;
        Cursor c = runQuery("SELECT id_by_type FROM position WHERE pos = " + position);
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                id = c.getLong(c.getColumnIndex("id_by_type"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return (int) id;
    }

    /**
     * Nothing stops the same pair from being added twice; returns the new link id, or -1 because
     * constraint failures are swallowed here.
     */
    public long addAppToFolder(int folderId, int appId) {
        ContentValues values = new ContentValues();
        values.put("folder_id", folderId);
        values.put("apps_id", appId);
        return insertRow("app_in_folder", values, false);
    }

    /**
     * Only type 0 is accepted. For example, addSingleItem(3, 0, "x") inserts "x" or finds its
     * existing id, say 7, then records (type 0, id_by_type 7, pos 3). The result is addPosition's
     * value.
     */
    public long addSingleItem(int position, int type, String element) {
        long id = -1;
        switch (type) {
            case 0: // apps
                id = addApp(element);
                break;
            default:
                throw new IllegalArgumentException("The type was wrong. type=" + type);
        }

        // addApp returns -1 only when the insert failed for a reason other than a duplicate.
        if (id == -1) {
            throw new IllegalArgumentException("addSingleItem() :" + element + " not inserted");
        }

        return addPosition(type, id, position);
    }

    public long addPosition(int type, long itemId, int position) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("id_by_type", itemId);
        values.put("pos", position);
        long ret;
        try {
            // The true flag turns a constraint violation into IllegalArgumentException;
            // replaceAtPosition then overwrites the type and id_by_type of the rows already at
            // that slot.
            ret = insertRow("position", values, true);
        } catch (IllegalArgumentException e) {
            ret = replaceAtPosition(type, itemId, position);
        }
        return ret;
    }

    /**
     * Returns the count of updated rows, not a row id, so addPosition's result means either a new
     * id or a row count, depending on which branch ran.
     */
    private long replaceAtPosition(int type, long id, int position) {
        String condition = "pos = " + position;
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("id_by_type", id);
        return updateRows("position", values, condition, null);
    }

    public long addApp(String info) {
        ContentValues values = new ContentValues();
        values.put("info", info);
        long id = -1;
        try {
            // A duplicate info string throws here, and findAppId returns the existing id, so
            // adding the same app twice yields the same id both times.
            id = insertRow("apps", values, true);
        } catch (IllegalArgumentException e) {
            id = findAppId(info);
        }
        return id;
    }

    public long addFolder(String label, int color) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("color", color);
        long id = -1;
        try {
            // With the false flag, insertRow reports failure as -1 rather than throwing.
            id = insertRow("folder", values, false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return id;
    }

    public Cursor getPositions() {
        // Rows come back sorted by ascending slot; the caller must close the cursor.
        return runQuery("SELECT type, id_by_type, pos FROM position order by pos asc");
    }

    public Cursor getFolder(int folderId) {
        return runQuery("SELECT * FROM folder WHERE id = " + folderId);
    }

    public void updateFolderByPos(int position, String label, int color) {
        // If the slot is empty, id is -1 and updateFolder matches no row. The slot's type is not
        // checked, so an app id would be treated as a folder id.
        int id = findIdByPos(position);
        updateFolder(id, label, color);
    }

    public Cursor getAppsInFolder(int folderId) {
        return runQuery("SELECT * FROM app_in_folder WHERE folder_id = " + folderId);
    }

    public void clearAll() {
        // Unlike the helpers, this takes no lock and opens no transaction, so each delete commits
        // on its own. The tables remain, only emptied.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("apps", null, null);
        db.delete("position", null, null);
        db.delete("app_in_folder", null, null);
        db.delete("folder", null, null);
    }

    public void updatePosition(int id, int pos) {
        ContentValues values = new ContentValues();
        values.put("pos", pos);
        int count;
        try {
            // id is position.id, such as the value getPositionId returns, not the slot number; a
            // count other than 1 is only logged at debug level.
            count = updateRows("position", values, "id = " + id, null);
            if (count != 1) {
                Logger.debug("updatePosition is failed. count=" + count);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public Cursor getAppInfo(int appId) {
        synchronized (this) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    // Only the info column is selected; an unknown id yields an empty cursor, not
                    // null.
                    cursor = db.query("apps", new String[]{"info"},
                            "id=" + appId, null, null, null, null);
                    db.setTransactionSuccessful();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            return cursor;
        }
    }

    public int getPositionId(int position) {
        // Returns the position row's own id for the slot, or -1, which suits passing to
        // updatePosition.
        Cursor c = runQuery("SELECT id FROM position WHERE pos = " + position);
        long id = -1;
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                id = c.getLong(c.getColumnIndex("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return (int) id;
    }

    public void removeAtPosition(int position) {
        Cursor c = runQuery("SELECT type, id_by_type FROM position WHERE pos = " + position);
        int type;
        int idByType;
        if (c != null) {
            try {
                // Even when the slot is empty and the method returns early, the finally block
                // still closes the cursor.
                c.moveToFirst();
                if (c.getCount() <= 0) {
                    return;
                }
                type = c.getInt(0);
                idByType = c.getInt(1);
            } finally {
                c.close();
            }
        } else {
            // When the query failed, the slot is still deleted, but type -1 matches no case below,
            // so no app or folder rows are removed.
            type = -1;
            idByType = -1;
        }

        deletePositionByPos(position);

        switch (type) {
            case 0: // app
                removeApp(idByType);
                break;
            case 1: // folder
                // The folder row is deleted first; its membership rows are still present, so
                // getAppIdsOfFolder can read them. For example, folder 5 holding apps 2 and 9
                // yields ids {2, 9}, and removeApp deletes each app's links and its app row.
                deleteFolder(idByType);
                int[] ids = getAppIdsOfFolder(idByType);
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        removeApp(ids[i]);
                    }
                }
                break;
        }
    }
}
