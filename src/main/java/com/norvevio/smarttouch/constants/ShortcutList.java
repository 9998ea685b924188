/*
 * Keeps the user's shortcut list as one string in the "preference_db" SharedPreferences file: up
 * to 15 items joined by commas, each item holding fields separated by semicolons. The constructor
 * resolves a stored version number. When none exists, it builds the first list, either by
 * migrating legacy per-slot action keys or from ViewUtils.getShortcutList, and saves it under
 * version 1. getShortcuts parses and trims the list to 15 items, and setShortcuts joins the list
 * and saves it together with the cached version. The revolving angle is a separate integer kept in
 * the same file.
 */
package com.norvevio.smarttouch.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvevio.smarttouch.util.PrefsUtils;
import com.norvevio.smarttouch.util.ViewUtils;

import java.util.ArrayList;

public class ShortcutList
{
    private Context context;
    /**
     * -1 means not yet resolved. setShortcuts saves this value, so it has to be set before the
     * first save.
     */
    private int cachedVersion = -1;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;
    private ShortcutListener listener = null;

    /**
     * An item's text must not contain the item separator, or splitting would cut it into pieces.
     */
    public static String fieldSeparator = ";";
    public static String itemSeparator = ",";

    public static String activityTypeCode = "A";
    public static String serviceTypeCode = "S";
    public static String providerTypeCode = "P";

    public static int getRevolvingAngle(Context context) {
        return context.getSharedPreferences("preference_db", Context.MODE_PRIVATE).getInt("revolving_angle",0);
    }

    private String getShortcutString(SharedPreferences pref)
    {
        // A null argument means "read the default file".
        if(pref == null)
            pref = context.getSharedPreferences("preference_db", Context.MODE_PRIVATE);

        return pref.getString("shortcut_list", "");
    }

    private ArrayList<String> parseItems(String listString)
    {
        ArrayList<String> result = new ArrayList<String>();

        if (listString != null)
        {
            for (String item : listString.split(itemSeparator))
            {
                // Pieces without a field separator are dropped; for example, a stored "" splits
                // into [""] and yields an empty list.
                if (item.contains(fieldSeparator))
                    result.add(item);
            }
        }

        return result;
    }

    private void saveToPrefs(int version, String list) {
        SharedPreferences prefs = context.getSharedPreferences("preference_db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", version);
        editor.putString("shortcut_list", list);
        editor.apply();
    }

    public ShortcutList(Context context)
    {
        this.context = context;
        resolveVersion();
    }

    public static void setRevolvingAngle(Context context, int angle)
    {
        SharedPreferences prefs = context.getSharedPreferences("preference_db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("revolving_angle", angle);
        editor.apply();
    }

    private int resolveVersion()
    {
        if (cachedVersion != -1)
            return cachedVersion;

        int version = getStoredVersion();
        if (version == -1) {
            // No stored version means a first run, so the initial list is built and saved.
            version = buildDefaultList();
        }

        cachedVersion = version;
        return cachedVersion;
    }

    // Migrates the old per-slot action settings if present, otherwise stores the default list
    private int buildDefaultList()
    {
        ArrayList<String> shortcuts = new ArrayList<String>();

        int previousActionId = PrefsUtils.getInt(context, "KEY_FLOATING_ACTION_1", -1);
        if (previousActionId != -1)
        {
            // Reads legacy slots 1 to 7; a missing key in a later slot defaults to that slot's own
            // number as the id.
            for (int i = 1; i <= 7; i++)
            {
                int id = PrefsUtils.getInt(context, "KEY_FLOATING_ACTION_" + i, i);
                StringBuilder buff = new StringBuilder("");
                // Id 23 becomes entry type 0 with the three saved fields followed by the literal
                // "null". Any other id becomes type 1 with three empty fields and the id, e.g. 5
                // gives "1;;;;5".
                if (id == 23)
                {
                    String favString = PrefsUtils.getString(context, "KEY_FLOATING_ACTION_APP_" + i);

                    if (TextUtils.isEmpty(favString))
                        continue;

                    String[] parts = favString.split(fieldSeparator);
                    // String.split never returns null, so only the length check decides. A slot
                    // skipped here keeps its legacy key.
                    if (parts == null || parts.length != 3)
                        continue;

                    buff.append(0);
                    buff.append(fieldSeparator);
                    buff.append(parts[0]);
                    buff.append(fieldSeparator);
                    buff.append(parts[1]);
                    buff.append(fieldSeparator);
                    buff.append(parts[2]);
                    buff.append(fieldSeparator);
                    buff.append("null");
                }
                else
                {
                    buff.append(1);
                    buff.append(fieldSeparator);
                    buff.append("");
                    buff.append(fieldSeparator);
                    buff.append("");
                    buff.append(fieldSeparator);
                    buff.append("");
                    buff.append(fieldSeparator);
                    buff.append(id);
                }

                shortcuts.add(buff.toString());

                // Only converted slots have their legacy key removed.
                PrefsUtils.remove(context, "KEY_FLOATING_ACTION_" + i);
            }
        }
        else {
            String[] defaultList = ViewUtils.getShortcutList(context);
            for (String item : defaultList) {
                shortcuts.add(item);
            }
        }

        int version = 1;
        // Set before setShortcuts, because that method saves cachedVersion alongside the list.
        cachedVersion = version;
        setShortcuts(shortcuts);

        return version;
    }

    private int getStoredVersion() {
        return context.getSharedPreferences("preference_db", Context.MODE_PRIVATE).getInt("version", -1);
    }

    public ArrayList<String> getShortcuts()
    {
        String list = getShortcutString(null);
        ArrayList<String> shortcutList = parseItems(list);

        // Drops every item beyond the 15th, matching the limit setShortcuts writes.
        while (shortcutList.size() > 15)
        {
            shortcutList.remove(15);
        }

        return shortcutList;
    }


    public void setShortcuts(ArrayList<String> shortcutList)
    {
        if (shortcutList == null)
            return;

        StringBuilder buff = new StringBuilder("");
        int size = shortcutList.size();
        for (int i = 0; i < size && i < 15; i++)
        {
            buff.append(shortcutList.get(i));
            // Omits the separator after the last item written. With 20 items, 15 are written, with
            // a comma after only the first 14.
            if (i != size - 1 && i != 14)
            {
                buff.append(itemSeparator);
            }
        }

        String newList = buff.toString();
        // saveToPrefs uses apply(), so the write completes in the background.
        saveToPrefs(cachedVersion, newList);
    }


    public interface ShortcutListener
    {
    }
}
