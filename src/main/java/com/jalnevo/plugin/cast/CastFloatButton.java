/*
 * Shows a draggable overlay pill during casting with a microphone toggle icon and a stop text; all
 * state is static, so there is at most one overlay per process. show builds the views, places the
 * window near the top-right, adds it and registers a display listener; hide undoes both. One touch
 * listener serves both children: movement past a small threshold drags the window, clamped to
 * screen bounds, and a tap is routed by view tag to toggleSound or stop. Turning the mic on goes
 * through a confirmation dialog, while turning it off is immediate, and the icon shows the state
 * LanCastManager reports back. Failures anywhere are logged or ignored so casting itself never
 * depends on the overlay.
 */
package com.jalnevo.plugin.cast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 投屏时常驻的小浮窗：麦克风开关 +「停止投屏」按钮。
 *
 * 需要悬浮窗权限（在其他应用上层显示）。点「停止投屏」即 LanCastManager.stop()。
 * 浮窗是辅助功能，任何环节抛错都静默跳过，不影响投屏主流程
 * （addView 失败 = 没浮窗）。
 *
 * 位置可拖动：手指移动超过阈值 → 拖动；否则当作点击处理。
 */
public final class CastFloatButton {

    private static final String TAG = "LanCast";

    /**
     * Shared by show, hide, the touch listener and the display listener; set in show and read
     * without null checks in hide once view is non-null.
     */
    private static WindowManager wm;
    private static View view;                      // 当前浮窗 view（非 null = 已显示）
    private static WindowManager.LayoutParams lp;

    // 拖动状态
    private static int downX, downY;               // 按下瞬间 lp.x/y
    private static float touchX, touchY;           // 按下瞬间手指位置
    private static boolean dragged;
    /**
     * Real screen size in pixels, refreshed on touch-down and on display changes, and used as the
     * clamp bounds.
     */
    private static final DisplayMetrics dm = new DisplayMetrics();

    private CastFloatButton() {}

    /** 显示浮动停止投屏按钮。已显示 / 无悬浮窗权限 / 任何异常都静默跳过。 */
    public static synchronized void show(Context context) {
        // A non-null view means the overlay is already attached, so repeated calls do nothing.
        if (view != null) return;
        // 无悬浮窗权限时跳过
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(context)) {
            Log.i(TAG, "float button skipped: no overlay permission");
            return;
        }
        try {
            // The application context is stored so the overlay and the display listener do not
            // hold on to an activity.
            final Context ctx = context.getApplicationContext();
            appCtx = ctx;
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;
            // Screen metrics must be current before the initial x position is computed below.
            refreshMetrics();

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xE6202329);
            bg.setCornerRadius(dp(ctx, 18));
            bg.setStroke(dp(ctx, 1), 0x33FFFFFF);
            root.setBackground(bg);
            int ph = dp(ctx, 12), pv = dp(ctx, 8);
            root.setPadding(ph, pv, ph, pv);
            root.setElevation(dp(ctx, 6));

