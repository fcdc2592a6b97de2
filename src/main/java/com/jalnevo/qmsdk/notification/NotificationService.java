/*
 * Entry of every MQTT message (MqttCallbackHandler): notes the packet for the MQTT health checks
 * (last packet time, MqttUtil.onPacketArrived with sender and type), ends the pending self-probe
 * when a 1014 comes back, gives a 1024 ("new message") to the registered message listener, and
 * hands the raw JSON to the processor registered for its notify_type.
 */
package com.jalnevo.qmsdk.notification;

import android.util.Log;

import com.qmzn.plugincommon.NotificationProcessItf;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.listener.Conversation;
import com.jalnevo.qmsdk.mqtt.MqttUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NotificationService {

    private static final String TAG = "NotificationService";

    // MQTT 自检包 (发给自己的 topic)
    private static final int TYPE_HEARTBEAT_PROBE = 1014;
    // 新消息通知
    private static final int TYPE_NEW_MESSAGE = 1024;

    private static NotificationService inst;

    private final Map<Integer, NotificationProcessItf> processors = new ConcurrentHashMap<Integer, NotificationProcessItf>();
    private volatile Conversation.getMsgListener msgListener;

    public static synchronized NotificationService instance() {
        if (inst == null) {
            inst = new NotificationService();
        }
        return inst;
    }

    /**
     * One processor per type; a later one replaces the earlier.
     */
    public void addNotificationProcessor(int type, NotificationProcessItf processor) {
        processors.put(type, processor);
    }

    public void setMsgListener(Conversation.getMsgListener listener) {
        this.msgListener = listener;
    }

    public void processMessage(String json) {
        // 任何包都说明通道还活着
        MqttUtil.setLastRevPacketTick(System.currentTimeMillis());
        int type;
        long senderUid;
        try {
            JSONObject o = new JSONObject(json);
            type = o.optInt("notify_type", -1);
            senderUid = o.optLong("senderUid", 0);
        } catch (Throwable t) {
            Log.w(TAG, "not a notification: " + json);
            return;
        }
        MqttUtil mqtt = MqttUtil.getInst();
        if (mqtt != null) {
            mqtt.onPacketArrived(senderUid, type);
        }
        if (type == TYPE_HEARTBEAT_PROBE) {
            App.getInst().setHeartbeat(false);
        }
        Conversation.getMsgListener listener = msgListener;
        if (type == TYPE_NEW_MESSAGE && listener != null) {
            try {
                listener.getMessage(json);
            } catch (Throwable t) {
                Log.e(TAG, "message listener failed", t);
            }
        }
        NotificationProcessItf processor = processors.get(type);
        if (processor == null) {
            if (type != TYPE_HEARTBEAT_PROBE && type != TYPE_NEW_MESSAGE) {
                Log.i(TAG, "no processor for type " + type);
            }
            return;
        }
        try {
            processor.process(json);
        } catch (Throwable t) {
            Log.e(TAG, "processor " + type + " failed", t);
        }
    }
}
