/*
 * Static wrapper over one private SharedPreferences file. init must run first, because every other
 * method uses fields that are null until then.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppContext;

public class Prefs {
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    public static void removeKeys(String... keys) {
        for (String str : keys) {
            editor.remove(str);
            // commit writes to disk synchronously once per key, so removing n keys costs n writes.
            editor.commit();
        }
    }

    public static boolean containsKey(String name) {
        return prefs.contains(name);
    }

    public static boolean contains(String name) {
        return containsKey(name);
    }

    public static boolean getBoolean(String name, boolean defValue) {
        return prefs.getBoolean(name, defValue);
    }

    public static String getString(String name, String defValue) {
        return prefs.getString(name, defValue);
    }

    public static void init() {
        // Calling init again replaces both fields with fresh references to the same file.
        prefs = AppContext.getContext().getSharedPreferences("com.example.strangerchat", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static void putBoolean(String name, boolean value) {
        editor.putBoolean(name, value);
        // commit blocks the calling thread until the write ends.
        editor.commit();
    }

    public static void putString(String name, String value) {
        editor.putString(name, value);
        editor.commit();
    }
}
