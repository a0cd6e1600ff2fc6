/*
 * Passes each level's message on to android.util.Log only when ENABLED is true, so calls made
 * through this class stay silent while it is false.
 */
package com.seltato.smartapp.bleplugin;

public class Log {

	/**
	 * Because this is a compile-time constant, turning logging on or off needs a rebuild rather
	 * than a runtime switch.
	 */
	public static final boolean ENABLED = false;
	public static final boolean ENABLEDNOTIF = false;

	public static void i(String tag, String text){
		if (ENABLED) android.util.Log.i(tag, text);
	}

	public static void e(String tag, String text){
		if (ENABLED) android.util.Log.e(tag, text);
	}

	public static void d(String tag, String text){
		if (ENABLED) android.util.Log.d(tag, text);
	}

	public static void v(String tag, String text){
		if (ENABLED) android.util.Log.v(tag, text);
	}

	public static void w(String tag, String text){
		if (ENABLED) android.util.Log.w(tag, text);
	}

}
