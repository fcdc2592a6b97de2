/*
 * Runs an HTTP request described by a JSON string from a WebView page and hands the outcome back
 * to the page's JavaScript. request parses the JSON and resolves relative URLs against the main
 * server origin. It attaches a remembered per-host session cookie unless the caller sends its own,
 * and picks a client that follows redirects or not. It then blocks on the call and passes status,
 * headers and body, or an error, to emit. COOKIES is static and shared by every request;
 * clearCookies empties it.
 */
package com.jalnevo.plugin;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HttpBridge {

    private static final String TAG = "YjhHttp";
    /**
     * Holds one cookie name=value per host, keyed by hostOf(url); a newer session cookie for the
     * same host replaces the older one.
     */
    private static final Map<String, String> COOKIES = new ConcurrentHashMap<String, String>();

    private static final OkHttpClient FOLLOW = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * newBuilder keeps FOLLOW's timeouts and connection pool; this client returns 3xx responses to
     * the page as they are.
     */
    private static final OkHttpClient NO_FOLLOW = FOLLOW.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    /**
     * Falls back to a fixed origin when BrandConfig.mainServer() is empty.
     */
    private static String defaultOrigin() {
        String origin = BrandConfig.mainServer();
        return origin.isEmpty() ? "https://app.example" : origin;
    }

    public static void request(final String cb, String reqJson, final WebView wv) {
        JSONObject out = new JSONObject();
        try {
            JSONObject req = (reqJson == null) ? new JSONObject() : new JSONObject(reqJson);
            String url = req.optString("url");
            // Example: "api/x" becomes "/api/x" and then origin + "/api/x"; an empty url becomes
            // the origin's root "/".
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (!url.startsWith("/")) url = "/" + url;
                url = defaultOrigin() + url;
            }
            // Upper-cased so "post" matches the GET/HEAD check and OkHttp's method name.
            String method = req.optString("method", "GET").toUpperCase();
            String body = req.optString("body", "");
            boolean followRedirect = req.optBoolean("followRedirect", true);
            JSONObject headers = req.optJSONObject("headers");

            String host = hostOf(url);
            Request.Builder b = new Request.Builder().url(url);
            boolean hasCookie = false;
            if (headers != null) {
                Iterator<String> it = headers.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    String v = headers.optString(k);
                    // A caller's Cookie header, matched in any letter case, suppresses the saved
                    // one.
                    if ("Cookie".equalsIgnoreCase(k)) hasCookie = true;
                    b.header(k, v);
                }
            }
            if (!hasCookie) {
                String saved = COOKIES.get(host);
                if (saved != null && saved.length() > 0) b.header("Cookie", saved);
            }

            // Logs only where the cookie came from, never its value.
            Log.d(TAG, "cookieHeader " + ((hasCookie) ? "manual"
                    : (COOKIES.get(host) == null ? "none" : "saved")));

            MediaType mt = MediaType.parse(req.optString("contentType",
                    "application/x-www-form-urlencoded; charset=UTF-8"));
            // OkHttp rejects a body on GET and HEAD; every other method gets one, an empty string
            // when none was given.
            RequestBody rb = ("GET".equals(method) || "HEAD".equals(method))
                    ? null : RequestBody.create(mt, body);
            b.method(method, rb);
            OkHttpClient client = followRedirect ? FOLLOW : NO_FOLLOW;

            Log.d(TAG, method + " " + url + " body=" + body.length());
            Response resp = client.newCall(b.build()).execute();
            Log.d(TAG, "resp " + resp.code() + " " + url);
            int status = resp.code();
            JSONObject respHeaders = new JSONObject();
            for (String name : resp.headers().names()) {
                List<String> vals = resp.headers().values(name);
                // Repeated headers are joined with commas, e.g. values "a" and "b" become "a,b".
                respHeaders.put(name, vals.size() == 1 ? vals.get(0) : TextUtils.join(",", vals));
            }
            // Only the session cookie is remembered per host
            for (String sc : resp.headers("Set-Cookie")) {
                if (sc == null) continue;
                if (sc.contains("JSESSIONID=")) {
                    // Keeps only the name=value part, e.g. "JSESSIONID=abc; Path=/" stores
                    // "JSESSIONID=abc".
                    String kv = sc.split(";")[0].trim();
                    COOKIES.put(host, kv);
                    Log.d(TAG, "cookie saved " + host);
                }
            }
            String text = "";
            ResponseBody okBody = resp.body();
            if (okBody != null) {
                // 读 body 失败 (如读超时) 按 IO 失败上报, 不当作成功的空数据
                text = okBody.string();
            }
            resp.close();
            // Logs at most the first 240 characters, with newlines flattened to spaces.
            Log.d(TAG, "respBody " + url + " -> "
                    + text.substring(0, Math.min(240, text.length())).replace("\n", " "));

            out.put("statusCode", status);
            out.put("header", respHeaders);
            out.put("data", text);
        } catch (IOException e) {
            Log.e(TAG, "http io failed", e);
            try {
                // statusCode 0 marks a transport failure; String.valueOf turns a null message into
                // "null".
                out.put("statusCode", 0);
                out.put("error", String.valueOf(e.getMessage()));
            } catch (Throwable ignore) {
            }
        } catch (Throwable t) {
            Log.e(TAG, "http failed", t);
            try {
                out.put("statusCode", 0);
                out.put("error", String.valueOf(t));
            } catch (Throwable ignore) {
            }
        }
        // Reached on success and on every failure, so the page gets exactly one callback per
        // request.
        emit(cb, out, wv);
    }

    private static void emit(final String cb, final JSONObject out, final WebView wv) {
        // Without a WebView the result is dropped.
        if (wv == null) return;
        // The callback id is quoted as a JS string literal, and a null id becomes "". The
        // __yjhHttp guard keeps the script from throwing when the page has no handler.
        final String js = "window.__yjhHttp && window.__yjhHttp("
                + (cb == null ? "\"\"" : JSONObject.quote(cb)) + ", " + out.toString() + ")";
        // evaluateJavascript must run on the WebView's thread, so it is posted there.
        wv.post(new Runnable() {
            @Override
            public void run() {
                try {
                    wv.evaluateJavascript(js, null);
                } catch (Throwable t) {
                    Log.e(TAG, "emit failed", t);
                }
            }
        });
    }

    /**
     * Returns "" for unparseable URLs.
     */
    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The next request to any host goes out without a saved Cookie until a new session cookie
     * arrives.
     */
    public static void clearCookies() {
        COOKIES.clear();
    }
}
