package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;
import com.qmzn.common.plugincommon.ResultCallback;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 页面经 HTTP 桥自己握手登录, 再把会话交给 SDK (adoptWebSession): SDK 的请求用这个会话得到应答. */
@RunWith(RobolectricTestRunner.class)
public class WebSessionFlowTest {

    @Test
    public void pageSessionOverHttpBridgeIsAdoptedBySdk() throws Exception {
        PhoneHost phone = new PhoneHost();
        String[] h = PhoneHost.handshake(PhoneHost.TEL, PhoneHost.PWD, "web-page");
        phone.bridge.http("init", new JSONObject().put("url", "/app/init").put("method", "POST").put("body", h[2]).toString());
        JSONObject init = phone.awaitHttp("init", 10000);
        assertEquals(200, init.getInt("statusCode"));
        String cookie = null;
        for (Iterator<String> it = init.getJSONObject("header").keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase("Set-Cookie")) cookie = init.getJSONObject("header").getString(k);
        }
        // 第二个请求带上桥记住的 JSESSIONID
        phone.bridge.http("login", new JSONObject().put("url", "/app/login").put("method", "POST").put("body", h[3]).toString());
        assertEquals(1, new JSONObject(phone.awaitHttp("login", 10000).getString("data")).getInt("retCode"));

        assertTrue(phone.bridge.adoptWebSession(cookie, h[0], h[1]));
        final String[] answer = new String[1];
        SdkInterfaceManager.getHostNetItf().c2s_cmd("/app/user/retrievemqttserver", null, null, new ResultCallback() {
            @Override public void processMessage(String msg) { answer[0] = msg; }
            @Override public void onError(int code) { answer[0] = "error " + code; }
        });
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
        assertEquals(28883, new JSONObject(answer[0]).getInt("port"));
    }
}
