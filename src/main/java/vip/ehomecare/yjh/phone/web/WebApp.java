/*
 * Bootstraps the application once per process. In the app's own process it starts AppLog, installs
 * a crash logger that records and then forwards uncaught exceptions, loads BrandConfig, logs
 * device and ROM details, and sets the PluginCommon start mode. It initialises YjhCore only when
 * the SDK preferences report a logged-in user. Order matters: AppLog must be ready before anything
 * logs, and BrandConfig before deviceInfo and ensureInit read BrandConfig.folder().
 */
package vip.ehomecare.yjh.phone.web;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.qmzn.plugincommon.PluginCommon;
import com.jalnevo.plugin.AppLog;
import com.jalnevo.plugin.BrandConfig;
import com.jalnevo.plugin.YjhCore;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Locale;

/** Application entry: bootstraps logging, brand config and SDK init in the main process. */
public class WebApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // MultiDex is installed before the process check, so secondary processes also get it.
        MultiDex.install(this);

        // Only the main process bootstraps the app.
        if (!isMainProcess()) {
            Log.i("Yjh", "secondary process, skip app init");
            return;
        }

        AppLog.init(this);
        installCrashLogger();
        AppLog.add("app start!");
        // deviceInfo and ensureInit both read BrandConfig.folder(), so this must come first.
        BrandConfig.init(this);
        AppLog.add(deviceInfo());
        AppLog.add(romInfo());

        try {
            // Wrapped so that a failure here is logged and startup continues.
            PluginCommon.start_mode = "yjh.phone";
        } catch (Throwable t) {
            Log.e("Yjh", "set start_mode failed", t);
        }

        // Initialise the SDK on start only when a user is already logged in.
        boolean loggedIn = false;
        try {
            // Any failure reading the login flag leaves loggedIn false, so init is skipped rather
            // than aborting startup.
            com.qmzn.util.PreferenceUtil.initPreference(this, BrandConfig.folder());
            loggedIn = SdkPreferenceUtil.getInstance().getIsLogin();
        } catch (Throwable ignored) {
        }
        if (loggedIn) {
            try {
                YjhCore.get().ensureInit(this, BrandConfig.folder());
                Log.i("Yjh", "ensureInit done on app start");
            } catch (Throwable t) {
                Log.e("Yjh", "ensureInit on app start failed", t);
            }
        } else {
            Log.i("Yjh", "skip ensureInit on app start: not logged in");
        }
    }

    /**
     * The process name is the first NUL-separated field of /proc/self/cmdline. Processes such as
     * "pkg:remote" differ from the package name and return false. An unreadable or empty cmdline
     * counts as the main process, so init still runs.
     */
    private boolean isMainProcess() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/self/cmdline")));
            String cmdline = reader.readLine();
            reader.close();
            if (cmdline == null) return true;
            cmdline = cmdline.trim();
            int nul = cmdline.indexOf('\0');
            if (nul >= 0) cmdline = cmdline.substring(0, nul);
            return cmdline.length() == 0 || cmdline.equals(getPackageName());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Every step appends to one builder. A failure part-way keeps what was already written and
     * adds the error text instead of throwing.
     */
    private String deviceInfo() {
        StringBuilder sb = new StringBuilder("device ");
        try {
            sb.append(Build.MANUFACTURER == null ? "?" : Build.MANUFACTURER.trim());
            sb.append('/').append(Build.MODEL == null ? "?" : Build.MODEL.trim());
            sb.append(" android=").append(Build.VERSION.RELEASE);
            sb.append('(').append(Build.VERSION.SDK_INT).append(')');
            String[] abis = Build.SUPPORTED_ABIS;
            sb.append(" abi=").append(abis != null && abis.length > 0 ? abis[0] : "?");
            sb.append(" sdkBrand=").append(Build.BRAND == null ? "?" : Build.BRAND.trim());
            displayInfo(sb);
            sb.append(" locale=").append(Locale.getDefault());
            sb.append(" brand=").append(BrandConfig.folder());
            appInfo(sb);
            // A WebUpdater is built here only to report its active version in the log line.
            sb.append(" web=").append(new WebUpdater(this).activeVersion());
        } catch (Throwable t) {
            sb.append(" info failed: ").append(t);
        }
        return sb.toString();
    }

    private String romInfo() {
        StringBuilder sb = new StringBuilder("rom display=").append(Build.DISPLAY);
        sb.append(" incremental=").append(Build.VERSION.INCREMENTAL);
        // The first key is tried, then the second as a fallback. Each line is appended only when a
        // non-empty value was found.
        String harmony = prop("hw_sc.build.platform.version");
        if (harmony.length() == 0) harmony = prop("ro.build.version.harmony");
        if (harmony.length() > 0) sb.append(" harmony=").append(harmony);
        String emui = prop("ro.build.version.emui");
        if (emui.length() > 0) sb.append(" emui=").append(emui);
        sb.append(" fingerprint=").append(Build.FINGERPRINT);
        return sb.toString();
    }

    private void displayInfo(StringBuilder sb) {
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            sb.append(" screen=").append(metrics.widthPixels).append('x').append(metrics.heightPixels);
            sb.append('@').append(metrics.densityDpi);
        } catch (Throwable ignored) {
        }
    }

    private void appInfo(StringBuilder sb) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            sb.append(" app=").append(info.versionName).append('(').append(info.versionCode).append(')');
        } catch (Throwable ignored) {
            sb.append(" app=?");
        }
    }

    /**
     * Reads android.os.SystemProperties.get by reflection. Any failure yields "", which callers
     * treat as an absent property.
     */
    private String prop(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            Object value = method.invoke(null, key);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Logs uncaught exceptions, then hands them to the previous handler. */
    private void installCrashLogger() {
        // The earlier handler is captured before being replaced, so it can be chained to.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String stack = sw.toString();
                    // The stack is cut to 3000 characters to keep a single log entry bounded.
                    if (stack.length() > 3000) stack = stack.substring(0, 3000);
                    AppLog.add("FATAL " + (t == null ? "?" : t.getName()) + ": " + e + "\n" + stack);
                } catch (Throwable ignored) {
                }
                // Forwarding keeps the previous crash handling. If no handler was installed
                // before, nothing further happens here.
                if (previous != null) previous.uncaughtException(t, e);
            }
        });
    }
}
