/*
 * A static key-value store over a private preferences file, separate from the login flow's file.
 * setContext must be called first. Until then, writes are dropped and reads return "" or -1, the
 * same values given for absent keys.
 */
package ru.solrovio.socialk12;

import android.content.Context;
import android.content.SharedPreferences;

public class KVStorage {
	/**
	 * Held in a static field, so the context passed in stays referenced until it is replaced.
	 */
	private static Context context = null;
	private static final String SHARED_PREF_FNAME = "ru.solrovio.socialk12.prefs";
	
	public static void setContext(Context ctx) {
		context = ctx;
	}
	
	public static void removeValue(String key) {
		SharedPreferences.Editor editor = editor();
		if (editor == null) {
			return;
		}
		editor.remove(key);
		editor.commit();		
	}
	
	public static void setStringValue(String key, String value) {
		SharedPreferences.Editor editor = editor();
		if (editor == null) {
			return;
		}		
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getStringValue(String key) {
		SharedPreferences pref = preferences();
		if (pref == null) {
			return "";
		}
		return pref.getString(key, "");
	}
	
	public static void setIntValue(String key, int value) {
		SharedPreferences.Editor editor = editor();
		if (editor == null) {
			return;
		}
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getIntValue(String key) {
		SharedPreferences pref = preferences();
		if (pref == null) {
			return -1;
		}
		// -1 also marks an absent key, so a stored -1 cannot be told apart from a missing one.
		return pref.getInt(key, -1);
	}
	
	private static SharedPreferences preferences() {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences(SHARED_PREF_FNAME, Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences.Editor editor() {
		SharedPreferences pref = preferences();
		if (pref == null) {
			return null;
		}
		return pref.edit();
	}
}
