package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.jalnevo.plugin.cast.CastProjection;
import com.jalnevo.plugin.cast.LanCastPermissionActivity;
import com.jalnevo.plugin.cast.LanCastService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stub.device.Device;

/**
 * 投屏到设备替身: 设备 cast_ready, 开始投屏时由测试充当系统 (起前台服务、用户在录屏授权框点允许;
 * 授权框开着时再来的授权页自己关掉), 手机带候选发 offer, 设备应答后连通即在投屏; 页面停止 →
 * cast.stop {reason:phone}, 授权已过 20 分钟时录屏会话随即 stop.
 */
@RunWith(RobolectricTestRunner.class)
public class CastFlowTest {

    /** 系统那一端的录屏会话被 stop 过. */
    private static volatile boolean projectionStopped;

    @Test
    public void castToTheBoxThenStop() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));
        Device box = new Device(Files.createTempDirectory("nas").toFile(), new File("stubs/mqtt/ca.crt"));
        box.start();
        try {
            phone.bridge.castPrepare(Device.TOPIC, "张三的手机", 0, 720);
            JSONObject ready = phone.await("cast.ready", "ready", true, 10000);
            assertEquals("127.0.0.1", ready.getJSONObject("payload").getString("ip"));

            phone.bridge.castStart("张三的手机", 0, 720);
            // 系统那边: 起投屏前台服务, 打开授权页, 用户点允许
            ShadowApplication system = shadowOf((Application) RuntimeEnvironment.getApplication());
            Intent service = system.getNextStartedService();
            while (!LanCastService.class.getName().equals(service.getComponent().getClassName())) {
                service = system.getNextStartedService();
            }
            Robolectric.buildService(LanCastService.class, service).create().startCommand(0, 1);
            Intent ask = system.getNextStartedActivity();
            LanCastPermissionActivity perm = Robolectric.buildActivity(LanCastPermissionActivity.class, ask).setup().get();
            // 授权框还开着时又来一次请求: 新的授权页不再弹框, 自己关掉, 由开着的授权框作答
            assertTrue(Robolectric.buildActivity(LanCastPermissionActivity.class, ask).setup().get().isFinishing());
            shadowOf(perm).receiveResult(shadowOf(perm).peekNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, grant());
            assertNotNull(phone.await("cast.result", "ok", true, 10000));
            long end = System.currentTimeMillis() + 20000;
            while (!new JSONObject(phone.bridge.castState()).getBoolean("active") && System.currentTimeMillis() < end) {
                phone.await("-", null, null, 100);
            }
            assertTrue(phone.bridge.castState(), new JSONObject(phone.bridge.castState()).getBoolean("active"));

            // 投了 20 多分钟 (授权时间拨回 21 分钟) 再停: 授权已过期不能复用, 会话随即 stop
            Field at = CastProjection.class.getDeclaredField("grantedAt");
            at.setAccessible(true);
            at.setLong(null, at.getLong(null) - 21 * 60 * 1000L);
            phone.bridge.castStop();
            assertNotNull(phone.await("cast.stop", "reason", "phone", 10000));
            assertTrue(projectionStopped);
        } finally {
            box.stop();
        }
    }

    /** 系统录屏授权框点"允许"后的结果: 带 IMediaProjection binder (系统那一端, 这里是替身). */
    private static Intent grant() {
        final IInterface[] impl = new IInterface[1];
        final Binder binder = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) {
                return impl[0];
            }
        };
        impl[0] = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, new InvocationHandler() {
                    @Override public Object invoke(Object self, Method m, Object[] a) {
                        switch (m.getName()) {
                            case "asBinder": return binder;
                            case "hashCode": return System.identityHashCode(self);
                            case "equals": return self == a[0];
                            case "applyVirtualDisplayFlags": return a[0];
                            case "stop": projectionStopped = true; return null;
                            default:
                                Class<?> r = m.getReturnType();
                                return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
                        }
                    }
                });
        Bundle b = new Bundle();
        b.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(b);
    }
}
