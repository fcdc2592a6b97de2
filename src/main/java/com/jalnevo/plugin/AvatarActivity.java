/*
 * Lets the user pick an image from the system picker and turns it into a square avatar that is
 * either stored locally or uploaded. start() and startLocal() put the callback and mode in static
 * fields and launch the activity. onCreate opens the picker. onActivityResult decodes the chosen
 * image with downsampling, center-crops and scales it to MAX_EDGE, then calls saveLocal or upload.
 * Every path ends in finishWith, which gives at most one result to the stored callback and closes
 * the activity. Because the callback is static, a second start before the first finishes replaces
 * the earlier callback.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.net.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class AvatarActivity extends Activity {

    private static final String TAG = "YjhAvatar";

    /**
     * On success the message is a JPEG data URL in local mode or a JSON envelope after an upload;
     * on failure it is an error text or "cancelled".
     */
    public interface Callback {
        void onDone(boolean success, String message);
    }

    private static final long UPLOAD_TIMEOUT_MS = 25000;

    /**
     * Static fields carry the callback and mode across startActivity without using extras;
     * finishWith clears sCb after reading it.
     */
    private static Callback sCb;
    private static boolean sLocalOnly;
    private static final int REQ_PICK = 1001;
    private static final int MAX_EDGE = 512;

    /**
     * Prevents a second delivery, for example when the upload timeout fires after a result has
     * already arrived.
     */
    private boolean finished = false;

    public static void start(Activity from, Callback cb) {
        sCb = cb;
        sLocalOnly = false;
        try {
            from.startActivity(new Intent(from, AvatarActivity.class));
        } catch (Throwable t) {
            sCb = null;
            Log.e(TAG, "start avatar picker failed", t);
            // When the launch fails, the callback is told at once, inside start itself.
            if (cb != null) cb.onDone(false, "无法打开相册");
        }
    }

    public static void startLocal(Activity from, Callback cb) {
        sCb = cb;
        sLocalOnly = true;
        try {
            from.startActivity(new Intent(from, AvatarActivity.class));
        } catch (Throwable t) {
            sCb = null;
            Log.e(TAG, "start local avatar picker failed", t);
            if (cb != null) cb.onDone(false, "无法打开相册");
        }
    }

    /**
     * Compresses to JPEG at quality 88, writes it to a timestamp-named file under the app's
     * avatars folder, and returns the same bytes as a base64 data URL; the file path is only
     * logged, and the data URL is about four thirds of the JPEG size plus its prefix.
     */
    private void saveLocal(Bitmap bmp) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 88, bos);
            byte[] raw = bos.toByteArray();
            File dir = new File(getFilesDir(), "avatars");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File out = new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            try {
                fos.write(raw);
            } finally {
                fos.close();
            }
            String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(raw, Base64.NO_WRAP);
            Log.i(TAG, "local avatar saved " + out.getAbsolutePath()
                    + " jpeg=" + raw.length + " dataUrl=" + dataUrl.length());
            finishWith(true, dataUrl);
        } catch (Throwable t) {
            Log.e(TAG, "save local avatar failed", t);
            finishWith(false, "本地头像保存失败");
        }
    }

    private void upload(Bitmap bmp) {
        /* Without a server address the SDK is not ready, so bail out
         * before calling into it.                                    */
        String base;
        // A throwing getIPAddress is handled the same as an empty address, and both end the flow
        // before Utilities.uploadFile is called.
        try {
            base = Utilities.getIPAddress();
        } catch (Throwable t) {
            base = null;
        }
        if (base == null || base.length() == 0) {
            finishWith(false, "SDK 未初始化，请稍后重试");
            return;
        }
        try {
            // Give up if no result arrives in time.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    finishWith(false, "上传超时，请重试");
                }
            }, UPLOAD_TIMEOUT_MS);
            Log.i(TAG, "upload via qmsdk session " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " base=" + Utilities.getIPAddress());
            Utilities.uploadFile(bmp, new ResultHandler() {
                @Override public void processMessage(final String body) {
                    Log.i(TAG, "upload ok len=" + (body == null ? 0 : body.length()));
                    // Wrap the result in a {retCode,data} envelope.
                    String out = "{\"retCode\":1,\"data\":\"\"}";
                    try {
                        JSONObject o = new JSONObject();
                        o.put("retCode", 1);
                        o.put("data", body == null ? "" : body);
                        out = o.toString();
                    } catch (Throwable ignore) { }
                    final String fin = out;
                    // finishWith changes activity state, so the result is moved onto the UI thread
                    // before it is delivered.
                    runOnUiThread(new Runnable() {
                        @Override public void run() { finishWith(true, fin); }
                    });
                }
                @Override public void onError(final int code) {
                    Log.w(TAG, "upload error code=" + code);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            finishWith(false, "上传失败（" + code + "）");
                        }
                    });
                }
            }, "/app/user/uploadportrait");
        } catch (Throwable t) {
            Log.e(TAG, "upload threw", t);
            finishWith(false, "上传失败：" + t.getClass().getSimpleName());
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, REQ_PICK);
        } catch (Throwable t) {
            Log.e(TAG, "open gallery failed", t);
            finishWith(false, "无法打开相册");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_PICK) return;
        // A non-OK result code, missing Intent data or a missing Uri all report "cancelled".
        if (res != RESULT_OK || data == null || data.getData() == null) {
            finishWith(false, "cancelled");
            return;
        }
        Uri uri = data.getData();
        Log.i(TAG, "picked " + uri);
        try {
            Bitmap src = decode(uri);
            if (src == null) {
                finishWith(false, "图片读取失败");
                return;
            }
            Bitmap scaled = squareScaled(src, MAX_EDGE);
            // The source is recycled only when a separate bitmap was produced, since the crop can
            // return the source itself when it covers the whole image.
            if (scaled != src) {
                src.recycle();
            }
            if (sLocalOnly) {
                Log.i(TAG, "save local " + scaled.getWidth() + "x" + scaled.getHeight());
                saveLocal(scaled);
            } else {
                Log.i(TAG, "upload " + scaled.getWidth() + "x" + scaled.getHeight());
                upload(scaled);
            }
        } catch (Throwable t) {
            Log.e(TAG, "decode/upload failed", t);
            finishWith(false, "图片读取失败");
        }
    }

    /**
     * Decodes twice: the first pass reads only the bounds, then the sample doubles while the
     * shorter side divided by it is above 2*MAX_EDGE. For 4000x3000: 3000 is above 1024, so sample
     * becomes 2; 1500 is still above, so it becomes 4; 750 stops the loop, and the image decodes
     * at about 1000x750.
     */
    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options ob = new BitmapFactory.Options();
        ob.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, ob);
        }
        int sample = 1;
        int w = ob.outWidth;
        int h = ob.outHeight;
        int biggest = Math.min(w, h);
        while (biggest / sample > MAX_EDGE * 2) {
            sample *= 2;
        }
        BitmapFactory.Options ob2 = new BitmapFactory.Options();
        ob2.inSampleSize = sample;
        try (InputStream in2 = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in2, null, ob2);
        }
    }

    /**
     * Crops the centered square of the shorter side, then scales it to edge; 1000x750 gives side
     * 750, x 125 and y 0, then a 512x512 result. Images smaller than edge are scaled up.
     */
    private Bitmap squareScaled(Bitmap src, int edge) {
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.min(w, h);
        int x = (w - side) / 2;
        int y = (h - side) / 2;
        Bitmap crop = Bitmap.createBitmap(src, x, y, side, side);
        if (side == edge) {
            return crop;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(crop, edge, edge, true);
        if (scaled != crop) crop.recycle();
        return scaled;
    }

    /**
     * Exceptions from the callback are swallowed so finish() still runs, and a null message is
     * passed on as an empty string.
     */
    private void finishWith(boolean ok, String msg) {
        if (finished) return;
        finished = true;
        Callback cb = sCb;
        sCb = null;
        if (cb != null) {
            try {
                cb.onDone(ok, msg == null ? "" : msg);
            } catch (Throwable ignore) {
            }
        }
        finish();
    }
}
