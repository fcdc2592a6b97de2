/*
 * Holds one process-wide snapshot of a phone-to-device APK push: a stage string, package details,
 * a status message and a start time, all kept in static fields behind the class lock. beginPicking
 * clears the snapshot and stamps the start time. beginServing fills in the package details,
 * setStage moves between stages with a message, and reset returns everything to idle. stateJson
 * reports the snapshot as JSON, adding a derived busy flag. sha256 is a standalone helper that
 * hashes a file for the push's start signal.
 */
package com.jalnevo.plugin.install;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 插件侧「手机推送安装包给设备」的进度状态。
 *
 * <p>状态字段由发送端 {@link ApkPushRtcClient} 在推送流程各阶段写入。
 */
public final class ApkPushManager {

    // 阶段：idle 未开始 / picking 正在从手机选包 / serving 已选包正在向设备推送&传输 /
    // installing 数据发完等设备回执 / installed 设备安装成功 / cancelled 已取消 / failed 失败
    public static final String STAGE_IDLE = "idle";
    public static final String STAGE_PICKING = "picking";
    public static final String STAGE_SERVING = "serving";
    public static final String STAGE_INSTALLING = "installing";
    public static final String STAGE_INSTALLED = "installed";
    public static final String STAGE_CANCELLED = "cancelled";
    public static final String STAGE_FAILED = "failed";

    /**
     * Every field below is read or written only inside synchronized static methods, so stateJson
     * always returns one consistent snapshot.
     */
    private static String stage = STAGE_IDLE;
    private static String pkg = "";
    private static String versionName = "";
    private static long versionCode = 0;
    private static long size = 0;
    private static String label = "";
    private static String message = "";
    /**
     * Wall-clock milliseconds when the current push began; 0 means no push is being timed.
     */
    private static long startedAt = 0;

    private ApkPushManager() {
    }

    /** 开始选包：进入 picking。 */
    public static synchronized void beginPicking() {
        stage = STAGE_PICKING;
        pkg = "";
        versionName = "";
        versionCode = 0;
        size = 0;
        label = "";
        message = "";
        startedAt = System.currentTimeMillis();
    }

    /** 选包完成、开始向设备推送：进入 serving，写入包信息。 */
    public static synchronized void beginServing(String pkg, String versionName,
            long versionCode, long size, String label) {
        stage = STAGE_SERVING;
        ApkPushManager.pkg = pkg == null ? "" : pkg;
        ApkPushManager.versionName = versionName == null ? "" : versionName;
        ApkPushManager.versionCode = versionCode;
        ApkPushManager.size = size;
        ApkPushManager.label = label == null ? "" : label;
        ApkPushManager.message = "手机正在向设备推送安装包";
        // Keeps the time stamped by beginPicking, so the start time covers picking as well; it is
        // stamped here only when picking was skipped or setStage reset it to 0.
        if (startedAt == 0) {
            startedAt = System.currentTimeMillis();
        }
    }

    /** 设置当前阶段与说明文字（如传输/安装/失败原因）。 */
    public static synchronized void setStage(String newStage, String msg) {
        // newStage is not checked against the STAGE_ constants, so any string is stored as it is.
        stage = newStage;
        message = msg == null ? "" : msg;
        // Only a move to idle clears the start time. Failed, cancelled and installed keep it, and
        // the package fields stay until reset or beginPicking runs.
        if (STAGE_IDLE.equals(newStage)) {
            startedAt = 0;
        }
    }

    /** 当前阶段。 */
    public static synchronized String stage() {
        return stage;
    }

    /** 取消/结束：回到 idle 并清空信息。 */
    public static synchronized void reset() {
        stage = STAGE_IDLE;
        pkg = "";
        versionName = "";
        versionCode = 0;
        size = 0;
        label = "";
        message = "";
        startedAt = 0;
    }

    /** 是否处于进行中状态（picking/serving/installing）。 */
    public static synchronized boolean isBusy() {
        // Idle and the end stages installed, cancelled and failed all count as not busy.
        return STAGE_PICKING.equals(stage)
                || STAGE_SERVING.equals(stage)
                || STAGE_INSTALLING.equals(stage);
    }

    /** 当前状态转成 JSON。 */
    public static synchronized JSONObject stateJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("stage", stage);
            o.put("pkg", pkg);
            o.put("versionName", versionName);
            o.put("versionCode", versionCode);
            o.put("size", size);
            o.put("label", label);
            o.put("message", message);
            // isBusy takes the class lock again while it is already held, which Java's reentrant
            // monitors allow.
            o.put("busy", isBusy());
            o.put("startedAt", startedAt);
        } catch (Throwable ignored) {
        }
        return o;
    }

    /** 计算文件 SHA-256（十六进制小写）。失败返回空串。 */
    public static String sha256(String path) {
        FileInputStream in = null;
        try {
            // A null path becomes an empty-path File that does not exist, so the method returns
            // the empty string.
            File f = new File(path == null ? "" : path);
            if (!f.exists()) {
                return "";
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // A Byte formatted with %x is printed unsigned, so -1 becomes ff, and the 32-byte
                // digest gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
