/*
 * Checks a remote version-tag file on a background thread and compares its version number with the
 * installed versionCode. When the remote version is newer, it stores an UpdateInfo in a static
 * field and emits it through YjhCore, or leaves it for the page to pull through pendingJson. After
 * the page calls confirmDownload, the package is queued in DownloadManager into the app's external
 * Downloads files folder. A receiver registered at runtime matches the completion broadcast by
 * download id, checks the status, verifies the package name and signatures, and then opens the
 * installer through a FileProvider URI. Worker threads reach the UI only through the main-looper
 * Handler, and destroy must run to drop the receiver.
 */
package vip.ehomecare.yjh.phone.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jalnevo.plugin.YjhCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * WebView 应用自更新。
 *
 * <p>流程：
 * <ol>
 *   <li>后台读取 {@link UpdatePaths#updateUrl()} 下的版本标记文件；</li>
 *   <li>新版本时把更新信息缓存到静态 pending，并经 {@link YjhCore#emit} 发出 {@code app.updateAvailable}；</li>
 *   <li>网页确认后调用 {@link #confirmDownload}；</li>
 *   <li>用 {@link DownloadManager} 下载，完成后调起安装器。</li>
 * </ol>
 */
public final class AppUpdater {

    private static final String TAG = "YjhAppUpdater";

    /** 事件名：发现新版本时经 YjhCore 发出。 */
    public static final String EVENT_UPDATE = "app.updateAvailable";

    /** 待展示的更新（确认下载或 dismissPending 后清空）。 */
    private static volatile UpdateInfo pendingInfo = null;

    /**
     * Held for the whole life of the instance and used for system services, package lookups,
     * toasts and receiver registration.
     */
    private final Activity act;
    /**
     * Worker threads post toasts, offerUpdate and silent callbacks here, because they run off the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Stays -1 until a download is enqueued, and the receiver ignores every broadcast while it is
     * not positive. Only the latest download is tracked: a second startDownload overwrites it, so
     * completion of the earlier one is ignored.
     */
    private long downloadId = -1L;
    /**
     * The file name given to setDestinationInExternalFilesDir, which installApk uses to find the
     * same file again.
     */
    private String downloadName = "";
    /**
     * Makes register and unregister idempotent, so repeated downloads never register the same
     * receiver twice.
     */
    private boolean receiverRegistered = false;

    public AppUpdater(Activity activity) {
        this.act = activity;
    }

    /** 静默检查，有新版本时通知网页。 */
    void checkAsync() {
        checkAsync(false);
    }

    /**
     * 后台检查。{@code verbose=false}：完全静默，发现新版本只 emit {@link #EVENT_UPDATE}。
     *
     * <p>{@code verbose=true}：额外把"当前是最新版本"/"检查失败：xxx"用 Toast 明示出来。
     */
    public void checkAsync(final boolean verbose) {
        // Each call starts a fresh thread with no de-duplication, so overlapping calls each fetch
        // the file and may each offer the update.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // check throws IOException for an unreachable source or a non-200 reply, and
                    // other exceptions for parsing or package lookup failures.
                    UpdateInfo info = check();
                    if (info != null) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                offerUpdate(info);
                            }
                        });
                    } else if (verbose) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(act, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    // 更新源不可达：按无更新处理
                    Log.i(TAG, "update file unavailable: " + e.getMessage());
                    // An unreachable source is reported like "no update", so even in verbose mode
                    // the user sees the "already latest" toast, not an error.
                    if (verbose) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(act, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Throwable t) {
                    // Any other failure is always logged, but it is shown to the user, with its
                    // message, only when verbose is set.
                    Log.w(TAG, "check failed", t);
                    if (verbose) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(act, "检查更新失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }, "app-update-check").start();
    }

    /** Activity 销毁时清理动态注册的下载回调。 */
    void destroy() {
        // Only the completion receiver is removed: a running download goes on, but its completion
        // no longer leads to an install.
        unregister();
    }

    /** 静默探活结果回调（主线程）：{@code {checked, hasUpdate, version, apkUrl, note}} */
    public interface SilentResult {
        void onResult(JSONObject result);
    }

    /**
     * 仅做一次版本检测，结果回调给调用方（主线程），但不发 {@link #EVENT_UPDATE}、
     * 不弹 Toast、不缓存 pending。与 {@link #checkAsync()} 共用同一套 check() 逻辑。
     */
    public void checkSilentAsync(final SilentResult cb) {
        // Shares check() with checkAsync but never touches pendingInfo, YjhCore or toasts.
        new Thread(new Runnable() {
            @Override public void run() {
                UpdateInfo info = null;
                boolean checked = false;
                try {
                    // The empty-URL case is tested here so "checked" stays false; check() alone
                    // would return null, which looks the same as "no newer version". Example: with
                    // no URL configured the result is {checked:false, hasUpdate:false}.
                    if (UpdatePaths.updateUrl().length() != 0) {
                        info = check();
                        checked = true;
                    } else {
                        Log.i(TAG, "VERSIONFILE empty, skip silent check");
                    }
                } catch (IOException e) {
                    // 不可达：静默，按"未检查"上报
                    Log.i(TAG, "silent check unavailable: " + e.getMessage());
                } catch (Throwable t) {
                    Log.w(TAG, "silent check failed", t);
                }
                // A result is always built and delivered, even after a failure. checked=true with
                // hasUpdate=false means the remote version was not newer or its APK address was
                // rejected.
                final JSONObject out = new JSONObject();
                try {
                    out.put("checked", checked);
                    if (info != null) {
                        out.put("hasUpdate", true);
                        out.put("version", info.version);
                        out.put("apkUrl", info.apkUrl);
                        out.put("note", info.note);
                    } else {
                        out.put("hasUpdate", false);
                    }
                } catch (Throwable ignore) {}
                Log.i(TAG, "silent probe: " + out);
                main.post(new Runnable() {
                    @Override public void run() {
                        // Exceptions from the callback are caught so they cannot escape into the
                        // main looper.
                        try { cb.onResult(out); } catch (Throwable t) { Log.w(TAG, "silent callback failed", t); }
                    }
                });
            }
        }, "app-update-probe").start();
    }

    /** 拉取版本文件并解析；无更新返回 null；URL 未配置返回 null。 */
    private UpdateInfo check() throws Exception {
        String url = UpdatePaths.updateUrl();
        if (url.length() == 0) {
            Log.i(TAG, "VERSIONFILE empty, skip");
            return null;
        }
        Log.i(TAG, "check " + url);
        // 8000 ms applies separately to connecting and to reading.
        Map<String, String> tags = UpdatePaths.parseTags(httpGetText(url, 8000));
        // A missing or non-numeric "version" tag parses to 0, so it can never be greater than the
        // current code and the method returns null.
        int remote = parseInt(tags.get("version"));
        PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
        int current = pi.versionCode;
        Log.i(TAG, "version current=" + current + " remote=" + remote);
        // Example: installed 100 and remote 101 go on to choose an APK; a remote value of 100 or
        // lower means no update.
        if (remote <= current) return null;

        // 包名以 .home 结尾用 device_url，否则用 cellphone_url
        String apkUrl = act.getPackageName().endsWith(".home")
                ? trim(tags.get("device_url"))
                : trim(tags.get("cellphone_url"));
        // The suffix test ignores case, so "X.APK" passes, while an address with a query after
        // ".apk" fails.
        if (apkUrl.length() == 0 || !apkUrl.toLowerCase().endsWith(".apk")) {
            Log.w(TAG, "remote version newer but apk url invalid: " + apkUrl);
            return null;
        }
        // 按优先级取第一个非空的说明标签，缺了也不影响更新
        String note = firstNonEmpty(tags.get("update_note"), tags.get("update_content"),
                tags.get("update_log"), tags.get("release_note"));
        // A missing note becomes "" in the UpdateInfo constructor.
        return new UpdateInfo(remote, apkUrl, note);
    }

    /** 主线程：缓存待更新信息并通知网页。 */
    private void offerUpdate(UpdateInfo info) {
        // If the activity is finishing or destroyed, the result is dropped and pendingInfo is left
        // unchanged. isDestroyed exists only from API 17.
        if (act.isFinishing() || (Build.VERSION.SDK_INT >= 17 && act.isDestroyed())) return;
        // Stored before emitting, so a page that misses the event can still pull the same data
        // through pendingJson.
        pendingInfo = info;
        YjhCore core = YjhCore.get();
        if (core != null) {
            core.emit(EVENT_UPDATE, info.toJson());
        } else {
            // 网页加载时通过 pendingJson() 拉取
            Log.i(TAG, "YjhCore unavailable, page will pull pending on load");
        }
    }

    /** 供网页拉取待展示的更新（可能为 null）。 */
    public static JSONObject pendingJson() {
        // The volatile field is read once, so a concurrent dismissPending cannot null it between
        // the check and toJson.
        UpdateInfo p = pendingInfo;
        return p == null ? null : p.toJson();
    }

    /** 清空 pending。 */
    public static void dismissPending() {
        pendingInfo = null;
    }

    /**
     * 用户在网页确认后下载。与 pending 匹配时下载并清空 pending；
     * 否则地址须以 .apk 结尾才下载。
     */
    public void confirmDownload(String url) {
        // A null argument becomes "", which fails both tests below and ends in the "invalid
        // address" toast.
        String safe = trim(url);
        Log.i(TAG, "confirmDownload url=" + safe + " pending=" + (pendingInfo != null));
        UpdateInfo p = pendingInfo;
        // The match is an exact string comparison with the stored apkUrl, after trimming.
        if (p != null && p.apkUrl.equals(safe)) {
            startDownload(safe);
            // pendingInfo is cleared even when startDownload failed, because startDownload handles
            // its own errors and does not report them.
            pendingInfo = null;
        } else if (safe.toLowerCase().endsWith(".apk")) {
            startDownload(safe);        // 无匹配的 pending，按用户确认的地址下载
        } else {
            Toast.makeText(act, "更新地址无效", Toast.LENGTH_LONG).show();
        }
    }

    private void startDownload(String url) {
        // The name is sanitised from the URL path, with "update.apk" as the fallback.
        String name = fileName(url);
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            Toast.makeText(act, "系统下载服务不可用", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // DownloadManager.Request rejects URIs that are not http or https by throwing, which
            // the catch below turns into a "download failed" toast.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // 强制声明 MIME，不依赖文件名后缀
            req.setMimeType("application/vnd.android.package-archive");
            req.setTitle("应用更新");
            req.setDescription("正在下载新版本");
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            // app 专属下载目录，无需额外存储权限；先删掉上次的同名包，
            // 否则 DownloadManager 另起新名，installApk 按 name 打开的是旧包
            new File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).delete();
            req.setDestinationInExternalFilesDir(
                    act, Environment.DIRECTORY_DOWNLOADS, name);
            // The receiver is registered before enqueue, so it is in place when the completion
            // broadcast for the new id arrives.
            register();
            downloadId = dm.enqueue(req);
            downloadName = name;
            Log.i(TAG, "enqueue ok id=" + downloadId + " name=" + name);
            // The check is diagnostic only: it logs once after a delay and does not affect
            // installation.
            logStatusLater(downloadId);
            Toast.makeText(act, "开始下载更新包", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            // Undoes the register above so that a failed enqueue leaves no receiver behind.
            unregister();
            Log.w(TAG, "enqueue failed", t);
            Toast.makeText(act, "下载失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 下载早期排查：延后查一次状态，区分"无通知/无进度"是真在下载还是没启动。 */
    private void logStatusLater(final long id) {
        // Fires once after 4000 ms and is never rescheduled. It logs the status, reason and byte
        // counts, or "row-missing" when the id is unknown.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                DownloadManager dm = (DownloadManager) act.getSystemService(
                        Context.DOWNLOAD_SERVICE);
                if (dm == null) return;
                Cursor c = null;
                try {
                    c = dm.query(new DownloadManager.Query().setFilterById(id));
                    if (c != null && c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_STATUS));
                        int reason = c.getInt(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_REASON));
                        long so = c.getLong(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = c.getLong(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        Log.i(TAG, "download status=" + status + " reason=" + reason
                                + " bytes=" + so + "/" + total);
                    } else {
                        Log.i(TAG, "download status=row-missing id=" + id);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "query download status failed", t);
                } finally {
                    if (c != null) c.close();
                }
            }
        }, 4000L);
    }

    /** 下载完成后调起安装器（以 FileProvider content:// 暴露，避开 file:// 限制）。 */
    private void installApk() {
        try {
            // 与 DownloadManager 同一目录（getExternalFilesDir）
            File dir = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir, downloadName);
            // An empty file is rejected as well as a missing one.
            if (!file.isFile() || file.length() == 0) {
                Toast.makeText(act, "更新包不存在", Toast.LENGTH_LONG).show();
                return;
            }
            // The installer is started only after the package name and signer set match the
            // running app.
            if (!isSignedAsSelf(file)) {
                Log.w(TAG, "apk package/signature mismatch: " + file.getName());
                Toast.makeText(act, "更新包校验失败", Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = FileProvider.getUriForFile(
                    act, act.getPackageName() + ".provider", file);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, which it cannot do without
            // permission.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "install failed", t);
            Toast.makeText(act, "无法启动安装器：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 更新包须与当前应用同包名、同签名。 */
    @SuppressWarnings("deprecation")
    private boolean isSignedAsSelf(File apk) {
        try {
            PackageManager pm = act.getPackageManager();
            // GET_SIGNATURES and the signatures field are deprecated, which is why the method
            // suppresses the warning.
            PackageInfo archive = pm.getPackageArchiveInfo(
                    apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !act.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
            // A missing or empty signer list on either side counts as a mismatch, never as a
            // match.
            if (archive.signatures == null || archive.signatures.length == 0
                    || self.signatures == null || self.signatures.length == 0) return false;
            // Set equality ignores order but needs the same signers on both sides. For example,
            // archive {A,B} against self {A} fails.
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(self.signatures)));
        } catch (Throwable t) {
            Log.w(TAG, "verify apk failed", t);
            return false;
        }
    }

    private void register() {
        if (receiverRegistered) return;
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The flags overload with RECEIVER_EXPORTED exists only from API 33, so older versions use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            // 广播来自系统下载器(DownloadManager)，注册为 EXPORTED
            act.registerReceiver(downloadReceiver, f, Context.RECEIVER_EXPORTED);
        } else {
            act.registerReceiver(downloadReceiver, f);
        }
        receiverRegistered = true;
    }

    private void unregister() {
        if (!receiverRegistered) return;
        try {
            act.unregisterReceiver(downloadReceiver);
        } catch (Throwable ignore) {
            // receiver 可能未注册成功，吞掉
        }
        // The flag is reset even when unregisterReceiver threw, so a later register is not
        // skipped.
        receiverRegistered = false;
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The extra defaults to -1 when it is absent, so broadcasts without an id, and
            // broadcasts for other downloads, are ignored.
            if (downloadId <= 0 || id != downloadId) return;
            DownloadManager dm = (DownloadManager) act.getSystemService(
                    Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            Cursor c = null;
            try {
                c = dm.query(new DownloadManager.Query().setFilterById(id));
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    // Any final status other than success, such as failed, ends with a retry toast
                    // and no install.
                    if (c.getInt(idx) == DownloadManager.STATUS_SUCCESSFUL) {
                        installApk();
                    } else {
                        Toast.makeText(act, "更新包下载失败，请稍后重试", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "query download failed", t);
            } finally {
                if (c != null) c.close();
                // The receiver is removed after the first broadcast for the tracked id, whatever
                // the outcome. The next startDownload registers it again.
                unregister();
            }
        }
    };

    // ------------------------------------------------------------------ //
    /** 解析出的更新信息。 */
    private static final class UpdateInfo {
        final int version;
        final String apkUrl;
        final String note;

        UpdateInfo(int version, String apkUrl, String note) {
            this.version = version;
            this.apkUrl = apkUrl;
            this.note = note == null ? "" : note;
        }

        /**
         * The same keys are used in the YjhCore event payload and in pendingJson, so the page
         * handles both the same way.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("version", version);
                o.put("apkUrl", apkUrl);
                o.put("note", note);
            } catch (Throwable ignore) {
            }
            return o;
        }
    }

    private static String fileName(String url) {
        try {
            String path = new URL(url).getPath();
            // getPath leaves out the query and does not decode, and every character outside
            // letters, digits, ".", "_" and "-" becomes "_". Example: ".../a/app%20v2.apk?x=1"
            // gives "app_20v2.apk".
            String name = path.substring(path.lastIndexOf('/') + 1)
                    .replaceAll("[^A-Za-z0-9._-]", "_");
            // A bare ".apk" (length 4) or a name without that suffix falls through to the fixed
            // name.
            if (name.toLowerCase().endsWith(".apk") && name.length() > 4) return name;
        } catch (Throwable ignore) {
        }
        // Also reached when the URL cannot be parsed.
        return "update.apk";
    }

    private static int parseInt(String s) {
        try {
            // null and blank input become "", which fails to parse and yields 0.
            return Integer.parseInt(trim(s));
        } catch (Throwable t) {
            return 0;
        }
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** 取第一个非空值（按优先级）。 */
    private static String firstNonEmpty(String... vs) {
        if (vs == null) return "";
        for (String v : vs) {
            // Values that are blank after trimming are skipped, and the first non-blank value is
            // returned trimmed.
            if (v != null && v.trim().length() > 0) return v.trim();
        }
        return "";
    }

    /** 同步 GET 文本（UTF-8），用于版本文件网络拉取。 */
    static String httpGetText(String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            // These headers, together with setUseCaches(false), keep a cached copy of the version
            // file from hiding a new release.
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            int code = conn.getResponseCode();
            // Any non-200 status, including redirects that are not followed, becomes an
            // IOException, which checkAsync treats as an unreachable source.
            if (code != 200) throw new IOException("http " + code + " for " + url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // The whole body is buffered in memory and decoded as UTF-8 before parseTags sees it.
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            // disconnect runs in finally, so the connection is released on both the success and
            // the failure paths.
            conn.disconnect();
        }
    }

}
