/*
 * Download speed of this app during a call from TrafficStats: ShowNetSpeed takes the starting
 * point, each showNetSpeed gives the speed since the previous reading as text ("12.5 kb/s") and
 * hands it to the monitor handler when the host set one.
 */
package com.jalnevo.qmsdk.common;

import android.app.Activity;
import android.net.TrafficStats;
import android.os.Handler;

import java.util.Locale;

public class NetWorkSpeedUtils {
    // 发给 monitorHandler 的消息, obj 为速度文本
    public static final int MSG_NET_SPEED = 100;

    private final int uid;
    private Handler handler;
    private long lastRxBytes;
    private long lastTime;

    public NetWorkSpeedUtils(Activity activity, Handler monitorHandler) {
        this.uid = activity.getApplicationInfo().uid;
        this.handler = monitorHandler;
    }

    public void ShowNetSpeed() {
        lastRxBytes = rxBytes();
        lastTime = System.currentTimeMillis();
    }

    public synchronized String showNetSpeed() {
        long now = System.currentTimeMillis();
        long rx = rxBytes();
        long dt = now - lastTime;
        double kbps = dt > 0 ? (rx - lastRxBytes) * 1000d / 1024d / dt : 0d;
        lastRxBytes = rx;
        lastTime = now;
        String text = String.format(Locale.US, "%.1f kb/s", Math.max(0d, kbps));
        Handler h = handler;
        if (h != null)
            h.obtainMessage(MSG_NET_SPEED, text).sendToTarget();
        return text;
    }

    public synchronized void stopShowNetSpeed() {
        handler = null;
    }

    // 按 uid 统计不可用时退回全机统计
    private long rxBytes() {
        long rx = TrafficStats.getUidRxBytes(uid);
        if (rx == TrafficStats.UNSUPPORTED)
            rx = TrafficStats.getTotalRxBytes();
        return rx == TrafficStats.UNSUPPORTED ? 0 : rx;
    }
}
