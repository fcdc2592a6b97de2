package com.jalnevo.qmsdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.listener.Conversation;
import com.jalnevo.qmsdk.mqtt.MqttUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void routesByNotifyType() {
        NotificationService ns = NotificationService.instance();
        final List<String> got = new ArrayList<String>();
        ns.addNotificationProcessor(4010, json -> got.add("4010 " + json));
        ns.addNotificationProcessor(7, json -> got.add("7 " + json));
        ns.setMsgListener(new Conversation.getMsgListener() {
            @Override public void getMessage(String msg) { got.add("msg " + msg); }
            @Override public void getMessageError(int code) { got.add("err " + code); }
        });

        String accepted = "{\"notify_type\":4010,\"senderUid\":10002,\"friendId\":\"10002\"}";
        ns.processMessage(accepted);
        assertEquals("4010 " + accepted, got.remove(0));
        assertTrue(MqttUtil.getLastRevPacketTick() > 0);

        // 自检包回来: 心跳标志清掉
        App.getInst().setHeartbeat(true);
        ns.processMessage("{\"notify_type\":1014,\"senderUid\":0}");
        assertFalse(App.getInst().isHeartbeat());

        // 1024 新消息交给消息监听
        String fresh = "{\"notify_type\":1024,\"senderUid\":10002}";
        ns.processMessage(fresh);
        assertEquals("msg " + fresh, got.remove(0));

        // 没有处理器的类型和不是 JSON 的包都不会交给别人
        ns.processMessage("{\"notify_type\":99}");
        ns.processMessage("not json");
        assertTrue(got.isEmpty());
    }
}
