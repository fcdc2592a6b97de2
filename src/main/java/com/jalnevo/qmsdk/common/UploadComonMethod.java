/*
 * Call reports to the server: signalling events (ice connected, bye...) and, when enabled, the
 * periodic quality figures. Sent encrypted like every other request; answers are not awaited.
 */
package com.jalnevo.qmsdk.common;

import android.util.Log;

import com.jalnevo.qmsdk.net.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a flat string map for each call report, either a signalling event or quality figures,
 * stamps it with the device's current time, and passes it to Utilities.doPost with a null result
 * handler, so nothing reads the answer. Both report methods share one private post step that logs
 * failures instead of throwing them.
 */
public class UploadComonMethod {
    private static final String TAG = "UploadComonMethod";

    public static void reportSignalling(String groupId, String myId, String uids, String event) {
        Map<String, String> r = new HashMap<>();
        r.put("groupId", groupId);
        r.put("uid", myId);
        r.put("peers", uids);
        r.put("event", event);
        r.put("time", String.valueOf(System.currentTimeMillis()));
        post("/app/user/reportsignalling", "signalling", r);
    }

    public static void reportPerformance(String groupId, String myId, String peers, String lossRate, String fps,
                                         String cpu, String netSpeed) {
        Map<String, String> r = new HashMap<>();
        r.put("groupId", groupId);
        r.put("uid", myId);
        r.put("peers", peers);
        r.put("lossRate", lossRate);
        r.put("fps", fps);
        r.put("cpu", cpu);
        r.put("netSpeed", netSpeed);
        r.put("time", String.valueOf(System.currentTimeMillis()));
        post("/app/user/reportperformance", "performance", r);
    }

    private static void post(String url, String key, Map<String, String> body) {
        try {
            // A false return from doPost only logs a warning; the report is not retried or queued.
            if (!Utilities.doPost(url, key, body, null))
                Log.w(TAG, "not sent: " + url);
        } catch (Throwable t) {
            // Catching Throwable means no report failure, even an Error, reaches the calling code.
            Log.w(TAG, "report failed " + url + ": " + t);
        }
    }
}
