/*
 * Recreates the login state a previous run would leave in SDK preferences: the login flag,
 * credentials, the saved user with its topic, and a friend list. It then only builds the host and
 * checks that start-up alone brings up upush and MQTT, without calling login. The friend entry's
 * flag must come back through the host application interface.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalnevo.plugin.YjhCore;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;
import com.qmzn.common.bean.UserInfo;
import com.qmzn.util.JsonUtils;
import com.qmzn.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 已登录用户重启 app: 初始化时用保存的用户起 upush 侧信道并连上 MQTT, 不等页面再登录; 好友表读回. */
@RunWith(RobolectricTestRunner.class)
public class RestartFlowTest {

    @Test
    public void savedUserGetsUpushAndMqttAtStart() throws Exception {
        // 上次运行留下的登录态
        PreferenceUtil.initPreference(RuntimeEnvironment.getApplication(), "qingmang");
        SdkPreferenceUtil.getInstance().setIsLogin(true);
        SdkPreferenceUtil.getInstance().setIdentify(PhoneHost.TEL);
        SdkPreferenceUtil.getInstance().setPassword(PhoneHost.PWD);
        // The saved user has id 10001 and topic_tome set to the host's topic, which MQTT is
        // expected to use.
        SdkPreferenceUtil.getInstance().saveUserMe((UserInfo) JsonUtils.jsonToBean(
                "{\"id\":10001,\"topic_tome\":\"" + PhoneHost.TOPIC + "\",\"iceServers\":[]}", UserInfo.class));
        // 页面上次经 setFriends 给的好友表
        SdkPreferenceUtil.getInstance().setFriendlst("[{\"friend_id\":20001,\"friend_flag\":64}]");

        // Built only after the state is saved, so its start-up reads that saved state.
        PhoneHost phone = new PhoneHost();
        long end = System.currentTimeMillis() + 10000;
        while (!YjhCore.get().isUpushRunning() && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
        assertTrue(YjhCore.get().isUpushRunning());
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));
        // The flag 64 written above must come back from the first friend entry.
        assertEquals(64, SdkInterfaceManager.getHostApplicationItf().get_friendList().get(0).getFriend_flag());
    }
}
