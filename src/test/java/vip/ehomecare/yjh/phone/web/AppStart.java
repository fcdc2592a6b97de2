package vip.ehomecare.yjh.phone.web;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README 的启动命令 (stubs/start) 跑的就是它: Robolectric 扮演手机, 启动 app, 像页面那样用替身后端
 * 数据文件里的用户登录, 然后把页面收到的一切打印出来, 直到 -Dapp.seconds 秒后退出.
 * 不叫 *Test, 平时的测试不跑它.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.echo = true;
        System.out.println("page loaded: " + shadowOf(phone.web).getLastLoadedUrl());
        String tel = System.getProperty("app.tel", PhoneHost.TEL);
        System.out.println("page -> yjhQm.login(" + tel + ")");
        phone.bridge.login(tel, System.getProperty("app.pwd", PhoneHost.PWD), false, "");
        phone.await("-", null, null, 1000L * Integer.getInteger("app.seconds", 60));
    }
}
