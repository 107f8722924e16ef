/*
 * Wraps one private SharedPreferences file that stores small typed values. put and get choose the
 * typed editor call or getter from the runtime class of the value or default, so a key must be
 * read back with a default of the same type it was stored with. Every write goes through
 * SharedPreferencesCompat, which looks up Editor.apply once by reflection.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class S {
    private static final String FILE_NAME = "HASHCODES";


    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        if (object instanceof String) {
            ed.putString(key, (String) object);
        } else if (object instanceof Integer) {
            ed.putInt(key, ((Integer) object).intValue());
        } else if (object instanceof Boolean) {
            ed.putBoolean(key, ((Boolean) object).booleanValue());
        } else if (object instanceof Float) {
            ed.putFloat(key, ((Float) object).floatValue());
        } else if (object instanceof Long) {
            ed.putLong(key, ((Long) object).longValue());
        } else {
            // Any other type is stored as its toString text; a null object reaches this branch and
            // throws NullPointerException.
            ed.putString(key, object.toString());
        }
        SharedPreferencesCompat.apply(ed);
    }


    public static Object get(Context context, String key, Object defaultObj) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObj instanceof String) {
            return sp.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            return sp.getInt(key, ((Integer) defaultObj).intValue());
        } else if (defaultObj instanceof Boolean) {
            return sp.getBoolean(key, ((Boolean) defaultObj).booleanValue());
        } else if (defaultObj instanceof Float) {
            return sp.getFloat(key, ((Float) defaultObj).floatValue());
        } else if (defaultObj instanceof Long) {
            return sp.getLong(key, ((Long) defaultObj).longValue());
        }
        // A default of any other type, or a null default, returns null without reading the file.
        return null;
    }


    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(key);
        SharedPreferencesCompat.apply(ed);
    }


    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.clear();
        SharedPreferencesCompat.apply(ed);
    }


    public static boolean isContains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }


    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getAll();
    }

    private static class SharedPreferencesCompat {
        /**
         * Resolved once when the class loads; it stays null if Editor has no apply method.
         */
        private static final Method sApplyMethod = findApplyMethod();


        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> clz = SharedPreferences.Editor.class;
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }


        public static void apply(SharedPreferences.Editor ed) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(ed);
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // Reflection errors from apply are swallowed, and commit runs whether or not apply was
            // found or succeeded, so each write is also saved synchronously on the calling thread.
            ed.commit();
        }
    }

}
