/*
 * Handles II_CALL signalling messages by passing each non-empty one to a WebRTCIINotificationImpl
 * instance and catching anything it throws, so a bad message never reaches the caller as an
 * exception. Two static helpers read the private fields of the CallUtils singleton by reflection.
 * resetSdkCallState clears its peer-connection flag and ICE-candidate map. sdkState turns the same
 * fields, plus the SDP map, into one line of text for logging. Both helpers catch every failure,
 * so a renamed or missing field produces a log line or an error string rather than an exception.
 */
package com.jalnevo.plugin;

import android.util.Log;

import com.qmzn.plugincommon.NotificationProcessItf;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.notification.impl.WebRTCIINotificationImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.webrtc.SessionDescription;

/**
 * II_CALL 信令处理器。
 *
 * 信令处理完全委托给 WebRTCIINotificationImpl；另提供通过反射重置
 * CallUtils 通话状态的方法，以及供诊断日志使用的 sdkState()。
 */
public class CallSignalProcessor implements NotificationProcessItf {

    private static final String TAG = "Yjh";

    /** 实际处理信令的宿主实现。 */
    private final NotificationProcessItf delegate = new WebRTCIINotificationImpl();

    @Override
    public void process(String content) {
        // Null or empty content is dropped without reaching the delegate.
        if (content == null || content.length() == 0) return;
        // 交给宿主实现处理信令，异常只记录不外抛
        try {
            delegate.process(content);
        } catch (Throwable t) {
            Log.e(TAG, "II_CALL delegate threw", t);
        }
    }

    /**
     * 通过反射重置 CallUtils 状态：peerConnectionCreated 置 false，清空 iceCandidatesMap。
     */
    public static void resetSdkCallState() {
        try {
            CallUtils c = CallUtils.getInst();
            Field pc = CallUtils.class.getDeclaredField("peerConnectionCreated");
            pc.setAccessible(true);
            pc.setBoolean(c, false);
            Field icem = CallUtils.class.getDeclaredField("iceCandidatesMap");
            icem.setAccessible(true);
            // The map is cleared in place rather than replaced, so any other reference to the same
            // map object sees it empty.
            Object im = icem.get(c);
            if (im instanceof Map) {
                ((Map) im).clear();
            }
            Log.i(TAG, "sdk call state reset (peerConnectionCreated=false, iceCandidatesMap cleared)");
        } catch (Throwable t) {
            Log.w(TAG, "resetSdkCallState failed: " + t);
        }
    }

    /**
     * 诊断用：拍 CallUtils 状态快照，供 Logcat 打印。
     * 返回的字符串格式：pcCreated=xxx sdkCand=N sdpMap={...}
     */
    public static String sdkState() {
        try {
            CallUtils c = CallUtils.getInst();
            Field pc = CallUtils.class.getDeclaredField("peerConnectionCreated");
            pc.setAccessible(true);
            boolean pcCreated = pc.getBoolean(c);
            Field icem = CallUtils.class.getDeclaredField("iceCandidatesMap");
            icem.setAccessible(true);
            Object im = icem.get(c);
            // Candidates are summed across every List value in the map: lists of 3 and 2 give
            // sdkCand=5, and values that are not lists add nothing.
            int sdkCand = 0;
            if (im instanceof Map) {
                for (Object v : ((Map) im).values()) {
                    if (v instanceof List) sdkCand += ((List) v).size();
                }
            }
            // Any reflection failure, such as a missing field, returns "sdkState err=" followed by
            // the throwable instead of throwing it.
            return "pcCreated=" + pcCreated + " sdkCand=" + sdkCand + " sdpMap=" + sdpMapSummary(c);
        } catch (Throwable t) {
            return "sdkState err=" + t;
        }
    }

    private static String sdpMapSummary(CallUtils c) {
        try {
            Field f = CallUtils.class.getDeclaredField("sdpMap");
            f.setAccessible(true);
            Object v = f.get(c);
            // A null field, or a field that is not a Map, prints as "null".
            if (!(v instanceof Map)) return "null";
            Map m = (Map) v;
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Object e : m.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                Map.Entry en = (Map.Entry) e;
                Object val = en.getValue();
                String type = "?";
                // Entries whose value is not a SessionDescription print "?", so the summary might
                // read {a=OFFER, b=?}.
                if (val instanceof SessionDescription) {
                    type = String.valueOf(((SessionDescription) val).type);
                }
                sb.append(en.getKey()).append('=').append(type);
            }
            sb.append('}');
            return sb.toString();
        } catch (Throwable t) {
            return "err:" + t;
        }
    }
}
