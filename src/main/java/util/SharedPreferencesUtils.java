/*
 * Stores and reads single string values in the app's default shared preferences.
 */
package util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String values in the context's default shared preferences.
 */
public class SharedPreferencesUtils {

	public static void saveString(Context context, String key, String value) {
		// commit writes synchronously, so the calling thread waits until the value has been
		// stored.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(key, value).commit();
	}

	/**
	 * defValue comes back when the key was never saved.
	 */
	public static String getString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, defValue);
	}
}
