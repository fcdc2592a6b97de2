/*
 * Plays one video URL from the launching intent in a full-screen player built in code. Playback
 * first streams over HTTP with ExoPlayer. That path ranks decoders, tunes buffers from measured
 * bandwidth and retries without audio when the audio decoder fails. It switches to libVLC software
 * decoding on decoder errors, or when a legacy container shows no video track. A second path feeds
 * the framework MediaPlayer, either from RangeSource, which fills a sparse local file by HTTP
 * range requests, or from a resumable block download into the cache directory. All players share
 * prepared, cachedDur, cachedPos and timers on the ui Handler; releasePlayer clears every player
 * before another is built, and cancelled stops posted work and the download thread.
 */
package com.jalnevo.plugin.nas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaDataSource;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class NasVideoActivity extends Activity {
    private static final String TAG="YjhNasVideo";
    //名字 传参
    public static final String EXTRA_NAME="name";
    /**
     * Required: onCreate finishes immediately when this extra is missing or empty.
     */
    public static final String EXTRA_URL="url";
    //下载块大小
    private static final long DL_BLOCK=4*1024*1024L;
    //开播前预缓冲字节数
    private static final long PRIME_BYTES=8*1024*1024L;
    //流播放准备超时
    private static final long STREAM_TIMEOUT_MS=25000;
    //拖动时间范围
    private static final int SWIPE_SPAN_MS=120000;
    /**
     * Read once in onCreate; it is the request URL for ExoPlayer, libVLC, RangeSource and the
     * block downloader, and the last fallback for the cache key.
     */
    private String url;

    /**
     * Builds the whole view tree in code, adding children in z-order: surface, swipe tip, message
     * tip, loading mask, bottom controls, close button. Playback is not started here; it starts
     * only from surfaceCreated, once the surface exists.
     */
    @Override
    protected void onCreate(Bundle b){
        super.onCreate(b);
        //保持唤醒，防止熄屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //设置沉浸模式全屏
        applyImmersive();
        //容器视频布局
        FrameLayout root=new FrameLayout(this);
        //设置黑色背景
        root.setBackgroundColor(Color.BLACK);
        //视频画面
        surfaceView=new SurfaceView(this);
        // The holder is kept so the MediaPlayer paths can pass its Surface to setSurface.
        holder=surfaceView.getHolder();
        //视频视图 撑满视频模式
        root.addView(surfaceView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        //拖动提示框
        seekTip=new TextView(this);
        seekTip.setTextColor(Color.WHITE);
        seekTip.setTextSize(16);
        seekTip.setGravity(Gravity.CENTER);
        seekTip.setPadding(dp(18),dp(8),dp(18),dp(8));
        //设置背景
        GradientDrawable tipBg=new GradientDrawable();
        tipBg.setColor(0xCC000000);
        tipBg.setCornerRadius(dp(18));
        seekTip.setBackground(tipBg);
        seekTip.setVisibility(View.GONE);
        FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.gravity=Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        // Placed 64dp from the top, below the 36dp close button that sits 12dp from the top-left
        // corner.
        tp.topMargin=dp(64);
        root.addView(seekTip,tp);
        //初始化触摸事件监听
        surfaceView.setOnTouchListener(new View.OnTouchListener(){
            //按下时的y坐标
            private float downY;
            //是否处于滑动模式
            private boolean swiping;
            //是否发生过上下移动
            private boolean moved;
            // Separates three gestures within one touch sequence: a mostly vertical drag, which
            // does nothing but suppresses the tap, a mostly horizontal drag, which is a swipe
            // seek, and anything else, which toggles the controls on release. Every event returns
            // true, so the surface keeps receiving the rest of the gesture.
            @Override
            public boolean onTouch(View v,MotionEvent e){
                switch(e.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        //记录按下时的x坐标
                        swipeDownX=e.getX();
                        //记录垂直偏移坐标
                        downY=e.getY();
                        //滑动状态重制
                        swiping=false;
                        moved=false;
                        //记录当前位置
                        swipeBasePos=prepared?cachedPos:0;
                        // The base comes from cachedPos, refreshed every 500 ms by tick, rather
                        // than from a query to the active player; before preparation it is 0.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //计算横向拖动的总距离
                        float dx=e.getX()-swipeDownX;
                        //计算纵向滑动距离
                        float dy=e.getY()-downY;
                        // Thresholds are checked only until a swipe starts, so the finger may
                        // wander vertically afterwards. Example at density 3: dx=90px, dy=40px
                        // passes, since 90 ≥ 72 (24dp) and 90 ≥ 60 (1.5 × 40).
                        if(!swiping){
                            //开始滑动判断
                            //判断是否为竖向滑动
                            if(Math.abs(dy)>dp(16)&&Math.abs(dy)>=Math.abs(dx)){
                                moved=true;
                                return true;
                            }
                            //判断是否为滑动 减少轻微抖动导致的误判
                            //绝对值增强水平滑动 减弱上下移动误判
                            if(Math.abs(dx)<dp(24)||Math.abs(dx)<Math.abs(dy)*1.5f){
                                return true;
                            }
                            // Without a known duration no swipe starts, but swiping stays false,
                            // so a later move is judged again and can still become a swipe once
                            // the player is prepared.
                            if(!prepared||cachedDur<=0)return true;
                            swiping=true;
                            // dragging keeps tick from moving the SeekBar thumb while the swipe
                            // preview is shown.
                            dragging=true;
                        }
                        // The target is recomputed from the original down point on every move, so
                        // the preview is absolute, not incremental.
                        applySwipe(e.getX(),true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The final target is recomputed from the release x, not taken from the
                        // last move, and then passed to seekTo, which dispatches to whichever
                        // player is active.
                        if(swiping){
                            swiping=false;
                            dragging=false;
                            //隐藏拖动提示
                            seekTip.setVisibility(View.GONE);
                            //计算手指抬起时的最终位置
                            applySwipe(e.getX(),false);
                            Log.i(TAG,"swipe seek "+swipeTarget);
                            //拖动结束执行视频跳转
                            seekTo(swipeTarget);
                        }else if(!moved){
                            //没有滑动且没有上下移动，执行单击切换
                            toggleControls();
                        }
                        return true;
                    // A cancelled gesture drops the preview without seeking and without toggling
                    // the controls.
                    case MotionEvent.ACTION_CANCEL:
                        if(swiping){
                            //重制状态
                            swiping=false;
                            dragging=false;
                            seekTip.setVisibility(View.GONE);
                        }
                        return true;
                }
                return true;
            }
        });
        //显示提示
        tip=new TextView(this);
        //浅色字体
        tip.setTextColor(0xFFE6E8EB);
        // Centred message text used by showTip for errors, buffering and end of playback.
        tip.setTextSize(14);
        tip.setGravity(Gravity.CENTER);
        tip.setLineSpacing(dp(4),1);
        tip.setPadding(dp(28),0,dp(28),0);
        tip.setVisibility(View.GONE);
        FrameLayout.LayoutParams tipLp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.gravity=Gravity.CENTER;
        root.addView(tip,tipLp);
        // The mask covers the whole screen. setMaskText and updateProgress find its text child
        // through the text1 id set below, so no field holds that view.
        FrameLayout mask=new FrameLayout(this);
        //加载遮罩背景
        mask.setBackgroundColor(0xCC000000);
        //加载进度条
        bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        // The bar counts in permille: updateProgress maps done/total onto 0..1000.
        bar.setMax(1000);
        FrameLayout.LayoutParams barParam=new FrameLayout.LayoutParams(dp(200),dp(6));
        barParam.gravity=Gravity.CENTER;
        barParam.bottomMargin=dp(60);
        mask.addView(bar,barParam);
        TextView maskText=new TextView(this);
        maskText.setId(android.R.id.text1);
        maskText.setTextColor(Color.WHITE);
        maskText.setTextSize(14);
        maskText.setGravity(Gravity.CENTER);
        maskText.setText("正在连接视频…");
        FrameLayout.LayoutParams maskTextLp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        maskTextLp.gravity=Gravity.CENTER;
        maskTextLp.topMargin=dp(40);
        mask.addView(maskText,maskTextLp);
        this.mask=mask;
        root.addView(mask,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Bottom bar with the elapsed/total time and a SeekBar whose values are positions in ms.
        // toggleControls and hideControls show and hide it.
        controls=new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0x99000000);
        controls.setPadding(dp(12),0,dp(12),0);
        timeTxt=new TextView(this);
        timeTxt.setTextColor(Color.WHITE);
        timeTxt.setTextSize(12);
        timeTxt.setText("00:00 / —");
        controls.addView(timeTxt,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        seek=new SeekBar(this);
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        sp.leftMargin=dp(10);
        controls.addView(seek,sp);
        FrameLayout.LayoutParams clParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44));
        clParams.gravity=Gravity.BOTTOM;
        root.addView(controls,clParams);
        //退出按钮
        TextView close=new TextView(this);
        close.setText("×");
        close.setTextColor(Color.WHITE);
        close.setTextSize(22);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭");
        GradientDrawable closeBg=new GradientDrawable();
        closeBg.setColor(0x66000000);
        closeBg.setCornerRadius(dp(18));
        close.setBackground(closeBg);
        //退出按钮 点击事件
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
        FrameLayout.LayoutParams closeLp=new FrameLayout.LayoutParams(dp(36),dp(36));
        closeLp.gravity=Gravity.TOP|Gravity.START;
        closeLp.leftMargin=dp(12);
        closeLp.topMargin=dp(12);
        root.addView(close,closeLp);
        //设置播放器 内容视图
        setContentView(root);
        // The name extra is read only after the URL has proved non-empty, so that read never runs
        // without an intent.
        Intent it=getIntent();
        String u=it!=null?it.getStringExtra(EXTRA_URL):null;
        url=u;
        // When the activity leaves here, neither the SeekBar listener nor the surface callback is
        // attached, so no player is ever started.
        if(u==null||u.length()==0){
            finish();
            return;
        }
        String n=it.getStringExtra(EXTRA_NAME);
        name=n;
        //打印名字
        Log.i(TAG,"play "+n);
        // Both callbacks seek only while the framework MediaPlayer field is set and prepared. With
        // ExoPlayer or libVLC, position changes come from the swipe gesture, which calls seekTo
        // directly. onProgressChanged seeks continuously while the user drags, and
        // onStopTrackingTouch seeks again to the final value.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar s,int p,boolean fromUser){
                if(fromUser&&player!=null&&prepared)seekTo(p);
            }
            public void onStartTrackingTouch(SeekBar s){
                dragging=true;
            }
            public void onStopTrackingTouch(SeekBar s){
                dragging=false;
                if(player!=null&&prepared)seekTo(s.getProgress());
            }
        });
        //surface回调
        holder.addCallback(new SurfaceHolder.Callback(){
            // A surface recreated while any player exists, or after destruction, does not start
            // another stream; libVLC's output, detached in surfaceDestroyed, and the framework
            // player's surface are bound to the new surface (ExoPlayer follows the holder itself).
            public void surfaceCreated(SurfaceHolder h){
                if(cancelled)return;
                if(vlc!=null){
                    try{IVLCVout vout=vlc.getVLCVout();if(!vout.areViewsAttached()){vout.setVideoView(surfaceView);vout.attachViews();}}catch(Throwable ignored){}
                    applyVlcWindowSize();
                    return;
                }
                if(player!=null){
                    try{player.setSurface(h.getSurface());}catch(Throwable ignored){}
                    return;
                }
                if(exo!=null)return;
                startStream();
            }
            // libVLC's output window is resized to the new surface; the other players rely on
            // applyFit to recompute the letterboxed layout.
            public void surfaceChanged(SurfaceHolder h,int format,int width,int height){
                if(vlc!=null){
                    applyVlcWindowSize();
                    return;
                }
                applyFit();
            }
            // Only libVLC's video output is detached here; ExoPlayer and MediaPlayer are left as
            // they are.
            public void surfaceDestroyed(SurfaceHolder h){
                if(vlc!=null){
                    try{vlc.getVLCVout().detachViews();}catch(Throwable ignored){}
                }
            }
        });
    }

    /**
     * Resumes libVLC, ExoPlayer or the prepared framework MediaPlayer, whichever exists; the
     * MediaPlayer, paused in onPause on seekExec, is started there too, after any queued seeks.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(vlc!=null){
            try{vlc.play();}catch(Throwable ignored){}
            return;
        }
        if(exo!=null){
            exo.setPlayWhenReady(true);
            return;
        }
        final android.media.MediaPlayer p=player;
        if(p==null||!prepared)return;
        try{
            seekExec.execute(new Runnable(){public void run(){
                try{p.start();}catch(Throwable ignored){}
            }});
        }catch(Throwable ignored){}
    }

    /**
     * cancelled is set first so posted callbacks and the download thread stop touching views.
     * releasePlayer queues its background release before shutdown, and shutdown still lets already
     * queued tasks run.
     */
    @Override
    protected void onDestroy(){
        cancelled=true;
        ui.removeCallbacks(streamTimeout);
        ui.removeCallbacks(streamTick);
        ui.removeCallbacks(tick);
        releasePlayer();
        seekExec.shutdown();
        super.onDestroy();
    }
    /**
     * Each time the bar becomes visible, the auto-hide timer restarts at 4 s, so repeated taps do
     * not stack timers.
     */
    private void toggleControls(){
        //隐藏已显示的
        int v=controls.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE;
        controls.setVisibility(v);
        if(controls.getVisibility()==View.VISIBLE){
            ui.removeCallbacks(hideControls);
            ui.postDelayed(hideControls,4000);
        }
    }
    /**
     * Framework player for the downloaded-file and RangeSource paths; null while ExoPlayer or
     * libVLC is in use.
     */
    private android.media.MediaPlayer player;
    //ExoPlayer 播放器
    private SimpleExoPlayer exo;
    /**
     * Owned together with vlc and released after it in releasePlayer.
     */
    private LibVLC libVlc;
    //VLC 软解播放器
    private MediaPlayer vlc;
    /**
     * Display name from the intent. It also decides the cache file suffix, the fallback cache key
     * and whether the container counts as legacy.
     */
    private String name;
    /**
     * Set only for the MediaPlayer streaming path; its byte count, speed and stall state feed the
     * mask text and playerBusy.
     */
    private RangeSource rangeSource;
    //流启动时间
    private long streamStartMs;
    /**
     * Assigned on the download thread and read on the main thread after postDownloaded.
     */
    private File cacheFile;
    /**
     * prepared gates seeking, tick and hideControls, and every releasePlayer clears it. localPlay
     * marks playback from the downloaded file. vlcTried makes the switch to libVLC a one-time
     * step.
     */
    private boolean prepared,localPlay,vlcTried;
    /**
     * dragging is set by both the swipe and the SeekBar so tick leaves the thumb alone;
     * fallbackStarted limits fallbackDownload to one run.
     */
    private boolean dragging,fallbackStarted;
    /**
     * Volatile because the download thread polls it between reads and attempts.
     */
    private volatile boolean cancelled;
    private SeekBar seek;
    private ProgressBar bar;
    private TextView timeTxt,tip;
    private TextView seekTip;
    private View mask;
    //丢帧计数
    private int renderedDrops;
    /**
     * True while the MediaPlayer path is sleeping in RangeSource.readAt for data; tick and
     * hideControls then skip calls on that player. Always false while ExoPlayer exists.
     */
    private boolean playerBusy(){
        if(exo!=null)return false;
        RangeSource r=rangeSource;
        return r!=null&&r.stalling();
    }
    //缓存的时长和播放位置
    private volatile int cachedDur,cachedPos;
    private LinearLayout controls;
    private SurfaceHolder holder;
    //流启动
    private void startStream(){
        // Every call tears down any previous player and builds a fresh ExoPlayer, so it also
        // serves as the restart step for the buffer retune and the silent-audio retry. The buffer
        // fields and silentOnly in effect at this moment are built into the new player.
        bar.setIndeterminate(true);
        setMaskText("正在打开家庭存储…");
        mask.setVisibility(View.VISIBLE);
        streamStartMs=SystemClock.uptimeMillis();
        //记录连接的主机
        try{
            Uri du=Uri.parse(url);
            Log.i(TAG,"stream host="+du.getHost()+":"+du.getPort());
        }catch(Throwable ignored){}
        // 启动播放器
        try{
            releasePlayer();
            firstFrameShown=false;
            // The meter survives rebuilds, so its estimate from earlier attempts carries into
            // tuneBufferOnce and into the caching choice in startVlc.
            if(bwMeter==null)bwMeter=new DefaultBandwidthMeter.Builder(this).build();
            SimpleExoPlayer p=new SimpleExoPlayer.Builder(this,buildRenderers())
                    .setTrackSelector(buildTrackSelector()).setLoadControl(buildLoadControl()).build();
            exo=p;
            p.setVideoSurfaceView(surfaceView);
            p.addListener(exoListener);
            renderedDrops=0;
            // Drop counts accumulate into renderedDrops, which is reset just above and only logged
            // by statsTick.
            p.addAnalyticsListener(new AnalyticsListener(){
                @Override public void onDroppedVideoFrames(AnalyticsListener.EventTime t,int count,long elapsed){
                    renderedDrops+=count;
                }
            });
            ui.removeCallbacks(statsTick);
            ui.postDelayed(statsTick,2000);
            // httpFactory runs after bwMeter exists, so transfers on this source feed the
            // bandwidth estimate.
            p.setMediaSource(new ProgressiveMediaSource.Factory(httpFactory())
                    .createMediaSource(MediaItem.fromUri(url)));
            p.setPlayWhenReady(true);
            p.prepare();
            Log.i(TAG,"prepare posted silent="+silentOnly);
            //超时检测
            ui.removeCallbacks(streamTimeout);
            // Gives 75 s to reach READY; streamTimeout only changes the mask text and does not
            // stop the player.
            ui.postDelayed(streamTimeout,75000);
        }catch(Throwable e){
            Log.w(TAG,"stream start failed",e);
            setMaskText("打开视频失败，请返回重试");
        }
    }
    //每2秒记录一次播放统计
    private final Runnable statsTick=new Runnable(){public void run(){
        // Stops rescheduling once cancelled or once ExoPlayer is gone, for example after a switch
        // to libVLC; startStream posts it again.
        if(cancelled||exo==null)return;
        try{
            Log.i(TAG,"stat st="+exo.getPlaybackState()+" pos="+exo.getCurrentPosition()/1000
                    +" buf="+exo.getBufferedPosition()/1000
                    +" bw="+(bwMeter==null?-1L:bwMeter.getBitrateEstimate())+" drops="+renderedDrops);
        }catch(Throwable ignored){}
        ui.postDelayed(this,2000);
    }};
    //音频是否禁用
    private boolean silentOnly;
    //解码器渲染工厂
    private DefaultRenderersFactory buildRenderers(){
        // Wraps the default selector so each MIME type's decoder list is reordered by rank, lowest
        // first. Decoder fallback is enabled below, so ExoPlayer moves to the next decoder in this
        // order when one fails to initialise.
        MediaCodecSelector sel=new MediaCodecSelector(){
            @Override public List<MediaCodecInfo>getDecoderInfos(String mimeType,boolean secure,boolean tunneling)
                    throws MediaCodecUtil.DecoderQueryException{
                List<MediaCodecInfo>infos=MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType,secure,tunneling);
                // Copied so the sort below works on a mutable list, whatever list the default
                // selector returns.
                if(infos!=null)infos=new ArrayList<>(infos);
                //记录可用的mp3解码器
                if(MimeTypes.AUDIO_MPEG.equals(mimeType)){
                    StringBuilder names=new StringBuilder();
                    if(infos!=null)for(MediaCodecInfo i:infos)names.append(i.name).append(',');
                    Log.i(TAG,"mp3 decoders="+names);
                }
                // Collections.sort is stable, so decoders of equal rank keep the default order; a
                // failing sort is ignored and the list is returned as it stands.
                if(infos!=null&&infos.size()>1){
                    try{
                        //是否为音频解码器标记
                        final boolean audio=mimeType!=null&&mimeType.startsWith("audio/");
                        Collections.sort(infos,new Comparator<MediaCodecInfo>(){
                            public int compare(MediaCodecInfo x,MediaCodecInfo y){
                                int ax=audio?audioCodecRank(x.name):codecRank(x.name,mimeType);
                                int ay=audio?audioCodecRank(y.name):codecRank(y.name,mimeType);
                                return ax-ay;
                            }
                        });
                    }catch(Throwable ignored){}
                }
                return infos;
            }
        };
        return new DefaultRenderersFactory(this).setMediaCodecSelector(sel)
                .setEnableDecoderFallback(true);
    }
    //轨道选择器，静音播放时禁用音轨
    private DefaultTrackSelector buildTrackSelector(){
        DefaultTrackSelector selector=new DefaultTrackSelector(this);
        // silentOnly is set by onPlayerError after an audio decoder failure; with the audio track
        // type disabled, the next player plays video alone.
        if(silentOnly){
            selector.setParameters(selector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO,true));
        }
        return selector;
    }
    //选择视频解码器等级
    private static int codecRank(String name,String mime){
        // Lower ranks sort first, and names are compared upper-cased. For video/mp4v-es the order
        // is names containing C2.ANDROID or OMX.GOOGLE (0), MPEG4 (2), any other name (3), then
        // DIVX (4). For other video types, MPEG4 without DIVX ranks 0, other names 1 and DIVX 3,
        // so "c2.android.avc.decoder" gets 1.
        String n=name==null?"":name.toUpperCase(Locale.US);
        boolean m4v="video/mp4v-es".equals(mime);
        boolean soft=n.contains("C2.ANDROID")||n.contains("OMX.GOOGLE");
        if(m4v){
            if(soft)return 0;
            if(n.contains("DIVX"))return 4;
            if(n.contains("MPEG4"))return 2;
            return 3;
        }
        if(n.contains("MPEG4")&&!n.contains("DIVX"))return 0;
        if(n.contains("DIVX"))return 3;
        return 1;
    }
    //选择音频解码器等级
    private static int audioCodecRank(String name){
        String n=name==null?"":name.toUpperCase(Locale.US);
        // Names containing C2.ANDROID or OMX.GOOGLE rank 0, DIVX names 3, and all others 1, so an
        // MP3 track tries decoders with those two name patterns first.
        if(n.contains("C2.ANDROID")||n.contains("OMX.GOOGLE"))return 0;
        if(n.contains("DIVX"))return 3;
        return 1;
    }
    //网络设置 连接超时15s,读取超时30s
    private DefaultHttpDataSource.Factory httpFactory(){
        // Cross-protocol redirects are allowed, so a redirect between http and https does not
        // fail. Each call returns a new factory.
        DefaultHttpDataSource.Factory f=new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000).setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(true).setUserAgent("yjh-nas");
        // The meter is attached only when it exists; startStream creates it before calling this.
        if(bwMeter!=null)f.setTransferListener(bwMeter);
        return f;
    }
    //网络带宽测量
    private DefaultBandwidthMeter bwMeter;
    /**
     * Uses the current bufMinMs, bufMaxMs and bufBytes. Playback starts after 2 s of buffer, and
     * resumes after a rebuffer once 5 s is buffered.
     */
    private DefaultLoadControl buildLoadControl(){
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(bufMinMs,bufMaxMs,2000,5000)
                .setTargetBufferBytes(bufBytes)
                .build();
    }
    //缓冲策略默认值
    private int bufMinMs=12000,bufMaxMs=90000,bufBytes=48*1024*1024;
    //是否已调整过缓冲参数
    private boolean bufferTuned;
    /**
     * Clamps for tuneBufferOnce: the minimum never drops below 8 s, a scaled-up maximum is capped
     * at 120 s, and the byte target stays within 24..96 MiB.
     */
    private static final int BUF_MIN_FLOOR_MS=8000;
    //最大缓冲上限
    private static final int BUF_MAX_CEIL_MS=120000;
    private static final int BUF_BYTES_FLOOR=24*1024*1024;
    private static final int BUF_BYTES_CEIL=96*1024*1024;
    /**
     * Runs at most once per activity, because bufferTuned is never cleared. It estimates the video
     * bitrate, compares it with measured throughput and stores new buffer durations and a byte
     * target. It returns true only when it has scheduled a rebuilt player; the READY handler then
     * skips marking the current player prepared.
     */
    private boolean tuneBufferOnce(){
        //中断、已经调整过、退出条件
        if(bufferTuned||localPlay||cancelled||exo==null||firstFrameShown)return false;
        // The bandwidth estimate needs some traffic first, so during the first 3.5 s after
        // startStream it retries every 1.2 s instead of deciding.
        if(SystemClock.uptimeMillis()-streamStartMs<3500){
            ui.postDelayed(new Runnable(){public void run(){tuneBufferOnce();}},1200);
            return false;
        }
        Format vf=null;
        try{vf=exo.getVideoFormat();}catch(Throwable ignored){}
        if(vf==null){
            Log.i(TAG,"buffer tune skip, no video format");
            return false;
        }
        long bitrate=vf.bitrate;
        // Without a container bitrate, it is estimated at 0.09 bit per pixel per frame, assuming
        // 25 fps when the rate is unknown: 1920×1080×25×0.09 = 4,665,600 bit/s.
        if(bitrate<=0&&vf.width>0&&vf.height>0){
            float fps=vf.frameRate>0?vf.frameRate:25f;
            bitrate=(long)((double)vf.width*vf.height*fps*0.09);
        }
        if(bitrate<=0){
            Log.i(TAG,"buffer tune skip, no bitrate w="+vf.width+" h="+vf.height);
            return false;
        }
        // thr is in bits per second like bitrate, so the ratio below says how many times faster
        // than real time the link delivers.
        long thr=bwMeter==null?0:bwMeter.getBitrateEstimate();
        //按带宽与码率之比选择缓冲时长
        int min,max;
        // Slower links get deeper buffers. Example: thr 6,000,000 against 4,665,600 gives a ratio
        // of 1.29, so 15 s / 90 s. With no estimate, 12 s / 60 s is used.
        if(thr<=0){min=12000;max=60000;}
        else {
            double ratio=(double)thr/bitrate;
            if(ratio<1.0){min=20000;max=120000;}
            else if(ratio<1.6){min=15000;max=90000;}
            else if(ratio<3.0){min=12000;max=60000;}
            else {min=8000;max=40000;}
        }
        //equals函数比较两个字符串的内容是否相等
        boolean soft="video/mp4v-es".equals(vf.sampleMimeType);
        //软解码时缓冲提升 1.5倍
        if(soft){
            // For the example above, min becomes 22.5 s and max becomes min(120 s, 135 s) = 120 s.
            min=min*3/2;
            max=Math.min(BUF_MAX_CEIL_MS,max*3/2);
        }
        // Floors the minimum at 8 s and keeps the maximum at least 8 s above it; 22.5 s / 120 s
        // passes unchanged.
        min=Math.max(BUF_MIN_FLOOR_MS,min);
        max=Math.max(min+8000,max);

        // Set before any rebuild, so the new player never retunes.
        bufferTuned=true;
        // Bytes for max seconds at the estimated bitrate plus 20%: 120 × 4,665,600 / 8 × 1.2 =
        // 83,980,800. That lies inside 24..96 MiB, so it is kept.
        long wantBytes=(long)((max/1000.0)*bitrate/8*1.2);
        long bytes=Math.max(BUF_BYTES_FLOOR,Math.min(BUF_BYTES_CEIL,wantBytes));
        Log.i(TAG,"buffer tune bitrate="+bitrate+" thr="+thr+" soft="+soft
                +" min="+min+" max="+max+" bytes="+bytes);
        // A restart needs a change of at least 4 s on the minimum or 15 s on the maximum against
        // the values the current player was built with. Example: 15 s / 90 s against the defaults
        // 12 s / 90 s differs by 3 s and 0 s, so the values are stored but the current player
        // continues.
        boolean refit=Math.abs(min-bufMinMs)>=4000||Math.abs(max-bufMaxMs)>=15000;
        bufMinMs=min;bufMaxMs=max;bufBytes=(int)bytes;
        // No rebuild once silentOnly or vlcTried is set. The 100 ms delay lets the listener
        // callback return before startStream releases the player that called it.
        if(refit&&!silentOnly&&!vlcTried){
            //重新调整
            Log.i(TAG,"buffer retune, rebuild player");
            ui.postDelayed(new Runnable(){public void run(){
                if(!cancelled&&!isFinishing()&&!firstFrameShown)startStream();
            }},100);
            return true;
        }
        return false;
    }
    //是否为老式容器格式
    private static boolean isLegacyContainer(String path){
        // Judged by the extension of the name, lower-cased: "Clip.AVI" gives "avi" and matches; a
        // name with no dot or ending in a dot is not legacy.
        if(path==null)return false;
        String p=path.toLowerCase();
        int i=p.lastIndexOf('.');
        if(i<0||i==p.length()-1)return false;
        String ext=p.substring(i+1);
        return ext.equals("mpg")||ext.equals("mpeg")||ext.equals("vob")
                ||ext.equals("avi")||ext.equals("wmv")||ext.equals("rmvb")
                ||ext.equals("rm")||ext.equals("flv")||ext.equals("m2ts")
                ||ext.equals("tp")||ext.equals("trp");
    }
    //编码格式检查
    private static boolean isMpeg4Error(Throwable e){
        // Walks at most eight levels of the cause chain and matches message text, so a codec
        // failure wrapped in outer exceptions still counts.
        for(int i=0;e!=null&&i<8;e=e.getCause(),i++){
            String m=e.getMessage();
            if(m==null)continue;
            if(m.contains("video/mp4v-es")||m.contains("MPEG4")||m.contains("DIVX")
                    ||m.contains("DivX"))return true;
        }
        return false;
    }
    //音频错误
    private static boolean isAudioError(Throwable e){
        // Same eight-level walk as isMpeg4Error; messages naming the audio renderer, the audio
        // sink, MPEG audio or one decoder-name pattern count as audio failures.
        for(int i=0;e!=null&&i<8;e=e.getCause(),i++){
            String m=e.getMessage();
            if(m==null)continue;
            if(m.contains("AudioRenderer")||m.contains("AudioSink")||m.contains("audio/mpeg")
                    ||m.contains("Decoder failed: OMX.MTK.AUDIO"))return true;
        }
        return false;
    }
    //获取视频info
    private void applyVideoMeta(){
        // Called on every READY; the duration is clamped into int for the SeekBar and cachedDur.
        // The video size is taken only if neither dimension is set yet, so a size already reported
        // by onVideoSizeChanged is kept.
        SimpleExoPlayer p=exo;
        if(p==null)return;
        long dur=p.getDuration();
        //时长 进度条进度设置
        if(dur>0&&dur!=C.TIME_UNSET){
            cachedDur=(int)Math.min(Integer.MAX_VALUE,dur);
            seek.setMax(cachedDur);
        }
        Format vf=p.getVideoFormat();
        if(videoW<=0&&videoH<=0&&vf!=null&&vf.width>0&&vf.height>0){
            videoW=vf.width;
            videoH=vf.height;
            applyOrientation();
            applyFit();
        }
    }
    //从头开始预缓冲
    private void beginPrime(){
        // Removing first means no second copy of primeTick stays queued.
        ui.removeCallbacks(primeTick);
        ui.post(primeTick);
    }
    /**
     * Polls every 200 ms until RangeSource holds PRIME_BYTES from offset 0, or the whole file if
     * it is smaller, then starts MediaPlayer playback. Example: a 5 MiB file needs all 5 MiB, a 2
     * GiB file needs 8 MiB. With the size unknown it can end only after 30 s, and playback then
     * starts with whatever has arrived.
     */
    private final Runnable primeTick=new Runnable(){
        @Override public void run(){
            if(cancelled)return;
            RangeSource r=rangeSource;
            if(r==null)return;
            //文件总大小
            long size=r.getSizeQuiet();
            //已经获取到的字节数
            long got=r.bufferedFromStart();
            long need=PRIME_BYTES;
            if(size>0)need=Math.min(need,size);
            //已等待时间
            long wait=SystemClock.uptimeMillis()-streamStartMs;
            boolean ok=size>0&&got>=need
                    ||size>0&&got>=size&&size>0;
            //未缓冲够时每200ms刷新提示
            if(!ok&&wait<=30000&&(size<=0||got<size)){
                // Before the first byte, the text reflects only the elapsed time; after that it
                // shows bytes against the target and the current speed.
                if(got<=0)setMaskText(wait>6000?"正在打开家庭存储，等待云家护设备响应…":"正在打开家庭存储…");
                else setMaskText("正在缓冲 "+mb(got)+" / "+mb(need)+"（"+mbps(r.speed())+"），缓冲好就开播");
                ui.postDelayed(this,200);
                return;
            }
            Log.i(TAG,"prime done got="+got+" size="+size+" waited="+wait);
            // Also clears any copy that beginPrime posted in the meantime.
            ui.removeCallbacks(primeTick);
            startPlayback();
        }
    };
    //开始播放
    private void startPlayback(){
        // Precondition: player must already exist, since setDataSource is called on it directly.
        // The RangeSource is passed as a MediaDataSource, so MediaPlayer's reads go through readAt
        // and can wait for the pump.
        if(cancelled)return;
        RangeSource src=rangeSource;
        if(src==null)return;
        try{
            player.setDataSource(src);
            player.setSurface(holder.getSurface());
            attachListeners();
            player.prepareAsync();
        }catch(Throwable e){
            Log.w(TAG,"prepare failed",e);
            setMaskText("打开视频失败，请返回重试");
            return;
        }
        // streamTick then refreshes the mask every 700 ms until prepared, and streamTimeout fires
        // after 25 s unless onPrepared removes it.
        ui.removeCallbacks(streamTick);
        //刷新连接进度
        ui.post(streamTick);
        //配置定时器检查超时
        ui.postDelayed(streamTimeout,STREAM_TIMEOUT_MS);
    }
    //格式化字节单位
    private static String mb(long bytes){return String.format("%.1f MB",bytes/1024.0/1024.0);}
    //格式化网速
    private static String mbps(long bytesPerSec){
        // One MB here is 1,048,576 bytes: 1,572,864 bytes/s prints "1.5 MB/s". mb, unlike this,
        // formats with the default locale.
        if(bytesPerSec<=0)return "0 MB/s";
        return String.format(Locale.CHINA,"%.1f MB/s",bytesPerSec/1048576.0);
    }
    //估计下载时间
    private static String etaText(long total,long got,long speed){
        // Whole seconds remaining at the given speed, or empty when the speed is unknown or
        // nothing is left. Example: 100 MiB total, 40 MiB done at 1 MiB/s gives 60 s, printed as 1
        // minute 0 seconds.
        if(speed<=0||total<=got)return "";
        long s=(total-got)/Math.max(1L,speed);
        if(s<60)return "预计 "+s+" 秒";
        long m=s/60;s=s%60;
        return "预计 "+m+" 分 "+s+" 秒";
    }
    /**
     * All timers and cross-thread UI updates go through this main-looper handler; onDestroy
     * removes the recurring ones.
     */
    private final Handler ui=new Handler(Looper.getMainLooper());
    //监听是否超时
    private final Runnable streamTimeout=new Runnable(){public void run(){
        // Only informs: if the player becomes ready later, its listener still hides the mask. With
        // silentOnly set, the timeout is reported as an old-codec problem.
        if(cancelled||prepared)return;
        Log.w(TAG,"prepare timeout silent="+silentOnly);
        setMaskText(silentOnly?"这个视频是 DivX 老编码，手机解不出来，可以在电脑或电视上播放":"视频还没准备好，请返回重新打开");
    }};
    //刷新播放进度
    private final Runnable tick=new Runnable(){public void run(){
        // Every 500 ms, refreshes the time text and SeekBar from the active player, checked in the
        // order libVLC, ExoPlayer, MediaPlayer, and updates cachedPos for the swipe gesture. It
        // keeps rescheduling while nothing is prepared, until cancelled or removed.
        if(cancelled)return;
        if(vlc!=null&&prepared){
            try{
                // libVLC reports length and time in ms as long values; they are clamped to
                // 0..Integer.MAX_VALUE for the SeekBar.
                int d=(int)Math.max(0,Math.min(Integer.MAX_VALUE,vlc.getLength()));
                int p=(int)Math.max(0,Math.min(Integer.MAX_VALUE,vlc.getTime()));
                cachedDur=d;cachedPos=p;
                if(d>0&&!dragging){seek.setMax(d);seek.setProgress(p);}
                timeTxt.setText(fmt(p)+" / "+(d>0?fmt(d):"—"));
            }catch(Throwable ignored){}
            ui.postDelayed(this,500);
            return;
        }
        SimpleExoPlayer ep=exo;
        if(ep!=null&&prepared){
            try{
                // ExoPlayer's duration comes from cachedDur, set by applyVideoMeta; only the
                // position is read here.
                int d=cachedDur;
                int p=(int)Math.max(0,Math.min(Integer.MAX_VALUE,ep.getCurrentPosition()));
                cachedPos=p;
                if(d>0&&!dragging){seek.setMax(d);seek.setProgress(p);}
                timeTxt.setText(fmt(p)+" / "+(d>0?fmt(d):"—"));
            }catch(Throwable ignored){}
            ui.postDelayed(this,500);
            return;
        }
        android.media.MediaPlayer mp=player;
        // The MediaPlayer is not queried while RangeSource is waiting for data, so the last shown
        // values stay.
        if(mp!=null&&prepared&&!playerBusy())try{
            int d=mp.getDuration(),p=mp.getCurrentPosition();
            cachedDur=d;cachedPos=p;
            if(d>0&&!dragging){seek.setMax(d);seek.setProgress(p);}
            timeTxt.setText(fmt(p)+" / "+(d>0?fmt(d):"—"));
        }catch(Throwable ignored){}
        ui.postDelayed(this,500);
    }};
    //隐藏控件
    private final Runnable hideControls=new Runnable(){public void run(){
        // Hides only while the video is playing, so a paused or buffering video keeps its
        // controls.
        if(!prepared)return;
        if(vlc!=null){
            if(vlc.isPlaying())controls.setVisibility(View.GONE);
            return;
        }
        if(exo!=null){
            if(exo.isPlaying())controls.setVisibility(View.GONE);
            return;
        }
        if(player!=null&&!playerBusy()&&player.isPlaying())controls.setVisibility(View.GONE);
    }};
    /**
     * Releases every other player, sets vlcTried so nothing switches to libVLC again, and plays
     * the same URL through libVLC with hardware decoding off. From here on, vlcListener handles
     * prepared, the mask and tick.
     */
    private void startVlc(){
        if(cancelled||isFinishing())return;
        Log.i(TAG,"start vlc software decoder");
        releasePlayer();
        vlcTried=true;
        setMaskText("正在用软解打开视频…");
        mask.setVisibility(View.VISIBLE);
        bar.setIndeterminate(true);
        try{
            ArrayList<String>opts=new ArrayList<>();
            opts.add("--no-drop-late-frames");
            opts.add("--no-skip-frames");
            opts.add("--audio-time-stretch");
            LibVLC lv=new LibVLC(this,opts);
            libVlc=lv;
            MediaPlayer p=new MediaPlayer(lv);
            vlc=p;
            p.setEventListener(vlcListener);
            IVLCVout vout=p.getVLCVout();
            // The output is bound to the existing SurfaceView before playback starts; its window
            // size is pushed now and again after each Vout event.
            vout.setVideoView(surfaceView);
            vout.attachViews();
            applyVlcWindowSize();
            Media media=new Media(lv,Uri.parse(url));
            //禁用硬件解码
            media.setHWDecoderEnabled(false,false);
            long bw=bwMeter==null?0:bwMeter.getBitrateEstimate();
            // Network caching in ms grows as the measured link gets slower: no estimate 2000,
            // below 1.5 Mbit/s 4000, below 4 Mbit/s 2500, otherwise 1500. Example: 3,000,000 bit/s
            // gives 2500.
            int caching=(bw<=0)?2000:(bw<1500000?4000:(bw<4000000?2500:1500));
            Log.i(TAG,"vlc network-caching="+caching+" thr="+bw);
            media.addOption(":network-caching="+caching);
            p.setMedia(media);
            // The local Media reference is released once it has been handed to the player; this
            // method does not use it again.
            media.release();
            p.play();
            ui.removeCallbacks(streamTimeout);
            // libVLC gets 100 s before streamTimeout changes the mask text.
            ui.postDelayed(streamTimeout,100000);
        }catch(Throwable e){
            Log.w(TAG,"vlc start failed",e);
            setMaskText("这个视频手机解不了，可以在电脑或电视上播放");
        }
    }
    private void applyVlcWindowSize(){
        MediaPlayer p=vlc;
        if(p==null)return;
        int w=surfaceView.getWidth(),h=surfaceView.getHeight();
        // Before layout the view reports no size, so the full display size stands in.
        if(w<=0||h<=0){
            DisplayMetrics dm=getResources().getDisplayMetrics();
            w=dm.widthPixels;h=dm.heightPixels;
        }
        try{p.getVLCVout().setWindowSize(w,h);}catch(Throwable ignored){}
    }
    /**
     * Each branch posts to ui before touching views or fields, and checks cancelled and vlc again
     * there, because releasePlayer may have cleared vlc between the event and the posted run.
     */
    private final MediaPlayer.EventListener vlcListener=new MediaPlayer.EventListener(){
        @Override public void onEvent(MediaPlayer.Event e){
            if(cancelled)return;
            switch(e.type){
                // Playing counts as ready. It takes the same steps as ExoPlayer's READY: sets
                // prepared, clears the timeout and mask, starts tick and schedules auto-hide.
                case MediaPlayer.Event.Playing:
                    ui.post(new Runnable(){public void run(){
                        if(cancelled||vlc==null)return;
                        Log.i(TAG,"vlc playing");
                        ui.removeCallbacks(streamTimeout);
                        prepared=true;
                        mask.setVisibility(View.GONE);
                        tip.setVisibility(View.GONE);
                        ui.removeCallbacks(tick);
                        ui.post(tick);
                        ui.removeCallbacks(hideControls);
                        ui.postDelayed(hideControls,4000);
                    }});
                    break;
                case MediaPlayer.Event.EndReached:
                    ui.post(new Runnable(){public void run(){
                        if(!cancelled)showTip("播放结束");
                    }});
                    break;
                // This error is final: vlcTried blocks another switch, and the mask is shown (again,
                // if playback had hidden it) with the message.
                case MediaPlayer.Event.EncounteredError:
                    ui.post(new Runnable(){public void run(){
                        if(cancelled)return;
                        Log.w(TAG,"vlc error");
                        setMaskText("这个视频手机解不了，可以在电脑或电视上播放");
                        mask.setVisibility(View.VISIBLE);
                    }});
                    break;
                // The length can arrive after Playing; cachedDur and the SeekBar maximum follow
                // it.
                case MediaPlayer.Event.LengthChanged:
                    ui.post(new Runnable(){public void run(){
                        if(cancelled||vlc==null)return;
                        int d=(int)Math.max(0,Math.min(Integer.MAX_VALUE,vlc.getLength()));
                        if(d>0){cachedDur=d;seek.setMax(d);}
                    }});
                    break;
                // Once a video output exists, the track dimensions drive orientation. The window
                // size is sent again 300 ms later, after a possible rotation has resized the
                // surface.
                case MediaPlayer.Event.Vout:
                    ui.post(new Runnable(){public void run(){
                        if(cancelled||vlc==null)return;
                        try{
                            IMedia.VideoTrack vt=vlc.getCurrentVideoTrack();
                            if(vt!=null&&vt.width>0&&vt.height>0){
                                videoW=vt.width;videoH=vt.height;
                                applyOrientation();
                            }
                            surfaceView.postDelayed(new Runnable(){public void run(){applyVlcWindowSize();}},300);
                        }catch(Throwable ignored){}
                    }});
                    break;
            }
        }
    };
    //下载读取字节数
    private long dlBytes,dlStartMs;
    //下载线程
    private Thread downloadThread;
    //缓存超过3GB时按时间删除旧文件
    private static void pruneCache(File dir){
        // Keeps the folder at or below 3 GiB by deleting files oldest-modified first. A folder
        // with fewer than two files is left alone, whatever its size. Sizes are subtracted only
        // for files actually deleted, so a file that fails to delete is skipped and the next
        // oldest is tried.
        try{
            File[]files=dir.listFiles();
            if(files==null||files.length<2)return;
            long total=0;
            //文件大小
            for(File f:files)total+=f.length();
            if(total<=3L*1024*1024*1024)return;
            //按照时间顺序删除
            Arrays.sort(files,new Comparator<File>(){
                public int compare(File a,File b){return Long.compare(a.lastModified(),b.lastModified());}
            });
            for(File f:files){
                if(total<=3L*1024*1024*1024)return;
                long l=f.length();
                if(f.delete())total-=l;
            }
        }catch(Throwable ignored){}
    }
    /**
     * The key is the text after the first "path=" in the URL, up to the next '&', taken without
     * decoding: "?path=/v/a.mp4&t=1" gives "/v/a.mp4". Without it, the name (or else the whole
     * URL) is prefixed with "n:". The MD5 hex of the key names the cache file, so links that
     * differ only in other parameters share one file.
     */
    private String cacheKey(){
        String u=url==null?"":url;
        String key=null;
        int p=u.indexOf("path=");
        if(p>=0){
            int s=p+5;
            int e=u.indexOf('&',s);
            key=e>0?u.substring(s,e):u.substring(s);
        }
        //没有path参数时用名字
        if(key==null||key.length()==0)key="n:"+(name!=null?name:u);
        Log.i(TAG,"cache key from "+key);
        return md5(key);
    }
    //定时刷新连接进度
    private final Runnable streamTick=new Runnable(){public void run(){
        // Used on the RangeSource path before preparation; it stops for good once fallbackDownload
        // starts, preparation completes or the activity is cancelled.
        if(cancelled||fallbackStarted||prepared)return;
        long wait=SystemClock.uptimeMillis()-streamStartMs;
        long got=rangeSource==null?0:rangeSource.bytes();
        long sp=rangeSource==null?0:rangeSource.speed();
        if(got<=0){
            setMaskText(wait>6000?"正在打开家庭存储，等待云家护设备响应…":"正在打开家庭存储…");
        }else if(sp>0){
            setMaskText("正在建立视频连接…已收到 "+mb(got)+"（"+mbps(sp)+"）");
        }else{
            setMaskText("正在建立视频连接…已收到 "+mb(got));
        }
        ui.postDelayed(this,700);
    }};
    //就绪后仍无视频轨时切换到VLC
    private final Runnable noVideoFallback=new Runnable(){public void run(){
        // Posted 1.5 s after READY. It switches to libVLC only when ExoPlayer has reported neither
        // a size nor a video format and the name has a legacy container extension; otherwise
        // ExoPlayer keeps playing whatever it found.
        if(cancelled||isFinishing()||vlcTried)return;
        if(localPlay)return;
        if(videoW>0&&videoH>0)return;
        boolean hasVideoFmt=false;
        try{hasVideoFmt=exo!=null&&exo.getVideoFormat()!=null;}catch(Throwable ignored){}
        if(hasVideoFmt)return;
        //判断是否老式容器
        if(!isLegacyContainer(name)){
            Log.i(TAG,"no video track, not legacy container, keep exo");
            return;
        }
        Log.i(TAG,"no video track after ready, switch to vlc software decoder");
        startVlc();
    }};

    /**
     * Downloads the whole file into the cache on a background thread, then plays it locally
     * through postDownloaded. A finished file named by cacheKey plus the name's suffix is reused
     * at once. Otherwise data goes into a .part file with a .idx sidecar that records how far it
     * is contiguous, so later attempts resume. Up to five attempts fetch 4 MiB range blocks until
     * the end is reached.
     */
    private void startDownload(){
        //开始时间记录
        dlStartMs=SystemClock.uptimeMillis();
        downloadThread=new Thread(new Runnable(){public void run(){
            try{
                File dir=new File(getCacheDir(),"nasvideo");

                if(!dir.exists()&&!dir.mkdirs())throw new IOException("cannot create cache dir");
                // Assigned on this thread; postDownloaded reads it later on the main thread.
                cacheFile=new File(dir,cacheKey()+suffix(name));

                // Any non-empty final file counts as complete, since the only way it is created
                // here is by renaming a finished .part.
                if(cacheFile.exists()&&cacheFile.length()>0){
                    //cacheFile.exists获取判断这个文件路径的是否存在
                    Log.i(TAG,"cache hit "+cacheFile.length());
                    postDownloaded();
                    return;
                }
                //缓存清理
                pruneCache(dir);
                File part=new File(cacheFile.getAbsolutePath()+".part");
                Throwable last=null;
                for(int attempt=0;attempt<5&&!cancelled;attempt++){

                    // Back-off before retries is 1 s, 2 s, 3 s, then 3 s; an interrupt ends the
                    // thread without a message.
                    if(attempt>0)try{Thread.sleep(Math.min(3,attempt)*1000L);}catch(InterruptedException ie){return;}


                    // Resume point from the .idx sidecar, never beyond the part file's length.
                    long pos=contiguousHave(part);
                    RandomAccessFile raf;
                    try{
                        // If the part file cannot be opened, the attempt is used up without any
                        // request.
                        raf=new RandomAccessFile(part,"rw");
                    }catch(Throwable t){
                        last=t;
                        continue;
                    }

                    // The end is unknown at the start of each attempt and is set from the first
                    // response.
                    long total=-1;
                    long lastUi=0;
                    byte[]buf=new byte[65536];
                    try{

                        while(!cancelled&&(total<=0||pos<total)){

                            // Inclusive end of a 4 MiB block: starting at 0 it asks for bytes
                            // 0-4194303, trimmed to total-1 once total is known.
                            long end=pos+DL_BLOCK-1;
                            if(total>0&&end>total-1)end=total-1;
                            HttpURLConnection c=null;
                            InputStream is=null;
                            try{
                                c=(HttpURLConnection)new URL(url).openConnection();
                                c.setConnectTimeout(15000);
                                c.setReadTimeout(20000);
                                // Identity encoding keeps response byte offsets equal to file
                                // offsets, which the Range header relies on.
                                c.setRequestProperty("Accept-Encoding","identity");
                                c.setRequestProperty("Range","bytes="+pos+"-"+end);
                                int code=c.getResponseCode();


                                long len=c.getContentLengthLong();

                                Log.i(TAG,"cache http "+code+" from="+pos+" len="+len);
                                if(code!=200&&code!=206)throw new IOException("HTTP "+code);
                                //服务器不支持range 重新下载
                                if(code==200&&pos>0){
                                    // A 200 on a resumed request carries the file from its start,
                                    // so the part is truncated and the index reset. This response
                                    // is dropped; the block loop restarts at 0 on a new
                                    // connection, and the finally below closes this one.
                                    raf.setLength(0);
                                    writeIdx(part,0);
                                    pos=0;
                                    continue;
                                }
                                // With 206, the end is the size after the slash of Content-Range
                                // ("bytes 0-4194303/10485760"), or pos plus the returned length when
                                // the size is not given; with 200 from offset 0, it is the full
                                // content length.
                                String cr=code==206?c.getHeaderField("Content-Range"):null;
                                String size=cr==null||cr.lastIndexOf('/')<0?"":cr.substring(cr.lastIndexOf('/')+1).trim();
                                if(size.matches("\\d+"))total=Long.parseLong(size);
                                else if(code==206&&len>0)total=pos+len;
                                else if(len>0)total=len;
                                is=c.getInputStream();
                                // Bytes expected for this block; each read asks for no more than
                                // what remains, so reading stops at want.
                                long want=end-pos+1;

                                long got=0;
                                int n;

                                while(!cancelled&&got<want&&(n=is.read(buf,0,(int)Math.min(buf.length,want-got)))>0){

                                    // Writes at the absolute position pos, so the file layout
                                    // matches the remote offsets.
                                    raf.seek(pos);
                                    raf.write(buf,0,n);
                                    pos+=n;
                                    got+=n;
                                    //进度更新0.25s
                                    long now=System.currentTimeMillis();
                                    // Progress posts are limited to one per 250 ms; pos and total
                                    // are copied into finals for the posted Runnable.
                                    if(now-lastUi>250){
                                        final long posNow=pos,totalNow=total;
                                        ui.post(new Runnable(){public void run(){updateProgress(posNow,totalNow);}});
                                        lastUi=now;
                                    }
                                }
                                //本块结束后写入idx
                                writeIdx(part,pos);
                                //实际读到的字节应该>=want,否则抛错
                                if(got<want&&!cancelled)throw new IOException("short read "+got+"/"+want);
                            }finally{
                                //释放资源
                                closeQuietly(is);

                                // Runs whether the block finished, came up short or threw, so each
                                // block's connection is closed before the next.
                                if(c!=null)c.disconnect();
                            }
                        }
                        // Forces the written data to the storage device before the rename below.
                        if(!cancelled&&total>0&&pos>=total)raf.getFD().sync();
                    }catch(Throwable t){
                        last=t;
                        continue;
                    }finally{
                        closeQuietly(raf);
                    }

                    // Cancellation ends the thread without renaming or posting anything.
                    if(cancelled)return;
                    if(total>0&&pos>=total){
                        // A failed rename keeps the .part and counts as a failed attempt; the next
                        // attempt resumes from its index.
                        if(!part.renameTo(cacheFile)){
                            last=new IOException("rename failed");
                            continue;
                        }
                        // The sidecar belongs to the part file, so it is deleted once the final
                        // file exists.
                        File idx=new File(cacheFile.getAbsolutePath()+".idx");
                        idx.delete();
                        postDownloaded();
                        return;
                    }
                    // The block loop ended without reaching total; the next attempt resumes from
                    // the index.
                    last=new IOException("incomplete "+pos+"/"+total);
                }
                // After the last attempt, the last error goes to the catch below, which shows its
                // message in the tip.
                throw last!=null?last:new IOException("download failed");
            }catch(Throwable e){
                Log.w(TAG,"download failed",e);
                final String msg=e.getMessage();
                ui.post(new Runnable(){public void run(){
                    if(cancelled)return;
                    mask.setVisibility(View.GONE);

                    showTip("视频读取中断，请确认云家护设备在线后重试"+(msg==null?"":"（"+msg+"）"));
                }});
            }
        }},"nas-video-dl");
        downloadThread.start();
    }
    private void postDownloaded(){
        //UI线程保证安全
        ui.post(new Runnable(){public void run(){onDownloaded(cacheFile);}});
    }
    //更新下载进度
    private void updateProgress(long done,long total){
        // Runs on the main thread from the download loop's throttled posts.
        TextView txt=mask.findViewById(android.R.id.text1);
        long now=SystemClock.uptimeMillis();
        long el=now-dlStartMs;
        // Average speed since startDownload in bytes per second. done includes bytes resumed from
        // an earlier run; the speed is shown only after 500 ms.
        long speed=(dlStartMs>0&&el>500&&done>0)?(done*1000/el):0;
        if(total>0){
            // Permille for the bar: 50 MiB of 200 MiB gives 250, shown as 25%.
            int p=(int)Math.min(1000,done*1000/total);
            bar.setIndeterminate(false);bar.setProgress(p);
            String extra=speed>0?("，"+mbps(speed)+"，"+etaText(total,done,speed)):"";
            txt.setText("正在缓存到手机 "+(p/10)+"%（"+mb(done)+" / "+mb(total)+extra+"）");
        }else{
            bar.setIndeterminate(true);
            txt.setText("正在缓存到手机（已读取 "+mb(done)+(speed>0?("，"+mbps(speed)):"")+"）");
        }
    }

    /**
     * Set by onRenderedFirstFrame; while true, READY leaves the mask alone and tuneBufferOnce will
     * not rebuild. releasePlayer and startStream reset it.
     */
    private boolean firstFrameShown;
    //播放器listener
    private final Player.Listener exoListener=new Player.Listener(){
        @Override public void onPlaybackStateChanged(int state){
            if(cancelled)return;
            Log.i(TAG,"state="+state+" silent="+silentOnly);
            // READY can come several times for one player, for example after each rebuffer, and
            // the steps below repeat each time.
            if(state==Player.STATE_READY){
                //需要重建播放器时先返回
                if(tuneBufferOnce())return;
                // Reached only when no rebuild was scheduled; otherwise the replacement player
                // will report its own READY.
                prepared=true;
                ui.removeCallbacks(streamTimeout);
                //获取视频总时长
                applyVideoMeta();
                // The no-video check runs 1.5 s after READY; a pending check from an earlier READY
                // is replaced.
                if(!vlcTried){
                    ui.removeCallbacks(noVideoFallback);
                    ui.postDelayed(noVideoFallback,1500);
                }
                // Once the first frame is shown, onRenderedFirstFrame has already hidden the mask.
                if(!firstFrameShown)mask.setVisibility(View.GONE);
                tip.setVisibility(View.GONE);
                ui.removeCallbacks(tick);ui.post(tick);
                if(!localPlay){ui.removeCallbacks(hideControls);ui.postDelayed(hideControls,4000);}
            }else if(state==Player.STATE_BUFFERING&&prepared){
                showTip("正在缓冲…");
            }else if(state==Player.STATE_ENDED){
                showTip("播放结束");
            }
        }
        // Takes every non-zero size ExoPlayer reports, unlike applyVideoMeta, and gives
        // tuneBufferOnce another chance. Its result is ignored here, but a rebuild it schedules
        // still happens.
        @Override public void onVideoSizeChanged(VideoSize vs){
            Log.i(TAG,"video size="+vs.width+"x"+vs.height+" rot="+rotationOf(vs)+" par="+vs.pixelWidthHeightRatio);
            if(vs.width>0&&vs.height>0){videoW=vs.width;videoH=vs.height;applyOrientation();applyFit();}
            tuneBufferOnce();
        }
        @Override public void onRenderedFirstFrame(){
            firstFrameShown=true;
            mask.setVisibility(View.GONE);tip.setVisibility(View.GONE);
        }
        // Loading stopping after preparation clears a buffering tip left by STATE_BUFFERING.
        @Override public void onIsLoadingChanged(boolean loading){
            if(!loading&&prepared)tip.setVisibility(View.GONE);
        }
        // Three tiers. An audio decode failure restarts without audio at the same position. The
        // first decoder failure switches to libVLC. Anything else, including a decoder failure
        // after libVLC was tried, ends with a message chosen by error code.
        @Override public void onPlayerError(PlaybackException err){
            Log.w(TAG,"exo error code="+err.errorCode+" name="+err.getErrorCodeName()+" msg="+err.getMessage(),err);
            ui.removeCallbacks(streamTimeout);
            //音频错误
            int code=err.errorCode;
            if(!silentOnly&&code==PlaybackException.ERROR_CODE_DECODING_FAILED&&isAudioError(err)){
                long pos=0;
                // The position is read before startStream releases this player; it falls back to 0
                // if the read fails.
                try{pos=exo==null?0:Math.max(0,exo.getCurrentPosition());}catch(Throwable ignored){}
                silentOnly=true;
                Log.i(TAG,"audio decoder failed, retry silent at "+pos);
                final long seekPos=pos;
                //音频错误重新设定
                ui.postDelayed(new Runnable(){public void run(){
                    if(cancelled||isFinishing())return;
                    startStream();
                    // By this point startStream has created the new player, so the seek applies to
                    // it before it is ready.
                    if(exo!=null&&seekPos>0)exo.seekTo(seekPos);
                    showTip("这个视频的声音格式不支持，已静音播放");
                }},100);
                return;
            }
            //编码器问题
            if((code==PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    ||code==PlaybackException.ERROR_CODE_DECODING_FAILED
                    ||code==PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
                    &&!vlcTried){
                // Set before the delayed start, so a second error in between falls through to the
                // message branch.
                vlcTried=true;
                Log.i(TAG,"codec unsupported, switch to vlc software decoder");
                ui.postDelayed(new Runnable(){public void run(){
                    if(cancelled||isFinishing())return;
                    startVlc();
                }},100);
                return;
            }
            //视频暂不支持播放
            mask.setVisibility(View.GONE);
            String msg;
            if(code==PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    ||code==PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    ||code==PlaybackException.ERROR_CODE_DECODING_FAILED){
                // Decoder errors reach this point only after the libVLC attempt; the cause chain
                // decides between the DivX message and the generic one.
                msg=isMpeg4Error(err)?"这个视频是 DivX 老编码，手机自带的解码器解不了，可以在电脑或电视上播放"
                        :"这个视频的编码手机暂时不支持，可以下载后用其他播放器打开";
            }else if(code==PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND){
                msg="设备上找不到这个视频了，请返回刷新后再试";
            }else if(code==PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    ||code==PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE
                    ||code==PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                    ||code==PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED){
                msg="这段录像没有正常结束，文件不完整，无法播放";
            }else if(code==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    ||code==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    ||code==PlaybackException.ERROR_CODE_IO_UNSPECIFIED){
                msg="连接家庭存储失败，请确认云家护设备在线后重试";
            }else{
                msg="视频暂时打不开，请返回后重新点开";
            }
            showTip(msg);
        }
    };
    //当前下载状态 更新UI
    private void setMaskText(String txt){
        // Finds the mask's text child by the id set in onCreate; if it is missing, nothing
        // changes.
        TextView tv=mask.findViewById(android.R.id.text1);
        if(tv!=null)tv.setText(txt);
    }

    //初始化播放器资源：释放旧实例，创建新的MediaPlayer，重置准备状态。
    private void newPlayer(){releasePlayer();player=new android.media.MediaPlayer();prepared=false;}
    //关联监听器
    private void attachListeners(){
        // Playback starts as soon as the player is prepared. The player's video size drives
        // orientation and layout first, and the SeekBar maximum is kept at least 1 even when no
        // duration is reported.
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener(){
            public void onPrepared(android.media.MediaPlayer mp){
                //已经获取到metadata
                prepared=true;
                //取消超时检查
                ui.removeCallbacks(streamTimeout);
                ui.removeCallbacks(streamTick);
                //遮罩层
                mask.setVisibility(View.GONE);
                //提示文字布局
                tip.setVisibility(View.GONE);
                videoW=mp.getVideoWidth();
                videoH=mp.getVideoHeight();
                applyOrientation();
                applyFit();
                //开始播放
                mp.start();
                //总时长
                cachedDur=mp.getDuration();
                //设置seekBar最大刻度
                seek.setMax(Math.max(1,mp.getDuration()));
                //刷新轮询当前进度 每0.5s刷新
                ui.removeCallbacks(tick);ui.post(tick);
                //4s 自动隐藏控件 添加定时器
                if(!localPlay){ui.removeCallbacks(hideControls);ui.postDelayed(hideControls,4000);}
            }
        });
        // Returning true marks the error as handled. Stream errors show the raw what/extra codes;
        // local errors choose between a format message, for MEDIA_ERROR_UNSUPPORTED (-1010) in
        // either field, and a generic one.
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener(){
            public boolean onError(android.media.MediaPlayer mp,int what,int extra){
                Log.w(TAG,"media error what="+what+" extra="+extra+" local="+localPlay);
                //流播放出错
                if(!localPlay){
                    showTip("视频暂时打不开（"+what+"/"+extra+"），请返回后重新点开");
                    return true;
                }
                showTip(what==android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                        ||extra==android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                        ?"这个视频的格式手机暂时不支持，可以下载到手机用其他播放器打开"
                        :"这个视频无法播放，可以下载到手机用其他播放器打开");
                return true;
            }
        });
        // The buffering tip is shown only for local playback; returning false reports the info as
        // not handled.
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener(){
            public boolean onInfo(android.media.MediaPlayer mp,int what,int extra){
                if(what==android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START&&localPlay)
                    showTip("正在缓冲…");
                else if(what==android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END)
                tip.setVisibility(View.GONE);
                return false;
            }
        });
    }
    //跳转当前播放位置
    private void seekTo(int ms){
        // libVLC and ExoPlayer are sought directly on the calling thread. A framework MediaPlayer
        // seek is handed to seekExec and coalesced through pendingSeek.
        MediaPlayer v=vlc;
        if(v!=null){
            try{v.setTime(ms);}catch(Throwable ignored){}
            return;
        }
        SimpleExoPlayer ep=exo;
        if(ep!=null){
            try{ep.seekTo(ms);}catch(Throwable ignored){}
            return;
        }
        // Only the latest target survives. If seeks to 10 s, 20 s and 30 s are queued before the
        // task runs, the first task seeks to 30 s and the others find -1 and return.
        pendingSeek=ms;
        seekExec.execute(seekTask);
    }
    //待执行的跳转位置
    private volatile int pendingSeek=-1;
    /**
     * One worker runs MediaPlayer seeks, pauses and the background release from releasePlayer, in
     * the order submitted and off the main thread.
     */
    private final ExecutorService seekExec=Executors.newSingleThreadExecutor();
    private final Runnable seekTask=new Runnable(){public void run(){
        int ms=pendingSeek;
        if(ms<0)return;
        pendingSeek=-1;
        android.media.MediaPlayer mp=player;
        if(mp==null)return;
        try{mp.seekTo(ms);}catch(Throwable ignored){}
    }};
    //视频宽高
    private int videoW,videoH;
    /**
     * Position in ms when the finger went down; swipe targets are measured from it.
     */
    private int swipeBasePos;
    /**
     * Last computed swipe target in ms, read on ACTION_UP.
     */
    private int swipeTarget;
    /**
     * Touch x at ACTION_DOWN, shared by the touch listener and applySwipe.
     */
    private float swipeDownX;
    //水平拖动距离按屏宽换算成跳转位置，拖满屏宽对应 SWIPE_SPAN_MS
    private int applySwipe(float x,boolean preview){
        // Without a duration, the base position is returned and no preview is shown.
        if(!prepared||cachedDur<=0)return swipeBasePos;
        int dur=cachedDur;
        if(dur<=0)return swipeBasePos;
        // Dragging across the full surface width equals 120 s: on a 1080 px wide view, +540 px
        // gives +60,000 ms.
        int delta=(int)((x-swipeDownX)/Math.max(1,surfaceView.getWidth())*SWIPE_SPAN_MS);
        int target=swipeBasePos+delta;
        if(target<0)target=0;
        // Targets are clamped to 0..duration-1 s. Example: an 80 s video with base 30 s and +60 s
        // gives 79 s.
        int last=dur-1000;
        if(target>last)target=Math.max(0,last);
        swipeTarget=target;
        if(!preview){
            Log.i(TAG,"swipe dx="+Math.round(x-swipeDownX)+" w="+surfaceView.getWidth()+" base="
                    +swipeBasePos+" -> "+target);
        }
        // The preview shows whole seconds of the delta, truncated toward zero, so -2,500 ms shows
        // as rewind 2 s.
        if(preview){
            seekTip.setText((delta>=0?"快进 ":"快退 ")+Math.abs(delta)/1000+" 秒   "+fmt(target)+" / "+fmt(dur));
            seekTip.setVisibility(View.VISIBLE);
        }
        return target;
    }
    //流播放失败时回退到下载缓存
    private void fallbackDownload(String why){
        // Runs once. With no bytes ever received it gives up with a message; otherwise it releases
        // the stream and runs startDownload behind the mask.
        if(fallbackStarted||cancelled)return;
        fallbackStarted=true;
        ui.removeCallbacks(streamTimeout);
        ui.removeCallbacks(streamTick);
        Log.w(TAG,"fallback to cache: "+why);
        //默认值
        long got=rangeSource==null?0:rangeSource.bytes();
        // Statistics are read before releasePlayer below clears rangeSource.
        long sp=rangeSource==null?0:rangeSource.speed();
        long total=rangeSource==null?-1:rangeSource.getSizeQuiet();
        bar.setIndeterminate(true);
        String base;
        if(got<=0){
            base="连接不上家庭存储，请确认云家护设备在线后重试";
        }else{
            base="当前网络有点慢（"+mbps(sp)+"），正在缓存到手机";
            // got is passed as 0, so the estimate covers the whole size at the current speed.
            if(total>0&&sp>0)base+="（"+etaText(total,0,sp)+"）";
        }
        setMaskText(base);
        if(got<=0){
            mask.setVisibility(View.GONE);
            showTip(base);
            releasePlayer();
            return;
        }
        mask.setVisibility(View.VISIBLE);
        controls.setVisibility(View.GONE);
        releasePlayer();

        startDownload();
    }

    //释放所有播放器；MediaPlayer 和数据源在后台线程释放
    private void releasePlayer(){
        // Fields are cleared before the objects are released, so callbacks and Runnables that read
        // them again see null. libVLC's player and instance, then ExoPlayer, are released on the
        // caller's thread.
        SimpleExoPlayer ep=exo;
        exo=null;
        prepared=false;
        firstFrameShown=false;
        MediaPlayer v=vlc;
        LibVLC lv=libVlc;
        vlc=null;
        libVlc=null;
        if(v!=null){
            try{v.getVLCVout().detachViews();}catch(Throwable ignored){}
            try{v.stop();v.release();}catch(Throwable ignored){}
        }
        if(lv!=null){
            try{lv.release();}catch(Throwable ignored){}
        }
        if(ep!=null){
            try{ep.stop();ep.release();}catch(Throwable ignored){}
        }
        final android.media.MediaPlayer mp=player;
        final RangeSource rs=rangeSource;
        player=null;
        rangeSource=null;
        // Nothing needs handing off when neither a framework player nor a RangeSource existed.
        if(mp==null&&rs==null)return;
        Runnable r=new Runnable(){public void run(){
            try{if(mp!=null){mp.reset();mp.release();}}catch(Throwable ignored){}
            try{if(rs!=null)rs.close();}catch(Throwable ignored){}
        }};
        // If the executor no longer accepts work, the release runs here on the caller's thread
        // instead.
        try{seekExec.execute(r);}catch(Throwable e){r.run();}
    }
    //消息提示显示
    private void showTip(String msg){tip.setText(msg);tip.setVisibility(View.VISIBLE);}
    //下载完成后本地播放
    private void onDownloaded(final File f){
        // localPlay puts the listeners into local mode: buffering tips from onInfo, file-related
        // error messages and no auto-hide of controls.
        if(cancelled)return;
        mask.setVisibility(View.GONE);localPlay=true;
        newPlayer();
        try{
            player.setDataSource(f.getAbsolutePath());
            player.setSurface(holder.getSurface());
            attachListeners();
            player.prepareAsync();
        }catch(Throwable e){
            Log.w(TAG,"local play failed",e);
            showTip("视频打开失败，请返回重试");
        }
    }
    //格式化播放时间
    private static String fmt(int ms){
        // Minutes are not folded into hours: 3,725,000 ms gives "62:05"; negative values show
        // 00:00.
        int s=Math.max(0,ms/1000);
        return String.format("%02d:%02d",s/60,s%60);
    }

    private static void closeQuietly(Closeable c){
        if(c!=null)try{
            c.close();
        }catch(Throwable ignored){}}
    /**
     * Lower-case hex of the MD5 digest of the UTF-8 bytes, 32 characters. If hashing fails, the
     * decimal String.hashCode is used instead, which can be negative.
     */
    private static String md5(String s){
        try{
            byte[]d=MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb=new StringBuilder();
            for(byte x:d)sb.append(String.format("%02x",x));
            return sb.toString();
        }catch(Throwable t){
            return String.valueOf(s.hashCode());
        }
    }
    /**
     * Counts the bytes of the part file that are contiguous from offset 0, according to its .idx
     * sidecar (the same path with .part replaced by .idx). Each line holds "start,end", and a
     * range extends the reach when it starts at or before the current end. The result is capped by
     * the part file's length: index "0,8388608" with a 6,000,000-byte file gives 6,000,000.
     * Missing files or any error give 0.
     */
    private static long contiguousHave(File part){


        try{
            if(!part.exists()||part.length()<=0)return 0;
            String p=part.getAbsolutePath();
            String idx=(p.endsWith(".part")?p.substring(0,p.length()-5):p)+".idx";
            File f=new File(idx);
            if(!f.exists())return 0;
            long end=0;
            BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String line;
            while((line=br.readLine())!=null){
                int c=line.indexOf(',');
                // Lines with no comma, or a comma first, are skipped; numbers that fail to parse
                // are ignored.
                if(c<=0)continue;
                try{
                    long s=Long.parseLong(line.substring(0,c).trim());
                    long e=Long.parseLong(line.substring(c+1).trim());
                    if(s<=end)end=Math.max(end,e);

                }catch(Throwable ignored){}
            }
            br.close();
            return Math.min(end,part.length());
        }catch(Throwable t){
            return 0;
        }
    }
    /**
     * Overwrites the sidecar with a single range "0,end". An end of 0 leaves the file empty, which
     * contiguousHave reads as nothing downloaded. Write errors are swallowed.
     */
    private static void writeIdx(File part,long end){
        try{
            String p=part.getAbsolutePath();
            String idx=(p.endsWith(".part")?p.substring(0,p.length()-5):p)+".idx";
            File f=new File(idx);
            BufferedWriter w=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
            if(end>0)w.write("0,"+end+"\n");

            w.close();
        }catch(Throwable ignored){}
    }
    /**
     * Deletes a finished cache file and keeps only a consistent part/index pair: a lone index or a
     * lone part is removed, and a part whose index is empty is removed along with it.
     */
    private void resetStaleCache(){
        try{
            File part=new File(cacheFile.getAbsolutePath()+".part");
            File idx=new File(cacheFile.getAbsolutePath()+".idx");
            if(cacheFile.exists()){cacheFile.delete();Log.i(TAG,"drop stale cache "+cacheFile.length());}
            if(!part.exists()&&idx.exists())idx.delete();
            if(part.exists()&&!idx.exists())part.delete();
            if(part.exists()&&idx.exists()&&idx.length()==0){part.delete();idx.delete();}
        }catch(Throwable t){Log.w(TAG,"reset cache failed "+t);}
    }
    private static String suffix(String n){
        if(n==null)return".mp4";
        int i=n.lastIndexOf('.');
        // "Trip.MKV" gives ".mkv"; with no dot, or a dot only at index 0, it falls back to ".mp4".
        return i>0?n.substring(i).toLowerCase():".mp4";
    }
    private void applyOrientation(){
        if(videoW<=0||videoH<=0)return;
        // Square videos count as landscape; the sensor variants allow either side of the chosen
        // orientation.
        int o=videoW>=videoH?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                :ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        try{setRequestedOrientation(o);}catch(Throwable ignored){}
    }



    private SurfaceView surfaceView;
    /**
     * Letterboxes video for ExoPlayer and MediaPlayer: the surface becomes the largest centred
     * rectangle with the video's aspect ratio that fits the display. Example: a 2400×1080 display
     * and 1280×720 video give scale min(1.875, 1.5) = 1.5, so a 1920×1080 surface.
     */
    private void applyFit(){
        if(surfaceView==null)return;
        // For libVLC the surface fills the parent, and the VLC window size is refreshed after
        // layout.
        if(vlc!=null){
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            surfaceView.postDelayed(new Runnable(){public void run(){applyVlcWindowSize();}},300);
            return;
        }
        // Does nothing until a video size is known; onPrepared, applyVideoMeta and the size
        // callbacks call it again once one is.
        if(videoW<=0||videoH<=0)return;
        DisplayMetrics dm=getResources().getDisplayMetrics();
        int screenW=dm.widthPixels,screenH=dm.heightPixels;
        double scale=Math.min((double)screenW/videoW,(double)screenH/videoH);
        //按比例缩放
        int w=Math.max(1,(int)Math.round(videoW*scale));
        int h=Math.max(1,(int)Math.round(videoH*scale));
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(w,h);
        lp.gravity=Gravity.CENTER;
        surfaceView.setLayoutParams(lp);
        Log.i(TAG,"fit win="+screenW+"x"+screenH+" v="+videoW+"x"+videoH+" -> "+w+"x"+h);
    }
    /**
     * Reads the public field unappliedRotationDegrees by reflection, so logging works whether or
     * not the VideoSize class has it; any failure reads as 0.
     */
    private int rotationOf(Object vs){
        try{
            java.lang.reflect.Field f=vs.getClass().getField("unappliedRotationDegrees");
            return f.getInt(vs);
        }catch(Throwable t){return 0;}
    }
    @Override public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        applyFit();
        // Lays out again 200 ms later, since display metrics may not yet reflect the new
        // orientation on the first call.
        getWindow().getDecorView().postDelayed(new Runnable(){public void run(){applyFit();}},200);
    }
    /**
     * Rounds density-independent pixels to whole pixels for this display: 16dp at density 3 is 48
     * px.
     */
    private int dp(int v){return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,v,getResources().getDisplayMetrics()));}
    private void applyImmersive(){
        // The sticky immersive flag needs API 19; older devices keep their system bars.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)return;
        View v=getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                |View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    /**
     * Mirrors onResume. The framework MediaPlayer is paused on seekExec, so the pause runs after
     * any queued seeks.
     */
    @Override protected void onPause(){
        super.onPause();
        if(vlc!=null){
            try{if(vlc.isPlaying())vlc.pause();}catch(Throwable ignored){}
            return;
        }
        if(exo!=null){
            exo.setPlayWhenReady(false);
            return;
        }
        final android.media.MediaPlayer p=player;
        if(p==null)return;
        try{
            seekExec.execute(new Runnable(){public void run(){
                try{if(p.isPlaying())p.pause();}catch(Throwable ignored){}
            }});
        }catch(Throwable ignored){}
    }
    /**
     * MediaDataSource that serves MediaPlayer from a local .part file while one pump thread fills
     * it with 8 MiB HTTP range requests. Downloaded regions are kept as sorted, merged [start,end)
     * spans. readAt returns data as soon as the requested offset is covered; otherwise it waits
     * and steers the pump toward distant offsets. lock guards spans, size, downPos and seekTo, and
     * notifyAll on it wakes readers whenever data or the size arrives.
     */
    private static final class RangeSource extends MediaDataSource{
        private static final long BLOCK=8*1024*1024L;
        /**
         * How long an ordinary read waits for data before giving up and reporting starvation.
         */
        private static final long WAIT_MS=60_000;
        /**
         * Longer wait allowed after a read has redirected the pump to a new offset.
         */
        private static final long SEEK_WAIT_MS=120_000;
        /**
         * A read more than 1 MiB from the pump's position triggers a jump instead of waiting for
         * the pump to get there.
         */
        private static final long SEEK_GAP=1024*1024L;
        private final String url;
        private final File part;
        /**
         * Run at most once per source, on the reading thread, when an ordinary read times out.
         */
        private final Runnable onStarve;
        private final Object lock=new Object();
        private long size=-1;
        private RandomAccessFile reader;
        /**
         * Sorted, non-overlapping [start,end) ranges already written to the part file; addSpan
         * merges ranges that touch.
         */
        private final ArrayList<long[]>spans=new ArrayList<>();
        /**
         * downPos is where the pump is writing now. seekTo, when not -1, is a requested restart
         * position that the pump takes at the top of its loop.
         */
        private long downPos,seekTo=-1;

        /**
         * Totals for speed() and the UI, updated by the pump outside the lock.
         */
        private volatile long bytesGot,firstByteMs;
        /**
         * True while readAt sleeps for data; stalling exposes it.
         */
        private volatile boolean waiting;
        /**
         * The pump's current connection, so requestJump and close can disconnect it from another
         * thread and break a blocking read.
         */
        private volatile HttpURLConnection conn;
        private RandomAccessFile writer;
        private boolean complete;
        private boolean starveReported;
        private boolean stopped;
        private Thread pump;
        private volatile long lastSpeed;

        /**
         * The part path is idxSource's path with .part appended; start derives the matching .idx
         * name back from it.
         */
        RangeSource(String u,File idxSource,Runnable onStarveCb){
            url=u;
            part=new File(idxSource.getAbsolutePath()+".part");onStarve=onStarveCb;
        }

        boolean stalling(){return waiting;}

        /**
         * Starts the pump only once. Stale part and index files from an earlier run are deleted
         * first, so every RangeSource downloads from scratch.
         */
        void start(){
            synchronized(lock){if(pump!=null)return;}
            try{
                if(part.exists())part.delete();
                File idx=new File(part.getAbsolutePath().substring(0,part.getAbsolutePath().length()-5)+".idx");
                if(idx.exists())idx.delete();
            }catch(Throwable t){
                Log.w(TAG,"drop stale part failed "+t);
            }
            // The pump learns the size first, so callers waiting in getSize can proceed, then
            // truncates the part file and enters pumpLoop. If the file cannot be opened the thread
            // ends and reads eventually time out.
            pump=new Thread(new Runnable(){public void run(){
                probeSize();
                try{
                    writer=new RandomAccessFile(part,"rw");
                    writer.setLength(0);
                }catch(Throwable t){Log.w(TAG,"open data failed "+t);return;}
                Log.i(TAG,"pump start "+url.length());
                pumpLoop();
            }},"nas-pump");
            pump.start();
        }

        long bytes(){return bytesGot;}
        //从头连续缓冲的字节数
        long bufferedFromStart(){
            synchronized(lock){
                // spanEnd(0) is -1 when offset 0 is not covered yet; that is reported as 0.
                long e=spanEnd(0);
                return e>0?e:0;
            }
        }

        long getSizeQuiet(){return size;}
        //返回当前传输速度
        long speed(){
            // Average bytes per second since the first byte, not a recent rate: 30 MiB over 20 s
            // gives 1.5 MiB/s. Before any data, or within 300 ms of the first byte, the previous
            // value is returned, which is 0 at the start.
            long t0=firstByteMs;
            long g=bytesGot;
            if(t0==0||g<=0)return lastSpeed;
            long dt=SystemClock.uptimeMillis()-t0;
            //返回上一次记录
            if(dt<300)return lastSpeed;
            lastSpeed=g*1000/dt;
            return lastSpeed;
        }
        private void probeSize(){
            if(size>0)return;
            HttpURLConnection c=null;
            try{
                c=(HttpURLConnection)new URL(url).openConnection();
                c.setConnectTimeout(15000);c.setReadTimeout(20000);
                // A one-byte range request is enough to learn the size from Content-Range.
                c.setRequestProperty("Range","bytes=0-0");
                c.setRequestProperty("Accept-Encoding","identity");
                int code=c.getResponseCode();
                long total=-1;
                String cr=c.getHeaderField("Content-Range");
                if(cr!=null){
                    // The total is the text after the last slash: "bytes 0-0/734003200" gives
                    // 734003200; "*" or unparsable text leaves it unknown.
                    int slash=cr.lastIndexOf('/');
                    if(slash>0)try{total=Long.parseLong(cr.substring(slash+1).trim());}catch(Throwable ignored){}
                }
                // A server that ignores Range answers 200 with the full body length in
                // Content-Length.
                if(total<=0&&code==200){
                    String cl=c.getHeaderField("Content-Length");
                    if(cl!=null)try{total=Long.parseLong(cl.trim());}catch(Throwable ignored){}
                }
                Log.i(TAG,"probe "+code+" size="+total);
                // Setting the size under the lock and notifying wakes callers waiting in getSize.
                if(total>0)synchronized(lock){size=total;lock.notifyAll();}
            }catch(Throwable t){Log.w(TAG,"probe failed "+t);}
            finally{if(c!=null)try{c.disconnect();}catch(Throwable ignored){}}
        }
        /**
         * Repeatedly picks a start offset, requests one block and streams it into the part file,
         * recording each chunk as a span and waking readers. It stops when the whole file is
         * covered, after more than 20 failures in a row, or when close sets stopped.
         */
        private void pumpLoop(){
            byte[]buf=new byte[65536];
            int tries=0;
            while(!stopped){
                long at;
                synchronized(lock){
                    // A pending jump takes priority over sequential progress.
                    if(seekTo>=0){downPos=seekTo;seekTo=-1;}
                    at=downPos;
                    // At the end of the file, the pump goes back to the first hole, which is the
                    // end of the span starting at 0. Example: spans [0,40 MiB) and [100 MiB,size)
                    // restart it at 40 MiB. If that span covers the whole size the download is
                    // complete; with no span at 0 it restarts at 0.
                    if(size>0&&at>=size){
                        //补齐中间的空洞
                        long gap=spanEnd(0);
                        if(gap>=size){complete=true;Log.i(TAG,"pump done "+size+" bytes="+bytesGot);break;}
                        at=gap>0?gap:0;
                        downPos=at;
                        Log.i(TAG,"fill gap from="+at);
                    }
                }
                // Inclusive block end; near the end it is clipped to size-1.
                long end=at+BLOCK-1;
                if(size>0&&end>size-1)end=size-1;
                HttpURLConnection c=null;InputStream is=null;
                try{
                    c=(HttpURLConnection)new URL(url).openConnection();
                    conn=c;
                    c.setConnectTimeout(15000);c.setReadTimeout(30000);
                    c.setRequestProperty("Accept-Encoding","identity");
                    c.setRequestProperty("Range","bytes="+at+"-"+end);
                    int code=c.getResponseCode();
                    Log.i(TAG,"pump http "+code+" from="+at+" attempt="+tries);
                    // A 200 for a non-zero start means Range was ignored. Everything downloaded is
                    // discarded, the size is forgotten, and the pump restarts at 0.
                    if(code==200&&at>0){
                        Log.w(TAG,"server ignored range, restart from 0");
                        c.disconnect();
                        synchronized(lock){spans.clear();size=-1;}
                        writer.setLength(0);bytesGot=0;firstByteMs=0;
                        synchronized(lock){seekTo=0;}
                        tries++;
                        continue;
                    }
                    // Back-off grows by 500 ms per consecutive failure, up to 2 s: 500, 1000,
                    // 1500, then 2000.
                    if(code!=200&&code!=206){
                        c.disconnect();
                        if(++tries>20){Log.w(TAG,"pump give up code="+code+" at="+at);break;}
                        Thread.sleep(Math.min(2000,tries*500L));continue;
                    }
                    // If the probe failed, the size is taken from the first successful response
                    // instead.
                    if(size<=0){
                        String cr=c.getHeaderField("Content-Range");
                        long tot=-1;
                        if(cr!=null){int slash=cr.lastIndexOf('/');
                            if(slash>0)try{tot=Long.parseLong(cr.substring(slash+1).trim());}catch(Throwable ignored){}}
                        if(tot<=0&&code==200){String cl=c.getHeaderField("Content-Length");
                            if(cl!=null)try{tot=Long.parseLong(cl.trim());}catch(Throwable ignored){}}
                        if(tot>0)synchronized(lock){size=tot;lock.notifyAll();}
                    }
                    // A successful response resets the failure count.
                    tries=0;
                    is=new BufferedInputStream(c.getInputStream(),256*1024);
                    long total=end+1;long pos=at;int n;
                    while(!stopped&&pos<total&&(n=is.read(buf,0,(int)Math.min(buf.length,total-pos)))>0){
                        writer.seek(pos);writer.write(buf,0,n);
                        // Each chunk becomes a span and moves downPos under the lock; notifyAll
                        // then lets waiting readAt calls check again.
                        synchronized(lock){long np=pos+n;addSpan(pos,np);downPos=np;lock.notifyAll();pos=np;}
                        bytesGot+=n;
                        if(firstByteMs==0)firstByteMs=SystemClock.uptimeMillis();
                        // A jump request abandons the rest of this block; the finally closes the
                        // connection, and the next pass starts at seekTo.
                        synchronized(lock){if(seekTo>=0)break;}
                    }
                    if(size>0&&pos>=size)Log.i(TAG,"chunk to eof pos="+pos+" bytes="+bytesGot);
                }catch(Throwable t){
                    // Errors caused by close disconnecting the connection end the thread quietly.
                    if(stopped)return;
                    Log.w(TAG,"pump error from="+at+" "+t);
                    // Exceptions share the 20-failure limit and back-off; a jump that breaks a
                    // blocking read also counts once and sleeps before the new request.
                    if(++tries>20){Log.w(TAG,"pump give up at "+at);return;}
                    try{Thread.sleep(Math.min(2000,tries*500L));}catch(InterruptedException ignored){return;}
                }
                finally{closeQuietly(is);if(c!=null)try{c.disconnect();}catch(Throwable ignored){}
                    conn=null;}
            }
        }
        /**
         * Inserts [s,e) and keeps the list sorted and merged, absorbing spans that overlap or
         * touch it. Example: [0,100) and [200,300) plus [100,200) become one span [0,300). Callers
         * hold lock.
         */
        private void addSpan(long s,long e){
            if(e<=s)return;
            //合并重叠区间
            int i=0;while(i<spans.size()&&spans.get(i)[1]<s)i++;
            while(i<spans.size()&&spans.get(i)[0]<=e){s=Math.min(s,spans.get(i)[0]);e=Math.max(e,spans.get(i)[1]);spans.remove(i);}
            spans.add(i,new long[]{s,e});
        }
        /**
         * Returns the end of the span that contains pos, or -1; a pos equal to a span's end is not
         * inside it. The scan stops at the first span starting after pos, because the list is
         * sorted.
         */
        private long spanEnd(long pos){
            for(int i=0;i<spans.size();i++){
                long[]s=spans.get(i);
                if(pos>=s[0]&&pos<s[1])return s[1];
                if(s[0]>pos)break;
            }
            return -1;
        }
        /**
         * Redirects the pump to at. The pump reads seekTo on its next pass, and downPos moves at
         * once so later reads measure distance against the new target. Disconnecting the live
         * connection breaks the pump out of a blocking read.
         */
        void requestJump(long at){
            synchronized(lock){seekTo=at;downPos=at;lock.notifyAll();}
            HttpURLConnection c=conn;
            if(c!=null)try{c.disconnect();}catch(Throwable ignored){}
            Log.i(TAG,"jump request "+at);
        }
        /**
         * Waits up to 20 s, waking every 300 ms or on notify, until the size is known; MediaPlayer
         * gets an IOException if it never is.
         */
        @Override public long getSize()throws IOException{
            long deadline=SystemClock.uptimeMillis()+20000;
            synchronized(lock){
                while(size<=0&&!stopped){
                    long rest=deadline-SystemClock.uptimeMillis();
                    if(rest<=0)break;
                    try{lock.wait(Math.min(300,rest));}catch(InterruptedException ie){break;}
                }
                if(size<=0)throw new IOException("unknown length");
                return size;
            }
        }
        /**
         * Serves as many bytes as are contiguous from pos, up to len. If pos is not covered yet,
         * it waits on the lock for up to 60 s; if pos is more than 1 MiB from downPos, it
         * redirects the pump once and then allows 120 s. Returns -1 at end of file, when stopped,
         * on interrupt or on timeout.
         */
        @Override public int readAt(long pos,byte[]b,int off,int len)throws IOException{
            if(len<=0)return 0;
            if(stopped)return-1;
            long deadline=SystemClock.uptimeMillis()+WAIT_MS;
            boolean reqSeek=false;
            while(!stopped){
                long ready;
                synchronized(lock){ready=spanEnd(pos);}
                if(ready>pos){
                    // The read handle is opened on the first satisfied read and reused until
                    // close.
                    if(reader==null)reader=new RandomAccessFile(part,"r");
                    reader.seek(pos);
                    return reader.read(b,off,(int)Math.min(len,ready-pos));
                }
                if(size>0&&pos>=size)return-1;
                long near;synchronized(lock){near=downPos;}
                // Example: a read at 50 MiB while the pump is at 10 MiB is 40 MiB away, so the
                // pump jumps to 50 MiB.
                if(!reqSeek&&Math.abs(pos-near)>SEEK_GAP){
                    requestJump(pos);
                    deadline=SystemClock.uptimeMillis()+SEEK_WAIT_MS;
                    reqSeek=true;
                }
                long rest=deadline-SystemClock.uptimeMillis();
                // Starvation is reported only for ordinary waits, and only once per source; a
                // timed-out jump just returns -1.
                if(rest<=0){
                    if(reqSeek)Log.w(TAG,"jump wait timeout at "+pos);
                    else if(!starveReported){starveReported=true;Log.w(TAG,"read wait timeout at "+pos+" got="+bytesGot);
                        if(onStarve!=null)onStarve.run();}
                    return-1;
                }
                // Set only around each sleep, so playerBusy sees the stall while it lasts.
                waiting=true;
                synchronized(lock){try{lock.wait(Math.min(300,rest));}
                    catch(InterruptedException ie){waiting=false;return-1;}}
                waiting=false;
            }
            return-1;
        }
        /**
         * Stops the pump from any thread. stopped ends its loop, notifyAll wakes waiting reads and
         * getSize, disconnect breaks a blocking network read, and interrupt ends a back-off sleep;
         * then the read and write files are closed.
         */
        @Override public void close(){
            stopped=true;
            synchronized(lock){lock.notifyAll();}
            HttpURLConnection c=conn;
            if(c!=null)try{c.disconnect();}catch(Throwable ignored){}
            Thread t=pump;if(t!=null)t.interrupt();
            closeQuietly(reader);reader=null;
            closeQuietly(writer);writer=null;
        }
    }
}
