/*
 * Wakes the screen on request and keeps at most one lock of its own in mWakelock between calls. A
 * single instance bound to the host application runs showScreen. Each call makes a new full wake
 * lock, then picks a branch from the TV feature flag and three stored preferences. It acquires the
 * new lock before it releases the previous one. The branches differ in whether the full lock times
 * out, whether a partial lock takes its place in mWakelock, or whether time is forwarded to a
 * handler.
 */
package com.jalnevo.qmsdk.common.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.util.PreferenceUtil;
import com.jalnevo.qmsdk.QMCoreApi;

/**
 * 锁屏亮屏工具类
 */
public class WakeLockMgr {

    /**
     * The lock this class currently holds. Every branch of showScreen releases the previous value
     * and stores a lock that is already held.
     */
    private PowerManager.WakeLock mWakelock;
    private Context context;
    KeyguardManager.KeyguardLock mkeyguardLock;

    public WakeLockMgr(Context context) {
        this.context = context;
    }

    private static WakeLockMgr inst;

    /**
     * The context argument is ignored. The one instance always uses the host application's
     * context, so every caller shares the same held lock.
     */
    public static synchronized WakeLockMgr getInst(Context context) {
        if (inst == null) {
            inst = new WakeLockMgr(HostInterfaceManager.getHostApplicationItf().getApplication());
        }
        return inst;
    }


    /**
     * time is a wake-lock timeout in milliseconds, and zero holds the full lock until a later call
     * replaces it. Synchronized so that releasing and replacing mWakelock cannot interleave
     * between two calls.
     */
    public synchronized void showScreen(int time) {

        Log.i("sub", context.getClass() + ":showScreen:" + time);

        KeyguardManager.KeyguardLock mkeyguardLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("unLock");

        {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it
            // lit briefly after release.
            PowerManager.WakeLock fullwl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, ":yjh:bright");

            // Each preference counts as set only when its stored string is exactly "1", and a
            // missing key reads as "0".
            boolean usenoble = PreferenceUtil.getInstance().getString("noble", "0").equals("1");

            boolean usbConnected = PreferenceUtil.getInstance().getString("usbconneted", "0").equals("1");

            boolean BrightscreenWay = PreferenceUtil.getInstance().getString("BrightscreenWay", "0").equals("1");

            boolean isTv = QMCoreApi.judgeFunction("tvdev");

            // TV devices always keep the full lock with no timeout, whatever time is. Otherwise &&
            // binds tighter than ||. For example, noble=1, usbconneted=1 and BrightscreenWay=0
            // gives false, so that case falls through to the last branch.
            if(isTv){
                fullwl.acquire();
                // The new lock is already held here, so releasing the old one never leaves a gap
                // with no lock.
                if(mWakelock != null){
                    mWakelock.release();
                }
                mWakelock = fullwl;
                this.mkeyguardLock = mkeyguardLock;
            }else if (usenoble && !usbConnected || BrightscreenWay) {

                // Only hosts whose package name ends in .device, .home or .sub hold the full lock
                // indefinitely here. For them, time goes to the handler instead of the lock.
                if (HostInterfaceManager.getHostApplicationItf().getApplication().getPackageName().endsWith(".device") || HostInterfaceManager.getHostApplicationItf().getApplication().getPackageName().endsWith(".home") || HostInterfaceManager.getHostApplicationItf().getApplication().getPackageName().endsWith(".sub")) {
                    fullwl.acquire();
                    if(mWakelock != null){
                        mWakelock.release();
                    }
                    mWakelock = fullwl;
                    // The handler is looked up in the host's global map on every call. Message 111
                    // carries time in arg1, and nothing is sent if no handler is registered.
                    Object blackHandler = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("blackfragmentHandler");
                    if (blackHandler != null) {
                        Message message = new Message();
                        message.what = 111;
                        message.arg1 = time;
                        ((Handler) blackHandler).sendMessage(message);
                    }
                } else {
                    // A nonzero time lets the full lock expire by itself after time ms. A partial
                    // lock stored in mWakelock then keeps only the CPU awake until the next call
                    // releases it.
                    if (time != 0) {
                        fullwl.acquire(time);
                        if(mWakelock != null){
                            mWakelock.release();
                        }
                        mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , ":yjh:partial");
                        mWakelock.acquire();
                        this.mkeyguardLock = null;
                    } else {
                        fullwl.acquire();
                        if(mWakelock != null){
                            mWakelock.release();
                        }
                        mWakelock = fullwl;
                        this.mkeyguardLock = mkeyguardLock;
                    }
                }
            } else {
                // Same timed and untimed choice as the branch for other package names above.
                if (time != 0) {
                    fullwl.acquire(time);
                    if(mWakelock != null){
                        mWakelock.release();
                    }
                    mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , ":yjh:partial");
                    mWakelock.acquire();
                    this.mkeyguardLock = null;
                } else {
                    fullwl.acquire();
                    if(mWakelock != null){
                        mWakelock.release();
                    }
                    mWakelock = fullwl;
                    this.mkeyguardLock = mkeyguardLock;
                }
            }

        }
    }



}
