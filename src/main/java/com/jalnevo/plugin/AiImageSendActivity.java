package com.jalnevo.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AiImageSendActivity extends Activity {

    private static final String TAG = "YjhAiImage";
    private static final String EXTRA_URL = "ai_image_url";
    public static final String SCHEME = "AIIMG://";

    /**
     * Makes the result toast and finish() happen at most once, even if the result runnable ran
     * more than once.
     */
    private boolean mDone;
    private TextView mTip;

    public static boolean isAiImageQr(String text) {
        return text != null && text.startsWith(SCHEME);
    }

    /**
     * A launch failure is only logged, so the caller gets no result or callback.
     */
    public static void start(Activity from, String url) {
        try {
            Intent it = new Intent(from, AiImageSendActivity.class);
            it.putExtra(EXTRA_URL, url);
            from.startActivity(it);
        } catch (Throwable t) {
            Log.e(TAG, "start ai image send failed", t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTip = new TextView(this);
        mTip.setText("正在打开相册…");
        mTip.setTextColor(0xffffffff);
        mTip.setTextSize(16);
        mTip.setGravity(android.view.Gravity.CENTER);
        mTip.setBackgroundColor(0xCC000000);
        mTip.setPadding(40, 120, 40, 120);
        setContentView(mTip);

        // The extra must be non-empty and carry the scheme; otherwise a toast is shown and the
        // activity closes without opening the picker.
        String url = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url) || !isAiImageQr(url)) {
            Toast.makeText(this, "二维码无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        PickActivity.start(this, new PickActivity.ResultSink() {
            @Override
            public void onPick(String path) {
                // A null or empty path from the picker is handled as a cancel and just closes the
                // activity.
                if (TextUtils.isEmpty(path)) {
                    finish();
                    return;
                }
                upload(url, path);
            }
        });
    }

    private void upload(final String qrUrl, final String path) {
        mTip.setText("正在发送到设备…");
        // The network work runs on a named worker thread because HttpURLConnection must not run on
        // the main thread, and runOnUiThread brings the result back so the toast and finish() run
        // on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                final String msg = doUpload(qrUrl, path);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mDone) {
                            return;
                        }
                        mDone = true;
                        Toast.makeText(AiImageSendActivity.this,
                                "成功".equals(msg) ? "照片已发送，AI 医生马上分析" : "发送失败：" + msg,
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        }, "ai-image-upload").start();
    }

    private String doUpload(String qrUrl, String path) {
        HttpURLConnection conn = null;
        FileInputStream in = null;
        try {
            String url = qrUrl;
            if (SCHEME.equals(url.substring(0, SCHEME.length()))) {
                url = "http://" + url.substring(SCHEME.length());
            }
            File f = new File(path);
            // Missing or zero-length files are rejected before any connection is opened.
            if (!f.exists() || f.length() == 0) {
                return "照片读取失败";
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "image/jpeg");
            conn.setRequestProperty("Content-Length", String.valueOf(f.length()));
            // Fixed-length streaming sends the body without buffering it all in memory, so the
            // bytes written must match the length taken from f.length() when the request was set
            // up.
            conn.setFixedLengthStreamingMode(f.length());
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            in = new FileInputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            out.close();
            int code = conn.getResponseCode();
            // The server body is on getInputStream for 2xx codes and on getErrorStream otherwise,
            // and reading it lets the body be logged either way.
            InputStream body = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String resp = body != null ? readAll(body) : "";
            Log.i(TAG, "upload code=" + code + " body=" + resp + " bytes=" + f.length());
            // Only 200 counts as success, so another 2xx such as 204 falls through to "HTTP 204";
            // 403 gets its own message asking for a fresh scan.
            if (code == 200) {
                return "成功";
            }
            if (code == 403) {
                return "二维码已失效，请重新扫设备上的码";
            }
            return "HTTP " + code;
        } catch (Throwable t) {
            Log.e(TAG, "upload failed", t);
            // The exception text is returned so the toast shows it, with a generic network message
            // when the exception has none.
            return t.getMessage() == null ? "网络异常" : t.getMessage();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignore) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the stream to the end and decodes it as UTF-8; any read error gives an empty string
     * instead of being thrown to doUpload.
     */
    private static String readAll(InputStream in) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) > 0) {
                bo.write(b, 0, n);
            }
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }
}
