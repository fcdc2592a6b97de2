/*
 * Chooses the external storage directory for SDK files.
 */
package com.jalnevo.qmsdk.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.qmzn.plugincommon.PluginCommon;

import java.io.File;

public class SDKFilesUtils {

    public static File getExternalDir(Context context) {
        // Returns the app-specific external directory on Android P and later in "yjh.phone" mode,
        // and the shared external storage root otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && PluginCommon.start_mode.equals("yjh.phone")) {
            return context.getExternalFilesDir(null);
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }
}
