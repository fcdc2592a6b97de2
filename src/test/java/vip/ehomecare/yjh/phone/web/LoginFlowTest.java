/*
 * Logs in with a wrong and then the right password, and checks that the keep-alive service
 * started. It then drops the stored session cookie so the SDK has to log in again by itself. A
 * second client logs in to the same account so this phone is kicked, and autoLogin brings it back.
 * Each step waits for its page event before the next, because later steps depend on the login
 * state the earlier ones leave.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalnevo.plugin.YjhKeepAliveService;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 页面登录: 密码错 → login.err 12; 对 → login.ok 且 MQTT 连上; 会话失效时 SDK 自己重登;
 * 同号别处再登 → account.kicked; 之后 autoLogin 登回.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Test
    public void wrongPasswordThenLoginThenKickedBySecondLogin() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.bridge.login(PhoneHost.TEL, "bad", false, "");
        // await compares the payload value as text, so 12 matches a code of "12" or 12.
        assertNotNull(phone.await("login.err", "code", 12, 15000));

        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));
        // 登录后宿主起了保活前台服务
        List<String> started = new ArrayList<String>();
        // Drains every service start recorded by the shadow application; getNextStartedService
        // returns null once none are left.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(YjhKeepAliveService.class.getName()));

        // 会话不再带给服务器: SDK 的下一个请求得 3, 它自己重登后重发
        SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("PREF_COOKIES");
        String answer = phone.sdkRequest("/app/user/retrievemqttserver");
        // 28883 in the answer shows the retried request succeeded after the SDK logged in again,
        // rather than returning "error 3".
        assertTrue(answer, answer.contains("28883"));

        PhoneHost.loginElsewhere(PhoneHost.TEL, PhoneHost.PWD);
        // 10001 is the uid in this phone's TOPIC.
        assertNotNull(phone.await("account.kicked", "kickedUid", 10001, 15000));
        assertFalse(SdkPreferenceUtil.getInstance().getIsLogin());

        // 被踢后页面用 autoLogin 登回来: 页面得到应答, SDK 重新登录
        phone.events.clear();
        phone.bridge.autoLogin(PhoneHost.TEL, PhoneHost.PWD, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        assertTrue(SdkPreferenceUtil.getInstance().getIsLogin());
    }
}
