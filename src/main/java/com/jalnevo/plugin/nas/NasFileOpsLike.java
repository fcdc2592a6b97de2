/*
 * Builds small failure result objects holding ok=0, a numeric code and an err text. timeout
 * delegates to fail, so both carry code 504, while error carries code 500 and the throwable's
 * string form.
 */
package com.jalnevo.plugin.nas;

import org.json.JSONObject;

final class NasFileOpsLike {
    private NasFileOpsLike() {}

    static JSONObject timeout() { return fail("远程请求超时"); }

    static JSONObject fail(String err) {
        JSONObject o = new JSONObject(); safe(o, "ok", 0); safe(o, "code", 504); safe(o, "err", err); return o;
    }

    static JSONObject error(Throwable t) {
        JSONObject o = new JSONObject(); safe(o, "ok", 0); safe(o, "code", 500); safe(o, "err", String.valueOf(t)); return o;
    }

    private static void safe(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (Throwable ignore) {} }
}
