/*
 * Stand-in for com.hihonor.push.sdk.HonorPushClient of the Honor Push SDK, which no registry here serves;
 * same names and signatures, only the members the app uses.
 */
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.security.SecureRandom;

/**
 * Answers a token made from the app id in the manifest meta-data (com.hihonor.push.app_id) and this install's
 * id (random, kept in SharedPreferences), on a thread of its own like the real callback.
 */
public class HonorPushClient {
    private static final String PREF = "honor_push";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String META_APP_ID = "com.hihonor.push.app_id";
    /** Error code given when init was not called or the app id is missing. */
    private static final int ERROR_NOT_READY = -1;

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private volatile Context context;
    private volatile boolean autoInit;

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return context != null;
    }

    public void init(Context context, boolean isAutoInit) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.autoInit = isAutoInit;
    }

    public void getPushToken(final HonorPushCallback<String> callback) {
        final Context ctx = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ctx == null) {
                    callback.onFailure(ERROR_NOT_READY, "HonorPushClient.init was not called");
                    return;
                }
                String appId = appId(ctx);
                if (appId.length() == 0) {
                    callback.onFailure(ERROR_NOT_READY, "no " + META_APP_ID + " in the manifest");
                    return;
                }
                callback.onSuccess(appId + ":" + installId(ctx));
            }
        }, "honor-push-token").start();
    }

    private static String appId(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Object v = ai.metaData == null ? null : ai.metaData.get(META_APP_ID);
            return v == null ? "" : String.valueOf(v).trim();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String installId(Context ctx) {
        synchronized (HonorPushClient.class) {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String id = sp.getString(KEY_INSTALL_ID, "");
            if (id.length() == 0) {
                byte[] b = new byte[16];
                new SecureRandom().nextBytes(b);
                StringBuilder sb = new StringBuilder();
                for (byte x : b) sb.append(String.format("%02x", x & 0xff));
                id = sb.toString();
                sp.edit().putString(KEY_INSTALL_ID, id).commit();
            }
            return id;
        }
    }
}
