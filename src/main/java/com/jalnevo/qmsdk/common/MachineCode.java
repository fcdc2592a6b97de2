/*
 * A stable id of this installation for LoginInfo.machine_code: a random UUID made on first use and
 * kept in the app's own preferences file, so it survives SDK preference clears.
 */
package com.jalnevo.qmsdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MachineCode {

    private static final String PREF = "qmsdk_machine";
    private static final String KEY = "machine_code";

    public static synchronized String getMachineCode(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String code = sp.getString(KEY, "");
        if (code.length() == 0) {
            code = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY, code).apply();
        }
        return code;
    }
}
