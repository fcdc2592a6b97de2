/*
 * Caches a screen-capture grant (result code and Intent) for twenty minutes, so a later cast can
 * build or reuse a MediaProjection without asking the user again. grant stores a fresh grant.
 * acquire turns it into one shared session when first needed and registers a caller's callback
 * once. releaseLater schedules release on the main looper, so a quick restart can cancel it. All
 * state is static and every entry point is synchronized on the class; markDead and release both
 * wipe the grant, and hasGrant then stays false until grant runs again.
 */
package com.jalnevo.plugin.cast;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnevo.plugin.AppLog;

/**
 * MediaProjection 授权缓存 + 延迟释放 + 会话复用
 *
 * 拿到授权后缓存 (resultCode, Intent)，在有效期内再次投放可直接复用，免再弹授权框；
 * 停止投放后可通过 releaseLater 延迟释放会话，延迟期内再次投放直接复用同一会话。
 */
public final class CastProjection {

    /** 授权有效期：20 分钟。 */
    private static final long GRANT_TTL_MS = 20 * 60 * 1000L;
    private static final String TAG = "LanCast";

    /**
     * Bound to the main looper, so the delayed release always runs on the UI thread whichever
     * thread called releaseLater.
     */
    private static final Handler RELEASE_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The one queued release task, kept so a later grant, acquire, releaseLater or release can
     * remove it before it fires.
     */
    private static Runnable pendingRelease;

    private static int resultCode;
    private static Intent data;
    private static long grantedAt;
    private static MediaProjection projection;
    /**
     * Set when session creation failed or the grant was dropped; it overrides an unexpired
     * timestamp in hasGrant and hides projection in peek.
     */
    private static boolean dead;
    /**
     * Compared by identity, so repeated acquire calls with the same callback register it only
     * once.
     */
    private static MediaProjection.Callback registeredCallback;

    private CastProjection() {}

    /** 缓存新授权 */
    static synchronized void grant(int code, Intent resultData) {
        // A new grant overrides any scheduled release, and the old session reference is dropped
        // without stop(); the next acquire builds a fresh session from the new data.
        cancelPendingRelease();
        resultCode = code;
        data = resultData;
        grantedAt = System.currentTimeMillis();
        projection = null;
        dead = false;
        registeredCallback = null;
        Log.i(TAG, "projection grant cached");
        AppLog.add("cast: permission granted");
    }

    /** 当前是否有可用授权：未死亡、未过期、有数据 */
    public static synchronized boolean hasGrant() {
        if (data == null || dead) return false;
        // Example: granted at t, a check at t + 19 min gives true and a check at t + 20 min gives
        // false.
        return System.currentTimeMillis() - grantedAt < GRANT_TTL_MS;
    }

    /** 读取当前的 MediaProjection，不创建新会话。 */
    static synchronized MediaProjection peek() {
        return dead ? null : projection;
    }

    /** 取得 MediaProjection：必要时用缓存授权创建会话，并注册回调。无可用授权时返回 null。 */
    static synchronized MediaProjection acquire(Context context, MediaProjection.Callback callback) {
        // Cancelling first means a session kept alive by releaseLater is picked up again instead
        // of being stopped under the caller.
        cancelPendingRelease();
        if (!hasGrant()) return null;
        if (projection == null) {
            try {
                MediaProjectionManager pm = (MediaProjectionManager)
                        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                projection = pm.getMediaProjection(resultCode, data);
                AppLog.add("cast: create projection session");
            } catch (Throwable e) {
                Log.e(TAG, "getMediaProjection failed", e);
                AppLog.add("cast: create projection failed " + e);
                projection = null;
            }
            // A failed creation marks the grant dead, so hasGrant turns false and the next cast
            // must ask for permission again.
            if (projection == null) {dead = true;return null;}
        }
        // A registration failure is only logged and the session is still returned;
        // registeredCallback stays unchanged, so a later acquire tries again.
        if (callback != null && callback != registeredCallback) {
            try {
                projection.registerCallback(callback, new Handler(Looper.getMainLooper()));
                registeredCallback = callback;
            } catch (Throwable e) {
                Log.w(TAG, "register projection callback failed: " + e);
            }
        }
        return projection;
    }

    /** 标记授权失效，清缓存 */
    static synchronized void markDead() {
        cancelPendingRelease();
        dead = true;
        projection = null;
        data = null;
        grantedAt = 0;
        registeredCallback = null;
        AppLog.add("cast: projection marked dead");
    }

    /** 安排延迟释放：停止后保留 delayMs 等待可能的再次投放 */
    static synchronized void releaseLater(long delayMs) {
        cancelPendingRelease();
        // Without a usable grant there is nothing worth keeping, so no task is queued; a session
        // still open (its grant expired while casting) is stopped now.
        if (!hasGrant()) {
            if (projection != null) release();
            return;
        }
        pendingRelease = new Runnable() {
            @Override public void run() {
                // The field is cleared under the class lock before release() runs, so release's
                // own cancel finds nothing and does not remove the task that is already running.
                synchronized (CastProjection.class) { pendingRelease = null; }
                release();
            }
        };
        RELEASE_HANDLER.postDelayed(pendingRelease, delayMs);
        AppLog.add("cast: keep session for reuse " + (delayMs / 1000) + "s");
    }

    private static void cancelPendingRelease() {
        if (pendingRelease != null) {
            RELEASE_HANDLER.removeCallbacks(pendingRelease);
            pendingRelease = null;
        }
    }

    /** 立即真正 stop() MediaProjection 并清缓存 */
    static synchronized void release() {
        cancelPendingRelease();
        MediaProjection p = projection;
        MediaProjection.Callback callback = registeredCallback;
        projection = null;
        registeredCallback = null;
        data = null;
        resultCode = 0;
        grantedAt = 0;
        dead = true;
        // Callback removal comes before stop, and both run only after every field is cleared;
        // failures in either are swallowed, so release always completes.
        if (p != null) {
            if (callback != null) try { p.unregisterCallback(callback); } catch (Throwable ignore) {}
            try { p.stop(); } catch (Throwable ignore) {}
        }
        Log.i(TAG, "projection released");
        AppLog.add("cast: projection released");
    }
}
