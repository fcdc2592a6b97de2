/*
 * Runs an offline push channel on Huawei or Honor devices. init picks the vendor from the build
 * brand, reads its app id from manifest meta-data, reuses a cached token and asks the vendor SDK
 * for a fresh one. Every token, whether from init or from the services, goes through onToken,
 * which dedupes it, caches it per vendor in SharedPreferences and posts it with device and user
 * details to a configured URL. Messages pass through onMessage, which pulls out a topic and hands
 * it to YjhCore on the main thread. State lives in three volatile static fields shared across
 * threads.
 */
package com.jalnevo.plugin.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;
import com.qmzn.common.bean.UserInfo;
import com.jalnevo.plugin.AppLog;
import com.jalnevo.plugin.BrandConfig;
import com.jalnevo.plugin.IncomingCallNotifier;
import com.jalnevo.plugin.YjhCore;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 华为 / 荣耀离线推送通道管理器。
 *
 * <ol>
 *   <li>{@link #init(Context)} 启动时调：同步本地缓存 token + 主动 fetch token + 上报；</li>
 *   <li>厂商 Service 的 {@code onNewToken} 回调到 {@link #onToken(Context, String, String)}；</li>
 *   <li>收到消息到 {@link #onMessage(Context, String, Map)}（统一交给 YjhCore.onPushTopic）。</li>
 * </ol>
 */
public final class VendorPush {

    /**
     * These strings double as cache key suffixes (token_huawei, token_honor) and as the vendor
     * field in the upload body.
     */
    public static final String VENDOR_HUAWEI = "huawei";
    public static final String VENDOR_HONOR = "honor";

    private static final String TAG = "YjhVendorPush";
    private static final String PREF = "yjh_vendor_push";

    /**
     * One main-looper handler serves all onMessage calls, so topic delivery and the delayed
     * notification check run on the UI thread whatever thread calls in.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set once by init and never cleared, so the SDK token fetch starts at most once per process;
     * token and vendor are written and read on different threads, hence volatile.
     */
    private static volatile boolean inited;
    private static volatile String token;
    private static volatile String vendor;

    private VendorPush() {
    }

    /**
     * synchronized stops two concurrent calls from both passing the inited check. An unsupported
     * brand or an empty app id returns before inited is set, so a later call can still try again.
     */
    public static synchronized void init(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();

        final String v = detectVendor();
        if (v == null) {
            Log.i(TAG, "not huawei/honor device, skip vendor push");
            return;
        }
        // Huawei reads the HMS app id key and Honor reads the Honor key; meta returns an empty
        // string rather than null when the key is absent.
        final String appId = meta(app, VENDOR_HUAWEI.equals(v)
                ? "com.huawei.hms.client.appid"
                : "com.hihonor.push.app_id");
        if (appId.length() == 0) {
            Log.i(TAG, "vendor=" + v + " but appId is empty, skip vendor push");
            return;
        }

        // vendor and the cached token are refreshed on every call, even after the first, but only
        // the first call uploads and fetches.
        vendor = v;
        // 先读取本地缓存 token，首次初始化时立即上报一次
        String cached = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("token_" + v, "");
        // Seeding token with the cached value means that when the SDK later returns the same
        // token, onToken sees it as unchanged and skips a second upload.
        if (cached.length() > 0) token = cached;

        if (inited) return;
        // Set before the vendor SDK calls, so an SDK failure below is not retried by later init
        // calls.
        inited = true;
        Log.i(TAG, "init vendor=" + v + " appId=" + mask(appId) + " cachedToken=" + (cached.length() > 0));
        AppLog.add("vendor push init vendor=" + v + " appId=" + appId + " cached=" + (cached.length() > 0));

        // The cached token is sent at once, so the server has a token even before the SDK answers
        // or if the fetch fails.
        if (cached.length() > 0) {
            upload(app, v, cached);
        }

        if (VENDOR_HUAWEI.equals(v)) {
            initHuawei(app, appId);
        } else {
            initHonor(app, appId);
        }
    }

    /**
     * Auto-init failure is only logged, so the token fetch still runs.
     */
    private static void initHuawei(final Context app, final String appId) {
        try {
            HmsMessaging.getInstance(app).setAutoInitEnabled(true);
        } catch (Throwable e) {
            Log.w(TAG, "huawei setAutoInitEnabled failed: " + e);
        }
        // HmsInstanceId.getToken 是阻塞调用，放后台线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-empty result goes through onToken exactly like a service callback
                    // would.
                    String tk = HmsInstanceId.getInstance(app).getToken(appId, "HCM");
                    if (tk != null && tk.length() > 0) {
                        onToken(app, VENDOR_HUAWEI, tk);
                    } else {
                        Log.w(TAG, "huawei token empty (HMS Core 未安装/版本过低?)");
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "huawei getToken failed: " + e);
                    AppLog.add("vendor push huawei getToken failed: " + e);
                }
            }
        }, "yjh-hms-token").start();
    }

    /**
     * Honor returns its token through a callback, so no thread is started here.
     */
    private static void initHonor(final Context app, final String appId) {
        try {
            HonorPushClient hpc = HonorPushClient.getInstance();
            if (!hpc.checkSupportHonorPush(app)) {
                Log.i(TAG, "honor push unsupported, fallback to huawei channel");
                // 不支持荣耀推送时改用 HMS 的 appId 走华为通道
                String hmsAppid = meta(app, "com.huawei.hms.client.appid");
                // In this fallback, tokens arrive under the Huawei tag, so onToken switches vendor
                // from honor to huawei and caches under token_huawei; without an HMS app id
                // nothing is fetched.
                if (hmsAppid.length() > 0) initHuawei(app, hmsAppid);
                return;
            }
            hpc.init(app, true);
            hpc.getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onSuccess(String tk) {
                    if (tk != null && tk.length() > 0) {
                        onToken(app, VENDOR_HONOR, tk);
                    }
                }

                @Override
                public void onFailure(int code, String err) {
                    Log.w(TAG, "honor getPushToken failed code=" + code + " msg=" + err);
                    AppLog.add("vendor push honor getToken failed code=" + code + " " + err);
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "honor init failed: " + e);
        }
    }

    /** 由厂商 Service 在新 token 时调用。 */
    public static void onToken(Context ctx, String v, String tk) {
        // Empty tokens are dropped; an empty vendor falls back to detectVendor, and a device that
        // is neither Huawei nor Honor returns here.
        if (ctx == null || tk == null || tk.length() == 0) return;
        Context app = ctx.getApplicationContext();
        String resolved = v == null || v.length() == 0 ? detectVendor() : v;
        if (resolved == null) return;
        // A token equal to the current one is ignored, so repeated callbacks with the same value
        // cause one cache write and one upload.
        if (tk.equals(token)) return;
        token = tk;
        vendor = resolved;
        // A failed cache write is swallowed; the token is still kept in memory and uploaded.
        try {
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putString("token_" + resolved, tk).apply();
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "token updated vendor=" + resolved + " len=" + tk.length());
        // mask keeps only the first and last two characters for the app log.
        AppLog.add("vendor push token vendor=" + resolved + " token=" + mask(tk));
        upload(app, resolved, tk);
    }

    public static String token() {
        return token == null ? "" : token;
    }

    /** 用当前 token 重新上报一次（附带当前用户的 uid/topic）。 */
    public static void register(Context ctx) {
        if (ctx == null) return;
        // Both volatile fields are read once into locals, so the checks and the upload use one
        // consistent pair even if onToken runs meanwhile.
        String tk = token;
        String v = vendor;
        // Does nothing until a token is known, whether cached by init or delivered by the SDK.
        if (tk == null || tk.length() == 0) return;
        if (v == null || v.length() == 0) v = detectVendor();
        if (v == null) return;
        upload(ctx.getApplicationContext(), v, tk);
    }

    public static String vendor() {
        return vendor == null ? "" : vendor;
    }

    /**
     * 厂商消息统一处理：
     * 1) 厂商 Service 收到消息后调本方法，交给 YjhCore.onPushTopic 统一处理；
     * 2) 6 秒后若应用仍不在前台，再补一条系统通知。
     */
    public static void onMessage(Context ctx, String v, Map<String, String> data) {
        // An empty topic means no usable field, and the message is dropped without touching
        // YjhCore or the notification.
        String topic = extractTopic(data);
        if (topic.length() == 0) {
            Log.w(TAG, "message without topic, ignored. data=" + (data == null ? "null" : data.toString()));
            return;
        }
        Log.i(TAG, "vendor message vendor=" + v + " topic=" + topic);
        AppLog.add("vendor push msg vendor=" + v + " topic=" + topic);
        final Context app = ctx.getApplicationContext();
        // Posting moves the YjhCore call onto the main thread, whatever thread the vendor service
        // used.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                YjhCore.get().onPushTopic(topic);
            }
        });
        // Each message schedules its own check, so several messages within the delay each call
        // showPending if the app stays in the background; errors in the check are swallowed.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!YjhCore.get().isForeground()) {
                        IncomingCallNotifier.showPending(app, "有设备正在呼叫", "点击查看设备画面");
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 6000L);
    }

    /**
     * Tries the keys topic, msg, payload, content and body in that order and takes the first
     * non-blank one; if that value is itself a JSON object, the first known key inside it wins.
     * Example: msg = {"topic":"dev/42"} yields dev/42, while a JSON value holding none of the keys
     * comes back as its raw trimmed text.
     */
    private static String extractTopic(Map<String, String> data) {
        if (data == null) return "";
        // 依次尝试常见字段
        String t = firstNonNull(data, "topic", "msg", "payload", "content", "body");
        // Only when no known key holds text are all values scanned, in map iteration order, for an
        // embedded JSON object with a known key; plain values under other keys are never used.
        if (t.length() == 0) {
            // 兜底：在各 value 中找 JSON，并从中取 topic
            for (Map.Entry<String, String> e : data.entrySet()) {
                String v = e.getValue();
                if (v != null && v.trim().startsWith("{")) {
                    // 可能是 JSON 包了 topic
                    String inner = firstNonNullFromJson(v);
                    if (inner.length() > 0) return inner;
                }
            }
            return "";
        }
        if (t.trim().startsWith("{")) {
            String inner = firstNonNullFromJson(t);
            if (inner.length() > 0) return inner;
        }
        return t.trim();
    }

    /**
     * Whitespace-only values count as missing, so topic = " " and msg = "a" yields "a".
     */
    private static String firstNonNull(Map<String, String> data, String... keys) {
        for (String k : keys) {
            String v = data.get(k);
            if (v != null && v.trim().length() > 0) return v.trim();
        }
        return "";
    }

    /**
     * Any parse error gives an empty string. A value made only of spaces passes the length check
     * and ends the search with an empty result, which callers treat as no topic.
     */
    private static String firstNonNullFromJson(String s) {
        try {
            JSONObject j = new JSONObject(s);
            String[] keys = new String[]{"topic", "msg", "payload", "content", "body"};
            for (String k : keys) {
                String v = j.optString(k, "");
                if (v.length() > 0) return v.trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    // ============== 上报 ==============

    private static void upload(final Context app, final String v, final String tk) {
        final String url = BrandConfig.get("push_register_url");
        if (url == null || url.trim().length() == 0) {
            Log.i(TAG, "push_register_url empty, token kept locally only");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("vendor", v);
                    body.put("token", tk);
                    body.put("package", app.getPackageName());
                    body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                    body.put("brand", Build.BRAND);
                    body.put("os", "Android " + Build.VERSION.RELEASE);
                    body.put("osVersion", Build.VERSION.SDK_INT);
                    body.put("appVersion", versionName(app));
                    // uid and topic come first from the host application's current user; if that
                    // throws or gives no user, uid is taken from the SDK's stored user, and if
                    // that also fails the body is sent without uid.
                    try {
                        UserInfo me = SdkInterfaceManager.getHostApplicationItf().get_me();
                        if (me != null) {
                            body.put("uid", me.getId());
                            String topic = me.getTopic_tome();
                            if (topic != null && topic.length() > 0) {
                                body.put("topic", topic);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    if (!body.has("uid")) {
                        try {
                            body.put("uid", SdkPreferenceUtil.getInstance().getUserMe().getId());
                        } catch (Throwable ignored) {
                        }
                    }
                    // 8-second connect and read timeouts bound how long the thread can hang; the
                    // response code is only logged, so a rejected upload goes unnoticed elsewhere.
                    c = (HttpURLConnection) new URL(url.trim()).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = c.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.flush();
                    os.close();
                    int code = c.getResponseCode();
                    Log.i(TAG, "token upload http=" + code);
                } catch (Throwable e) {
                    Log.w(TAG, "token upload failed: " + e);
                } finally {
                    if (c != null) try { c.disconnect(); } catch (Throwable ignored) { }
                }
            }
        }, "yjh-push-upload").start();
    }

    /**
     * Manufacturer and brand are joined and lowercased, and Honor is checked first, so
     * manufacturer HUAWEI with brand HONOR gives honor.
     */
    public static String detectVendor() {
        String m = safe(Build.MANUFACTURER) + " " + safe(Build.BRAND);
        m = m.toLowerCase();
        if (m.contains("honor") || m.contains("hihonor")) return VENDOR_HONOR;
        if (m.contains("huawei")) return VENDOR_HUAWEI;
        return null;
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Any lookup failure or missing key gives an empty string, which init reads as not configured.
     * A value containing '=' keeps only what follows the first one, so appid=123 becomes 123;
     * values that are not strings go through String.valueOf.
     */
    private static String meta(Context ctx, String key) {
        try {
            ApplicationInfo ai = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) return "";
            Object v = ai.metaData.get(key);
            if (v == null) return "";
            String s = String.valueOf(v).trim();
            // 形如 "appid=xxx" 的取等号后的部分
            if (s.indexOf('=') >= 0) s = s.substring(s.indexOf('=') + 1).trim();
            return s;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Example: abcdef becomes ab****ef; null and strings of four characters or fewer become ****.
     */
    private static String mask(String s) {
        if (s == null) return "****";
        if (s.length() <= 4) return "****";
        return s.substring(0, 2) + "****" + s.substring(s.length() - 2);
    }

    /**
     * Missing package info or a null version name both give an empty string.
     */
    private static String versionName(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
