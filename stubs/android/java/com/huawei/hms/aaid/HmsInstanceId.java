/*
 * Stand-in for com.huawei.hms.aaid.HmsInstanceId of the Huawei HMS Push SDK, which no registry here serves;
 * same names and signatures, only the members the app uses.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Answers a token made from the app id and this install's id (random, kept in SharedPreferences). */
public class HmsInstanceId {
    private static final String PREF = "hms_aaid";
    private static final String KEY_AAID = "aaid";

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        if (context == null) throw new NullPointerException("context must not be null.");
        return new HmsInstanceId(context.getApplicationContext() == null ? context : context.getApplicationContext());
    }

    /** Empty when no app id is given, as when the push service can't be reached. */
    public String getToken(String appId, String scope) {
        if (appId == null || appId.trim().length() == 0) return "";
        return appId.trim() + ":" + aaid();
    }

    private String aaid() {
        synchronized (HmsInstanceId.class) {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String id = sp.getString(KEY_AAID, "");
            if (id.length() == 0) {
                byte[] b = new byte[16];
                new SecureRandom().nextBytes(b);
                StringBuilder sb = new StringBuilder();
                for (byte x : b) sb.append(String.format("%02x", x & 0xff));
                id = sb.toString();
                sp.edit().putString(KEY_AAID, id).commit();
            }
            return id;
        }
    }
}
