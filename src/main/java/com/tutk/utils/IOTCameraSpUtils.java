/*
 * Wraps one private SharedPreferences file named share_data with static put, get, remove, clear,
 * contains and getAll calls. Each call first opens the file through IOTCameraProvider's context if
 * it is not yet open. Writes pick the typed setter from the runtime class of the value and are
 * saved through EditorCommitter, which prefers apply and falls back to commit. Reads pick the
 * typed getter from the class of the default value, so the default decides both the lookup type
 * and the type returned.
 */
package com.tutk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * SharedPreferences工具类
 */
public class IOTCameraSpUtils {

    public static final String FILE_NAME = "share_data";

    /**
     * Opened by whichever method runs first, then reused by all later calls.
     */
    private static SharedPreferences mSP;

    public static void put(String key, Object value) {
        if (mSP == null) {
            mSP = IOTCameraProvider.appContext.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSP.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type is stored as its toString text; a null value stores nothing, but the
            // unchanged editor is still saved.
            if (null != value) {
                editor.putString(key, value.toString());
            }
        }
        EditorCommitter.applyOrCommit(editor);
    }

    public static Object get(String key, Object defValue) {
        if (mSP == null) {
            mSP = IOTCameraProvider.appContext.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
        }
        // The stored type must match the type of the default: a key written as an Integer but read
        // with a Long default makes the preference getter throw ClassCastException.
        if (defValue instanceof String) {
            return mSP.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return mSP.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return mSP.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return mSP.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return mSP.getLong(key, (Long) defValue);
        } else {
            // A null or unsupported default, such as a Double, raises an Error rather than an
            // Exception, so a catch of Exception does not stop it.
            throw new ClassFormatError("SharedPreferences Error！key = " + key + " default = " + defValue);
        }
    }

    public static void remove(String key) {
        if (mSP == null) {
            mSP = IOTCameraProvider.appContext.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSP.edit();
        editor.remove(key);
        EditorCommitter.applyOrCommit(editor);
    }

    public static void clear() {
        if (mSP == null) {
            mSP = IOTCameraProvider.appContext.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSP.edit();
        editor.clear();

        EditorCommitter.applyOrCommit(editor);
    }

    public static boolean contains(String key) {
        if (mSP == null) {
            mSP = IOTCameraProvider.appContext.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
        }
        return mSP.contains(key);
    }

    public static Map<String, ?> getAll() {
        if (mSP == null) {
            mSP = IOTCameraProvider.appContext.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
        }
        return mSP.getAll();
    }

    private static abstract class EditorCommitter {
        /**
         * Looked up once, when EditorCommitter is first used; null if Editor has no apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }

        /**
         * Utility function to use SharedPreferences.Editor.apply if present and fall back to using
         * SharedPreferences.Editor.commit if not.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            // apply writes to disk in the background, while commit blocks until the write is done;
            // a reflection failure in apply falls through to commit.
            if (applyMethod != null) {
                try {
                    applyMethod.invoke(editor);
                    return;
                } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException unused) {
                }
            }
            editor.commit();
        }
    }
}
