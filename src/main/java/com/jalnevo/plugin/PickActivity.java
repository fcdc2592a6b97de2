package com.jalnevo.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Launcher for the system image picker. Starts the picker with
 * startActivityForResult, hands the picked file path back through a single
 * static ResultSink, then finishes itself.
 */
public class PickActivity extends Activity {

    private static final String TAG = "YjhPick";
    private static final int REQ_PICK = 2001;

    /** Receives the picked image's app-cache file path, or null on cancel/failure. */
    public interface ResultSink {
        void onPick(String filePath);
    }

    private static ResultSink sSink;

    /** Launch the picker; a later call replaces the pending sink. */
    public static void start(Activity host, ResultSink sink) {
        sSink = sink;
        try {
            host.startActivity(new Intent(host, PickActivity.class));
        } catch (Throwable t) {
            sSink = null;
            Log.e(TAG, "start pick failed", t);
        }
    }

    private boolean delivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after a rotation: the picker is still open and its result comes to this instance.
        if (savedInstanceState != null) return;
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, "选择图片"), REQ_PICK);
        } catch (Throwable t) {
            Log.e(TAG, "open gallery failed", t);
            deliver(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK) return;
        String path = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            path = copyToCache(data.getData());
        }
        deliver(path);
    }

    /** URI -> app cache file. Re-encoded to JPEG, downsampled by powers of two
     *  until the long edge is at most 1600px. */
    private String copyToCache(Uri uri) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Bound the decode first so a multi-thousand-px original can't OOM here.
            in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            in = getContentResolver().openInputStream(uri);
            if (in == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            final int max = 1600;
            int sample = 1;
            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            while (longEdge / sample > max) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            if (bmp == null) return null;

            File dir = new File(getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) return null;
            File file = new File(dir, "share_" + System.currentTimeMillis() + ".jpg");
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            Log.i(TAG, "pick ok " + file.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
            bmp.recycle();
            return file.getAbsolutePath();
        } catch (Throwable t) {
            Log.e(TAG, "copy picked image failed", t);
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
        }
    }

    private void deliver(String filePath) {
        if (delivered) return;
        delivered = true;
        ResultSink sink = sSink;
        sSink = null;
        if (sink != null) sink.onPick(filePath);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!delivered && !isChangingConfigurations()) {
            // destroyed before delivery (not for a rotation) — release the pending sink as a cancel.
            ResultSink sink = sSink;
            if (sink != null) { sSink = null; sink.onPick(null); }
        }
        super.onDestroy();
    }
}
