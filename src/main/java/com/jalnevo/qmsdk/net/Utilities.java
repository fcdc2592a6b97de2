/*
 * Sends the SDK's HTTP traffic through OkHttp and hands every outcome back to callers as
 * android.os.Message objects posted to a Handler. init must run first: it stores the server
 * addresses, builds the two shared clients and sets isInited, which each network method checks
 * before queueing anything. doPost encrypts the parameters, records them on the ResultHandler and
 * routes to exeute or exeuteIceServer, which parse the reply as a Result and may store a new
 * session id or user in App and the host application. Both clients read and write one cookie list
 * kept in the host application's global map.
 */
package com.jalnevo.qmsdk.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.qmzn.common.c2s.InitSessionResult;
import com.qmzn.common.c2s.LoginResult;
import com.qmzn.common.c2s.Result;
import com.qmzn.plugincommon.CommonDefine;
import com.qmzn.plugincommon.FileDeliver;
import com.qmzn.util.CipherUtil;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.SDKFilesUtils;
import com.jalnevo.qmsdk.handler.InitSessionBaseHandler;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Utilities {


    /**
     * Shared formatter used only from methods synchronized on the class. Its 14-digit
     * second-resolution pattern becomes the temp upload file name.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Base URL put in front of every relative path. init and setIPAddress overwrite it, and
     * isLoginUrl strips it back off.
     */
    private static String ipAddress = "http://127.0.0.1:28057";
    public final static String JSESSION = "JSESSIONID=";
    public final static String COOKIE = "Cookie";
    /**
     * Set once init has built the clients. uploadFile, getBitmapFromURL, exeute and
     * exeuteIceServer stop and only log while it is false.
     */
    static boolean isInited;

    public static void setIPAddress(String ipAddress) {
        Utilities.ipAddress = ipAddress;
    }

    public static String getIPAddress() {
        return ipAddress;
    }

    /**
     * Zero-length array used purely as a monitor object. doPost holds it so that parameter
     * encryption, ResultHandler setup and enqueueing happen one call at a time. Responses still
     * arrive on OkHttp threads in any order.
     */
    private static final int[] postLock = new int[0];

    /**
     * Addresses are replaced on every call, but each client is built only when its field is null.
     * Timeouts and cookie handling are therefore fixed by the first call, and later calls only
     * redirect traffic.
     */
    public static synchronized void init(String serverip,String masterServerIp){
        Utilities.ipAddress = serverip;
        CommonDefine.MASTERSERVER_IP = masterServerIp;
        if(mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                            // Replaces the stored list with the cookies of the latest response.
                            // The second client writes the same key, so both clients share one
                            // session cookie.
                            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("PREF_COOKIES", list);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            Object obj = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("PREF_COOKIES");
                            List<Cookie> cookies = null;
                            if (obj != null) {
                                cookies = (List<Cookie>)obj;
                            }
                            // A missing or cleared entry, such as right after initSession removes
                            // it, yields an empty list, so the request goes out with no cookies.
                            if (cookies == null)
                                cookies = new ArrayList<>();
                            return cookies;
                        }
                    })
                    .build();
        }
        // Separate client with 5-second timeouts, used only by exeuteIceServer for URLs containing
        // retrieveiceserver, so those lookups fail fast.
        if(mIceServerOkHttpClient == null) {
            mIceServerOkHttpClient = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().put("PREF_COOKIES", list);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            Object obj = SdkInterfaceManager.getHostApplicationItf().getGlobalMap().get("PREF_COOKIES");
                            List<Cookie> cookies = null;
                            if (obj != null) {
                                cookies = (List<Cookie>)obj;
                            }
                            if (cookies == null)
                                cookies = new ArrayList<>();
                            return cookies;
                        }
                    })
                    .build();
        }
        isInited = true;
    }

    private static long lastClickTime;

    /**
     * Debounce check with a 500 ms window. Example: last accepted click at 1000 ms and a call at
     * 1300 gives a gap of 300, so it returns true and lastClickTime stays at 1000. A call at 1600
     * gives a gap of 600, returns false and stores 1600. Rejected taps never move the window.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }


    /**
     * Writes the bitmap as a JPEG at quality 100 under the external dir's uploadtemp folder and
     * returns the bare time-based name. Saves in the same second share a name and path. An
     * IOException is only printed, and the name is still returned.
     */
    public  synchronized  static String saveBitmapFile(Bitmap bitmap){
        String tempname = sdf.format(new Date());
        File file=new File(SDKFilesUtils.getExternalDir(SdkInterfaceManager.getHostApplicationItf().getApplication())+"/"+QMCoreApi.parentFileName+"/uploadtemp/"+tempname+".jpg");
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempname;
    }
    //网络请求代码
    static OkHttpClient mOkHttpClient;
    static OkHttpClient mIceServerOkHttpClient;

    public static final int CONNECT_TIMEOUT = 10;
    public static final int READ_TIMEOUT = 60;
    public static final int WRITE_TIMEOUT = 60;

    public static final String FLAG_UPLOAD_BMP_FILE = "upload_bmp";

    public static final String FLAG_UPLOAD_ANY_FILE = "upload_any";

    /**
     * Saves the bitmap first, then uploads that file as multipart field file. The call returns at
     * once and the outcome reaches the handler later.
     */
    public  synchronized static void uploadFile(final Bitmap bitmap, final Handler handler, final String url){
        if(!isInited){
            SdkInterfaceManager.getHostApplicationItf().addlog("uploadFile isInited:"+isInited);
            return;
        }

        String tempname = saveBitmapFile(bitmap);
        // Must build exactly the path saveBitmapFile wrote to, because only the name comes back
        // from it.
        File file=new File(SDKFilesUtils.getExternalDir(SdkInterfaceManager.getHostApplicationItf().getApplication())+"/"+QMCoreApi.parentFileName+"/uploadtemp/"+tempname+".jpg");

        RequestBody fileBody = RequestBody.create(MediaType.
                parse("application/octet-stream"), file);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", tempname, fileBody)
                .build();
        Request request = new Request.Builder()
                .url(ipAddress + url)
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SdkInterfaceManager.getHostApplicationItf().addlog("uploadFile:"+(e == null ? "null" : e.getMessage()));
                // On a network failure obj is an empty string and what stays at Message's default
                // 0. This lets the handler tell it apart from an unreadable body (1000) and from
                // HTTP codes.
                Message message = new Message();
                message.obj = "";
                handler.sendMessage(message);
                return;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message message = new Message();
                Result result = null;
                try {
                    result = (Result) JsonUtils.jsonToBean(response.body().string(), Result.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                message.obj = result;
                // 应答读不出或不是 Result 时按连接错误回, 同 exeute
                message.what = result == null ? 1000 : response.code();
                handler.sendMessage(message);
            }
        });

    }

    /**
     * Downloads an image from the image server of the current user returned by get_me, so a user
     * must already be set. The handler receives a FileDeliver, or null on any failure.
     */
    public  synchronized static void getBitmapFromURL(final String url, final Handler handler,final BitmapFactory.Options options) {
        if(!isInited){
            SdkInterfaceManager.getHostApplicationItf().addlog("getBitmapFromURL isInited:"+isInited);
            return;
        }
        SdkInterfaceManager.getHostApplicationItf().addlog("http://"+SdkInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip()+url);
        Request request = new Request.Builder()
                .get()
                .url("http://"+SdkInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip()+url)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Message message = new Message();
                message.obj = null;
                handler.sendMessage(message);
                return;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The bitmap may be null, both for an empty body and when BitmapFactory cannot
                    // decode the bytes. A FileDeliver is still sent in either case.
                    Bitmap bmp = Bytes2Bitmap(response.body().bytes());
                    Message message = new Message();
                    FileDeliver fileDeliver = new FileDeliver();
                    // The request path travels with the bitmap so a handler serving several
                    // downloads can match each image to its request.
                    fileDeliver.setUrl(url);
                    fileDeliver.setFile(bmp);

                    message.obj = fileDeliver;
                    handler.sendMessage(message);
                }else {
                    // Only the non-success branch closes the response explicitly. The success
                    // branch consumes the body through bytes().
                    response.close();
                    Message message = new Message();
                    message.obj = null;
                    handler.sendMessage(message);
                    return;
                }
            }
        });
    }

    /**
     * Returns null for a zero-length array instead of asking BitmapFactory to decode nothing.
     */
    public static Bitmap Bytes2Bitmap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /**
     * Starts a new session by posting init_info to /app/init with the shared cookie list cleared,
     * so no old session cookie is sent. The handler is passed where exeute expects a
     * ResultHandler.
     */
    public static synchronized void initSession(String param,InitSessionBaseHandler handler) {
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("init_info", param)
                    .build();
            SdkInterfaceManager.getHostApplicationItf().getGlobalMap().remove("PREF_COOKIES");
            exeute(true,ipAddress + "/app/init", formBody, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Enqueues the request on the main client. It returns true once the request is queued and
     * false if init has not run or building the request throws, for example on a malformed URL. A
     * null body produces a GET, since that is OkHttp's default method, and a non-null body
     * produces a POST.
     */
    private static boolean exeute(final boolean isInitSession,final String visitUrl,final RequestBody requestBody, final ResultHandler resultHandler){
        try {
            Request request;
            if(requestBody == null){
                request = new Request.Builder()
                        .url(visitUrl)
                        .build();
            }else {
                request = new Request.Builder()
                        .url(visitUrl)
                        .post(requestBody)
                        .build();
            }
            Call call;
            SdkInterfaceManager.getHostApplicationItf().addlog("enter exeute:"+visitUrl);
            if(!isInited){
                SdkInterfaceManager.getHostApplicationItf().addlog("exeute isInited:"+isInited);
                return false;
            }
            call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("sub", "mOkHttpClient Fail" + e.getMessage());
                    // Transport failures reach the handler as code 1000 with a null Result.
                    sendMessage(1000, null, resultHandler);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String str = response.body().string();
                    String url = call.request().url().uri().toString();
                    Log.i("main", url);
                    Result r = (Result) JsonUtils.jsonToBean(str, Result.class);
                    if (r == null) {
                        SdkInterfaceManager.getHostApplicationItf().addlog("response result null:"+visitUrl);
                        sendMessage(1000, null, resultHandler);
                        return;
                    }
                    // For session init, the data field is AES-decrypted with App's key and iv
                    // before being parsed for the session id. Empty data skips decryption. If any
                    // step throws, the outer catch reports 1000.
                    if (isInitSession) {
                        String data = r.getData();
                        if (!TextUtils.isEmpty(data)) {
                            data = CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv());
                        }
                        InitSessionResult initSessionResult = (InitSessionResult) JsonUtils.jsonToBean(data, InitSessionResult.class);
                        App.getInst().setSessionid(initSessionResult.getSessionId());
                    } else if (resultHandler != null) {
                        // A successful login (retCode 1 on /app/login) decrypts the data the same
                        // way, then stores its session id and makes its first user the current
                        // one. That step needs a non-null handler.
                        if (isLoginUrl(visitUrl) && r.getRetCode()==1) {
                            try {
                                String data = r.getData();
                                if (!TextUtils.isEmpty(data)) {
                                    data = CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv());
                                }
                                LoginResult loginResult = (LoginResult) JsonUtils.jsonToBean(data, LoginResult.class);
                                App.getInst().setSessionid(loginResult.getSessionid());
                                SdkInterfaceManager.getHostApplicationItf().set_me(loginResult.getUser().get(0));
                            } catch (Exception e) {
                                // A failure while applying the login result is not reported as an
                                // error. It only records the time in
                                // ResultHandler.retryLoginEndTime, and the Result is still
                                // delivered below.
                                ResultHandler.retryLoginEndTime = System.currentTimeMillis();
                            }
                        }
                    }
                    // Any parsed Result is passed on with the real HTTP status, including non-2xx
                    // codes, so the handler must check what as well as the Result's own retCode.
                    sendMessage(response.code(), r, resultHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 应答读不出或会话数据解不开: 按连接错误回给调用方, 不让它一直等
                    sendMessage(1000, null, resultHandler);
                }
            }
        });
            } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        SdkInterfaceManager.getHostApplicationItf().addlog("exeute finish");
        return true;
    }

    /**
     * Does nothing for a null handler, so fire-and-forget calls are allowed. Otherwise what
     * carries the code and obj the Result.
     */
    private static void sendMessage(int responseCode,final Result r, final Handler handler){
        if(handler==null)
            return;
        Message message = new Message();
        message.obj = r;
        message.what = responseCode;
        handler.sendMessage(message);
    }

    private static boolean isLoginUrl(String url) {
        if (null == url) {
            return false;
        } else {
            if (url.equals("/app/login")) {
                return true;
            } else {
                if (!TextUtils.isEmpty(ipAddress) && url.startsWith(ipAddress)) {
                    if (url.substring(ipAddress.length()).equals("/app/login")) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * Returns false only when encryption fails, otherwise whatever the chosen executor returns.
     * Parameters go into a single form field named param, holding the AES block of either the
     * string itself or the JSON of the object.
     */
    public  static boolean doPost(String url, String param, Object paramObject, ResultHandler resultHandler)  {
        synchronized (postLock){
            String paramOriStr;
            RequestBody formBody = null;
            // The request gets a body only when both key and value are given. Otherwise formBody
            // stays null and the executor sends a GET.
            if(param!=null&&paramObject!=null) {
                try {
                    if(paramObject!=null&& paramObject instanceof  String)
                    {
                        paramOriStr = (String) paramObject;
                    }
                    else {
                        paramOriStr = JsonUtils.objectToJson(paramObject);//param json
                    }
                    // the plain parameter value may hold credentials, so only url and key are logged
                    Log.i("QMSDK","url:"+url+" key:"+param);
                    formBody = new FormBody.Builder()//formbody
                            .add(param, CipherUtil.makeAESBlock(paramOriStr, App.getInst().getKey(), App.getInst().getIv()))
                            .build();
                }catch (Exception e)
                {
                    e.printStackTrace();
                    // 参数没能加密: 不发不带参数的请求, 告诉调用方没发出
                    return false;
                }
            }

            // The handler is stamped with the key, URL, raw parameter object and send time before
            // the request is queued, so these are already set when any reply arrives.
            if(resultHandler!=null) {
                resultHandler.setKey(param);
                resultHandler.setUrl(url);
                resultHandler.setObj(paramObject);
                resultHandler.setVisitTime(System.currentTimeMillis());
            }

            if( url != null && url.startsWith("http://")){
                return exeute(false, url , formBody, resultHandler);
            }
            // Relative paths mentioning retrieveiceserver use the 5-second client. All other
            // relative paths fall through to exeute with the base address.
            if(url != null && url.contains("retrieveiceserver")){
                return exeuteIceServer(false,ipAddress + url, formBody, resultHandler);
            }

            return exeute(false,ipAddress + url, formBody, resultHandler);
        }

    }

    /**
     * Same request building, result parsing and session or login handling as exeute, but on the
     * short-timeout client. Its logs say exeute2 on entry and exeute finish on success. It is
     * reached only from doPost, always with isInitSession false.
     */
    private static boolean exeuteIceServer(final boolean isInitSession,final String visitUrl,final RequestBody requestBody, final ResultHandler resultHandler){
        try {
            Request request;
            if(requestBody == null){
                request = new Request.Builder()
                        .url(visitUrl)
                        .build();
            }else {
                request = new Request.Builder()
                        .url(visitUrl)
                        .post(requestBody)
                        .build();
            }
            Call call;
            SdkInterfaceManager.getHostApplicationItf().addlog("enter exeute2:"+visitUrl);
            if(!isInited){
                SdkInterfaceManager.getHostApplicationItf().addlog("exeute2 isInited:"+isInited);
                return false;
            }
            // Fails with false when init has not run, because the client field is still null then.
            call = mIceServerOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("sub", "mOkHttpClient Fail" + e.getMessage());
                    sendMessage(1000, null, resultHandler);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String str = response.body().string();
                        String url = call.request().url().uri().toString();
                        Log.i("main", url);
                        Result r = (Result) JsonUtils.jsonToBean(str, Result.class);
                        if (r == null) {
                            SdkInterfaceManager.getHostApplicationItf().addlog("response result null:"+visitUrl);
                            sendMessage(1000, null, resultHandler);
                            return;
                        }
                        if (isInitSession) {
                            String data = r.getData();
                            if (!TextUtils.isEmpty(data)) {
                                data = CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv());
                            }
                            InitSessionResult initSessionResult = (InitSessionResult) JsonUtils.jsonToBean(data, InitSessionResult.class);
                            App.getInst().setSessionid(initSessionResult.getSessionId());
                        } else if (resultHandler != null) {
                            if (isLoginUrl(visitUrl) && r.getRetCode()==1) {
                                try {
                                    String data = r.getData();
                                    if (!TextUtils.isEmpty(data)) {
                                        data = CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv());
                                    }
                                    LoginResult loginResult = (LoginResult) JsonUtils.jsonToBean(data, LoginResult.class);
                                    App.getInst().setSessionid(loginResult.getSessionid());
                                    SdkInterfaceManager.getHostApplicationItf().set_me(loginResult.getUser().get(0));
                                } catch (Exception e) {
                                    ResultHandler.retryLoginEndTime = System.currentTimeMillis();
                                }
                            }
                        }
                        sendMessage(response.code(), r, resultHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unreadable bodies and decryption or parsing errors all reach the handler
                        // as 1000 with a null Result, as in exeute.
                        sendMessage(1000, null, resultHandler);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        SdkInterfaceManager.getHostApplicationItf().addlog("exeute finish");
        return true;
    }

}