            MicIcon micIcon = new MicIcon(ctx);
            micIcon.setMicOn(LanCastManager.micAudioEnabled());
            // The tag is how the shared touch listener tells the icon apart from the stop text.
            micIcon.setTag("sound");
            LinearLayout.LayoutParams iconLp =
                    new LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16));
            iconLp.rightMargin = dp(ctx, 8);
            root.addView(micIcon, iconLp);
            soundIcon = micIcon;

            View divider = new View(ctx);
            GradientDrawable div = new GradientDrawable();
            div.setColor(0x33FFFFFF);
            divider.setBackground(div);
            LinearLayout.LayoutParams divLp =
                    new LinearLayout.LayoutParams(dp(ctx, 1), dp(ctx, 16));
            divLp.rightMargin = dp(ctx, 10);
            root.addView(divider, divLp);

            TextView text = new TextView(ctx);
            text.setText("停止投屏");
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            text.setTag("stop");
            root.addView(text);

            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // 屏幕旋转后宽高会变，DOWN 时重新取一次
                            refreshMetrics();
                            // ACTION_DOWN returns true so this view keeps receiving the MOVE and
                            // UP events for the gesture.
                            downX = lp.x; downY = lp.y;
                            touchX = ev.getRawX(); touchY = ev.getRawY();
                            dragged = false;
                            return true;
                        case MotionEvent.ACTION_MOVE: {
                            int dx = (int) (ev.getRawX() - touchX);
                            int dy = (int) (ev.getRawY() - touchY);
                            // The window follows the finger even below the 4 dp threshold;
                            // crossing it only marks the gesture as a drag, which suppresses the
                            // tap on release.
                            if (Math.abs(dx) > dp(ctx, 4) || Math.abs(dy) > dp(ctx, 4)) {
                                dragged = true;
                            }
                            // Keeps the whole pill on screen. Example: a 1080 px wide screen and a
                            // 300 px wide view give a range of 0 to 780, so a drag to x = 900
                            // stops at 780.
                            lp.x = clamp(downX + dx, 0,
                                    dm.widthPixels - viewWidth(view));
                            lp.y = clamp(downY + dy, 0,
                                    dm.heightPixels - viewHeight(view));
                            try { wm.updateViewLayout(view, lp); } catch (Throwable ignored) {}
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // A release with no drag past the threshold counts as a tap on
                            // whichever child received the gesture; a gesture the system
                            // cancelled is no tap.
                            if (!dragged && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                                if ("sound".equals(v.getTag())) {
                                    toggleSound(ctx);
                                } else {
                                    stop(ctx);
                                }
                            }
                            return true;
                    }
                    return false;
                }
            };

            micIcon.setOnTouchListener(touchListener);
            text.setOnTouchListener(touchListener);

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // FLAG_NOT_FOCUSABLE 不抢键盘焦点；不加 FLAG_NOT_TOUCHABLE（要接收触摸事件）
            lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // With top-start gravity, lp.x and lp.y are pixel offsets from the top-left corner,
            // which the clamp ranges assume.
            lp.gravity = Gravity.TOP | Gravity.START;
            // 初始摆在右上角（状态栏之下）
            root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = root.getMeasuredWidth();
            // Example: screen width 1080, pill width 300 and a 12 dp margin of 36 px at 3x density
            // give x = 744; max keeps x at 0 when the pill is wider than the screen.
            lp.x = Math.max(0, dm.widthPixels - w - dp(ctx, 12));
            lp.y = statusBarHeight(ctx) + dp(ctx, 6);

            // Set before addView so a throw from addView reaches the catch, which resets it and
            // leaves the overlay shown as absent.
            view = root;
            wm.addView(root, lp);
            registerDisplayListener();
            Log.i(TAG, "float stop button shown");
        } catch (Throwable t) {
            Log.w(TAG, "float stop button addView failed", t);
            view = null;
        }
    }

    private static void toggleSound(Context context) {
        // Enabling the mic needs confirmation; disabling it takes effect at once.
        if (!LanCastManager.micAudioEnabled()) {
            confirmEnableMic(context);
            return;
        }
        applySound(context, false);
        try {
            Toast.makeText(context, "已关闭麦克风，恢复内录手机声音",
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    private static void applySound(Context context, boolean enabled) {
        // The icon shows the value LanCastManager returns, which may differ from the one
        // requested.
        boolean actual = LanCastManager.setMicAudio(context, enabled);
        MicIcon icon = soundIcon;
        if (icon != null) icon.setMicOn(actual);
    }

    private static void confirmEnableMic(final Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert);
            builder.setTitle("打开麦克风");
            builder.setMessage("当前正在内录手机声音。\n打开麦克风会同时采集环境声和外放回声，可能产生明显干扰、回声。\n\n确定要打开麦克风吗？");
            builder.setNegativeButton("取消", null);
            builder.setPositiveButton("打开", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applySound(context, true);
                    try {
                        Toast.makeText(context, "已打开麦克风，会采集环境声",
                                Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }
            });
            AlertDialog dialog = builder.create();
            // The context passed in is the application context from show, which has no activity
            // window, so the dialog window is given the overlay type to be shown.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        } catch (Throwable t) {
            Log.w(TAG, "confirm mic dialog failed", t);
            try {
                Toast.makeText(context, "无法弹出确认框，暂不打开麦克风",
                        Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }

    private static MicIcon soundIcon;

    private static void stop(Context context) {
        // The overlay is removed before casting stops, so it disappears even if
        // LanCastManager.stop throws.
        hide();
        try {
            LanCastManager.stop(context);
        } catch (Throwable t) {
            Log.w(TAG, "stop from float failed", t);
        }
    }

    /** 移除浮窗。未显示静默跳过。 */
    public static synchronized void hide() {
        // Runs before the null check so a registered listener is always removed, even when no view
        // is attached.
        unregisterDisplayListener();
        if (view == null) return;
        try {
            wm.removeView(view);
        } catch (Throwable ignored) {}
        view = null;
        // Cleared so a later applySound does not update a detached icon.
        soundIcon = null;
    }

    static final class MicIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean micOn;

        MicIcon(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(dpf(context, 1.4f));
        }

        void setMicOn(boolean micOn) {
            // Skipping unchanged values avoids needless redraws.
            if (this.micOn == micOn) return;
            this.micOn = micOn;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Nothing is drawn before the view has a size.
            if (w <= 0 || h <= 0) return;
            float cx = w / 2f;
            float headTop = h * 0.16f;
            float headW = Math.min(w * 0.30f, dp(getContext(), 7));
            float headH = h * 0.36f;

            // The mic head is a capsule at most 7 dp wide and drawn in one colour for on and
            // another for off; the stroke width is reset every draw because the off state draws
            // with the same paint.
            paint.setColor(micOn ? 0xFFE8734A : 0xFFF5F5F5);
            paint.setStrokeWidth(dpf(getContext(), 1.4f));
            canvas.drawRoundRect(new RectF(cx - headW / 2f, headTop,
                    cx + headW / 2f, headTop + headH), headW / 2f, headW / 2f, paint);

            float arcW = Math.min(w * 0.30f, h * 0.24f);
            float arcTop = headTop + headH * 0.55f;
            float arcH = arcW * 2f;
            // A sweep from 0 to 180 degrees draws the lower half of the oval, the cradle under the
            // head.
            canvas.drawArc(new RectF(cx - arcW, arcTop, cx + arcW, arcTop + arcH),
                    0f, 180f, false, paint);

            // The stem goes down from the bottom of the cradle but never past 94% of the view
            // height.
            float stemBottom = Math.min(h * 0.94f, arcTop + arcH + h * 0.12f);
            canvas.drawLine(cx, arcTop + arcH, cx, stemBottom, paint);

            float baseHalf = w * 0.14f;
            canvas.drawLine(cx - baseHalf, stemBottom, cx + baseHalf, stemBottom, paint);

            // The off state adds a diagonal slash from the upper left to the lower right.
            if (!micOn) {
                paint.setStrokeWidth(dpf(getContext(), 1.4f));
                canvas.drawLine(w * 0.20f, headTop, w * 0.80f, h * 0.84f, paint);
            }
        }
    }

    // ----------------------- 屏幕旋转监听 -----------------------

    private static DisplayManager displayManager;
    /**
     * Non-null only while registered; this also blocks a second registration.
     */
    private static DisplayManager.DisplayListener displayListener;
    private static Context appCtx;

    private static void refreshMetrics() {
        if (wm == null) return;
        try {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } catch (Throwable t) {
            Log.w(TAG, "refresh metrics failed: " + t);
        }
    }

    private static void registerDisplayListener() {
        // Needs wm and appCtx from show, and does nothing if a listener is already registered.
        if (wm == null || displayListener != null) return;
        try {
            displayManager = (DisplayManager) appCtx.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager == null) return;
            displayListener = new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int id) {}
                @Override public void onDisplayRemoved(int id) {}
                @Override public void onDisplayChanged(int id) {
                    final View v = view;
                    if (v == null) return;
                    // Posting to the view runs the relayout on the view's thread; view is read
                    // again inside because hide may have run before the posted task.
                    v.post(new Runnable() {
                        @Override public void run() {
                            refreshMetrics();
                            View cur = view;
                            if (cur == null || lp == null) return;
                            // Re-clamps after a rotation or size change so the pill cannot be left
                            // off screen when the width and height swap.
                            lp.x = clamp(lp.x, 0, dm.widthPixels - viewWidth(cur));
                            lp.y = clamp(lp.y, 0, dm.heightPixels - viewHeight(cur));
                            try { wm.updateViewLayout(cur, lp); } catch (Throwable t) {
                                Log.w(TAG, "relayout after rotate failed: " + t);
                            }
                        }
                    });
                }
            };
            displayManager.registerDisplayListener(displayListener, null);
        } catch (Throwable t) {
            Log.w(TAG, "register display listener failed: " + t);
        }
    }

    private static void unregisterDisplayListener() {
        try {
            if (displayManager != null && displayListener != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Throwable ignored) {}
        // Both fields are cleared so the next show registers a new listener.
        displayListener = null;
        displayManager = null;
    }

    private static int viewWidth(View v) {
        return v.getWidth() > 0 ? v.getWidth() : v.getMeasuredWidth();
    }

    private static int viewHeight(View v) {
        return v.getHeight() > 0 ? v.getHeight() : v.getMeasuredHeight();
    }

    /** 屏幕顶部状态栏高度（拿不到时按 24dp 兜底） */
    private static int statusBarHeight(Context ctx) {
        // The platform status bar dimension is looked up by name; when it is not found the
        // fallback is 24 dp.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return ctx.getResources().getDimensionPixelSize(id);
        return dp(ctx, 24);
    }

    private static int dp(Context ctx, int v) {
        // Rounded to whole pixels for sizes and margins; dpf keeps the fraction for stroke widths.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    private static float dpf(Context ctx, float v) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics());
    }

    private static int clamp(int v, int min, int max) {
        // When the view is larger than the screen the range is empty, and the result is min,
        // pinning the view to the top-left edge.
        if (max < min) return min;
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
