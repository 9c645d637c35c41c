/*
 * Routes app logging through one place: only the two logError overloads write to logcat, using the
 * tag prefixed with "ds_", and every other method is an empty no-op.
 */
package com.belvivo.dataschool.util;

import android.util.Log;

public class DsLog {
    public static void reset() {
    	
    }
    
    public static void logTrace(String tag, String msg) {

    }
    
    public static void logVerbose(String tag, String msg) {

    }

    public static void logDebug(String tag, String msg) {

    }

    public static void logInfo(String tag, String msg) {

    }

    public static void logWarning(String tag, String msg, Throwable e) {

    }

    public static void logError(String tag, String msg) {
        Log.e("ds_" + tag, msg);
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e("ds_" + tag, msg, e);
    }
}
