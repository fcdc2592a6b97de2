/*
 * Builds an overlay of six round call-control buttons and a status line on top of an Activity's
 * content view, and shows or hides it on demand. attach must run first: it creates the views on
 * the UI thread, and every later method reaches them through root, row and statusView, doing
 * nothing while these are null. Taps pass the button's key to the single OnTap listener and also
 * restart the 12-second auto-hide timer, which runs on a main-looper Handler. detach removes the
 * overlay and nulls the view fields, so a later attach can build it again.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallToolBar {
    /**
     * Receives the key constant of the tapped button, called on the UI thread from the column's
     * click listener.
     */
    public interface OnTap { void onToolTap(String key); }

    /**
     * Keys identify buttons for both the listener and setState. The order of the addButton calls
     * in attach fixes each button's child index in row, and findButtonIcon and findButtonLabel
     * depend on that index.
     */
    public static final String K_MUTE = "mute";
    public static final String K_SCALE = "scale";
    public static final String K_HANGUP = "hangup";
    public static final String K_ADV = "adv";
    public static final String K_CAMERA = "camera";
    public static final String K_INVITE = "invite";

    /**
     * Delay in milliseconds before a visible bar hides itself; every show and every tap on a
     * visible bar restarts the countdown.
     */
    private static final int AUTO_HIDE_MS = 12000;

    private final Activity activity;
    private final float density;
    private FrameLayout root;
    private LinearLayout row;
    private TextView statusView;
    private OnTap tapListener;
    /**
     * Written only inside UI-thread runnables, so it becomes true when show's runnable runs, not
     * when show returns.
     */
    private boolean visible = false;
    /**
     * Bound to the main looper, so hideRunnable always runs hide on the UI thread whichever thread
     * scheduled it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance lets removeCallbacks cancel a pending hide before a new one is
     * posted.
     */
    private final Runnable hideRunnable = new Runnable() {
        public void run() { hide(); }
    };

    public CallToolBar(Activity activity) {
        this.activity = activity;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts density-independent pixels to rounded device pixels; at density 2.75, dp(84) gives
     * 231 and dp(10) gives 27.5, which rounds to 28.
     */
    private int dp(float v) { return Math.round(v * density); }

    public void setTapListener(OnTap l) { this.tapListener = l; }

    public boolean isBarVisible() { return visible; }

    /**
     * Guarded only by root, so a call after a completed attach returns at once. The views are
     * built inside runOnUiThread, so root stays null until that runnable has run.
     */
    public void attach() {
        if (root != null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup host = activity.findViewById(android.R.id.content);
                // Falls back to the window's decor view when the content container is not found.
                if (host == null) host = (ViewGroup) activity.getWindow().getDecorView();

                root = new FrameLayout(activity);
                root.setBackgroundColor(Color.TRANSPARENT);
                // MATCH_PARENT both ways, so the transparent root covers the whole host; it is marked
                // non-clickable so that touches on its empty areas are not consumed by it.
                FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                root.setLayoutParams(rl);
                root.setClickable(false);

                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams rparams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(84));
                rparams.gravity = Gravity.BOTTOM;
                rparams.bottomMargin = dp(10);
                row.setLayoutParams(rparams);
                root.addView(row);

                // This call order sets child indices 0 to 5 in row; any change must be matched in
                // the switch tables of findButtonIcon and findButtonLabel. Hangup is the larger
                // red danger button, 58 dp against 44 dp for the others.
                addButton(K_MUTE,   "音", "静音", 44, false);
                addButton(K_SCALE,  "适", "适应屏幕", 44, false);
                addButton(K_HANGUP, "挂", "挂断", 58, true);
                addButton(K_ADV,    "设", "高级设置", 44, false);
                addButton(K_CAMERA, "转", "切换", 44, false);
                addButton(K_INVITE, "+",  "邀请", 44, false);
                statusView = new TextView(activity);
                statusView.setGravity(Gravity.CENTER);
                statusView.setTextColor(Color.WHITE);
                statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                statusView.setShadowLayer(4f, 0f, 1f, Color.BLACK);
                FrameLayout.LayoutParams sparams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, dp(26));
                sparams.gravity = Gravity.BOTTOM;
                // 94 dp is the row's 84 dp height plus its 10 dp margin, so the status line sits
                // directly above the buttons.
                sparams.bottomMargin = dp(94);
                statusView.setLayoutParams(sparams);
                statusView.setVisibility(View.GONE);
                root.addView(statusView);

                host.addView(root);
                // The overlay starts hidden and appears only once show is called.
                root.setVisibility(View.GONE);
                visible = false;
                Log.i("Yjh", "call toolbar attached");
            }
        });
    }

    /**
     * Builds one column, a circular icon above a caption, and appends it to row, so row must
     * already exist. pixelSize is in dp and is applied to both width and height, which turns the
     * oval background into a circle.
     */
    private ButtonCell addButton(final String key, String glyph, final String label,
                                 int pixelSize, final boolean danger) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        // WRAP_CONTENT width and MATCH_PARENT height, so each column fills the row's 84 dp height
        // and has 14 dp of spacing on each side.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cp.leftMargin = dp(14);
        cp.rightMargin = dp(14);
        col.setLayoutParams(cp);

        TextView icon = new TextView(activity);
        icon.setGravity(Gravity.CENTER);
        icon.setText(glyph);
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, danger ? 19 : 15);
        // Each icon gets its own GradientDrawable, which setState later recolours by casting the
        // background back to this type.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor(danger ? "#c0392b" : "#3a4045"));
        icon.setBackground(bg);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(pixelSize), dp(pixelSize)));

        TextView caption = new TextView(activity);
        caption.setGravity(Gravity.CENTER);
        caption.setText(label);
        caption.setTextColor(Color.WHITE);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, danger ? 13 : 12);
        caption.setShadowLayer(dp(3), 0f, 1f, Color.parseColor("#99000000"));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ip.topMargin = dp(4);
        caption.setLayoutParams(ip);

        col.addView(icon);
        col.addView(caption);
        // The whole column is the tap target. The timer is restarted before the listener runs, so
        // a listener that calls hide still takes effect.
        col.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keepControls();
                if (tapListener != null) tapListener.onToolTap(key);
            }
        });
        row.addView(col);

        ButtonCell c = new ButtonCell();
        c.icon = icon;
        c.label = caption;
        c.key = key;
        c.danger = danger;
        return c;
    }

    private static class ButtonCell {
        TextView icon;
        TextView label;
        String key;
        boolean danger;
    }

    /**
     * Maps a key to its fixed index in row and returns that column's first child, the icon.
     * Returns null for an unknown key or before attach.
     */
    private TextView findButtonIcon(String key) {
        if (row == null) return null;
        int idx;
        switch (key) {
            case K_MUTE: idx = 0; break;
            case K_SCALE: idx = 1; break;
            case K_HANGUP: idx = 2; break;
            case K_ADV: idx = 3; break;
            case K_CAMERA: idx = 4; break;
            case K_INVITE: idx = 5; break;
            default: return null;
        }
        LinearLayout col = (LinearLayout) row.getChildAt(idx);
        return (TextView) col.getChildAt(0);
    }

    /**
     * Uses the same index mapping as findButtonIcon but returns the column's second child, the
     * caption.
     */
    private TextView findButtonLabel(String key) {
        if (row == null) return null;
        int idx;
        switch (key) {
            case K_MUTE: idx = 0; break;
            case K_SCALE: idx = 1; break;
            case K_HANGUP: idx = 2; break;
            case K_ADV: idx = 3; break;
            case K_CAMERA: idx = 4; break;
            case K_INVITE: idx = 5; break;
            default: return null;
        }
        LinearLayout col = (LinearLayout) row.getChildAt(idx);
        return (TextView) col.getChildAt(1);
    }

    /**
     * Updates a button on the UI thread. A null or empty glyph or label leaves that part
     * unchanged. The background is recoloured only when useActiveTint is set: active selects the
     * highlight colour and inactive restores the default grey. Hangup is never recoloured, so it
     * stays red. For example, setState(K_MUTE, null, null, true, true) only highlights the mute
     * icon.
     */
    public void setState(final String key, final String glyph, final String labelText,
                         final boolean useActiveTint, final boolean active) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                TextView icon = findButtonIcon(key);
                if (icon != null) {
                    if (glyph != null && glyph.length() > 0) icon.setText(glyph);
                    if (useActiveTint && !K_HANGUP.equals(key)) {
                        ((GradientDrawable) icon.getBackground())
                                .setColor(Color.parseColor(active ? "#b8860b" : "#3a4045"));
                    }
                }
                TextView caption = findButtonLabel(key);
                if (caption != null && labelText != null && labelText.length() > 0) {
                    caption.setText(labelText);
                }
            }
        });
    }

    /**
     * A null or empty text keeps the previous text, so setStatus(null, false) just hides the line
     * and setStatus(null, true) shows the last message again. Does nothing before attach.
     */
    public void setStatus(final String text, final boolean show) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (statusView == null) return;
                if (text != null && text.length() > 0) statusView.setText(text);
                statusView.setVisibility(show ? View.VISIBLE : View.GONE);
                // bringToFront keeps the status line drawn above the button row within root.
                if (show) statusView.bringToFront();
            }
        });
    }

    /**
     * The timer is scheduled at once from the calling thread, while the visibility change waits
     * for the UI thread. Calling show again restarts the 12-second countdown.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (root == null) return;
                root.setVisibility(View.VISIBLE);
                root.bringToFront();
                visible = true;
            }
        });
        scheduleAutoHide();
    }

    /**
     * Also the body of hideRunnable. Cancelling first means no timer is left pending while the bar
     * is hidden, and repeated calls are harmless.
     */
    public void hide() {
        cancelAutoHide();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (root == null) return;
                root.setVisibility(View.GONE);
                visible = false;
            }
        });
    }

    public void toggle() {
        if (visible) hide(); else show();
    }

    /**
     * Restarts the countdown only while the bar is visible, so taps or outside calls on a hidden
     * bar never schedule a hide.
     */
    public void keepControls() {
        if (visible) scheduleAutoHide();
    }

    private void scheduleAutoHide() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, AUTO_HIDE_MS);
    }

    private void cancelAutoHide() { handler.removeCallbacks(hideRunnable); }

    /**
     * The fields are cleared at once on the calling thread, so later calls see a detached bar and
     * attach may rebuild it. The view itself is removed later on the UI thread through the
     * captured reference.
     */
    public void detach() {
        cancelAutoHide();
        final View v = root;
        if (v == null) return;
        root = null;
        row = null;
        statusView = null;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) parent.removeView(v);
            }
        });
    }
}
