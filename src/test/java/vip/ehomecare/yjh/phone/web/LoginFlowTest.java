package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 页面登录: 密码错 → login.err 12; 对 → login.ok 且 MQTT 连上; 同号别处再登 → account.kicked. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Test
    public void wrongPasswordThenLoginThenKickedBySecondLogin() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.bridge.login(PhoneHost.TEL, "bad", false, "");
        assertNotNull(phone.await("login.err", "code", 12, 15000));

        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));

        PhoneHost.loginElsewhere(PhoneHost.TEL, PhoneHost.PWD);
        assertNotNull(phone.await("account.kicked", "kickedUid", 10001, 15000));
        assertFalse(SdkPreferenceUtil.getInstance().getIsLogin());
    }
}
