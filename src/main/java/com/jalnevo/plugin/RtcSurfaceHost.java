/*
 * Shows the video of a WebRTC call inside an Activity's content view. The views are a black
 * backdrop, the primary remote SurfaceViewRenderer, a local camera renderer, a name label, a
 * transparent gesture layer and a tool bar, plus one extra renderer for each further remote
 * participant. attach builds the views and starts a probe that polls CallUtils until the call
 * connects; applyConnectedLayout then shrinks the local view to a corner tile and shows the remote
 * view. Once peers exist, relayoutPeers places every remote view as one big peer plus a tile grid,
 * then schedules a debounced per-peer stream-size request. Touches drive tap, pinch zoom (done by
 * cropping remote frames in software) and swipes sent to the peer as camera control. Most view
 * work is queued on the main thread and reads the cached root rectangle, fitMode, surfaceHidden
 * and connectedLayoutApplied.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qmzn.common.IceServer;
import com.qmzn.common.bean.FriendInfo;
import com.qmzn.common.c2c.WebRtcNotification;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.apprtc.CallUtils;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * Holds one call's view set at a time: detach drops it and the next attach builds a new one.
 * Fields are written both from caller threads and from runnables posted to the main thread, so the
 * flags those runnables read are volatile.
 */
public class RtcSurfaceHost {

    // 本地摄像头画面: 连通前铺满视频区, 连通后为右上角小窗。
    private SurfaceViewRenderer localRenderer;
    /**
     * Shared with the local renderer: layout code changes this object in place and calls
     * setLayoutParams again. relayoutPeers also reads its width and height to find where the tile
     * grid may start.
     */
    private FrameLayout.LayoutParams localLp;

    // 分辨率变化时由 renderer 回调, 按新宽高比重新布局。
    void onVideoSize(int w, int h, boolean remote) {
        // Called from SizeAwareRenderer.report on the frame-delivery thread, and only when a size
        // actually changed. Non-positive sizes return before any state changes, so a bad read
        // never replaces the last good resolution.
        if (w <= 0 || h <= 0) return;
        if (remote) { videoW = w; videoH = h; } else { localW = w; localH = h; }
        // 多人时只在远端分辨率变化且 fit 模式下重排所有视图
        if (!peers.isEmpty()) {
            // With peers, only a remote change under fit needs work, because only the big peer's
            // box follows the stream's aspect ratio; small tiles are always square and filled.
            if (remote && fitMode && fullscreenUid != 0 && lastActivity != null) {
                final Activity a = lastActivity;
                a.runOnUiThread(new Runnable() { public void run() { relayoutPeers(a); } });
            }
            return;
        }
        // In fill mode the renderer already covers the container, so a new ratio needs no
        // relayout; in fit mode the single-peer path rebuilds the box from the cached root size.
        if (!fitMode) return;
        if (remote) applyRemoteSize((int) rootW, (int) rootH);
        else applyLocalSize((int) rootW, (int) rootH);
    }

    // 远端缩放: 渲染前软件裁剪远端帧; 本地不受影响。
    private volatile float remoteZoom = 1f;
    /**
     * Bounds for remoteZoom. remoteZoom is written by the gesture handler on the main thread and
     * read for every frame on the renderer thread, which is why it is volatile.
     */
    static final float ZOOM_MIN = 1f;
    static final float ZOOM_MAX = 4f;
    /**
     * Counts crops so the crop log line fires on the first crop and then on every 300th.
     */
    private int cropDbg = 0;

    // 参与者状态: uid -> (渲染目标 + 布局); fullscreenUid 是当前铺满的那位
    static final class Peer {
        /**
         * One remote participant. The primary renderer can also be an entry here, through
         * bindPrimaryPeer, sharing the host's lp and nameView. Code that removes or releases peers
         * therefore compares against renderer and nameView first.
         */
        final long uid;
        String name = "";
        final SurfaceViewRenderer renderer;
        final FrameLayout.LayoutParams lp;
        final TextView nameLabel;
        boolean fullscreen;
        /**
         * Set by onPeerVideoSize and 0 until the first frame; while 0, layout falls back to the
         * host-wide remote size and then the local size.
         */
        int videoW, videoH;
        /**
         * Order of entry used for z-ordering tiles; 0 means not yet assigned.
         */
        long zSeq;
        Peer(long uid, String name, SurfaceViewRenderer r,
             FrameLayout.LayoutParams lp, TextView nameLabel) {
            this.uid = uid; this.name = name == null ? "" : name;
            this.renderer = r; this.lp = lp; this.nameLabel = nameLabel;
        }
    }
    /**
     * Keeps insertion order, so grid slots, the fallback fullscreen pick in detachPeer and hit
     * testing in smallPeerAt all follow join order.
     */
    private final LinkedHashMap<Long, Peer> peers = new LinkedHashMap<>();
    /**
     * uid drawn at full size; 0 means none. Touch listeners and size callbacks read it outside the
     * layout pass.
     */
    private volatile long fullscreenUid = 0;
    /**
     * Only ever increases, so a tile that is re-added always gets a larger zSeq than any earlier
     * peer.
     */
    private long zSeqGen = 0;

    /**
     * Address of the remote device for zoom and camera-control messages. When it is empty, callers
     * fall back to the first entry of the CallUtils peer list.
     */
    private String peerTopic;

    public void setPeerTopic(String topic) {
        this.peerTopic = topic;
    }

    /**
     * Never returns null; an unset topic reads as an empty string.
     */
    public String peerTopic() {
        String t = peerTopic;
        return t == null ? "" : t;
    }

    private String peerName = "";

    // 更新远端名字; 已连通时显示名字标签
    public void setPeerName(String name) {
        // The name is stored even before attach, so attach can put it on the label it creates. The
        // label update is posted, and the runnable reads nameView again because detach may have
        // cleared it. The label is made visible only when the connected layout is on; otherwise
        // its visibility is left unchanged.
        if (name == null) name = "";
        peerName = name;
        TextView nv = nameView;
        if (nv != null) {
            final String text = name;
            nv.post(new Runnable() { public void run() {
                if (nameView == null) return;
                nameView.setText(text);
                if (connectedLayoutApplied) {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.bringToFront();
                }
            }});
        }
    }

