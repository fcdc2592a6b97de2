/*
 * Plays a recorded call video whose file comes in the "path" intent extra, with an optional "name"
 * extra shown as a title. onCreate first makes sure the file still exists and closes with a toast
 * if it does not. It then locks the screen orientation from the video's own width and height
 * through isLandscapeVideo, before any view is built. The layout is built in code: a full-screen
 * VideoView with a MediaController, then a rounded back button and the title, stacked in a
 * FrameLayout and sized through dp. Playback starts by itself once the player has prepared the
 * file.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

/**
 * 通话录像播放器：自动横竖屏、轻量返回按钮，视图全部由代码构造。
 */
public class CallRecordPlayerActivity extends Activity {

    /**
     * All setup happens in this one call and nothing is read from savedInstanceState, so a
     * recreated activity reads the intent again and starts playback from the beginning.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 播放期间保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.OPAQUE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        final String path = getIntent().getStringExtra("path");
        final String title = getIntent().getStringExtra("name");

        // A missing extra and a file that has already been deleted both end here, before the
        // orientation is changed or any view is created.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            Toast.makeText(this, "录像已被清理", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 自动横竖屏：宽>高 → SCREEN_ORIENTATION_SENSOR_LANDSCAPE；否则 PORTRAIT
        setRequestedOrientation(isLandscapeVideo(path) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // 视频主体
        final VideoView videoView = new VideoView(this);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        vlp.gravity = Gravity.CENTER;
        videoView.setLayoutParams(vlp);

        // 播放控制条
        final MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Setting the path only starts preparing the file; playback waits for the prepared
        // callback below.
        videoView.setVideoPath(path);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                // Showing the controller at the end keeps its play button on screen, so the user
                // can replay without tapping the video first.
                mediaController.show();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(CallRecordPlayerActivity.this, "录像无法播放", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so the player shows no dialog of its
                // own and the completion callback is not called; the activity stays open on a
                // black screen.
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // Start is deferred to this callback because the player must finish preparing the
                // file before it can play.
                videoView.start();
            }
        });
        // The video is added first so the button and title added after it are drawn on top.
        root.addView(videoView);

        // 返回按钮：纯 TextView + 代码构造背景，不依赖 drawable 资源
        final TextView btnBack = new TextView(this);
        btnBack.setText("‹ 返回");
        btnBack.setTextColor(Color.WHITE);
        btnBack.setTextSize(15);
        btnBack.setGravity(Gravity.CENTER);
        btnBack.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#66000000"));  // 半透明黑
        bg.setCornerRadius(dp(18));
        btnBack.setBackground(bg);

        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(36));
        blp.leftMargin = dp(12);
        blp.topMargin = dp(12);
        // With the 12dp left margin and this 76dp minimum width, the button ends at 88dp, or
        // further right if its text is wider.
        btnBack.setMinimumWidth(dp(76));
        btnBack.setLayoutParams(blp);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        root.addView(btnBack);

        // 标题：放返回按钮右侧（可选）
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(15);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setShadowLayer(4, 0, 1, Color.BLACK);

            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, dp(36));
            // 96dp is the 12dp button margin plus the 76dp minimum button width plus an 8dp gap,
            // so the title starts just right of the button while the button stays at its minimum
            // width.
            tlp.leftMargin = dp(96);
            tlp.rightMargin = dp(16);
            tlp.topMargin = dp(12);
            titleView.setLayoutParams(tlp);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            root.addView(titleView);
        }

        setContentView(root);
    }

    /**
     * 用 MediaMetadataRetriever 直接读视频宽高判断方向，不依赖 VideoView 初始化。
     * 读失败默认竖屏。
     */
    private boolean isLandscapeVideo(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String wStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // A missing width or height counts as 0, so 1280 by 720 gives landscape, while 720 by
            // 1280, a square video, a missing field or any thrown error all give portrait.
            int w = TextUtils.isEmpty(wStr) ? 0 : Integer.parseInt(wStr);
            int h = TextUtils.isEmpty(hStr) ? 0 : Integer.parseInt(hStr);
            return w > h;
        } catch (Throwable t) {
            return false;
        } finally {
            // Release runs on every path, including the catch, and its own failure is swallowed so
            // it cannot change the result.
            try { mmr.release(); } catch (Throwable ignore) {}
        }
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel; at density 2.75, dp(16) gives 44 and dp(36) gives 99.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
