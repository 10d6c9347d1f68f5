/*
 * Reads and writes the user's settings in the default SharedPreferences; commit writes
 * synchronously, and a missing language key gives "English".
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default SharedPreferences (the "Prefs" file is Crm's store).
 */
public class PreferenceUtils
{
	private static final String DEFAULT_RECOGNITION_LANGUAGES = "English";

	public static boolean getBooleanFlag(Context context, String key, boolean defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	public static void setBooleanFlag(Context context, String key, boolean value)
	{
		// commit returns only after the value is written, so a read right after sees it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static String getRecognitionLanguages(Context context, String key)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, DEFAULT_RECOGNITION_LANGUAGES);
	}
}