    // 沿 ContextWrapper 链查找 Activity
    public static Activity findActivity(Context c) {
        // Unwraps base contexts until an Activity appears. Returns null once a context is not a
        // ContextWrapper, so callers must null-check before runOnUiThread.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * True from the moment attach's UI task creates the renderer. detach sets it null
     * synchronously, before its views are actually removed.
     */
    public boolean isAttached() { return renderer != null; }

    public SurfaceViewRenderer renderer() { return renderer; }

    public SurfaceViewRenderer getLocalRenderer() { return localRenderer; }

    public CallToolBar getToolBar() { return toolBar; }

    // 把某个 uid 的远端画面切为铺满主画面
    public void switchFullscreen(Activity activity, long uid) {
        Log.i("Yjh", "switchFullscreen req uid="+uid+" full="+fullscreenUid+" peers="+peers.keySet());
        // Ignores uid 0, unknown uids and the current fullscreen uid, so repeated taps on the big
        // view cause no relayout. Otherwise the tapped tile becomes big and the old big peer drops
        // into the grid.
        if (uid == 0 || !peers.containsKey(uid) || uid == fullscreenUid) return;
        fullscreenUid = uid;
        relayoutPeers(activity);
    }

    /**
     * Last level sent per uid, "large" or "small". A missing entry counts as "large", the level
     * each peer is assumed to start at.
     */
    private final Map<Long, String> peerProfileApplied = new HashMap<Long, String>();
    private Handler peerProfileHandler;
    private Runnable peerProfilePending;
    /**
     * A burst of relayouts within this window leads to a single flush, 900 ms after the last one.
     */
    private static final long PEER_PROFILE_DEBOUNCE_MS = 900L;
    /**
     * Looked up once by reflection and cached.
     */
    private Method peerProfileHintMethod;

    // 防抖: 布局变化后延迟同步各远端的码流档位
    private void schedulePeerProfileSync() {
        // Each call cancels the pending flush and posts a new one on the main looper. Flushes
        // therefore always run on the main thread, where peers is changed.
        if (peerProfileHandler == null) peerProfileHandler = new Handler(Looper.getMainLooper());
        if (peerProfilePending != null) peerProfileHandler.removeCallbacks(peerProfilePending);
        peerProfilePending = new Runnable() {
            public void run() { peerProfilePending = null; flushPeerProfileSync(); }
        };
        peerProfileHandler.postDelayed(peerProfilePending, PEER_PROFILE_DEBOUNCE_MS);
    }

    // remote size buckets: main peer large, small tiles small (only with 3+ participants)
    private void flushPeerProfileSync() {
        // total counts the local user plus remote peers, so "small" only appears with two or more
        // remotes. Example: peers A (fullscreen) and B give total 3. B wants small and its hint is
        // sent; A wants large, which matches the default, so A is only recorded. With a single
        // remote, total is 2 and every peer wants large.
        int total = 1 + peers.size();
        boolean multi = total >= 3;
        int sent = 0;
        for (Peer p : peers.values()) {
            String want = (multi && p.uid != fullscreenUid) ? "small" : "large";
            String cur = peerProfileApplied.get(p.uid);
            if (cur == null) cur = "large";
            // A matching level sends nothing, but the put still records the uid, so the map holds
            // every current peer.
            if (want.equals(cur)) { peerProfileApplied.put(p.uid, want); continue; }
            peerProfileApplied.put(p.uid, want);
            boolean small = "small".equals(want);
            sendPeerProfileHint(p.uid, small);
            sent++;
            Log.i("Yjh", "peer profile req uid=" + p.uid + " level=" + want + " total=" + total + " full=" + fullscreenUid);
        }
        if (sent == 0) Log.i("Yjh", "peer profile noop total=" + total + " n=" + peers.size() + " full=" + fullscreenUid);
        // Drops entries for peers that left, so a uid that rejoins starts again from the assumed
        // large level.
        for (Iterator<Long> it = peerProfileApplied.keySet().iterator(); it.hasNext(); ) {
            if (!peers.containsKey(it.next())) it.remove();
        }
    }

    /**
     * Calls CallUtils.sendVideoProfileHint(uid, small) on the singleton through reflection with
     * access forced. Any failure, including the method being absent, is logged and swallowed;
     * peerProfileApplied already holds the new level by then, so it is not retried.
     */
    private void sendPeerProfileHint(long uid, boolean small) {
        try {
            if (peerProfileHintMethod == null) {
                peerProfileHintMethod = CallUtils.class.getDeclaredMethod(
                        "sendVideoProfileHint", long.class, boolean.class);
                peerProfileHintMethod.setAccessible(true);
            }
            peerProfileHintMethod.invoke(CallUtils.getInst(), uid, small);
        } catch (Throwable t) {
            Log.w("Yjh", "sendVideoProfileHint failed uid=" + uid, t);
        }
    }

    // 按 fullscreenUid/peers 重排所有远端画面: 大的铺主画面, 其余在右上角排成小窗网格。
    public void relayoutPeers(final Activity activity) {
        // The only place that positions peer renderers and labels. It works from peers,
        // fullscreenUid, the cached root rectangle and the local tile's size, and always ends by
        // scheduling a profile sync. A null activity makes it a no-op.
        if (activity == null) return;
        // Peers that have no sequence number yet get one here in map order before any z-ordering
        // decision; this includes the entry added by bindPrimaryPeer.
        Runnable run = new Runnable() { public void run() {
            // 记入场序: 小窗 z 顺序据此调整
            for (Peer q : peers.values()) if (q.zSeq == 0) q.zSeq = ++zSeqGen;
            List<Peer> smalls = new ArrayList<>();
            // Every peer except the fullscreen one becomes a tile. If fullscreenUid is 0 or
            // unknown, all peers are tiles and no big view is placed.
            for (Peer q : peers.values()) if (q.uid != fullscreenUid) smalls.add(q);
            // 小窗网格: 正方形格子, 边长不超过本地小窗边长(无本地小窗时 200)且受可用区(46% 宽)限制;
            // 列数 1..3 递增, 边长 >= 112 或已到 3 列即停; 边长最小 72。
            final float PAD = 12f, GAP = 10f;
            int n = smalls.size();
            // Tiles start below the local corner tile. With the default 270 px connected tile at
            // rootY 0, maxTop is 12 + 270 + 10 = 292.
            float maxTop = rootY + PAD;
            if (localLp != null && localLp.width > 0) { // 本地小窗(右上)下缘之下
                maxTop += Math.max(localLp.width, localLp.height) + GAP;
            }
            float avH = (rootY + rootH - PAD) - maxTop; // 小窗可用高度
            float avW = rootW * 0.46f;                   // 小窗最大可用宽
            float cellW = 200f;
            // Tiles are never larger than the local tile, so the local tile and the grid look
            // alike; 200 is the cap when no local tile has a size.
            if (localLp != null && localLp.width > 0) cellW = Math.max(localLp.width, localLp.height);
            int cols = 1, rows = 1;
            float smallW = 96f;
            // Example: a 1920x1080 root, a 270 px local tile and 8 tiles give avH = 1068 - 292 =
            // 776 and avW = 883.2. One column needs 8 rows: (776 - 70) / 8 = 88.25, under 112. Two
            // columns need 4 rows: (776 - 30) / 4 = 186.5, with a width limit of (883.2 - 10) / 2
            // = 436.6 and a cap of 270. Result: 186.5 px tiles in 2 columns of 4.
            for (int c = 1; c <= 3; c++) {
                int r = (n + c - 1) / c;
                // With no tiles the loop stops at once, leaving cols and rows at 1 and the unused
                // default side.
                if (n <= 0) break;
                float w = Math.min(cellW, Math.min((avH - GAP * (r - 1)) / r,
                        (avW - GAP * (c - 1)) / c));
                cols = c;
                if (w >= 112 || c == 3) { smallW = w; rows = r; break; }
            }
            // At three columns the side may still be under 112; it is floored at 72, and tiles can
            // then run past the available height.
            smallW = Math.max(72f, smallW);
            float smallH = smallW;
            int spacing = (int) GAP;
            if (n > 0) rows = (n + cols - 1) / cols;
            Log.i("Yjh", "peer grid n=" + n + " cols=" + cols + " rows=" + rows
                + " side=" + smallW + " pipSide=" + cellW + " avail=" + (int) avW + "x" + (int) avH);
            // 大的: 铺主画面
            Peer big = peers.get(fullscreenUid);
            if (big != null) {
                big.fullscreen = true;
                int rw = (int) rootW, rh = (int) rootH;
                int w = rw, h = rh;
                if (fitMode) {
                    // fit: 把 view 调成视频宽高比, 在 root 内居中
                    int vw = big.videoW, vh = big.videoH;
                    // The big view's aspect ratio comes from that peer's own stream, then the
                    // host-wide remote size, then the local camera size. With none known, the view
                    // fills the root.
                    if (vw <= 0 || vh <= 0) { vw = videoW; vh = videoH; }
                    if (vw <= 0 || vh <= 0) { vw = localW; vh = localH; }
                    if (vw > 0 && vh > 0) {
                        // Example: a 1080x1920 root and a 640x480 stream. 1080 * 480 = 518400 is
                        // not above 1920 * 640 = 1228800, so width wins: height = round(1080 * 480
                        // / 640) = 810, centred at rootY + 555. The long products keep the
                        // comparison from overflowing int.
                        if ((long) rw * vh <= (long) rh * vw) { w = rw; h = Math.max(1, Math.round(rw * (float) vh / vw)); }
                        else { h = rh; w = Math.max(1, Math.round(rh * (float) vw / vh)); }
                    }
                    Log.i("Yjh", "peer big "+big.uid+" stream="+vw+"x"+vh+" view="+w+"x"+h+" in "+rw+"x"+rh+" fit");
                } else {
                    Log.i("Yjh", "peer big "+big.uid+" view="+w+"x"+h+" in "+rw+"x"+rh+" fill");
                }
                big.lp.width = w; big.lp.height = h;
                // These margins are in root coordinates, as layoutRemoteNow's are.
                big.lp.leftMargin = (int) rootX + Math.max(0, (rw - w) / 2);
                big.lp.topMargin = (int) rootY + Math.max(0, (rh - h) / 2);
                big.renderer.setLayoutParams(big.lp);
                // The big surface stays in the normal layer, so tiles using the media overlay
                // layer draw above it.
                big.renderer.setZOrderMediaOverlay(false);
                big.renderer.setScalingType(fitMode ? RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                // Layout still runs while the surface is hidden, so sizes are already correct when
                // setSurfaceVisible shows the views again.
                big.renderer.setVisibility(surfaceHidden ? View.INVISIBLE : View.VISIBLE);
                // 主 renderer 作大画面时恢复其触摸处理; 其他 renderer 作大画面时不接收触摸
                if (big.renderer == renderer) bindPrimaryTouch(big.renderer);
                else { big.renderer.setOnTouchListener(null); big.renderer.setClickable(false); }
                // 大的远端名: 放左上
                if (big.nameLabel != null) {
                    FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) big.nameLabel.getLayoutParams();
                    blp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    blp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    float dN = big.nameLabel.getResources().getDisplayMetrics().density;
                    blp.leftMargin = (int) (rootX + 12f * dN);
                    blp.topMargin = (int) (rootY + 8f * dN);
                    big.nameLabel.setLayoutParams(blp);
                    big.nameLabel.setText(big.name);
                    // An empty name hides the big label with GONE instead of leaving an empty dark
                    // strip.
                    big.nameLabel.setVisibility(surfaceHidden ? View.INVISIBLE : (big.name == null || big.name.length() == 0 ? View.GONE : View.VISIBLE));
                    big.nameLabel.bringToFront();
                }
            }
            // 小的: 从右上角起按列自上而下排
            int idx = 0;
            float right = rootX + rootW - PAD;
            float top = maxTop;
            for (Peer q : smalls) {
                // Tiles fill columns top to bottom, starting with the rightmost column. In the
                // 8-tile example, idx 0..3 go to column 0 at the right edge and idx 4..7 to the
                // column on its left.
                int col = rows > 0 ? idx / rows : 0;
                int row = rows > 0 ? idx % rows : 0;
                float bx, by;
                // Example: a 1920 px wide root at x 0 gives right = 1908. Column 0 sits at 1908 -
                // 186.5 = 1721.5 and column 1 at 1721.5 - 196.5 = 1525.
                bx = right - smallW - col * (smallW + spacing);
                by = top + row * (smallH + spacing);
                idx++;
                q.fullscreen = false;
                q.lp.width = (int) smallW; q.lp.height = (int) smallH;
                q.lp.leftMargin = (int) bx; q.lp.topMargin = (int) by;
                q.renderer.setLayoutParams(q.lp);
                // 真机用 media overlay 层把小窗放在大画面之上
                boolean ovl = useOverlayLayer();
                q.renderer.setZOrderMediaOverlay(ovl);
                if (!ovl) {
                    // 无 overlay 时靠 bringToFront; 比大画面早加入的小窗需重新 addView 才能压在其上
                    q.renderer.bringToFront();
                    // Re-adding gives the tile a new zSeq above the big peer's, so later relayouts
                    // do not re-add it again.
                    if (big != null && q.renderer != big.renderer && q.zSeq < big.zSeq) {
                        ViewGroup cur = (ViewGroup) q.renderer.getParent();
                        if (cur != null) {
                            cur.removeView(q.renderer);
                            cur.addView(q.renderer, q.lp);
                            q.zSeq = ++zSeqGen;
                            Log.i("Yjh", "peer zorder reattach uid=" + q.uid + " above big=" + big.uid);
                        }
                    }
                    q.nameLabel.bringToFront();
                }
                // Tiles are square, so they always fill and crop, whatever fitMode is.
                q.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                q.renderer.setVisibility(surfaceHidden ? View.INVISIBLE : View.VISIBLE);
                final long uid = q.uid;
                // Replaces any earlier listener on this renderer: the one from attachRemotePeer,
                // or the primary touch handler when the primary renderer drops to a tile.
                // ACTION_UP promotes the tile, and every event is consumed.
                q.renderer.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent e) {
                        Log.i("Yjh", "smallTouch uid=" + uid + " action=" + e.getAction() + " full=" + fullscreenUid + " x=" + e.getX() + " y=" + e.getY());
                        if (e.getAction() == MotionEvent.ACTION_UP) switchFullscreen(activity, uid);
                        return true;
                    }
                });
                FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) q.nameLabel.getLayoutParams();
                nlp.width = (int) smallW;
                nlp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                nlp.leftMargin = (int) bx;
                // The label covers the bottom of the tile by about one text line. Example: 11 sp
                // at density 3 is 33 px, and ceil(33 * 1.35) + 4 = 49, so the label starts 49 px
                // above the tile's bottom edge; the offset is never less than 20 px.
                nlp.topMargin = (int) (by + smallH - Math.max(20, (int) Math.ceil(q.nameLabel.getTextSize() * 1.35f) + 4));
                q.nameLabel.setLayoutParams(nlp);
                q.nameLabel.setText(q.name);
                q.nameLabel.setVisibility(surfaceHidden ? View.INVISIBLE : View.VISIBLE);
                if (!surfaceHidden) q.nameLabel.bringToFront();
            }
        // Every layout change, including a swap of the big peer, restarts the profile sync
        // debounce.
        schedulePeerProfileSync();
        }};
        // Runs inline on the main thread, so callers there see the new layout when this returns;
        // from other threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else activity.runOnUiThread(run);
    }

    // 清空所有远端参与者; 主 renderer 由 resetForNewCall 恢复。
    private void clearPeers(final Activity activity) {
        // Without an activity, only the map and fullscreenUid are reset and any peer views stay in
        // the root. Otherwise the map is cleared inside the posted task, so until it runs callers
        // still see the old peers.
        if (activity == null) { peers.clear(); fullscreenUid = 0; return; }
        final ViewGroup root = host != null ? host : activity.findViewById(android.R.id.content);
        activity.runOnUiThread(new Runnable() { public void run() {
            for (Peer p : peers.values()) {
                // The host-owned primary renderer and nameView may be entries through
                // bindPrimaryPeer; they are skipped here because they are reused by the next call.
                if (p.renderer != null && p.renderer != renderer) {
                    root.removeView(p.renderer);
                    try { p.renderer.release(); } catch (Throwable ignored) {}
                }
                if (p.nameLabel != null && p.nameLabel != nameView) root.removeView(p.nameLabel);
            }
            peers.clear(); fullscreenUid = 0;
        }});
    }

    // 远端 peer 上报的视频分辨率(更新对应 Peer, 下次 relayoutPeers 用)
    void onPeerVideoSize(long uid, int w, int h) {
        // Only stores the size and triggers no layout; onVideoSize, which report calls right
        // after, decides whether to relayout. uid 0 comes from renderers not bound to a peer and
        // is ignored.
        if (uid == 0 || w <= 0 || h <= 0) return;
        Peer p = peers.get(uid);
        if (p == null) return;
        p.videoW = w; p.videoH = h;
    }

    // 附加一个远端 peer 的视图: 创建 SurfaceViewRenderer 与名字标签, 位置由 relayoutPeers 决定。
    public SurfaceViewRenderer attachRemotePeer(final Activity activity, final long uid, String name) {
        // A known uid returns its existing renderer without creating views. The renderer is built
        // on the calling thread, but it is added to the root, wired for tap-to-fullscreen and
        // entered into peers on the main thread, where relayoutPeers sizes it. Until then it has a
        // 1x1 layout.
        if (uid == 0 || activity == null) return null;
        if (peers.containsKey(uid)) return peers.get(uid).renderer;
        final ViewGroup root = host != null ? host : activity.findViewById(android.R.id.content);
        SizeAwareRenderer r = new SizeAwareRenderer(activity, this, true);
        r.ownerUid = uid; // 分辨率回调按此归到对应 peer
        r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // Same renderer settings as the primary view except that mirroring is always off.
        r.setEnableHardwareScaler(false);
        r.setMirror(false);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        final TextView nameLabel = new TextView(activity);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        nameLabel.setTextColor(Color.WHITE);
        // Semi-transparent black behind the white text keeps it readable over video.
        nameLabel.setBackgroundColor(0x99000000);
        nameLabel.setGravity(Gravity.CENTER);
        final int padPx = (int) (4f * activity.getResources().getDisplayMetrics().density);
        nameLabel.setPadding(padPx, 2, padPx, 2);
        final FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(1, 1);
        final Peer p = new Peer(uid, name, r, lp, nameLabel);
        p.fullscreen = false;
        Runnable add = new Runnable() { public void run() {
            root.addView(r, lp);
            root.addView(nameLabel, nlp);
            // 点击 -> 切为全屏
            r.setOnTouchListener(new View.OnTouchListener() {
                // Temporary handler; relayoutPeers replaces it with the tile listener on the next
                // layout.
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_UP) switchFullscreen(activity, uid);
                    return true;
                }
            });
            // The entry appears only after both views are in the root, so layout never meets a
            // peer whose views are missing.
            peers.put(uid, p);
            relayoutPeers(activity);
        }};
        if (Looper.myLooper() == Looper.getMainLooper()) add.run();
        else activity.runOnUiThread(add);
        return r;
    }

    // 设 fitMode 并在主线程应用 scalingType: fit=完整显示(aspect-fit), fill=铺满(可能裁剪)
    public void setScaling(boolean fit) {
        // Only the primary remote renderer switches scaling type; the local renderer is always set
        // back to aspect fill. View work runs on the renderer's Activity when one is found,
        // otherwise inline on the calling thread. Layout then reruns through the multi-peer or
        // single-peer path from the cached root size.
        this.fitMode = fit;
        final RendererCommon.ScalingType st = fit ? RendererCommon.ScalingType.SCALE_ASPECT_FIT
                                                  : RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        Activity ac = renderer != null ? findActivity(renderer.getContext()) : null;
        Runnable applyScaling = new Runnable() { public void run() {
            try { if (renderer != null) renderer.setScalingType(st); } catch (Throwable t) { Log.w("Yjh","setScaling remote failed", t); }
            try { if (localRenderer != null) localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); } catch (Throwable t) { Log.w("Yjh","setScaling local failed", t); }
        }};
        if (ac != null) ac.runOnUiThread(applyScaling);
        else applyScaling.run();
        Log.i("Yjh", "scaling -> " + (fit ? "fit" : "fill"));
        // 多人时按当前布局重排; 单人时重应用单人路径
        if (!peers.isEmpty()) {
            // relayoutPeers returns at once when lastActivity is null, i.e. before any attach.
            relayoutPeers(lastActivity);
        } else {
            applyRemoteSize((int) rootW, (int) rootH);
            applyLocalSize((int) rootW, (int) rootH);
        }
    }

    // 远端 renderer 实际显示尺寸。fit 时按视频宽高比算"以宽为准"或"以高为准",
    // 让 renderer 自身宽高比 = 视频宽高比, 在容器内居中。
    private void layoutRemoteNow(int cw, int ch) {
        // Skipped before attach and in multi-peer mode. Example: a 1920x1080 container and a
        // 480x640 stream. 1920 * 640 is larger than 1080 * 480, so height wins: width = round(1080
        // * 480 / 640) = 810, left margin rootX + (1920 - 810) / 2 = rootX + 555. In fill mode, or
        // with no size known, the view takes the whole container.
        if (renderer == null || lp == null || cw <= 0 || ch <= 0) return;
        if (!peers.isEmpty()) return; // 多人时由 relayoutPeers 摆位
        // Until a remote frame reports its size, the local camera's aspect ratio is used instead.
        int vw = videoW > 0 ? videoW : localW, vh = videoH > 0 ? videoH : localH;
        int tw = cw, th = ch;
        if (fitMode && vw > 0 && vh > 0) {
            if ((long) cw * vh <= (long) ch * vw) { tw = cw; th = Math.round(cw * (float) vh / vw); } // 以宽为准, 调整高
            else { th = ch; tw = Math.round(ch * (float) vw / vh); } // 以高为准, 调整宽
        }
        lp.width = tw; lp.height = th;
        lp.leftMargin = (int) rootX + Math.max(0, (cw - tw) / 2);
        lp.topMargin = (int) rootY + Math.max(0, (ch - th) / 2);
        renderer.setLayoutParams(lp);
        Log.i("Yjh", "remote view " + tw + "x" + th + " in " + cw + "x" + ch
            + (fitMode ? " fit" : " fill"));
    }

    // 在主线程排队执行布局; 无 activity 时跳过。
    private volatile Activity lastActivity;
    /**
     * lastActivity is the Activity from the latest attach, read from frame threads to reach the
     * main thread. runOnUiThread runs inline when already on the main thread; before the first
     * attach nothing happens.
     */
    private void applyRemoteSize(final int cw, final int ch) {
        if (lastActivity == null) return;
        lastActivity.runOnUiThread(new Runnable() { public void run() { layoutRemoteNow(cw, ch); }});
    }

    // 本地画面(连通前): 铺满容器。
    private void layoutLocalNow(int cw, int ch) {
        // Before connection, the local preview fills the container at its origin. Once the
        // connected layout is on, the corner tile is placed elsewhere and this returns early.
        if (localRenderer == null || localLp == null || cw <= 0 || ch <= 0) return;
        if (connectedLayoutApplied) return; // 已连通后本地是右上角小窗, 不在此重设
        int lw = cw, lh = ch;
        localLp.width = lw; localLp.height = lh;
        localLp.leftMargin = (int) rootX; localLp.topMargin = (int) rootY;
        localRenderer.setLayoutParams(localLp);
        Log.i("Yjh", "local view " + lw + "x" + lh + " in " + cw + "x" + ch + " fill");
    }

    private void applyLocalSize(final int cw, final int ch) {
        if (lastActivity == null) return; // 与 applyRemoteSize 对称, 只走主线程队列
        lastActivity.runOnUiThread(new Runnable() { public void run() { layoutLocalNow(cw, ch); }});
    }

    /**
     * The caller's choice for the local tile. It is combined with surfaceHidden wherever local
     * visibility is set, so hiding and then showing the surface restores this choice.
     */
    private volatile boolean localVisible = true;

    // 是否已切到连通后布局(远端全屏, 本地右上角小窗)
    private volatile boolean connectedLayoutApplied = false;

    /**
     * Set by setSurfaceVisible. Layout code reads it to pick INVISIBLE, so relayouts while hidden
     * do not reveal views.
     */
    private volatile boolean surfaceHidden = false;

    // 本地小窗是否显示; 默认显示。
    public void setLocalVisible(boolean v) {
        // Showing also brings the local tile to the front so it stays above the remote view. Runs
        // on the local renderer's Activity when found, otherwise on the calling thread.
        localVisible = v;
        final Activity ac = localRenderer != null ? findActivity(localRenderer.getContext()) : null;
        Runnable r = new Runnable() { public void run() {
            try {
                if (localRenderer != null) {
                    localRenderer.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
                    if (v) localRenderer.bringToFront();
                }
            } catch (Throwable t) { Log.w("Yjh", "setLocalVisible failed", t); }
        }};
        if (ac != null) ac.runOnUiThread(r); else r.run();
        Log.i("Yjh", "local visible -> " + v);
    }

    // 隐藏/显示渲染 surface, 不释放资源; 用 INVISIBLE 保留布局, 重显示时 relayoutPeers 恢复尺寸/位置。
    public void setSurfaceVisible(boolean v) {
        // Covers the primary views, every peer renderer and label, the backdrop and the gesture
        // layer; the tool bar is collapsed on every toggle. Views keep their layout while
        // INVISIBLE, and showing again runs relayoutPeers.
        surfaceHidden = !v;
        Runnable r = new Runnable() { public void run() {
            boolean show = !surfaceHidden;
            try { if (renderer != null) renderer.setVisibility(show ? View.VISIBLE : View.INVISIBLE); } catch (Throwable t) { Log.w("Yjh", "setSurfaceVisible remote failed", t); }
            try { if (localRenderer != null) localRenderer.setVisibility(show && localVisible ? View.VISIBLE : View.INVISIBLE); } catch (Throwable t) { Log.w("Yjh", "setSurfaceVisible local failed", t); }
            // 多人远端 peers: 和主 renderer 同步隐藏/显示
            for (Peer p : peers.values()) {
                if (p.renderer != null && p.renderer != renderer)
                    p.renderer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                if (p.nameLabel != null && p.nameLabel != nameView)
                    p.nameLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
            if (callBackdrop != null) callBackdrop.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            // The primary label shows only with a non-empty peerName. Otherwise it is GONE while
            // visible and INVISIBLE while hidden.
            if (nameView != null) nameView.setVisibility(show && peerName != null && peerName.length() > 0 ? View.VISIBLE : (show ? View.GONE : View.INVISIBLE));
            if (gestureLayer != null) gestureLayer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            // 可见性切换时收起工具条
            if (toolBar != null) toolBar.hide();
            if (show) { Activity a = lastActivity != null ? lastActivity : renderer != null ? RtcSurfaceHost.findActivity(renderer.getContext()) : null; if (a != null) relayoutPeers(a); }
        }};
        Activity ac = renderer != null ? RtcSurfaceHost.findActivity(renderer.getContext()) : null;
        if (ac != null) ac.runOnUiThread(r); else r.run();
        Log.i("Yjh", "surface visible -> " + v);
    }

    // 连通后本地小窗的位置与尺寸(<=0 时用默认)
    private float pipX, pipY, pipW, pipH;

    // mirror=true 时远端 renderer 左右镜像
    public SurfaceViewRenderer attach(Activity activity, float x, float y, float w, float h, boolean mirror) {
        // The boolean is passed on as the mirror flag; pip values of 0 select the default corner
        // tile.
        return attach(activity, x, y, w, h, mirror, 0, 0, 0, 0);
    }
    /**
     * Same as the full form with the local view initially visible.
     */
    public SurfaceViewRenderer attach(Activity activity, float x, float y, float w, float h, boolean mirror,
            float pipX, float pipY, float pipW, float pipH) {
        return attach(activity, x, y, w, h, mirror, pipX, pipY, pipW, pipH, true);
    }
    /**
     * If the renderer already exists, only the video area and local visibility are refreshed, and
     * the pip rectangle and mirror flag are ignored. The first call caches the area and pip
     * rectangle, then builds every view inside runOnUiThread. That task runs inline only on the
     * main thread, so a first call from another thread may return null. Errors while building are
     * logged, not thrown.
     */
    public SurfaceViewRenderer attach(Activity activity, float x, float y, float w, float h, boolean mirror,
            float pipX, float pipY, float pipW, float pipH, boolean localVisibleArg) {
        // Stored even on the refresh path, so the refresh below applies it.
        this.localVisible = localVisibleArg;
        if (activity == null) throw new IllegalStateException("attach: activity == null");
        lastActivity = activity;
        if (renderer != null) {
            updateLayout(activity, x, y, w, h); // 已建: 仅更新区域
            // 按当前状态恢复本地画面可见性并放到最上
            if (localRenderer != null) {
                activity.runOnUiThread(new Runnable() { public void run() {
                    localRenderer.setVisibility(surfaceHidden || !localVisible ? View.INVISIBLE : View.VISIBLE);
                    if (!surfaceHidden && localVisible) localRenderer.bringToFront();
                }});
            }
            return renderer;
        }
        rootX = x; rootY = y; rootW = w; rootH = h;
        this.pipX = pipX; this.pipY = pipY; this.pipW = pipW; this.pipH = pipH;
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                // Primary remote renderer. Its ownerUid stays 0 until bindPrimaryPeer, so until
                // then its size reports only update the host-wide remote size.
                SizeAwareRenderer r = new SizeAwareRenderer(activity, RtcSurfaceHost.this, true);
                r.setScalingType(fitMode ? RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                r.setEnableHardwareScaler(false);
                r.setMirror(mirror);
                FrameLayout.LayoutParams rlp;
                rlp = new FrameLayout.LayoutParams((int) w, (int) h);
                rlp.leftMargin = (int) x; rlp.topMargin = (int) y;
                // 连通前远端隐藏
                r.setVisibility(View.INVISIBLE);
                r.setZOrderMediaOverlay(false);
                // z 序按 addView 顺序(后加在上): 黑底、远端、本地
                ViewGroup root = activity.findViewById(android.R.id.content);
                // Falls back to the decor view when the content view cannot be found.
                if (root == null) root = (ViewGroup) activity.getWindow().getDecorView();
                callBackdrop = new View(activity);
                callBackdrop.setBackgroundColor(CALL_BACKDROP_COLOR);
                FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams((int) w, (int) h);
                blp.leftMargin = (int) x; blp.topMargin = (int) y;
                root.addView(callBackdrop, blp);
                root.addView(r, rlp);
                // Used by bindPrimaryTouch for touches that reach the primary renderer. A
                // confirmed single tap toggles the tool bar, and a fling sends its displacement to
                // controlPeerCamera. onDown returns true so the detector keeps receiving the
                // gesture.
                primaryGesture = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                    public boolean onDown(MotionEvent e) { return true; }
                    public boolean onSingleTapConfirmed(MotionEvent e) { notifyVideoTap(); return true; }
                    public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                        if (down == null || up == null) return false;
                        controlPeerCamera(up.getX() - down.getX(), up.getY() - down.getY());
                        return true;
                    }
                });
                bindPrimaryTouch(r);
                // Created as non-remote, so its frames are never cropped and its sizes only update
                // localW and localH.
                SurfaceViewRenderer lr = new SizeAwareRenderer(activity, RtcSurfaceHost.this, false);
                lr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); // 通话连通前本地大画面铺满
                lr.setEnableHardwareScaler(false);
                lr.setMirror(true);
                lr.setZOrderMediaOverlay(false);
                FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams((int) w, (int) h);
                llp.leftMargin = (int) x; llp.topMargin = (int) y; // 铺满视频区
                root.addView(lr, llp);
                // Follows the localVisible flag set from the attach argument above.
                lr.setVisibility(localVisible ? View.VISIBLE : View.INVISIBLE);
                localRenderer = lr; localLp = llp;
                // 远端名字标签: 左上角, 初始隐藏
                nameView = new TextView(activity);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                nameView.setTextColor(Color.WHITE);
                nameView.setShadowLayer(4f, 0, 1f, Color.BLACK);
                int padX = (int) (8f * activity.getResources().getDisplayMetrics().density);
                int padY = (int) (4f * activity.getResources().getDisplayMetrics().density);
                nameView.setPadding(padX, padY, padX, padY);
                FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nlp.leftMargin = (int) (12f * activity.getResources().getDisplayMetrics().density);
                nlp.topMargin = (int) (10f * activity.getResources().getDisplayMetrics().density);
                nlp.gravity = Gravity.TOP | Gravity.LEFT;
                nameView.setLayoutParams(nlp);
                nameView.setText(peerName);
                nameView.setVisibility(View.GONE);
                // Added after both renderers, so it draws above them.
                root.addView(nameView);
                // Added after the renderers and label and covering the whole video area, so it
                // sees touches over the video before they reach the renderers.
                installGestureLayer(activity, root);
                // 工具条: 点击按钮时发 tool.tap
                toolBar = new CallToolBar(activity);
                // Each button press is forwarded as a tool.tap event carrying the button's key.
                toolBar.setTapListener(new CallToolBar.OnTap() { public void onToolTap(String key) {
                    try { JSONObject p = new JSONObject(); p.put("key", key); YjhCore.get().emit("tool.tap", p); }
                    catch (Throwable t) { Log.w("Yjh", "emit tool.tap failed", t); }
                }});
                toolBar.attach();
                // Set only after every view is built, so if construction throws earlier, renderer
                // stays null and isAttached stays false.
                renderer = r; lp = rlp; host = root;
                // 调试: 记录根层收到的触摸, 不消费
                root.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent e) {
                        Log.i("Yjh", "hostTouch act=" + e.getAction() + " x=" + e.getX() + " y=" + e.getY());
                        return false;
                    }
                });
                Log.i("Yjh", "renderer attached " + (int) w + "x" + (int) h + " @ " + (int) x + "," + (int) y + " (local fullscreen, remote hidden)");
                // Until the probe sees a connection, the remote view stays invisible and the local
                // preview fills the area.
                startConnectedProbe(activity);
            } catch (Throwable t) { Log.e("Yjh", "attach failed", t); }
        }});
        return renderer;
    }

    // === 新通话: 复用既有 renderer, 把布局重置回连通前状态 ===
    // 清远端参与者, 远端隐藏、本地铺满, 重启连通探针。renderer 未建时只复位状态。
    public void resetForNewCall(final Activity activity) {
        // State flags, zoom and peers are reset even when no renderer exists, and fitMode goes
        // back to true.
        connectedLayoutApplied = false;
        lastRemoteFrameAt = 0L; // 新通话不继承旧通话的"已收到远端画面"
        remoteZoom = 1f;
        // Resetting sentZoom as well means the first pinch of the new call is compared against 1
        // again.
        sentZoom = 1f;
        pinching = false;
        clearPeers(activity);
        fitMode = true;
        if (activity == null || renderer == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                if (renderer != null && lp != null) {
                    // 远端恢复铺满 root 并隐藏, 待连通后显示
                    lp.width = (int) rootW; lp.height = (int) rootH;
                    lp.leftMargin = (int) rootX; lp.topMargin = (int) rootY;
                    renderer.setLayoutParams(lp);
                    renderer.setVisibility(View.INVISIBLE);
                }
                if (localRenderer != null && localLp != null) {
                    // 连通前本地铺满; 连通后由 applyConnectedLayout 切到右上角小窗
                    localLp.width = (int) rootW; localLp.height = (int) rootH;
                    localLp.leftMargin = (int) rootX; localLp.topMargin = (int) rootY;
                    localRenderer.setLayoutParams(localLp);
                    localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    localRenderer.setZOrderMediaOverlay(false);
                    localRenderer.setVisibility(localVisible ? View.VISIBLE : View.INVISIBLE);
                }
                if (nameView != null) nameView.setVisibility(View.GONE);
                Log.i("Yjh", "layout reset for new call");
                startConnectedProbe(activity);
            } catch (Throwable t) { Log.e("Yjh", "resetForNewCall failed", t); }
        }});
    }

    // === 连通判定: 每 500ms 轮询 CallUtils.isConnected(), 连通即切布局;
    // 60 次仍未连通则打印 ICE 状态并发 call.fail ===
    private Handler probeHandler;
    private Runnable probeRunnable;
    /**
     * Cancels any running probe first, so only one polls at a time. The first check comes after
     * 600 ms and the rest every 500 ms. An exception from isConnected counts as not connected.
     * Once connectedLayoutApplied is set, for example by markConnected, the probe stops without
     * acting.
     */
    private void startConnectedProbe(Activity activity) {
        stopConnectedProbe();
        probeHandler = new Handler(Looper.getMainLooper());
        probeRunnable = new Runnable() { private int n = 0; public void run() {
            if (connectedLayoutApplied) return;
            boolean conn = false;
            try { conn = CallUtils.getInst().isConnected(); } catch (Throwable ignored) {}
            if (conn) { applyConnectedLayout(); return; }
            n++;
            // 60 failed checks end about 600 + 59 * 500 = 30100 ms after start. The ICE state is
            // then logged and call.fail is emitted with reason ice-timeout; nothing polls after
            // that.
            if (n < 60) probeHandler.postDelayed(this, 500);
            else { Log.i("Yjh", "conn probe timeout"); dumpIceState(); try { YjhCore.get().emit(YjhCore.EV_CALL_FAIL, YjhCore.payload("reason", "ice-timeout")); } catch (Throwable ig2) {} }
        }};
        probeHandler.postDelayed(probeRunnable, 600);
    }

    /**
     * Diagnostics only: reads private CallUtils fields by name through reflection and logs counts.
     * A missing field or any exception ends the whole dump with one failure line, so later parts
     * are not logged. Only the first three local candidates are shown, each SDP cut to 60
     * characters.
     */
    private void dumpIceState() {
        try {
            CallUtils u = CallUtils.getInst();
            StringBuilder sb = new StringBuilder("ice dump");
            sb.append(" sending=").append(u.isSending());
            // peerConnectionCreated (private) -> 反射读
            java.lang.reflect.Field pf = CallUtils.class.getDeclaredField("peerConnectionCreated");
            pf.setAccessible(true); sb.append(" pcc=").append(pf.getBoolean(u));
            // 本端候选: localCandidateList (private), 打印前 3 个
            java.lang.reflect.Field lf = CallUtils.class.getDeclaredField("localCandidateList");
            lf.setAccessible(true);
            Object lc = lf.get(u);
            if (lc instanceof List) {
                List<?> l = (List<?>) lc;
                sb.append(" localCand=").append(l.size());
                for (int i = 0; i < Math.min(3, l.size()); i++) {
                    Object c = l.get(i);
                    sb.append(" [mid=").append(c.getClass().getField("sdpMid").get(c));
                    sb.append(" line=").append(c.getClass().getField("sdpMLineIndex").get(c));
                    String sdp = String.valueOf(c.getClass().getField("sdp").get(c));
                    sb.append(" ").append(sdp.substring(0, Math.min(60, sdp.length()))).append("]");
                }
            }
            // 待处理的远端候选总数
            java.lang.reflect.Field mf = CallUtils.class.getDeclaredField("iceCandidatesMap");
            mf.setAccessible(true);
            Object m = mf.get(u);
            int total = 0;
            if (m instanceof Map) {
                for (Object v : ((Map<?,?>) m).values()) if (v instanceof List) total += ((List<?>) v).size();
            }
            sb.append(" pendingRemoteCand=").append(total);
            // sdpMap 大小
            java.lang.reflect.Field sf = CallUtils.class.getDeclaredField("sdpMap");
            sf.setAccessible(true);
            Object sm = sf.get(u);
            sb.append(" sdpMap=").append(sm instanceof Map ? ((Map<?,?>) sm).size() : -1);
            Log.i("Yjh", sb.toString());
            // ICE servers: 地址与凭据长度; 前两个凭据解密后只记长度
            java.util.LinkedList<IceServer> servers = u.getIceServers();
            // Each server logs its URI and only the lengths of username and password. For the
            // first two servers the credentials go through Tea.decrypt via reflection, and again
            // only the lengths of the results are logged. A failure there is appended to the line
            // instead of ending it.
            StringBuilder s2 = new StringBuilder("ice servers=").append(servers != null ? servers.size() : -1);
            if (servers != null) {
                for (IceServer s : servers) {
                    s2.append(" {").append(s.getUri()).append(" u").append(s.getUsername() == null ? 0 : s.getUsername().length())
                      .append(" p").append(s.getPassword() == null ? 0 : s.getPassword().length()).append("}");
                }
                try {
                    Class<?> tea = Class.forName("com.qmzn.util.Tea");
                    Method dec = tea.getMethod("decrypt", String.class);
                    int k = 0;
                    for (IceServer s : servers) {
                        if (k++ >= 2) break;
                        String du = String.valueOf(dec.invoke(null, s.getUsername()));
                        String dp = String.valueOf(dec.invoke(null, s.getPassword()));
                        s2.append(" | plain u=(").append(du.length()).append(")")
                          .append(" p=(").append(dp.length()).append(")");
                    }
                } catch (Throwable et) { s2.append(" | teaErr=").append(et); }
            }
            Log.i("Yjh", s2.toString());
        } catch (Throwable t) { Log.i("Yjh", "ice dump failed: " + t); }
    }

    /**
     * Without a running probe this only clears the fields.
     */
    private void stopConnectedProbe() {
        if (probeHandler != null && probeRunnable != null) probeHandler.removeCallbacks(probeRunnable);
        probeHandler = null; probeRunnable = null;
    }

    // 外部通知已连通, 立即切布局; 幂等。
    public void markConnected() {
        // Also usable before attach: the flag is set and the probe stops, but no views change and
        // no video.connected is sent.
        if (connectedLayoutApplied) return;
        applyConnectedLayout();
    }

    // 是否处于连通后布局(本地=右上角小窗, 远端=全屏铺满)
    public boolean isConnectedLayout() { return connectedLayoutApplied; }

    // 是否已进入通话: 已切连通后布局或收到过远端画面。
    public boolean callConnected() { return connectedLayoutApplied || lastRemoteFrameAt > 0; }
    /**
     * elapsedRealtime of the latest frame drawn by any remote SizeAwareRenderer; 0 means none yet
     * in this call.
     */
    private volatile long lastRemoteFrameAt = 0L;
    /**
     * Example: a last frame at 10000 and a clock of 10350 gives 350; the clamp keeps the result at
     * 0 or above.
     */
    public long remoteFrameAgeMs() { return lastRemoteFrameAt > 0 ? Math.max(0, SystemClock.elapsedRealtime() - lastRemoteFrameAt) : -1; }

    // 通话连通 -> 切换显示: 本地 -> 右上角小窗, 远端 -> 全屏铺满, 然后发 video.connected。
    private void applyConnectedLayout() {
        // Sets the flag before checking for views, which also stops the probe and makes later
        // markConnected calls return early. If views are missing, nothing is laid out and
        // video.connected is not sent. The layout is posted to the host view, and video.connected
        // is emitted only if that layout finishes without throwing.
        connectedLayoutApplied = true;
        stopConnectedProbe();
        if (host == null || renderer == null || localRenderer == null) return;
        host.post(new Runnable() { public void run() {
            try {
                // 单人时远端铺满 root 并显示
                        if (renderer != null && lp != null && peers.isEmpty()) {
                    // The primary renderer is placed here only when there are no peers; with
                    // peers, relayoutPeers owns its position.
                    lp.width = (int) rootW; lp.height = (int) rootH;
                    lp.leftMargin = (int) rootX; lp.topMargin = (int) rootY;
                            renderer.setLayoutParams(lp);
                            renderer.setZOrderMediaOverlay(false);
                        renderer.setVisibility(surfaceHidden ? View.INVISIBLE : View.VISIBLE);
                }
                // 本地 surface -> 右上角小窗
                if (localRenderer != null && localLp != null) {
                    // 优先用 attach 传入的 pip 位姿; 缺省(<=0)时用默认尺寸
                    int lw, lh, lmx, lmy;
                    // The default tile is a square of a quarter of the root's shorter side (at
                    // least 96 px), inset by 2% of the root width (at least 8 px). For a 1080x1920
                    // root: side 270, inset 21, left rootX + 789, top rootY + 21.
                    if (pipW > 0 && pipH > 0) { lw = (int) pipW; lh = (int) pipH; lmx = (int) pipX; lmy = (int) pipY; }
                    else { lw = Math.max(96, Math.min((int) rootW, (int) rootH) / 4); lh = lw; int m = Math.max(8, (int) (rootW * 0.02f)); lmx = (int) rootX + (int) rootW - lw - m; lmy = (int) rootY + m; }
                    localLp.width = lw; localLp.height = lh;
                    localLp.leftMargin = lmx; localLp.topMargin = lmy;
                    localRenderer.setLayoutParams(localLp);
                            // On devices the tile uses the media overlay layer so it draws above
                            // the remote surface; on emulators it relies on bringToFront.
                            localRenderer.setZOrderMediaOverlay(useOverlayLayer());
                            localRenderer.setVisibility(surfaceHidden || !localVisible ? View.INVISIBLE : View.VISIBLE);
                    if (!surfaceHidden && localVisible) localRenderer.bringToFront();
                }
                // 多人时 peer 格子由 relayoutPeers 摆放
                if (!peers.isEmpty()) relayoutPeers(lastActivity);
                Log.i("Yjh", "layout switched: remote fullscreen, local pip");
                        } catch (Throwable t) { Log.e("Yjh", "applyConnectedLayout failed", t); return; }
                        // Emission errors are swallowed, so the layout change stands either way.
                        try { YjhCore.get().emit("video.connected", new JSONObject()); } catch (Throwable ig2) {}
        }});
	}

    // 视频区布局入口: x,y,w,h = root 坐标下的目标区域; 缓存后在主线程布局
    public void updateLayout(final Activity activity, final float x, final float y, final float w, final float h) {
        // enterPipLayout and exitPipLayout also go through here, so the cached area is what PiP
        // saves and restores.
        if (activity == null) return;
        // 缓存最新区域供 applyConnectedLayout/resetForNewCall 用
        rootX = x; rootY = y; rootW = w; rootH = h;
        applyLayout(activity, x, y, w, h);
    }

    /**
     * Runs on the main thread and does nothing before attach. The backdrop and gesture layer
     * always follow the new area. With peers, the local view is set to the default corner tile,
     * ignoring any pip rectangle from attach, and then the peers are relaid. Without peers, the
     * remote view is shaped by fit or fill, and the local view keeps the default corner tile when
     * connected or follows the area otherwise.
     */
    private void applyLayout(final Activity activity, final float x, final float y, final float w, final float h) {
        activity.runOnUiThread(new Runnable() { public void run() {
                if (renderer == null || lp == null) return;
                        // lastW and lastH only limit logging to one line per size change.
                        if ((int) w != lastW || (int) h != lastH) {
                            lastW = (int) w; lastH = (int) h;
                            Log.i("Yjh", "video area " + lastW + "x" + lastH);
                        }
                        // 黑底跟随视频区
                        if (callBackdrop != null) {
                            FrameLayout.LayoutParams blpv = (FrameLayout.LayoutParams) callBackdrop.getLayoutParams();
                            blpv.width = (int) w; blpv.height = (int) h; blpv.leftMargin = (int) x; blpv.topMargin = (int) y;
                            callBackdrop.setLayoutParams(blpv);
                        }
                        // 手势层跟随视频区
                        if (gestureLayer != null) {
                            FrameLayout.LayoutParams glpv = (FrameLayout.LayoutParams) gestureLayer.getLayoutParams();
                            glpv.width = (int) w; glpv.height = (int) h; glpv.leftMargin = (int) x; glpv.topMargin = (int) y;
                            gestureLayer.setLayoutParams(glpv);
                        }
                        if (!peers.isEmpty()) {
                            // 多人: 本地放右上角默认小窗, 其余由 relayoutPeers 重排
                            if (localRenderer != null && localLp != null) {
                                // Same default tile formula as applyConnectedLayout: w = 1920 and
                                // h = 1080 give s4 = 270 and m4 = 38.
                                int s4 = Math.max(96, Math.min((int) w, (int) h) / 4), m4 = Math.max(8, (int)(w * 0.02f));
                                localLp.width = s4; localLp.height = s4;
                                localLp.leftMargin = (int) x + (int) w - s4 - m4; localLp.topMargin = (int) y + m4;
                                localRenderer.setLayoutParams(localLp);
                            }
                            relayoutPeers(activity);
                            return;
                        }
                        lp.leftMargin = (int) x;
                        lp.topMargin = (int) y;
                        // fit: 按视频宽高比调整; fill: 铺满
                        if (fitMode) layoutRemoteNow((int) w, (int) h);
                        else { lp.width = (int) w; lp.height = (int) h; renderer.setLayoutParams(lp); }
                        // 本地 renderer 跟随 root 区; 已连通时保持右上角小窗
                        if (localRenderer != null && localLp != null) {
                            if (connectedLayoutApplied) {
                                int s4 = Math.max(96, Math.min((int) w, (int) h) / 4), m4 = Math.max(8, (int)(w * 0.02f));
                                localLp.width = s4; localLp.height = s4;
                                localLp.leftMargin = (int) x + (int) w - s4 - m4; localLp.topMargin = (int) y + m4;
                            } else {
                                // layoutLocalNow returns early once connected, but this branch
                                // only runs before connection, so it always applies here.
                                if (fitMode) layoutLocalNow((int) w, (int) h);
                                else { localLp.width = (int) w; localLp.height = (int) h; localLp.leftMargin = (int) x; localLp.topMargin = (int) y; } // fill 铺满
                            }
                            localRenderer.setLayoutParams(localLp);
                        }
            }});
    }

    // === 画中画: 视频区缩到 w x h 并隐藏本地小窗; 首次进入时保存全屏区 ===
    public void enterPipLayout(final Activity activity, final int w, final int h) {
        // Only the first call of a PiP session stores the full-size area and the local visibility.
        // Later calls with new sizes just relayout at origin 0,0, keeping the original saved area.
        // The local tile is hidden while in PiP.
        if (activity == null || renderer == null || w <= 0 || h <= 0) return;
        if (!pipLayoutActive) { // 首次进入 => 保存全屏区
            pipFullX = rootX; pipFullY = rootY; pipFullW = rootW; pipFullH = rootH;
            pipLocalWasVisible = localVisible;
            pipLayoutActive = true;
        }
        Log.i("Yjh", "pip layout enter " + w + "x" + h);
        updateLayout(activity, 0, 0, w, h);
        setLocalVisible(false);
    }

    private float pipFullX, pipFullY, pipFullW, pipFullH;
    private boolean pipLayoutActive = false;
    private boolean pipLocalWasVisible = true;

    // 恢复保存的全屏区与本地小窗可见性
    public void exitPipLayout(Activity activity) {
        // Does nothing unless enterPipLayout ran since the last exit. Restores the stored area
        // through updateLayout, then the saved local visibility.
        if (activity == null || !pipLayoutActive) return;
        pipLayoutActive = false;
        Log.i("Yjh", "pip layout exit " + (int) pipFullW + "x" + (int) pipFullH);
        updateLayout(activity, pipFullX, pipFullY, pipFullW, pipFullH);
        setLocalVisible(pipLocalWasVisible);
    }

    /**
     * Affects only the primary remote renderer and uses GONE, which also drops it from layout,
     * unlike setSurfaceVisible's INVISIBLE. Does nothing before attach.
     */
    public void setVisibility(boolean visible) {
        if (renderer == null) return;
        renderer.post(new Runnable() { public void run() { renderer.setVisibility(visible ? View.VISIBLE : View.GONE); }});
    }

    // 把主 renderer 绑定为某个远端 peer 并设为大画面; peerUid==0 或未 attach 时忽略。
    public void bindPrimaryPeer(Activity activity, long peerUid, String name) {
        // Also tags the primary renderer with the uid, so its size reports update that peer. For a
        // known uid, only the name (when not null) and the fullscreen choice change.
        if (peerUid == 0) return;
        if (renderer == null) return;
        if (renderer instanceof SizeAwareRenderer) ((SizeAwareRenderer) renderer).ownerUid = peerUid;
        if (peers.containsKey(peerUid)) {
            Peer existing = peers.get(peerUid);
            if (name != null) existing.name = name;
            fullscreenUid = peerUid;
            relayoutPeers(activity);
            return;
        }
        // The primary renderer joins peers sharing lp and nameView, named by the argument or else
        // by peerName. From here on the host is in multi-peer mode and the single-peer layout
        // paths are skipped.
        Peer p = new Peer(peerUid, (name != null && name.length() > 0) ? name : peerName, renderer, lp, nameView);
        p.fullscreen = true;
        peers.put(peerUid, p);
        fullscreenUid = peerUid;
        relayoutPeers(activity);
    }

    /**
     * Hands touches on the renderer to primaryGesture, except in the bottom 18% of the area, which
     * are passed on. The test reduces to e.getY() > 0.82 * rootH: with rootH 1920, touches below
     * 1574.4 px are not handled. Marked clickable so the renderer keeps receiving the gesture
     * after DOWN.
     */
    private void bindPrimaryTouch(SurfaceViewRenderer r) {
        if (r == null) return;
        r.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                Log.i("Yjh", "primaryTouch act=" + e.getAction() + " x=" + e.getX() + " y=" + e.getY() + " rootY=" + rootY + " rootH=" + rootH);
                // 底部 18% 菜单区不处理
                if (rootY + e.getY() > rootY + rootH * 0.82f) return false;
                return primaryGesture != null && primaryGesture.onTouchEvent(e);
            }
        });
        r.setClickable(true);
        Log.i("Yjh", "primary listener bound, clickable=" + r.isClickable());
    }

    // 覆盖视频区的透明手势层
    private void installGestureLayer(Activity activity, ViewGroup root) {
        // Installed at most once per attach and sized to the cached root rectangle. applyLayout
        // keeps it in step and detach removes it; all its touches go to handleVideoTouch.
        if (gestureLayer != null || root == null) return;
        gestureLayer = new View(activity);
        gestureLayer.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) rootW, (int) rootH);
        lp.leftMargin = (int) rootX; lp.topMargin = (int) rootY;
        gestureLayer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) { return handleVideoTouch(e); }
        });
        gestureLayer.setClickable(true);
        root.addView(gestureLayer, lp);
        Log.i("Yjh", "gesture layer installed " + (int) rootW + "x" + (int) rootH + " @ " + (int) rootX + "," + (int) rootY);
    }

    /**
     * Coordinates are relative to the gesture layer. The pinch checks come first, so two-finger
     * events never reach tap or swipe handling. Returns false only for a DOWN in the bottom 18%,
     * which under standard Android dispatch passes that gesture to views below.
     */
    private boolean handleVideoTouch(MotionEvent e) {
        int act = e.getActionMasked();
        float rootTouchY = e.getY() + rootY;

        // 双指缩放
        if (act == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() >= 2) {
            // A second finger starts a pinch at the current zoom. gestureMoved is set so the final
            // release is not taken as a tap.
            pinching = true;
            gestureMoved = true;
            pinchStartDist = pointerSpacing(e);
            pinchStartZoom = remoteZoom;
            Log.i("Yjh", "pinch start zoom=" + pinchStartZoom + " dist=" + (int) pinchStartDist);
            return true;
        }
        if (pinching && act == MotionEvent.ACTION_MOVE && e.getPointerCount() >= 2) {
            float dist = pointerSpacing(e);
            // Zoom scales with finger distance relative to the start: start zoom 1.5 with fingers
            // going from 200 to 300 px apart gives 2.25. Distances of 8 px or less are ignored.
            if (pinchStartDist > 8f && dist > 8f) setRemoteZoom(pinchStartZoom * (dist / pinchStartDist));
            return true;
        }
        // Lifting any finger ends the pinch and reports the zoom. The remaining finger's later
        // events go through the single-finger branches, measured from where that finger is now.
        if (pinching && (act == MotionEvent.ACTION_POINTER_UP || act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL)) {
            pinching = false;
            gestureMoved = true;
            if (act == MotionEvent.ACTION_POINTER_UP) {
                int stay = e.getActionIndex() == 0 ? 1 : 0;
                gestureDownX = e.getX(stay); gestureDownY = e.getY(stay);
            }
            Log.i("Yjh", "pinch end zoom=" + remoteZoom);
            emitZoom();
            return true;
        }

        // 底部菜单区不拦截
        if (act == MotionEvent.ACTION_DOWN) {
            if (rootTouchY > rootY + rootH * 0.82f) return false;
            // Records where and when a possible tap or swipe began.
            gestureDownX = e.getX(); gestureDownY = e.getY();
            gestureDownAt = SystemClock.uptimeMillis(); gestureMoved = false;
            return true;
        }
        if (act == MotionEvent.ACTION_MOVE) {
            float sc = gestureLayer != null ? gestureLayer.getResources().getDisplayMetrics().density : 2f;
            // Movement over 12 dp on either axis means the gesture is no longer a tap; without a
            // layer to read density from, 2 is assumed.
            if (Math.abs(e.getX() - gestureDownX) > 12 * sc || Math.abs(e.getY() - gestureDownY) > 12 * sc) gestureMoved = true;
            return true;
        }
        if (act == MotionEvent.ACTION_UP) {
            long dt = SystemClock.uptimeMillis() - gestureDownAt;
            // A tap is under 400 ms with no movement. Otherwise, a swipe whose larger axis reaches
            // 25 dp (75 px at density 3) is sent as camera control, and shorter drags do nothing.
            if (!gestureMoved && dt < 400) { onVideoTap(e.getX(), e.getY()); return true; }
            float dx = e.getX() - gestureDownX, dy = e.getY() - gestureDownY;
            float sc = gestureLayer != null ? gestureLayer.getResources().getDisplayMetrics().density : 2f;
            if (Math.max(Math.abs(dx), Math.abs(dy)) >= 25 * sc) controlPeerCamera(dx, dy);
            return true;
        }
        // A cancelled gesture neither taps nor swipes.
        if (act == MotionEvent.ACTION_CANCEL) { gestureMoved = false; return true; }
        return true;
    }

    /**
     * Converts layer coordinates to root coordinates. A tap on a small tile promotes that peer;
     * any other tap toggles the tool bar and emits video.tap.
     */
    private void onVideoTap(float localX, float localY) {
        long peerTap = smallPeerAt(localX + rootX, localY + rootY);
        if (peerTap != 0) {
            Activity ac = lastActivity != null ? lastActivity : (gestureLayer == null ? null : findActivity(gestureLayer.getContext()));
            if (ac != null) switchFullscreen(ac, peerTap);
            return;
        }
        notifyVideoTap();
    }

    // 落点在某个小窗上 => 返回该 peer uid, 否则返回 0。
    private long smallPeerAt(float rootX2, float rootY2) {
        // Hit test against tile layout params in root coordinates, edges included. Fullscreen
        // peers are skipped, and the first match in join order wins.
        for (Peer p : peers.values()) {
            if (p.fullscreen || p.lp == null) continue;
            int x = p.lp.leftMargin, y = p.lp.topMargin;
            if (rootX2 >= x && rootX2 <= x + p.lp.width && rootY2 >= y && rootY2 <= y + p.lp.height) return p.uid;
        }
        return 0;
    }

    // 点击画面: 切换工具条并发 video.tap
    private void notifyVideoTap() {
        // Shared by the gesture layer's tap and the primary renderer's confirmed single tap.
        Log.i("Yjh", "video tap");
        if (toolBar != null) toolBar.toggle();
        try { YjhCore.get().emit("video.tap", new JSONObject()); } catch (Throwable t) { Log.w("Yjh", "emit video.tap failed", t); }
    }

    /**
     * Uses only pointers 0 and 1, so further fingers are ignored. Returns 0 with fewer than two
     * pointers.
     */
    private static float pointerSpacing(MotionEvent e) {
        if (e == null || e.getPointerCount() < 2) return 0f;
        float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    /**
     * Clamps to 1..4 and ignores steps under 0.02. The new value applies from the next remote
     * frame, since SizeAwareRenderer reads remoteZoom for each frame.
     */
    private void setRemoteZoom(float z) {
        float v = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, z));
        if (Math.abs(v - remoteZoom) < .02f) return;
        remoteZoom = v;
        Log.i("Yjh", "remote zoom " + String.format("%.2f", v));
    }

    /**
     * The event carries the zoom rounded to two decimals (2.347 becomes 2.35), while the peer
     * message is rounded to one decimal.
     */
    private void emitZoom() {
        try { JSONObject p = new JSONObject(); p.put("zoom", Math.round(remoteZoom * 100f) / 100f); YjhCore.get().emit("video.zoom", p); }
        catch (Throwable t) { Log.w("Yjh", "emit video.zoom failed", t); }
        sendPeerZoom();
    }

    // 把缩放级别(保留一位小数)发给对端; 变化不足 0.05 时不发
    private void sendPeerZoom() {
        // Example: zoom 1.83 rounds to 1.8. If 1.0 was sent last, 1.8 is sent; a later 1.84, also
        // 1.8, is skipped.
        final float rounded = Math.round(remoteZoom * 10f) / 10f;
        if (Math.abs(rounded - sentZoom) < .05f) return;
        final String topic = resolvePeerTopic();
        if (topic == null || topic.length() == 0) { Log.w("Yjh", "zoom skipped: topic empty"); return; }
        try {
            JSONObject z = new JSONObject().put("t", "zoom").put("level", rounded);
            WebRtcNotification notify = new WebRtcNotification();
            notify.setNotify_type(1201);
            notify.setSerialno(System.currentTimeMillis());
            notify.setMsg(z.toString());
            long fromUid = SdkInterfaceManager.getHostApplicationItf().get_me().getId();
            notify.setSenderUid(fromUid);
            notify.setPeer_uid(String.valueOf(fromUid));
            SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, notify);
            // Updated only after the send call returns without throwing, so a failed send is
            // retried on the next pinch end.
            sentZoom = rounded;
            Log.i("Yjh", "zoom sent level=" + rounded + " topicLen=" + topic.length());
        } catch (Throwable t) { Log.e("Yjh", "send zoom failed", t); }
    }

    /**
     * The explicit topic comes first; otherwise the topic_tome of the first peer in the CallUtils
     * list is used. May still return null or empty.
     */
    private String resolvePeerTopic() {
        String t = peerTopic;
        if ((t == null || t.length() <= 0)) {
            try { List<FriendInfo> peers = CallUtils.getInst().getPeer_info_list(); if (peers != null && !peers.isEmpty()) t = peers.get(0).getTopic_tome(); }
            catch (Throwable t2) { Log.w("Yjh", "resolve peer topic failed", t2); }
        }
        return t;
    }

    // 软件裁剪: 按 remoteZoom 居中裁剪 I420 帧, 返回新 VideoFrame(调用方负责 release);
    // 不需裁剪或失败时返回 null。
    VideoFrame cropFrameForZoom(VideoFrame src) {
        // Non-I420 buffers are converted with toI420, and that converted copy is released on every
        // exit path; src itself is never released here. Example: 640x480 at zoom 2 gives a 320x240
        // crop at offset 160,120. At 1.5, round(426.7) = 427 masks to 426, and the offset (640 -
        // 426) / 2 = 107 masks to 106. Chroma planes use half of each value.
        boolean ownsBuffer = false; VideoFrame.I420Buffer i420 = null;
        try {
            VideoFrame.Buffer vb = src.getBuffer();
            if (vb instanceof VideoFrame.I420Buffer) i420 = (VideoFrame.I420Buffer) vb;
            else { i420 = vb.toI420(); ownsBuffer = true; }
            if (i420 == null) return null;
            int w = i420.getWidth(), h = i420.getHeight();
            if (w <= 2 || h <= 2) { if (ownsBuffer) try { i420.release(); } catch (Throwable ig) {} return null; } // 帧太小, 不裁
            float z = remoteZoom;
            // Zoom under 1.01 counts as none, the same threshold SizeAwareRenderer.onFrame uses
            // before calling here.
            if (z < 1.01f) { if (ownsBuffer) try { i420.release(); } catch (Throwable ig) {} return null; }
            // 裁剪尺寸与偏移都取偶数, 保证色度平面对齐
            int cw = Math.max(2, Math.round(w / z) & ~1);
            int ch = Math.max(2, Math.round(h / z) & ~1);
            if (cw >= w && ch >= h) { if (ownsBuffer) try { i420.release(); } catch (Throwable ig) {} return null; } // 不小于原帧 = 不裁
            int cx = ((w - cw) / 2) & ~1, cy = ((h - ch) / 2) & ~1;
            JavaI420Buffer out = JavaI420Buffer.allocate(cw, ch);
            copyPlane(i420.getDataY(), i420.getStrideY(), out.getDataY(), out.getStrideY(), cw, ch, cx, cy);
            copyPlane(i420.getDataU(), i420.getStrideU(), out.getDataU(), out.getStrideU(), cw / 2, ch / 2, cx / 2, cy / 2);
            copyPlane(i420.getDataV(), i420.getStrideV(), out.getDataV(), out.getStrideV(), cw / 2, ch / 2, cx / 2, cy / 2);
            if (ownsBuffer) try { i420.release(); } catch (Throwable ig) {}
            if (cropDbg++ % 300 == 0) Log.i("Yjh", "zoom crop src=" + w + "x" + h + " -> " + cw + "x" + ch + " z=" + z);
            // Keeps the source rotation and timestamp, so the renderer orients and times the crop
            // like the original.
            return new VideoFrame(out, src.getRotation(), src.getTimestampNs());
        } catch (Throwable t) { Log.w("Yjh", "crop frame failed", t); if (ownsBuffer && i420 != null) { try { i420.release(); } catch (Throwable ig) {} } return null; }
    }

    // 按行把源平面 (ox,oy) 起的 w x h 区域复制到目标平面
    private static void copyPlane(java.nio.ByteBuffer src, int srcStride, java.nio.ByteBuffer dst, int dstStride,
                                  int w, int h, int ox, int oy) {
        // Works on duplicates, so the position and limit of the caller's buffers are not changed.
        // Rows are copied one at a time because each plane's stride can be wider than the copied
        // width.
        java.nio.ByteBuffer s = src.duplicate(), d = dst.duplicate();
        for (int row = 0; row < h; row++) {
            int si = (oy + row) * srcStride + ox, di = row * dstStride;
            // 经 Buffer 类型调用 clear/position/limit
            ((Buffer) s).clear(); ((Buffer) s).position(si); ((Buffer) s).limit(si + w);
            ((Buffer) d).clear(); ((Buffer) d).position(di); ((Buffer) d).limit(di + w);
            // The window set above makes put copy exactly w bytes for this row. The Buffer casts
            // bind to Buffer's own methods rather than the ByteBuffer overrides added in Java 9,
            // which older runtimes lack.
            d.put(s);
        }
    }

    // 远端摄像头控制: 把滑动位移作为 DOWN/MOVE 事件发给对端设备; 位移不足 100 时放大到 100。
    private void controlPeerCamera(float dx, float dy) {
        // The topic is looked up the same way as in resolvePeerTopic.
        String topic = peerTopic;
        if (topic == null || topic.length() == 0) {
            try { List<FriendInfo> peers = CallUtils.getInst().getPeer_info_list(); if (peers != null && !peers.isEmpty()) topic = peers.get(0).getTopic_tome(); }
            catch (Throwable t) { Log.w("Yjh", "resolve peer topic failed", t); }
        }
        if (topic == null || topic.length() == 0) { Log.w("Yjh", "rotate skipped: topic empty"); return; }
        float ax = Math.abs(dx), ay = Math.abs(dy), peak = Math.max(ax, ay);
        if (peak < 1f) return;
        // Swipes are scaled up so the larger axis reaches 100. Example: dx 40 and dy -10 give gain
        // 2.5 and a MOVE at (100, -25) after a DOWN at (0, 0). Swipes of 100 or more pass
        // unchanged; both synthetic events are recycled even if controlDevice throws.
        float g = peak < 100f ? 100f / peak : 1f;
        MotionEvent start = null, move = null;
        try {
            start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
            move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx * g, dy * g, 0);
            QMCoreApi.controlDevice(topic, start, move);
            Log.i("Yjh", "rotate dx=" + (int)dx + " dy=" + (int)dy + " gain=" + g + " topicLen=" + topic.length());
        } catch (Throwable t) {
            Log.e("Yjh", "controlDevice failed", t);
        } finally {
            if (start != null) start.recycle();
            if (move != null) move.recycle();
        }
    }

    /**
     * Counts remote peers only, including a primary renderer bound through bindPrimaryPeer.
     */
    public int peerCount() { return peers.size(); }

    /**
     * Returns a copy in join order, so callers can iterate while peers change.
     */
    public List<Long> peerUids() { return new ArrayList<>(peers.keySet()); }

    public String peerNameOf(long uid) {
        Peer p = peers.get(uid);
        return p != null && p.name != null ? p.name : "";
    }

    public boolean hasPeer(long uid) { return peers.containsKey(uid); }

    // 移除一个远端 peer; 大画面离开时优先选设备类 peer 接替。返回剩余人数。
    public int detachPeer(final Activity activity, final long uid) {
        // Off the main thread it reposts itself and returns the count before removal. On the main
        // thread it hides the renderer, then removes and releases it unless it is the primary
        // renderer, and removes its label unless it is the primary label.
        if (uid == 0) return peers.size();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            int n = peers.size();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() { public void run() { detachPeer(activity, uid); }});
            }
            return n;
        }
        Peer p;
        synchronized (peers) { p = peers.remove(uid); }
        if (p == null) {
            Log.i("Yjh", "detachPeer uid=" + uid + " not found remain=" + peers.size());
            return peers.size();
        }
        ViewGroup root = host;
        if (root == null) root = activity.findViewById(android.R.id.content);
        if (p.renderer != null) {
            try {
                p.renderer.setVisibility(View.GONE);
                if (p.renderer != renderer) {
                    if (root != null) root.removeView(p.renderer);
                    p.renderer.release();
                }
            } catch (Throwable t) { Log.w("Yjh", "detachPeer release renderer failed uid=" + uid, t); }
        }
        if (p.nameLabel != null && root != null) {
            // The primary label is shared like the primary renderer: hidden, kept for later use.
            try { if (p.nameLabel != nameView) root.removeView(p.nameLabel); else nameView.setVisibility(View.GONE); } catch (Throwable ignored) {}
        }
        if (uid == fullscreenUid) fullscreenUid = 0;
        // When the big peer left, the first device peer in join order takes over, else the first
        // peer. Example: A (big), B and C, with C a device; A leaves, so C becomes big and B stays
        // a tile.
        if (fullscreenUid == 0 && !peers.isEmpty()) {
            long pick = 0;
            for (Peer q : peers.values()) {
                if (isDeviceCandidate(q.uid)) { pick = q.uid; break; }
            }
            fullscreenUid = pick != 0 ? pick : peers.keySet().iterator().next();
        }
        Log.i("Yjh", "peer left uid=" + uid + " remain=" + peers.size() + " full=" + fullscreenUid);
        // With the map empty nothing is relaid here, and the single-peer layout paths apply again
        // on the next layout call.
        if (!peers.isEmpty()) relayoutPeers(activity);
        return peers.size();
    }

    // 模拟器上不用 media overlay 层
    private static boolean useOverlayLayer() {
        try {
            String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase();
            String hw = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase();
            String prod = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase();
            return !fp.startsWith("generic") && !fp.contains("emulator") && !fp.contains("vbox")
                    && !hw.contains("goldfish") && !hw.contains("ranchu") && !prod.contains("sdk")
                    && !prod.contains("emulator");
        } catch (Throwable ignored) {}
        // Reaching here means reading Build fields threw, which is treated as a real device.
        return true;
    }

    // 用户类型 2/3 或带设备序列号的好友视为设备
    private boolean isDeviceCandidate(long uid) {
        // Looks the uid up in a copy of the user list. An unknown uid or any lookup error gives
        // false.
        try {
            List<FriendInfo> users = App.getInst().getUserListResultClone();
            if (users == null) return false;
            for (FriendInfo f : users) {
                if (f == null || f.getFriend_id() != uid) continue;
                if (f.getUser_type() == 2 || f.getUser_type() == 3) return true;
                String sn = f.getDevice_serial_num();
                if (sn != null && sn.trim().length() > 0) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // 结束: 停探针与码流同步, 释放并移除所有 renderer 与附属视图
    public void detach(final Activity activity) {
        // Stops the probe and pending profile sync and clears the SDK's profile state right away.
        // renderer, the local renderer and the tool bar are set null synchronously, so isAttached
        // turns false at once. Removing and releasing views happens later on the main thread, and
        // is skipped entirely without an activity.
        stopConnectedProbe();
        connectedLayoutApplied = false;
        lastRemoteFrameAt = 0L;
        if (peerProfileHandler != null && peerProfilePending != null) peerProfileHandler.removeCallbacks(peerProfilePending);
        peerProfilePending = null;
        peerProfileApplied.clear();
        try { CallUtils.getInst().clearPeerVideoProfileState(); } catch (Throwable ignored) {}
        final SurfaceViewRenderer old = renderer;
        if (old == null) return;
        final SurfaceViewRenderer oldLocal = localRenderer;
        final CallToolBar oldToolBar = toolBar;
        renderer = null; lp = null;
        localRenderer = null; localLp = null;
        toolBar = null;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                for (Peer p : peers.values()) {
                    // Entries sharing the primary renderer are skipped here; that renderer is
                    // released below as old.
                    if (p.renderer != null && p.renderer != old) {
                        try { host.removeView(p.renderer); p.renderer.release(); } catch (Throwable ignored) {}
                    }
                    if (p.nameLabel != null && p.nameLabel != nameView) {
                        try { host.removeView(p.nameLabel); } catch (Throwable ignored) {}
                    }
                }
                peers.clear(); fullscreenUid = 0;
                old.release();
            } catch (Throwable t) { Log.w("Yjh", "release threw", t); }
            if (host != null) {
                host.removeView(old);
                if (oldLocal != null) {
                    try { oldLocal.release(); } catch (Throwable t) { Log.w("Yjh", "release local threw", t); }
                    host.removeView(oldLocal);
                }
                if (nameView != null) {
                    try { host.removeView(nameView); } catch (Throwable ignored) {}
                    nameView = null;
                }
                if (gestureLayer != null) {
                    try { host.removeView(gestureLayer); } catch (Throwable ignored) {}
                    gestureLayer = null;
                }
                if (callBackdrop != null) {
                    try { host.removeView(callBackdrop); } catch (Throwable ignored) {}
                    callBackdrop = null;
                }
                if (oldToolBar != null) oldToolBar.detach();
            }
            host = null;
            Log.i("Yjh", "renderer detached");
        }});
    }

    // 左上角远端名字标签
    private TextView nameView;
    private CallToolBar toolBar;
    private View gestureLayer;
    private View callBackdrop;
    private GestureDetector primaryGesture;
    /**
     * True from a second finger going down until any finger lifts.
     */
    private boolean pinching;
    private float pinchStartDist, pinchStartZoom = 1f;
    /**
     * Last zoom level sent to the peer, one decimal.
     */
    private float sentZoom = 1f;
    /**
     * Where the single-finger gesture started, in gesture-layer coordinates, for the tap and swipe
     * tests.
     */
    private float gestureDownX, gestureDownY;
    private long gestureDownAt;
    private boolean gestureMoved;
    private static final int CALL_BACKDROP_COLOR = 0xff000000;

    // === 主渲染目标(renderer + 布局) ===
    private SurfaceViewRenderer renderer;
    /**
     * The primary renderer's layout params, changed in place; after bindPrimaryPeer the same
     * object is also that Peer's lp.
     */
    private FrameLayout.LayoutParams lp;
    /**
     * View group holding every view this class adds; set at the end of attach and cleared by
     * detach.
     */
    private ViewGroup host;
    // fit 模式: 调 view 比例(见 layoutRemoteNow); 渲染缩放由 SCALE_ASPECT_FIT 控。默认 true。
    private volatile boolean fitMode = true;
    /**
     * Only used to avoid repeated log lines.
     */
    private volatile int lastW = -1, lastH = -1;
    // 远端/本地分辨率, 由 renderer 的分辨率/帧回调填。
    private volatile int videoW = 0, videoH = 0;
    private volatile int localW = 0, localH = 0;
    /**
     * Cached video area in root coordinates from attach or updateLayout. Every layout path reads
     * these rather than the live view size.
     */
    private float rootW, rootH, rootX, rootY;

    // 记录视频尺寸变化并回报给 host; 远端缩放时渲染前裁剪帧
    static class SizeAwareRenderer extends SurfaceViewRenderer {
        /**
         * Back-reference used to report sizes, read remoteZoom and stamp remote frame times.
         */
        private final RtcSurfaceHost host;
        /**
         * remote turns on cropping, per-peer size reports and frame timestamps; local renderers
         * only report their size.
         */
        private final boolean remote;
        long ownerUid = 0; // 所属远端 uid(0 = 未绑定)
        /**
         * Last size given to report, so each new size is passed on once.
         */
        private int lastVw = -1, lastVh = -1;
        private int frameDbg = 0;
        private int dbgLastW = -1, dbgLastH = -1, dbgLastRot = -1;
        SizeAwareRenderer(Context c, RtcSurfaceHost host, boolean remote) { super(c); this.host = host; this.remote = remote; }
        @Override
        public void onFrameResolutionChanged(int w, int h, int rotation) {
            // Sizes from this callback and from each frame both go through report, which drops
            // repeats.
            super.onFrameResolutionChanged(w, h, rotation);
            report(w, h, "res");
        }
        @Override
        public void onFrame(VideoFrame frame) {
            // A null frame goes straight to the parent without cropping or reporting.
            if (frame == null) { super.onFrame(null); return; }
            // 远端缩放: 渲染前软件裁剪帧; 本地/无缩放时不处理。
            VideoFrame src = frame; boolean srcIsCrop = false;
            if (remote && host != null && host.remoteZoom > 1.01f) {
                VideoFrame cropped = host.cropFrameForZoom(frame);
                if (cropped != null) { src = cropped; srcIsCrop = true; }
            }
            // srcIsCrop marks that src is the cropped copy made here; it is released after the parent's
            // onFrame returns. The incoming frame is never released by this method.
            try { super.onFrame(src); } finally { if (srcIsCrop) try { src.release(); } catch (Throwable ig) {} }
            // Any remote frame, even on a peer's renderer, counts as proof the call is live for
            // callConnected and remoteFrameAgeMs.
            if (remote) host.lastRemoteFrameAt = SystemClock.elapsedRealtime();
            // 每帧取 rotated 尺寸回报, 与分辨率回调互补
            int rw = frame.getRotatedWidth(), rh = frame.getRotatedHeight();
            // Uses the original frame's rotated size, not the crop, so pinching never changes the
            // reported stream size or the layout.
            report(rw, rh, "frame");
            // 诊断日志: 远端前两帧及尺寸/旋转变化时打印
            boolean sizeChanged = rw != dbgLastW || rh != dbgLastH;
            int rotation = frame.getRotation();
            // Logs the first two remote frames and every change of size or rotation.
            if (remote && (frameDbg < 2 || sizeChanged || rotation != dbgLastRot)) {
                frameDbg++;
                dbgLastW = rw; dbgLastH = rh; dbgLastRot = rotation;
                Log.i("Yjh", "frame owner=" + ownerUid + " rot=" + rotation
                    + " rotated=" + rw + "x" + rh + " view=" + getWidth() + "x" + getHeight() + " zoom=" + (host==null?1f:host.remoteZoom));
            }
        }
        // 反射读 EglRenderer 的 layoutAspectRatio
        private float readEglLayoutAspect() {
            // Reads a private field declared on the superclass of the eglRenderer's runtime class;
            // returns -999 on any reflection failure.
            try {
                Object egl = getEglRenderer();
                java.lang.reflect.Field f = egl.getClass().getSuperclass().getDeclaredField("layoutAspectRatio");
                f.setAccessible(true);
                return f.getFloat(egl);
            } catch (Throwable t) { return -999f; }
        }
        /**
         * Reads the private eglRenderer field of SurfaceViewRenderer; any reflection failure is
         * thrown to the caller.
         */
        private Object getEglRenderer() throws Exception {
            java.lang.reflect.Field ef = SurfaceViewRenderer.class.getDeclaredField("eglRenderer");
            ef.setAccessible(true); return ef.get(this);
        }
        /**
         * Returns the EGL surface size as WxH, or "err:" plus the exception's class name.
         */
        private String readEglSurfaceSize() {
            try { Object egl = getEglRenderer(); java.lang.reflect.Field ef = egl.getClass().getSuperclass().getDeclaredField("eglBase"); ef.setAccessible(true);
                Object es = ef.get(egl); int sw = (Integer) es.getClass().getMethod("surfaceWidth").invoke(es); int sh = (Integer) es.getClass().getMethod("surfaceHeight").invoke(es); return sw + "x" + sh;
            } catch (Throwable t) { return "err:" + t.getClass().getSimpleName(); }
        }
        // 诊断: dump EglRenderer 的 float/boolean/int/Matrix 实例字段(含父类)
        private String dumpEglRenderer() {
            // Walks from the superclass of the eglRenderer's class upward. For each instance field
            // whose type is float, boolean or int, or whose value is a Matrix, it appends
            // name=value.
            try {
                Object egl = getEglRenderer();
                StringBuilder sb = new StringBuilder();
                for (Class<?> c = egl.getClass().getSuperclass(); c != null; c = c.getSuperclass()) {
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                            f.setAccessible(true);
                            Object v = f.get(egl);
                            if (f.getType() == float.class || f.getType() == boolean.class
                            || f.getType() == int.class || v instanceof android.graphics.Matrix) {
                            sb.append(f.getName()).append("=").append(v).append(";");
                            }
                    }
                }
                return sb.toString();
            } catch (Throwable t) { return "err:" + t; }
        }
        // 诊断: 读 frameDrawer 的 renderWidth/renderHeight
        private String readFrameDrawerInfo() {
            // Returns renderWidth and renderHeight of the private frameDrawer, or "err:" plus the
            // exception's class name.
            try {
                Object egl = getEglRenderer();
                java.lang.reflect.Field df = egl.getClass().getSuperclass().getDeclaredField("frameDrawer");
                df.setAccessible(true);
                Object fd = df.get(egl);
                java.lang.reflect.Field rw = fd.getClass().getDeclaredField("renderWidth");
                java.lang.reflect.Field rh = fd.getClass().getDeclaredField("renderHeight");
                rw.setAccessible(true); rh.setAccessible(true);
                return "renderSize=" + rw.getInt(fd) + "x" + rh.getInt(fd);
            } catch (Throwable t) { return "err:" + t.getClass().getSimpleName(); }
        }
        /**
         * Ignores non-positive sizes and repeats. A remote renderer first updates its own peer
         * (ownerUid 0 is ignored there) and then the host-wide remote size. A local renderer only
         * updates localW and localH through onVideoSize.
         */
        private void report(int w, int h, String via) {
            if (w > 0 && h > 0 && (w != lastVw || h != lastVh)) {
                lastVw = w; lastVh = h;
                Log.i("Yjh", (remote ? "remote" : "local") + " video "
                    + w + "x" + h + " via " + via);
                if (host != null) {
                    if (remote) host.onPeerVideoSize(ownerUid, w, h);
                host.onVideoSize(w, h, remote);
                }
            }
        }
    }
}
