/*
 * Stand-in for com.huawei.hms.push.RemoteMessage of the Huawei HMS Push SDK, which no registry here serves;
 * same names and signatures, only the members the app uses.
 */
package com.huawei.hms.push;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** The message's data are the string values of the bundle it is made from. */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (v != null) data.put(key, String.valueOf(v));
        }
    }

    public Map<String, String> getDataOfMap() {
        return new HashMap<>(data);
    }
}
