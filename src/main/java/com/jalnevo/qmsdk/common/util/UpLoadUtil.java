/*
 * Uploads a file (voice and file messages) as multipart part "file" to /app/user/uploadfile on the
 * main server, with the session cookies Utilities keeps in the global map "PREF_COOKIES". The answer
 * reaches the handler as Utilities' answers do (what = HTTP code, obj = Result; 1000 on failure).
 * The handler is tagged url "upload_any" with the file, so a "not logged in" answer (3) makes
 * ResultHandler log in again and upload the file once more.
 */
package com.jalnevo.qmsdk.common.util;

import android.os.Message;
import android.util.Log;

import com.qmzn.common.c2s.Result;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.net.Utilities;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpLoadUtil {

    private static final String TAG = "UpLoadUtil";

    private static OkHttpClient client;

    /**
     * The handler is tagged before the request is enqueued, because the callback may run on an
     * OkHttp thread at any time after enqueue and must find the file and url already set. The
     * synchronized lock also guards the lazy creation in client().
     */
    public static synchronized void uploadFile(final File file, final ResultHandler handler) {
        handler.setUrl(Utilities.FLAG_UPLOAD_ANY_FILE);
        handler.setKey(null);
        handler.setObj(file);
        handler.setVisitTime(System.currentTimeMillis());

        // The file goes into the form part under its own name and is read only when OkHttp writes
        // the body, so a file that cannot be read shows up later in onFailure.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // The base address is read on every call, so a server change applies to the next upload.
        Request request = new Request.Builder()
                .url(Utilities.getIPAddress() + "/app/user/uploadfile")
                .post(body)
                .build();
        // enqueue returns at once. Both outcomes reach the caller only through send, on the
        // handler's own looper.
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "upload failed: " + e);
                // A transport failure gives what = 1000 with a null obj.
                send(handler, 1000, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Result r = null;
                try {
                    // string() reads the whole body and closes it.
                    r = (Result) JsonUtils.jsonToBean(response.body().string(), Result.class);
                } catch (IOException e) {
                    // 应答读到一半断了: 同上传失败, 回 1000
                    Log.w(TAG, "upload answer unreadable: " + e);
                }
                // A null Result gives 1000 whatever the HTTP code. Otherwise the real code passes
                // through, for example 200 with the parsed Result.
                send(handler, r == null ? 1000 : response.code(), r);
            }
        });
    }

    private static void send(ResultHandler handler, int what, Result r) {
        // The message comes from Android's pool rather than being allocated each time.
        Message m = Message.obtain();
        m.what = what;
        m.obj = r;
        handler.sendMessage(m);
    }

    /**
     * Builds one shared client on first use. Its timeouts come from Utilities' constants, read in
     * seconds.
     */
    private static OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(Utilities.CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(Utilities.READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(Utilities.WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                            // Each response replaces the whole stored list, which the map shares
                            // with Utilities' own requests.
                            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("PREF_COOKIES", list);
                        }

                        @Override
                        @SuppressWarnings("unchecked")
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            Object obj = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("PREF_COOKIES");
                            // Before any cookie is stored, for example before login, the request
                            // goes out with no cookies.
                            return obj == null ? new ArrayList<Cookie>() : (List<Cookie>) obj;
                        }
                    })
                    .build();
        }
        return client;
    }
}
