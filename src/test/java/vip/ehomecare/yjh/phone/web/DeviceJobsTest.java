/*
 * Drives one PhoneHost through a chain of device jobs against an in-process Device ("box") whose
 * storage root is a temp directory. The jobs cover wireless sub-devices, the storage tunnel and
 * HTTP calls through it, chunked caching in NasVideoActivity, a channel ping, a torn read, the
 * folder lock and monitor settings, live view, and three APK pushes. Each step calls a JsBridge
 * method and then blocks in PhoneHost.await until the matching event reaches the page, so the
 * steps run strictly in order. Later steps reuse the token and port obtained earlier. The box is
 * stopped in finally, so it is released even when an assertion fails.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalnevo.plugin.nas.NasVideoActivity;

import stub.device.Device;

/**
 * 页面经桥做设备上的事, 对面是设备替身: 无线子设备列表与改名; 家庭存储开启, 经 P2P 隧道列目录、
 * 读文件、上传, 播放页分块缓存整份文件, 保持通道, 读到一半断链, 文件夹锁与监控设置, 实时画面开关 (开不了时错误显示在画面层上); 推送安装包到设备 (校验过 → installed, 推送中
 * 文件被改 → 设备 sha256 对不上 → failed; 设备先发 ready 后建通道也传完).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Every bridge call aimed at the box is addressed to this topic.
     */
    private static final String BOX = Device.TOPIC;

    @Test
    public void deviceJobsThroughTheBridge() throws Exception {
        PhoneHost phone = new PhoneHost();
        // Login has to reach a connected MQTT (mqtt=true) before the box starts, because all
        // device jobs below travel over the broker.
        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("net.mqtt", "mqtt", true, 30000));
        // hello.txt is seeded with known UTF-8 text so the listing and the read below have content
        // to check.
        File nas = Files.createTempDirectory("nas").toFile();
        Files.write(new File(nas, "hello.txt").toPath(), "你好, NAS".getBytes(StandardCharsets.UTF_8));
        Device box = new Device(nas, new File("stubs/mqtt/ca.crt"));
        box.start();
        try {
            // 无线子设备
            phone.bridge.wdList(BOX, "");
            JSONObject list = phone.await("wd.list", "success", true, 10000).getJSONObject("payload");
            assertEquals(2, list.getJSONArray("devices").length());
            phone.bridge.wdRename(BOX, "wd-1", "  客厅门磁 ");
            assertNotNull(phone.await("wd.op", "success", true, 10000));

            // 家庭存储: 开启, 建隧道, 列目录 / 读 / 传
            phone.bridge.nasOpen(BOX, "", PhoneHost.TEL, false);
            // The token sits under payload.data. It authorises the tunnel and every HTTP request
            // made through it.
            String token = phone.await("nas.ready", "ok", true, 10000).getJSONObject("payload")
                    .getJSONObject("data").getString("token");
            phone.bridge.nasTunnelOpen(BOX, token);
            int port = phone.await("nas.tunnel", "ok", true, 40000).getJSONObject("payload").getInt("port");
            String api = "http://127.0.0.1:" + port + "/api/";
            // The same list request without a token gets 401, which shows the token is checked
            // before listing.
            assertEquals(401, http("GET", api + "list?path=/", null).code);
            Http ls = http("GET", api + "list?path=/&token=" + token, null);
            assertTrue(ls.text(), ls.code == 200 && ls.text().contains("hello.txt"));
            Http read = http("GET", api + "file?path=/hello.txt&token=" + token, null);
            assertEquals("你好, NAS", read.text());
            // 40000 zero bytes are sent with a fixed length; the file size on the box's disk
            // confirms the whole body arrived.
            Http up = http("PUT", api + "file?path=/&name=up.bin&token=" + token, new byte[40000]);
            assertEquals(up.text(), 200, up.code);
            assertEquals(40000, new File(nas, "up.bin").length());
            // 播放页的回退下载 (缓存到手机): 文件大于一块 4 MiB, 隧道对分块请求答 206, 存下的是整份
            Files.write(new File(nas, "big.mp4").toPath(), new byte[5 << 20]);
            NasVideoActivity video = Robolectric.buildActivity(NasVideoActivity.class, new Intent()
                    .putExtra(NasVideoActivity.EXTRA_URL, api + "file?path=/big.mp4&token=" + token)).create().get();
            // startDownload and cacheFile are private and reached by reflection, so renaming
            // either of them breaks this test only at run time.
            Method download = NasVideoActivity.class.getDeclaredMethod("startDownload");
            download.setAccessible(true);
            download.invoke(video);
            Field cached = NasVideoActivity.class.getDeclaredField("cacheFile");
            cached.setAccessible(true);
            long until = System.currentTimeMillis() + 60000;
            // Waits up to 60 s until the activity has set cacheFile and the file exists.
            // await("-") never matches an event and serves only to pump the main looper for 100
            // ms.
            while ((cached.get(video) == null || !((File) cached.get(video)).exists()) && System.currentTimeMillis() < until)
                phone.await("-", null, null, 100);
            // A full 5 MiB means both chunks were written, not only the first partial response.
            assertEquals(5 << 20, ((File) cached.get(video)).length());
            // 隧道打开期间页面保持通道: ping 帧到达盒子
            phone.bridge.nasChannelPing();
            long end = System.currentTimeMillis() + 5000;
            while (box.nasPings == 0 && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
            assertEquals(1, box.nasPings);
            // 读到一半盒子的链路断了: 已写出的头后面不再跟第二个状态行, 等着的读也不等满超时
            box.dropReadAfterHead = true;
            Http torn = http("GET", api + "file?path=/big.mp4&token=" + token, null);
            // A 200 whose body has no second "HTTP/1.1" status line shows nothing extra was
            // appended after the cut. The helper's 20 s read timeout bounds any hang.
            assertTrue(torn.code + " " + torn.body.length, torn.code == 200 && !torn.text().contains("HTTP/1.1"));

            // 文件夹锁: 上锁, 旧密码不对时改不了
            phone.bridge.nasLockSet(BOX, PhoneHost.TEL, "1234", "");
            assertNotNull(phone.await("nas.lock", "ok", true, 10000));
            // Clearing drops the first nas.lock event, so the next await sees only the reply to
            // the second request.
            phone.events.clear();
            // "0000" is not the "1234" just set, so the box rejects the change and reports err.
            phone.bridge.nasLockSet(BOX, PhoneHost.TEL, "5678", "0000");
            assertEquals("原密码不正确", phone.await("nas.lock", "ok", false, 10000).getJSONObject("payload").getString("err"));
            // The last argument is 1L << 30 (1 GiB); only enable=true is checked in the reply.
            phone.bridge.nasMonitorSet(BOX, "true", "", 1L << 30);
            assertTrue(phone.await("nas.monitor", "ok", true, 10000).getJSONObject("payload")
                    .getJSONObject("data").getBoolean("enable"));
            phone.bridge.nasLiveOpen(BOX);
            assertNotNull(phone.await("nas.live", "ok", true, 10000));
            phone.bridge.nasLiveClose(BOX);
            // 盒子的摄像头打不开: 错误显示在画面层上
            box.cameraError = "摄像头打开失败";
            phone.bridge.nasLiveOpen(BOX);
            String err = phone.await("nas.live", "ok", false, 10000).getJSONObject("payload").getString("err");
            // One more short pump lets the UI post the error before the view tree is searched.
            phone.await("-", null, null, 100);
            assertTrue(err, hasText(phone.act.findViewById(android.R.id.content), err));
            phone.bridge.nasLiveClose(BOX);
            phone.bridge.nasTunnelClose();

            // 推送安装包
            File apk = new File(nas, "demo.apk");
            // 300 KiB of bytes from a seeded Random(1), so the content is the same on every run.
            byte[] bytes = new byte[300 * 1024];
            new Random(1).nextBytes(bytes);
            Files.write(apk.toPath(), bytes);
            phone.bridge.apkPushPick();
            assertTrue(phone.bridge.apkPushStart(BOX, apk.getPath(), "com.example.demo", "1.0", 1, "Demo"));
            assertEquals("installed", awaitStage(phone, "installed", 20000).getString("stage"));
            // 已算好 sha256 后文件又被改: 设备校验不过
            assertTrue(phone.bridge.apkPushStart(BOX, apk.getPath(), "com.example.demo", "1.0", 1, "Demo"));
            // The file is changed after apkPushStart has returned. The bytes the device receives
            // then no longer match the hash the phone sent, and the stage ends in failed with a
            // message containing 校验.
            bytes[0]++;
            Files.write(apk.toPath(), bytes);
            JSONObject failed = awaitStage(phone, "failed", 20000);
            assertTrue(failed.toString(), failed.getString("message").contains("校验"));
            // 设备先经信令说 ready, 通道后到: 通道开了才传
            box.apkReadyFirst = true;
            assertTrue(phone.bridge.apkPushStart(BOX, apk.getPath(), "com.example.demo", "1.0", 1, "Demo"));
            assertEquals("installed", awaitStage(phone, "installed", 20000).getString("stage"));
        } finally {
            box.stop();
        }
    }

    /**
     * Depth-first walk of the view tree that looks for a TextView whose text equals text exactly.
     * Leaves that are not TextViews give false.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** 像页面那样轮询 apkPushState, 直到 stage 为期望值或超时. */
    private static JSONObject awaitStage(PhoneHost phone, String stage, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // State is read once before the loop, so a stage already reached returns without waiting.
        // On timeout the last state is returned, and the caller's assertion reports the stage
        // actually seen.
        JSONObject s = new JSONObject(phone.bridge.apkPushState());
        while (!stage.equals(s.getString("stage")) && System.currentTimeMillis() < end) {
            phone.await("-", null, null, 200);
            s = new JSONObject(phone.bridge.apkPushState());
        }
        return s;
    }

    /**
     * Status code and full body bytes of one request.
     */
    private static final class Http {
        int code;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens the connection, sends the body when one is given, then reads the whole response,
     * whatever the status.
     */
    private static Http http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Bounds any wait on a stalled tunnel to 20 s, so a hung read fails instead of blocking
        // the test.
        c.setReadTimeout(20000);
        if (body != null) {
            c.setDoOutput(true);
            // Fixed-length streaming sends Content-Length up front, so the body is not buffered
            // and the receiver knows where it ends.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Http h = new Http();
        h.code = c.getResponseCode();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // getInputStream throws for codes 400 and up, so those are read from the error stream. The
        // error stream may be null when there is no body, which the loop's in != null check
        // covers.
        try (InputStream in = h.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) got.write(buf, 0, n);
        }
        h.body = got.toByteArray();
        return h;
    }
}
