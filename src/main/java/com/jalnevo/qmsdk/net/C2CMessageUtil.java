/*
 * Sends a notification to a peer (or to one's own topic) over MQTT: the bean as JSON, published
 * QoS 0 on the topic. Without a running MQTT client (not logged in, or after logout/kickoff) the
 * message is dropped, so a send never brings the client back by itself.
 */
package com.jalnevo.qmsdk.net;

import android.util.Log;

import com.qmzn.common.Notification;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.mqtt.MqttUtil;

public class C2CMessageUtil {

    private static final String TAG = "C2CMessageUtil";

    public static void sendmsgbytopic(String topic, Notification notification) {
        MqttUtil mqtt = MqttUtil.getInst();
        if (mqtt == null || topic == null || topic.length() == 0) {
            Log.w(TAG, "drop c2c to " + topic + (mqtt == null ? ": mqtt not started" : ""));
            return;
        }
        // 收方靠 senderUid 认出发送者, 调用方没填时填上自己
        UserInfo me = App.getInst().getUserMe();
        if (notification.getSenderUid() == 0 && me != null) notification.setSenderUid(me.getId());
        mqtt.publish(topic, JsonUtils.objectToJson(notification));
    }
}
