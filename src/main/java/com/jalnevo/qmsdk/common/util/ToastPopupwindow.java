/*
 * Short status notices shown as a Toast: 0 message channel back (resubscribed), 1 message channel
 * lost, 2 kicked by another login, 3 wrong password, 4 user does not exist. Callers run on Timer and
 * Paho threads, so the Toast is posted to the main looper. The same notice again within 3000 ms is
 * dropped (the reconnect loop reports offline on every attempt).
 */
package com.jalnevo.qmsdk.common.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.jalnevo.qmsdk.QMCoreApi;

public class ToastPopupwindow {

    private static final String TAG = "ToastPopupwindow";

    private static final String[] TEXTS = {
            "消息通道已恢复",
            "消息通道已断开, 正在重连",
            "账号已在其他设备登录",
            "密码错误",
            "用户不存在"
    };

    private static ToastPopupwindow inst;

    private final Handler main = new Handler(Looper.getMainLooper());
    private int lastType = -1;
    private long lastTick;

    public static synchronized ToastPopupwindow getInstance() {
        if (inst == null) {
            inst = new ToastPopupwindow();
        }
        return inst;
    }

    public void notify(int type) {
        if (type < 0 || type >= TEXTS.length) {
            return;
        }
        final String text = TEXTS[type];
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (type == lastType && now - lastTick < 3000) {
                return;
            }
            lastType = type;
            lastTick = now;
        }
        Log.i(TAG, text);
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (QMCoreApi.ctx != null) {
                        Toast.makeText(QMCoreApi.ctx, text, Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "toast failed", t);
                }
            }
        });
    }
}
