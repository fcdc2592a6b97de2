/*
 * Each test builds its own PhoneHost and drives one page job through the bridge while playing the
 * system's part itself. open catches the activity the bridge started and runs it, and pick answers
 * that activity's image request with a generated JPEG. Local HttpServer instances act as the
 * device's AI endpoint and the update server, and an Ftp server receives the logs. Where
 * BrandConfig values are changed in place, they are put back in finally.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.jalnevo.plugin.AiImageSendActivity;
import com.jalnevo.plugin.AvatarActivity;
import com.jalnevo.plugin.BrandConfig;
import com.jalnevo.plugin.PickActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ftp.Ftp;

/**
 * 页面经桥做的页面活儿: 头像上传到后端 / 存本地, 选图, AI 照片发给设备, 应用更新, 上传日志到 FTP,
 * 申请权限与悬浮窗设置. 相册由测试像系统那样作答.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    @Test
    public void avatarUploadedToBackendAndSavedLocally() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.bridge.login(PhoneHost.TEL, PhoneHost.PWD, false, "");
        assertNotNull(phone.await("login.ok", null, null, 15000));

        phone.bridge.uploadAvatar();
        // The 900x700 source must come back from the backend as 512x512.
        pick(open(phone.act, AvatarActivity.class), jpeg(900, 700));
        JSONObject r = phone.await("avatar.result", null, null, 25000).getJSONObject("payload");
        assertTrue(r.toString(), r.getBoolean("success"));
        // message is JSON whose data field is itself a JSON string holding url, hence the nested
        // parses.
        String url = new JSONObject(new JSONObject(r.getString("message")).getString("data")).getString("url");
        // url is a path on the backend, resolved against BASE.
        try (InputStream in = new URL(PhoneHost.BASE + url).openStream()) {
            BufferedImage served = ImageIO.read(in);
            assertEquals(512, served.getWidth());
            assertEquals(512, served.getHeight());
        }

        phone.bridge.localAvatar();
        pick(open(phone.act, AvatarActivity.class), jpeg(900, 700));
        r = phone.await("avatar.local", null, null, 10000).getJSONObject("payload");
        // The local save returns the image inline as a JPEG data URI.
        assertTrue(r.getString("message").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void pickedImageIsJpegInCacheAndAiImageIsPostedToDevice() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.bridge.pickImage();
        // A 3000x1000 pick must come out between 750 and 1600 wide, so it has been scaled down.
        pick(open(phone.act, PickActivity.class), jpeg(3000, 1000));
        String path = phone.await("pick.result", null, null, 10000).getJSONObject("payload").getString("path");
        // The result is written under the cache directory's share folder.
        assertTrue(path, path.startsWith(new File(phone.act.getCacheDir(), "share").getPath()));
        BufferedImage img = ImageIO.read(new File(path));
        assertTrue(img.getWidth() + "x" + img.getHeight(), img.getWidth() <= 1600 && img.getWidth() >= 750);

        // 选图时转屏: 重建的界面接住相册的结果, 页面拿到图而不是取消
        phone.events.clear();
        phone.bridge.pickImage();
        // Builds PickActivity from the intent the bridge started and takes the request code of its
        // gallery request. recreate() then plays a rotation, and the result is delivered to the
        // new instance with that code.
        ActivityController<PickActivity> pc = Robolectric.buildActivity(PickActivity.class,
                shadowOf(phone.act).getNextStartedActivity()).setup();
        int req = shadowOf(pc.get()).getNextStartedActivityForResult().requestCode;
        pc.recreate();
        shadowOf(pc.get()).callOnActivityResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(800, 600))));
        JSONObject rotated = phone.await("pick.result", null, null, 10000);
        assertTrue(String.valueOf(rotated), rotated != null && rotated.getJSONObject("payload").optString("path").endsWith(".jpg"));

        // 设备上的 AI 码: 照片以 image/jpeg POST 到码里的地址
        final String[] got = new String[2];
        // Port 0 takes a free port, which is read back to build the QR text.
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/ai/photo", ex -> {
            got[0] = ex.getRequestHeaders().getFirst("Content-Type");
            got[1] = String.valueOf(ImageIO.read(ex.getRequestBody()) != null);
            // -1 means the reply has no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        device.start();
        try {
            String qr = "AIIMG://127.0.0.1:" + device.getAddress().getPort() + "/ai/photo";
            assertTrue(phone.bridge.isAiImageQr(qr));
            phone.bridge.aiImageSend(qr);
            AiImageSendActivity ai = open(phone.act, AiImageSendActivity.class);
            // The send activity starts its own PickActivity, which the test answers.
            pick(open(ai, PickActivity.class), jpeg(800, 600));
            long end = System.currentTimeMillis() + 15000;
            while (!ai.isFinishing() && System.currentTimeMillis() < end) phone.await("-", null, null, 100);
            assertEquals("image/jpeg", got[0]);
            assertEquals("true", got[1]);
            assertEquals("照片已发送，AI 医生马上分析", ShadowToast.getTextOfLatestToast());
        } finally {
            device.stop(0);
        }
    }

    @Test
    public void newerVersionFileOffersUpdateAndConfirmDownloads() throws Exception {
        // A one-element array, so the handler always serves the current text, which the test
        // changes later. The version is far above any real build.
        final String[] body = {"<update><version>999999999</version>"
                + "<cellphone_url>http://127.0.0.1:28057/update/yjh-phone.apk</cellphone_url>"
                + "<update_note>修复</update_note></update>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = body[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        // Initialised first so the original VERSIONFILE can be read now and restored in finally.
        BrandConfig.init(RuntimeEnvironment.getApplication());
        String versionFile = BrandConfig.get("VERSIONFILE");
        try {
            // Must be set before PhoneHost builds MainActivity, since the startup check uses it.
            BrandConfig.json().put("VERSIONFILE", "http://127.0.0.1:" + server.getAddress().getPort() + "/update/version.xml");
            PhoneHost phone = new PhoneHost();
            // 启动时的检查可能在页面加载前就发出 app.updateAvailable, 页面再拉取 pending
            long end = System.currentTimeMillis() + 10000;
            // pendingUpdate is an empty string until a check has found an update.
            while (phone.bridge.pendingUpdate().isEmpty() && System.currentTimeMillis() < end) {
                phone.await("-", null, null, 100);
            }
            JSONObject pending = new JSONObject(phone.bridge.pendingUpdate());
            assertEquals(999999999, pending.getInt("version"));
            assertEquals("修复", pending.getString("note"));

            // 新版本的安装包地址不是 .apk: 不提供更新
            body[0] = body[0].replace("yjh-phone.apk", "yjh-phone.zip");
            phone.bridge.checkUpdate();
            JSONObject checked = phone.await("app.updateChecked", null, null, 10000).getJSONObject("payload");
            assertTrue(checked.getBoolean("checked"));
            assertFalse(checked.getBoolean("hasUpdate"));

            // 下载目录里还有上次的同名安装包: 先删掉, 新包不被改名, 装的是新包
            File stale = new File(phone.act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yjh-phone.apk");
            stale.getParentFile().mkdirs();
            Files.write(stale.toPath(), new byte[]{1});
            phone.bridge.confirmUpdate(pending.getString("apkUrl"));
            assertFalse(stale.exists());
            DownloadManager dm = (DownloadManager) phone.act.getSystemService(Context.DOWNLOAD_SERVICE);
            // Exactly one download is queued, and confirming clears the pending update.
            assertEquals(1, shadowOf(dm).getRequestCount());
            assertEquals("", phone.bridge.pendingUpdate());
        } finally {
            BrandConfig.json().put("VERSIONFILE", versionFile);
            server.stop(0);
        }
    }

    @Test
    public void logsUploadedToFtpServerOfTheBrandSettings() throws Exception {
        PhoneHost phone = new PhoneHost();
        File dir = Files.createTempDirectory("ftp").toFile();
        // The server uses the brand's own port, user and password, so the upload needs no
        // redirect.
        Ftp ftp = new Ftp(Integer.parseInt(BrandConfig.get("FTPPort")), dir,
                BrandConfig.get("FTPUserName"), BrandConfig.get("FTPPassWord"));
        ftp.start();
        try {
            String pwd = BrandConfig.get("FTPPassWord");
            // With a wrong password the login fails, and the error text contains PASS (the FTP
            // password command).
            BrandConfig.json().put("FTPPassWord", "wrong");
            phone.bridge.uploadLogs("10001");
            JSONObject r = phone.await("logs.uploaded", null, null, 20000).getJSONObject("payload");
            assertFalse(r.getBoolean("ok"));
            assertTrue(r.getString("error"), r.getString("error").contains("PASS"));

            BrandConfig.json().put("FTPPassWord", pwd);
            phone.bridge.uploadLogs("10001");
            r = phone.await("logs.uploaded", "ok", true, 20000).getJSONObject("payload");
            assertTrue(r.getInt("uploaded") >= 1);
            // The expected name is built from U_, the uid 10001, a fixed version string and
            // today's date as yyyyMMdd.
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            File got = new File(dir, "U_10001_1.6.261207f_" + day + ".log");
            assertTrue(Arrays.toString(dir.list()), got.length() > 0);
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void permissionResultsAndOverlaySettingsReachThePage() throws Exception {
        PhoneHost phone = new PhoneHost();
        // Two permissions are requested at once; an explanation dialog appears before the system
        // request.
        phone.bridge.requestPermissions("[\"" + Manifest.permission.CAMERA + "\",\"" + Manifest.permission.RECORD_AUDIO + "\"]");
        // 先说明用途, 同意后才向系统申请
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's request reach the activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.act).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        // CAMERA is granted and RECORD_AUDIO denied, so allGranted is false and only RECORD_AUDIO
        // is listed as denied.
        phone.act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject r = phone.await("perm.result", null, null, 5000).getJSONObject("payload");
        assertFalse(r.getBoolean("allGranted"));
        assertEquals("[\"" + Manifest.permission.RECORD_AUDIO + "\"]", r.getJSONArray("denied").toString());

        // 上一次申请还没交回系统时再申请: 系统以空的权限与结果数组取消这次, 不算都同意
        phone.events.clear();
        phone.bridge.requestPermissions("[\"" + Manifest.permission.RECORD_AUDIO + "\"]");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(phone.await("perm.result", null, null, 5000).getJSONObject("payload").getBoolean("allGranted"));

        // 已有的权限不再问
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.bridge.requestPermissions("[\"" + Manifest.permission.CAMERA + "\"]");
        assertNotNull(phone.await("perm.result", "allGranted", true, 5000));

        phone.bridge.openOverlaySettings();
        Intent i = shadowOf(phone.act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // The overlay settings screen is opened for this app's package URI.
        assertEquals("package:vip.ehomecare.yjh.phone", i.getDataString());
    }

    /** 接住 from 启动的 cls 界面并把它跑起来. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Fails unless the next activity started from from is exactly cls.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** 像相册那样回答 act 的选图请求: 选中 jpeg. */
    private static void pick(Activity act, File jpeg) {
        ShadowActivity s = shadowOf(act);
        // receiveResult matches the answer to the pending request and calls the activity's
        // onActivityResult.
        Intent req = s.getNextStartedActivityForResult().intent;
        s.receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
    }

    private static File jpeg(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Draws one orange pixel per column along the diagonal so the image is not uniform; for
        // 900x700, x=450 gives y=350.
        for (int x = 0; x < w; x++) img.setRGB(x, x * h / w, 0xff8800);
        File f = File.createTempFile("photo", ".jpg");
        ImageIO.write(img, "jpg", f);
        return f;
    }
}
