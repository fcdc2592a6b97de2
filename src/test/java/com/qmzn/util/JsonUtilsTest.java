package com.qmzn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.common.c2c.WebRtcNotification;
import com.qmzn.common.c2s.LoginResult;
import com.qmzn.common.c2s.Result;

import org.junit.Test;

public class JsonUtilsTest {

    private static final String LOGIN = "{\"sessionid\":\"S1\",\"user\":[{\"id\":42,\"user_name\":\"Ann\","
            + "\"topic_tome\":\"TM-42\",\"mqtt_rsa_server_ip\":\"127.0.0.1\",\"mqtt_rsa_port\":28883,"
            + "\"iceServers\":[{\"uri\":\"turn:127.0.0.1:3478\",\"username\":\"u\",\"password\":\"p\"}]}]}";

    // 登录回复: user[0] 与其中的 iceServers 按声明类型解析, 再写出读回不变
    @Test
    public void loginReplyNestedListsTypedAndRoundTrip() {
        LoginResult r = (LoginResult) JsonUtils.jsonToBean(LOGIN, LoginResult.class);
        assertEquals("S1", r.getSessionid());
        UserInfo me = r.getUser().get(0);
        IceServer ice = me.getIceServers().get(0);
        assertEquals("turn:127.0.0.1:3478", ice.getUri());
        assertEquals("p", ice.password);

        UserInfo back = (UserInfo) JsonUtils.jsonToBean(JsonUtils.objectToJson(me), UserInfo.class);
        assertEquals(42L, back.getId());
        assertEquals("TM-42", back.getTopic_tome());
        assertEquals(28883, back.getMqtt_rsa_port());
        assertEquals("u", back.getIceServers().get(0).getUsername());
    }

    // 子类写出时带上 Notification 的字段名
    @Test
    public void notificationSubclassWritesWireNames() {
        WebRtcNotification n = new WebRtcNotification();
        n.setNotify_type(1201);
        n.setSenderUid(7);
        n.setPeer_uid("9");
        n.setMsg("{\"t\":\"zoom\"}");
        String json = JsonUtils.objectToJson(n);
        assertTrue(json, json.contains("\"notify_type\":1201") && json.contains("\"senderUid\":7")
                && json.contains("\"peer_uid\":\"9\"") && json.contains("\"msg\":\"{\\\"t\\\":\\\"zoom\\\"}\""));
    }

    @Test
    public void unparsableGivesNull() {
        assertNull(JsonUtils.jsonToBean("<html>502 Bad Gateway</html>", Result.class));
        assertNull(JsonUtils.jsonToBean("{\"retCode\":\"x\"}", Result.class));
        assertNull(JsonUtils.jsonToBean(null, Result.class));
    }
}
