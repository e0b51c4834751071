/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.almero.app.datamanager.util;

import android.util.Log;

public class util {

	public static void printLog( String string ) {
		Log.d("DM-UTIL", string);
	}
}
