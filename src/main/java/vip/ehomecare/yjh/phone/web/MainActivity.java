/*
 * The launcher activity. It makes sure YjhCore is initialised, registers itself with HostAppImp
 * (CallUtils posts its UI work through the "main_this" entry), and shows the page in a WebView
 * placed in the normal content FrameLayout, so RtcSurfaceHost and CallToolBar can lay their views
 * over it. The page is WebUpdater's active bundle, else the packaged one in assets; a newer bundle
 * is looked for at each start and shown from the next one. The page reaches the native side
 * through JsBridge under YjhCore.EVENT_CHANNEL and gets events through YjhCore.emit. The activity
 * also owns AppUpdater, forwards permission results to PermissionGate, reports the time spent in
 * the background to YjhCore.onForeground, and applies the lock-screen mode that an incoming call
 * asks for.
 */
package vip.ehomecare.yjh.phone.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qmzn.plugincommon.HostApplicationItf;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.jalnevo.plugin.BrandConfig;
import com.jalnevo.plugin.PermissionGate;
import com.jalnevo.plugin.YjhCore;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "YjhMain";

    /** 随 APK 打包的页面, 没有已下载的页面包时使用. */
    private static final String PACKAGED_PAGE = "file:///android_asset/web/index.html";

    // onResume 到 onPause 之间为 true
    private static volatile boolean sResumed;
    // 来电锁屏模式, 在 onCreate / onResume 时应用
    private static volatile boolean sLockScreenMode;
    // 当前实例, 锁屏模式变化时立即应用
    private static volatile WeakReference<MainActivity> sCurrent;

    private WebView webView;
    // JsBridge 的更新入口用它
    AppUpdater appUpdater;
    // onStop 的时刻 (elapsedRealtime), 0 表示未进后台
    private long stoppedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrent = new WeakReference<>(this);
        applyLockScreenMode();

        // WebApp 只为已登录用户初始化, 页面登录前必须先初始化
        try {
            YjhCore.get().ensureInit(getApplication(), BrandConfig.folder());
        } catch (Throwable t) {
            Log.e(TAG, "ensureInit failed", t);
        }
        // 注册为 main_this (HostAppImp 由 ensureInit 装配)
        HostApplicationItf host = HostInterfaceManager.getHostApplicationItf();
        if (host != null) host.addActivity(this);

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // 已下载的页面包在应用私有目录, 以 file:// 打开
        s.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(webView), YjhCore.EVENT_CHANNEL);
        setContentView(webView);
        YjhCore.get().bindWeb(webView);
        WebUpdater web = new WebUpdater(this);
        String url = pageUrl(web);
        Log.i(TAG, "load " + url);
        webView.loadUrl(url);

        appUpdater = new AppUpdater(this);
        appUpdater.checkAsync();
        // 新页面包在下次启动时生效
        web.checkAsync();
        handleIncoming(getIntent());
    }

    /** WebUpdater 的当前页面包, 没有时用打包的页面. */
    private static String pageUrl(WebUpdater web) {
        try {
            String index = web.activeIndex();
            if (index != null && new File(index).isFile()) return Uri.fromFile(new File(index)).toString();
        } catch (Throwable t) {
            Log.w(TAG, "active web bundle unavailable", t);
        }
        return PACKAGED_PAGE;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIncoming(intent);
    }

    /**
     * 从来电通知打开 (extra incoming=true) 时告诉页面有待接来电. 冷启动时页面尚未加载,
     * 由页面加载后经 peekPendingIncoming 拉取.
     */
    private void handleIncoming(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("incoming", false)) return;
        JSONObject pending = YjhCore.get().peekPendingIncoming();
        Log.i(TAG, "opened for incoming call, pending=" + (pending != null));
        if (pending != null) YjhCore.get().emit(YjhCore.EV_CALL_INCOMING, pending);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (stoppedAt > 0) {
            long bg = SystemClock.elapsedRealtime() - stoppedAt;
            stoppedAt = 0;
            YjhCore.get().onForeground(bg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sResumed = true;
        applyLockScreenMode();
    }

    @Override
    protected void onPause() {
        sResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        stoppedAt = SystemClock.elapsedRealtime();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (appUpdater != null) appUpdater.destroy();
        HostApplicationItf host = HostInterfaceManager.getHostApplicationItf();
        if (host != null) host.removeActivity(this);
        WeakReference<MainActivity> cur = sCurrent;
        if (cur != null && cur.get() == this) sCurrent = null;
        if (webView != null) {
            try { webView.destroy(); } catch (Throwable t) { Log.w(TAG, "webView destroy failed", t); }
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionGate.onResult(requestCode, permissions, grantResults);
    }

    private void applyLockScreenMode() {
        boolean on = sLockScreenMode;
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(on);
                setTurnScreenOn(on);
            } else {
                int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                if (on) getWindow().addFlags(flags);
                else getWindow().clearFlags(flags);
            }
        } catch (Throwable t) {
            Log.w(TAG, "apply lock screen mode failed", t);
        }
    }

    /**
     * Activity 是否在前台 (resumed). Activity 自带 final 的实例方法 isResumed(),
     * 同名静态方法无法编译, 故用此名.
     */
    public static boolean isInFront() {
        return sResumed;
    }

    /** 来电时为 true: 锁屏上显示并点亮屏幕; 通话结束时置回 false. */
    public static void setCallLockScreenMode(boolean on) {
        sLockScreenMode = on;
        WeakReference<MainActivity> cur = sCurrent;
        final MainActivity a = cur == null ? null : cur.get();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override public void run() { a.applyLockScreenMode(); }
            });
        }
    }

    public static boolean hasOverlayPermission(Context ctx) {
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            return Settings.canDrawOverlays(ctx);
        } catch (Throwable t) {
            return false;
        }
    }
}
