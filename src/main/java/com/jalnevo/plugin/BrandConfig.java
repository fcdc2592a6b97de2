/*
 * Reads a fixed list of string resources by name from the app's own package once, adds derived
 * values (a normalized server URL, a master host, a default folder and a feature list) and keeps
 * them all in one static JSONObject. init must run before the getters return anything but empty
 * strings. Once the cache is set, later init calls do nothing. A failure partway through still
 * caches whatever was read so far. The getters read the cached reference without locking and fall
 * back to empty values.
 */
package com.jalnevo.plugin;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BrandConfig {
    private static final String TAG = "YjhBrand";

    /**
     * Set only by init, and set even when reading fails, so a failed read is never retried; the
     * getters read it without synchronization.
     */
    private static JSONObject cached;

    /**
     * Each name is looked up as a string resource and becomes a key in the cache, holding "" when
     * no such resource exists.
     */
    private static final String[] KEYS = {
            "brand_id",
            "app_name",
            "MAIN_SERVER",
            "MASTSERVER_IP",
            "FolderName",
            "OEM",
            "OEMInfo",
            "VideoParameter",
            "privacy",
            "store_url",
            "store_img",
            "COMPANY_NAME",
            "DEVICE_NAME",
            "desktopID",
            "wx_app_id",
            "VERSIONFILE",
            "upush_server",
            "PUSH_MSG_ANDROID",
            "ios_push_type",
            "push_register_url",
            "str_url_buy",
            "str_url_que",
            "str_url_ver",
            "str_url_fun",
            "str_url_download",
            "str_store",
            "str_experience",
            "FTPUserName",
            "FTPPassWord",
            "FTPHost",
            "FTPPort",
    };

    private BrandConfig() {
    }

    public static synchronized void init(Context context) {
        // A null context returns without caching, so a later call with a real context still
        // performs the read.
        if (cached != null || context == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            Context app = context.getApplicationContext();
            for (String key : KEYS) {
                data.put(key, str(app, key));
            }
            data.put("applicationId", app.getPackageName());
            String server = normalizeServer(data.optString("MAIN_SERVER"));
            data.put("mainServer", server);
            // A non-blank MASTSERVER_IP wins; otherwise the host is parsed out of the normalized
            // server URL.
            data.put("masterHost", masterHost(data.optString("MASTSERVER_IP"), server));
            if (data.optString("FolderName").length() == 0) {
                data.put("FolderName", "qingmang");
            }

            JSONArray features = new JSONArray();
            // OEMInfo is split on commas and OEM on colons, with bare true/false flags dropped
            // from OEM: OEMInfo "a,b" plus OEM "true:cam" gives ["a","b","cam"].
            for (String item : splitTokens(data.optString("OEMInfo"), ",")) {
                features.put(item);
            }
            for (String item : splitTokens(data.optString("OEM"), ":")) {
                if (!item.equals("true") && !item.equals("false")) {
                    features.put(item);
                }
            }
            data.put("features", features);
            cached = data;
            Log.i(TAG, "brand=" + data.optString("brand_id")
                    + " pkg=" + data.optString("applicationId")
                    + " server=" + server
                    + " folder=" + data.optString("FolderName")
                    + " features=" + features.length());
        } catch (Throwable t) {
            Log.e(TAG, "read brand resources failed", t);
            // Keeps the partly filled object, so keys read before the failure stay available and
            // later keys read as "".
            cached = data;
        }
    }

    private static String str(Context context, String key) {
        try {
            // getIdentifier returns 0 when the resource is absent, which maps to "" like any
            // thrown error does.
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            return id == 0 ? "" : context.getString(id);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static List<String> splitTokens(String value, String separator) {
        List<String> out = new ArrayList<String>();
        if (value == null) {
            return out;
        }
        // The separator is quoted so it is matched literally rather than as a regex; blank tokens
        // are dropped, so "a, ,b" yields [a, b].
        String[] parts = value.split(Pattern.quote(separator));
        for (String part : parts) {
            String item = part.trim();
            if (item.length() > 0) {
                out.add(item);
            }
        }
        return out;
    }

    private static String normalizeServer(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        if (out.length() == 0) {
            return "";
        }
        if (!out.startsWith("http://") && !out.startsWith("https://")) {
            out = "http://" + out;
        }
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    private static String masterHost(String configured, String server) {
        if (configured != null && configured.trim().length() > 0) {
            return configured.trim();
        }
        try {
            // An empty server parses to a null host and yields "", while invalid URI syntax throws
            // and is caught below.
            String host = URI.create(server).getHost();
            return host == null ? "" : host;
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String get(String key) {
        JSONObject data = cached;
        // optString gives "" for keys that were never stored.
        return data == null ? "" : data.optString(key);
    }

    public static String mainServer() {
        return get("mainServer");
    }

    public static String masterHost() {
        return get("masterHost");
    }

    public static String folder() {
        String value = get("FolderName");
        // Repeats the default because init may have failed before it stored the fallback folder.
        return value.length() == 0 ? "qingmang" : value;
    }

    public static JSONObject json() {
        JSONObject data = cached;
        // Returns the live cached object, not a copy, so changes made by a caller are seen by
        // every later getter.
        return data == null ? new JSONObject() : data;
    }
}
