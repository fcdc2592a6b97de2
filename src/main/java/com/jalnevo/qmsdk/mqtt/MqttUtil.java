package com.jalnevo.qmsdk.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.qmzn.common.Notification;
import com.qmzn.plugincommon.CommonDefine;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.util.FileUtils;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.DumpExceptionUtil;
import com.jalnevo.qmsdk.handler.ResultHandler;
import com.jalnevo.qmsdk.mqtt.Connection.ConnectionStatus;
import com.jalnevo.qmsdk.net.C2CMessageUtil;
import com.jalnevo.qmsdk.net.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;

public class MqttUtil {

    /**
     * Callback created once in startReconnect; a result is acted on only when the Integer saved on
     * the handler equals handlerId, so replies stamped with another id are logged and dropped.
     */
    static ResultHandler testconnectHandler;
    /**
     * Receives the broker ip/port reply from retrievemqttserver; each request increments
     * mqttHandlerId and stamps it on this handler first, so only the reply to the latest request
     * is used.
     */
    static ResultHandler mqttIPHandler;
    static int handlerId;
    /**
     * Non-null while a heartbeat probe is pending; startReconnect will not arm a second probe
     * until cancelCheck clears it under checklock.
     */
    private static Timer checkTimer;
    /**
     * Non-null while the one-second reconnect loop runs; isReconnect reports exactly this, and a
     * non-forced startReconnect returns early while it is set.
     */
    private static Timer reconnectTimer;
    /**
     * Attempt counter for the reconnect loop: values 1 and 2 reconnect directly, 3 to 8 re-fetch
     * the broker address, and going past 8 wraps back to 0.
     */
    private static int retrycount = 0;
    /**
     * Counts loop ticks spent waiting on an in-progress connect or address fetch; at 45 ticks
     * (about 45 s at one per second) the loop stops waiting and forces a new attempt.
     */
    private static int timerCount = 0;
    private static MqttUtil instance;
    /**
     * Set to MQTT_STARTED when getInstance creates the singleton and to MQTT_CLOSED by finish;
     * isStart and isClosed read it.
     */
    public static int mqtt_start;// 1 == closed ,2 == started

    public static int getRetrycount() {
        return retrycount;
    }

    public static void setRetrycount(int retrycount) {
        MqttUtil.retrycount = retrycount;
    }

    /**
     * Initialised from the active network when the singleton is created; the reconnect loop stops
     * itself whenever it equals NETWORK_STATUS_CLOSE.
     */
    public static int network_status = 0;
    public static final int NETWORK_STATUS_CLOSE = 0;
    public static final int NETWORK_STATUS_WIFI = 1;
    public static final int NETWORK_STATUS_OTHER = 2;

    // connection status
    private Connection.ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    private Context context = null;

    // connection
    private Connection connection = null;

    /**
     * Topics the caller wants, kept even while offline so resubscribe can send them all once
     * connected; finish clears it.
     */
    private Set<String> topicLst = new HashSet<String>();

    /**
     * True while a retrievemqttserver request is outstanding; the reconnect loop waits on it, and
     * both mqttIPHandler callbacks clear it.
     */
    private static boolean isRetrieveMqtt = false;

    /**
     * Guards connection, connectionStatus and topicLst; it must be reentrant because
     * createAndConnect calls isConnected and changeConnectionStatus, which lock again, while
     * already holding it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Reused for every connect; createAndConnect overwrites its socket factory, clean-session
     * flag, timeout and keep-alive each time.
     */
    MqttConnectOptions conOpt;

    public static final int MQTT_UNKNOW_STATUS = 0;
    public static final int MQTT_CLOSED = 1;
    public static final int MQTT_STARTED = 2;


    /**
     * Optional receiver for the status codes sent by changeConnectionStatus; when null, status
     * changes are not reported.
     */
    private Handler conHandler = null;

    /**
     * Replaced on every createAndConnect with the id passed in; getClientId turns a null into an
     * empty string so listeners never receive null.
     */
    private String clientId;

    /**
     * Zero-length arrays used only as monitors: startLock serialises the whole of startReconnect,
     * checklock guards checkTimer in cancelCheck.
     */
    private static final int[] startLock = new int[0];// 锁对象
    private static final int[] checklock = new int[0];// 锁对象

    /**
     * Wall-clock millis compared with System.currentTimeMillis in startReconnect; a value within
     * the last 5000 ms makes the heartbeat probe unnecessary.
     */
    private static long lastRevPacketTick = 0;

    /**
     * Stored statically and read once into a local in onPacketArrived, so it applies to whichever
     * instance is current.
     */
    public static void setPeerPacketListener(
            PeerPacketListener listener) {
        peerPacketListener = listener;
    }

    private static PeerPacketListener peerPacketListener = null;

    /**
     * Switched to true when copying the trust store from assets into the files dir fails; from
     * then on createAndConnect reads the store straight from assets.
     */
    private boolean sslUseAsset = false;

    /**
     * Only stores the context and fresh options; no connection is made until init is called.
     */
    public MqttUtil(Context cx) {
        this.context = cx;
        conOpt = new MqttConnectOptions();
    }

    public static boolean isReconnect() {
        return reconnectTimer != null;
    }

    public Handler getConHandler() {
        return conHandler;
    }

    public void setConHandler(Handler conHandler) {
        this.conHandler = conHandler;
    }

    public static long getLastRevPacketTick() {
        return lastRevPacketTick;
    }

    public static void setLastRevPacketTick(long tick) {
        MqttUtil.lastRevPacketTick = tick;
    }

    /**
     * Whole body runs under startLock. With useForce a running reconnect loop is cancelled and a
     * new one started; without it an existing loop makes this a no-op. A connected client gets a
     * heartbeat probe instead of a loop.
     */
    public static void startReconnect(boolean useForce) {
        synchronized(startLock){

            if(testconnectHandler==null){
                // Both handlers are built once on the application's main looper and then reused;
                // their saved ids decide which replies are current.
                testconnectHandler = new ResultHandler(App.getInst().getMainLooper()) {

                    @Override
                    public void processMessage(String data) {
                        if(((Integer)testconnectHandler.getSaveobj())!=handlerId){

                            HostInterfaceManager.getHostApplicationItf().addlog("saveid!=handlerId");
                            return ;
                        }
                        // A positive test result starts a fresh connect with a new random client
                        // id and counts it as one more retry.
                        instance.init(UUID.randomUUID().toString());
                        retrycount ++;

                    }

                    @Override
                    public void onError(int error) {
                        if(((Integer)testconnectHandler.getSaveobj())!=handlerId){
                            HostInterfaceManager.getHostApplicationItf().addlog("saveid!=handlerId");
                            return ;
                        }

                        HostInterfaceManager.getHostApplicationItf().addlog("testconnectHandler mqtt retry error!");
                        // Only a CONNECTING or CONNECTED status is dropped to DISCONNECTED, so the
                        // reconnect loop stops waiting on a connect that failed.
                        if (instance != null) {
                            if (instance.isConnecting()) {
                                instance.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                            }
                        }
                    }

                };
            }


            if (mqttIPHandler == null) {
                mqttIPHandler = new ResultHandler(App.getInst().getMainLooper()) {

                    @Override
                    public void processMessage(final String data) {
                        Log.e("sub", "mqtt data=" + data);
                        if (((Integer) mqttIPHandler.getSaveobj()) != mqttHandlerId) {

                            HostInterfaceManager.getHostApplicationItf().addlog("saveid!=handlerId");
                            return;
                        }



                        // Cleared before parsing so the reconnect loop can move on whether or not
                        // the reply is usable.
                        isRetrieveMqtt = false;
                        JSONObject dataObj = null;
                        try {
                            dataObj = new JSONObject(data);
                            // When the "static_msg" function is on and a fixed MASTERSERVER_IP is
                            // configured, that address overrides the one in the reply; the port
                            // always comes from the reply.
                            if((QMCoreApi.judgeFunction("static_msg"))&&(CommonDefine.MASTERSERVER_IP.length()>0)){
                                App.getInst().getUserMe().setMqtt_rsa_server_ip(CommonDefine.MASTERSERVER_IP);

                            }else{
                                App.getInst().getUserMe().setMqtt_rsa_server_ip(dataObj.get("ip").toString());
                            }
                            App.getInst().getUserMe().setMqtt_rsa_port(dataObj.getInt("port"));
                            // Connects right away with the new address and a new random client id
                            // instead of waiting for the next loop tick.
                            instance.init(UUID.randomUUID().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            HostInterfaceManager.getHostApplicationItf().addlog(
                                    "mqtt retry error! data=" + data);

                            judgementAndRetryLogin();

                            // A reply without ip or port, or with bad JSON, lands here; dropping a
                            // pending status to DISCONNECTED lets the loop try again.
                            if (instance != null) {
                                if (instance.isConnecting()) {
                                    instance.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                                }
                            }
                        }

                    }

                    @Override
                    public void onError(int error) {
                        if (((Integer) mqttIPHandler.getSaveobj()) != mqttHandlerId) {

                            HostInterfaceManager.getHostApplicationItf().addlog("saveid!=handlerId");
                            return;
                        }

                        // Failure also clears the flag so the reconnect loop is not left waiting
                        // on a request that ended.
                        isRetrieveMqtt = false;
                        HostInterfaceManager.getHostApplicationItf().addlog("mqtt retry error!");
                        if (instance != null) {
                            if (instance.isConnecting()) {
                                instance.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                            }
                        }
                    }

                };
            }

            HostInterfaceManager.getHostApplicationItf().addlog("enter rcon");
            // Without a user record there is no server address to build a URL from, so only the
            // address is requested; the flag is set only when doPost reports the request went out.
            if (App.getInst().getUserMe() == null) {
                Log.e("main", "startReconnect:App.getInst().getUserMe() == null");

                mqttHandlerId++;
                mqttIPHandler.setSaveobj(mqttHandlerId);
                if (Utilities.doPost("/app/user/retrievemqttserver", null, null,
                        mqttIPHandler)) {

                    isRetrieveMqtt = true;
                }
                return;
            }

            // Null until getInstance runs, and again after finish clears it.
            if (instance == null) {
                Log.e("main", "inst == null");
                return;
            }


            // Makes sure the user's own topic is in topicLst; subscribe ignores duplicates, so
            // repeated calls add it only once.
            MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).subscribe(App.getInst().getUserMe().getTopic_tome());

            if (useForce) {
                if (reconnectTimer != null)
                    cancelReconnect();
            } else {

                if (reconnectTimer != null) {
                    return;
                }


            }

            // A connected client is probed instead of reconnected: a self-addressed type 1014
            // notification is sent and the heartbeat flag is raised.
            if (instance.isConnected()
            ) {

                if (checkTimer != null) {
                    return;
                }

                // A packet received within the last 5000 ms already shows the link is alive, so no
                // probe is sent.
                if (System.currentTimeMillis() - lastRevPacketTick < 5 * 1000) {
                    return;
                }

                checkTimer = new Timer();
                Notification notification = new Notification();
                notification.setNotify_type(1014);
                C2CMessageUtil.sendmsgbytopic(
                        App.getInst().getUserMe().getTopic_tome(), notification);

                // If this flag is still set when the timer fires 10 s later, the probe counts as
                // failed.
                App.getInst().setHeartbeat(true);

                checkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Cleared first so the startReconnect below, or any later call, can arm a
                        // new probe.
                        cancelCheck();
                        if (App.getInst().isHeartbeat()) {
                            HostInterfaceManager.getHostApplicationItf()
                                    .addlog("mqtt heartbeat failed!");
                            if (instance == null) {
                                return;
                            }
                            instance.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                            // Runs on the timer thread; with the status now DISCONNECTED this call
                            // starts the reconnect loop.
                            MqttUtil.startReconnect(false);
                        }
                    }
                }, 10 * 1000);

                return;
            }

            HostInterfaceManager.getHostApplicationItf().addlog("reconnectTimer start");

            // First tick runs at once, then every 1000 ms on the Timer's own thread; the catch
            // below keeps a thrown exception from killing that thread and the loop with it.
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {


                @Override
                public void run() {

                    try {

                        Log.i("main", "enter reconnectTimer:" + network_status + ":"
                                + instance.isConnected() + ":" + instance.isConnecting() + ":"
                                + instance.isDisconnecting());

                        // With no network the loop ends itself; a later startReconnect call is
                        // needed to start it again.
                        if (MqttUtil.network_status == MqttUtil.NETWORK_STATUS_CLOSE) {
                            // no network

                            cancelReconnect();

                            return;
                        }

                        if (instance.isConnected()
                        ) {
                            // already connected
                            cancelReconnect();
                            return;
                        }

                        // Waits for an ongoing disconnect to finish before starting a new connect.
                        if (instance.isDisconnecting()) {
                            return;
                        }

                        if (App.getInst().getUserMe() == null) {
                            return;
                        }

                        // Example: after init the status is CONNECTING, so ticks 1 to 45 return
                        // here; on the 46th tick the count is 45, the block is skipped, the count
                        // resets to 0 and a new attempt is forced. When nothing is in progress,
                        // every tick attempts.
                        if (timerCount < 3 * 15) {
                            timerCount++;
                            if ((instance != null) && instance.isConnecting()) {
                                return;
                            }
                            if (isRetrieveMqtt) {
                                return;
                            }

                        }
                        timerCount = 0;
                        retrycount++;
                        // Trace: retrycount goes 1, 2 (direct init), 3 through 8 (address fetch),
                        // then 9 wraps to 0, which is below 3, so the cycle restarts with a direct
                        // init.
                        if (retrycount > 8) {
                            retrycount = 0;
                            HostInterfaceManager.getHostApplicationItf().addlog("retrycount > 8,restart!");
                        }

                        if ((retrycount < 3)) {

                            instance.init(UUID.randomUUID().toString());

                        } else {

                            // Incrementing the id before the request makes any reply to an earlier
                            // request fail the check in mqttIPHandler.
                            mqttHandlerId++;
                            mqttIPHandler.setSaveobj(mqttHandlerId);
                            Utilities.doPost("/app/user/retrievemqttserver", null, null,
                                    mqttIPHandler);
                            isRetrieveMqtt = true;
                        }
                    } catch (Exception e) {
                        HostInterfaceManager.getHostApplicationItf().addlog("reconnectTimer:" + e.getMessage());
                    }


                }
            }, 0, 1000);
        }
    }

    /**
     * Thread tag added to the PERF log lines so lock waits can be matched to threads.
     */
    private static String threadTag() {
        return "tid=" + Thread.currentThread().getId();
    }

    /**
     * Called on every status change and before each probe result is handled, so at most one probe
     * timer exists.
     */
    public static void cancelCheck() {
        synchronized(checklock) {
            if (checkTimer != null) {
                checkTimer.cancel();
                checkTimer = null;
            }
        }
    }

    private boolean isDisconnecting() {
        lock.lock();
        try {
            return connectionStatus == ConnectionStatus.DISCONNECTING;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Counts CONNECTED as well as CONNECTING, so the reconnect loop and error handlers treat both
     * as busy.
     */
    private boolean isConnecting() {
        lock.lock();
        try {
            return connectionStatus == ConnectionStatus.CONNECTED || connectionStatus == ConnectionStatus.CONNECTING;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Synchronised and null-safe, since a forced startReconnect and the timer's own tick may both
     * cancel it at once.
     */
    private static synchronized void cancelReconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

    }

    /**
     * Creates the singleton on first call only and records the network state once: no active or
     * unavailable network gives NETWORK_STATUS_CLOSE, Wi-Fi gives NETWORK_STATUS_WIFI, anything
     * else NETWORK_STATUS_OTHER. Later calls ignore cx.
     */
    public static MqttUtil getInstance(Context cx) {

        if (instance == null) {
            instance = new MqttUtil(cx);
            mqtt_start = MQTT_STARTED;
            ConnectivityManager cm = (ConnectivityManager) cx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if ((networkInfo == null) || (networkInfo.isAvailable() == false)) {
                MqttUtil.network_status = MqttUtil.NETWORK_STATUS_CLOSE;
            } else {

                MqttUtil.network_status = MqttUtil.NETWORK_STATUS_OTHER;
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    MqttUtil.network_status = MqttUtil.NETWORK_STATUS_WIFI;

                }
            }

        }
        return instance;
    }

    /**
     * Returns null before getInstance and after finish.
     */
    public static MqttUtil getInst() {

        return instance;
    }

    /**
     * Stops the reconnect loop, forgets topics, marks MQTT closed, disconnects and drops the
     * singleton so the next getInstance builds a fresh one. If disconnect throws, the error is
     * logged and instance stays set.
     */
    public void finish() {


        lock.lock();
        try {


            if (reconnectTimer != null) {
                cancelReconnect();
            }
            topicLst.clear();

            mqtt_start = MQTT_CLOSED;
            if (connection != null) {
                connection.getClient().disconnect();
                connection.changeConnectionStatus(ConnectionStatus.DISCONNECTED);

            }
            HostInterfaceManager.getHostApplicationItf().addlog("Mqtt finish!");

            instance = null;

        } catch (Exception E) {
            HostInterfaceManager.getHostApplicationItf().addlog("Mqtt finish error!");

        } finally {
            lock.unlock();
        }
    }

    /**
     * Acts on the current singleton rather than on this object; the connect itself is asynchronous
     * and reports through ActionListener.
     */
    public void init(String clientid) {
        instance.createAndConnect(clientid);
    }

    /**
     * Does nothing unless the Connection reports connected. Only the Connection object is marked
     * DISCONNECTING here; this class's connectionStatus and conHandler are left as they are until
     * the listener reports back.
     */
    public void disconnect() {

        lock.lock();
        try {
            if ((connection == null) || !connection.isConnected()) {
                return;
            }

            try {
                connection.getClient().disconnect(null,
                        new ActionListener(ActionListener.Action.DISCONNECT, getClientId()));
                connection.changeConnectionStatus(ConnectionStatus.DISCONNECTING);
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf().addlog("mdis fail:" + e.getMessage());

            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * The topic leaves topicLst even when offline, so resubscribe will not send it again; sub_type
     * is set before any check, including the early returns.
     */
    public void unsubscribe(String topic) {
        lock.lock();
        ActionListener.sub_type = ActionListener.SUB_TYPE_UNSUB;
        try {
            // A null topic also returns here, because the set never contains null.
            if (!topicLst.contains(topic) || topic == null || topic.isEmpty()) {
                return;
            }

            topicLst.remove(topic);
            if ((connection == null) || !connection.isConnected()) {
                return;
            }

            String[] t = new String[]{topic};
            try {
                connection.getClient().unsubscribe(t);
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf().addlog("msub fail:" + e.getMessage());
            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * The topic is recorded even when offline and is sent later by resubscribe; when online it is
     * subscribed at once at QoS 0. Time spent waiting for the lock is logged.
     */
    public void subscribe(String topic) {
        long waitStart = SystemClock.elapsedRealtime();
        lock.lock();
        HostInterfaceManager.getHostApplicationItf().addlog(
                "PERF MQTT subscribe lock wait=" + (SystemClock.elapsedRealtime() - waitStart) + "ms " + threadTag());
        try {
            // A topic already in the set returns early, so it is never subscribed twice here;
            // replaying after a reconnect is resubscribe's job.
            if (topicLst.contains(topic) || topic == null || topic.isEmpty())
                return;

            topicLst.add(topic);

            if ((connection == null) || !connection.isConnected())
                return;
            ActionListener.sub_type = ActionListener.SUB_TYPE_NORMAL;
            String[] t = new String[]{topic};
            int[] q = new int[]{0};
            try {
                connection.getClient().subscribe(t, q, context,
                        new ActionListener(ActionListener.Action.SUBSCRIBE, getClientId()));
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf().addlog("msub fail:" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends every recorded topic in one subscribe call, all at QoS 0; the arrays are sized from
     * the set, and the loop fills them in the set's iteration order.
     */
    public void resubscribe() {
        lock.lock();

        try {

            if ((connection == null) || !connection.isConnected())
                return;
            ActionListener.sub_type = ActionListener.SUB_TYPE_RESUB;
            String[] t = new String[topicLst.size()];
            int[] q = new int[topicLst.size()];
            int i = 0;
            for (String topic : topicLst) {
                t[i] = topic;
                q[i] = 0;
                i++;
            }
            try {
                connection.getClient().subscribe(t, q, context,
                        new ActionListener(ActionListener.Action.SUBSCRIBE, getClientId()));
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf().addlog("mresub fail:" + e.getMessage());
            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * When offline the message is not queued: a reconnect is started and the message is dropped.
     * When online it is sent at QoS 0, not retained. The reconnect starts after the lock is let
     * go, since startReconnect takes startLock before this lock.
     */
    public void publish(String topic, final String message) {

        boolean offline = false;
        lock.lock();
        try {
            if ((connection == null) || !connection.isConnected()) {
                offline = true;
                return;
            }

            Log.i("mqtt", "publishing " + message);
            try {
                connection.getClient().publish(topic, message.getBytes(), 0, false, context,
                        new ActionListener(ActionListener.Action.PUBLISH, getClientId()));
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf().addlog("mpub fail:" + e.getMessage());
            }
        } finally {
            lock.unlock();
            if (offline) {
                startReconnect(false);
            }
        }

    }

    public String getClientId() {
        if (clientId != null) {
            return clientId;
        } else {
            return "";
        }
    }

    /**
     * Runs under the lock. It returns early if already connected or if QMCoreApi.ctx is null.
     * Otherwise it drops any old client, builds the URL, marks CONNECTING, loads the trust store
     * and starts an asynchronous connect.
     */
    private void createAndConnect(String clientid) {
        long callStart = SystemClock.elapsedRealtime();

        HostInterfaceManager.getHostApplicationItf().addlog("PERF MQTT cc before lock " + threadTag());
        lock.lock();
        HostInterfaceManager.getHostApplicationItf().addlog(
                "PERF MQTT cc lock acquired wait=" + (SystemClock.elapsedRealtime() - callStart) + "ms");
        try {
            if (isConnected()) {
                return;
            }

            if (QMCoreApi.ctx == null) {
                HostInterfaceManager.getHostApplicationItf().addlog("QMCoreApi.ctx is null");
                return;
            }
            MqttAndroidClient c;
            String url;
            this.clientId = clientid;
            int port;
            try {
                // The previous client is disconnected before a new one replaces it, and a failure
                // there does not stop the new connect.
                if (connection != null) {
                    connection.getClient().disconnect();
                }
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf()
                        .addlog("c.getClient().disconnect():error:" + e.getMessage());
            }
            // Needs a non-null user record; if it is null, the outer catch logs the error and
            // marks DISCONNECTED.
            String serverip = App.getInst().getUserMe().getMqtt_rsa_server_ip();
            if((QMCoreApi.judgeFunction("static_msg"))&&(CommonDefine.MASTERSERVER_IP.length()>0)){
                serverip=CommonDefine.MASTERSERVER_IP;

            }
            port = App.getInst().getUserMe().getMqtt_rsa_port();
            url = "ssl://" + serverip + ":" + port;
            Log.d("main", "Doing an SSL Connect" + url);
            c = new MqttAndroidClient(context, url, clientid);

            // The Connection object is created once and afterwards re-initialised with the new
            // client, id, host and port.
            if (connection == null) {
                connection = new Connection(clientid, serverip, port, c, true);
            } else {
                connection.init(clientid, serverip, port, c, true);
            }

            long stepStart = SystemClock.elapsedRealtime();
            // Marked CONNECTING before the slow steps, so the reconnect loop waits instead of
            // starting a second connect.
            changeConnectionStatus(ConnectionStatus.CONNECTING);
            HostInterfaceManager.getHostApplicationItf().addlog(
                    "PERF MQTT cc changeStatus cost=" + (SystemClock.elapsedRealtime() - stepStart) + "ms");

            if (conOpt == null) {
                conOpt = new MqttConnectOptions();

            }
            InputStream keyStore = null;

            try {


                // The trust store is read from the files dir copy unless an earlier copy failure
                // switched to reading it from assets.
                if (sslUseAsset) {

                    keyStore = QMCoreApi.ctx.getAssets().open("nginx.crt.bks");
                } else {
                    File sslfile = new File(context.getFilesDir().getAbsolutePath()
                            + "/ssl/nginx.crt.bks");
                    if (!sslfile.exists()) {
                        Log.e("sub", "sslfile no exists");
                        throw new Exception("sslfile no exists");
                    }

                    keyStore = new FileInputStream(sslfile);
                }

                stepStart = SystemClock.elapsedRealtime();
                // Paho builds the SSL socket factory from the BKS stream and the given store
                // password.
                SSLSocketFactory socketFactory = c.getSSLSocketFactory(keyStore, "123456");
                conOpt.setSocketFactory(socketFactory);
                HostInterfaceManager.getHostApplicationItf().addlog(
                        "PERF MQTT cc getSSLSocketFactory cost=" + (SystemClock.elapsedRealtime() - stepStart) + "ms");
            } catch (Exception e) {

                // Any failure to read the store deletes the files-dir copy and copies it again
                // from assets. Status stays CONNECTING, so the reconnect loop waits up to 45 ticks
                // before the next attempt uses the new copy.
                HostInterfaceManager.getHostApplicationItf().addlog("mqtt ssl file error,recopy");

                DumpExceptionUtil.DumpToLog(e);

                try {
                    File sslfile = new File(context.getFilesDir().getAbsolutePath()
                            + "/ssl/nginx.crt.bks");
                    if (sslfile.exists()) {
                        sslfile.delete();
                    }
                    FileUtils.copyAssetFileToFiles(QMCoreApi.ctx, "nginx.crt.bks",
                            context.getFilesDir().getAbsolutePath() + "/ssl/nginx.crt.bks");
                } catch (IOException e1) {
                    HostInterfaceManager.getHostApplicationItf()
                            .addlog("mqtt ssl file copy error,use assert");
                    sslUseAsset = true;

                    DumpExceptionUtil.DumpToLog(e1);
                }
                // the connect is left to the next retry
                return;

            } finally {
                // The store has been read into the socket factory, or failed; its stream is done.
                if (keyStore != null) {
                    try {
                        keyStore.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // With a clean session the broker keeps no subscriptions between connects, so topics
            // must be sent again after each connect; topicLst holds them for resubscribe.
            conOpt.setCleanSession(true);
            // Connection timeout is 10 s and the keep-alive interval 60 s.
            conOpt.setConnectionTimeout(10);
            conOpt.setKeepAliveInterval(60);

            c.setCallback(new MqttCallbackHandler(clientid));

            //Set a listener to get the trace events. default=none;
            try {

                Log.e("sub", "client=" + clientid);
                c.setTraceCallback(new MqttTraceCallback());
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf()
                        .addlog("setTraceCallback error:" + e.getMessage());
            }
            try {
                stepStart = SystemClock.elapsedRealtime();
                // connect returns at once; success or failure arrives at the CONNECT
                // ActionListener. Only an MqttException thrown synchronously is turned into
                // DISCONNECTED here.
                c.connect(conOpt, null, new ActionListener(ActionListener.Action.CONNECT, clientid));
                HostInterfaceManager.getHostApplicationItf().addlog(
                        "PERF MQTT cc client.connect cost=" + (SystemClock.elapsedRealtime() - stepStart) + "ms");
            } catch (MqttException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("client.connect error:" + e.getMessage());
                changeConnectionStatus(ConnectionStatus.DISCONNECTED);
            }

        } catch (Exception e) {
            HostInterfaceManager.getHostApplicationItf().addlog("mcon fail:" + e.getMessage());
            changeConnectionStatus(ConnectionStatus.DISCONNECTED);
        } finally {
            HostInterfaceManager.getHostApplicationItf().addlog(
                    "PERF MQTT cc unlock, held=" + (SystemClock.elapsedRealtime() - callStart) + "ms");
            lock.unlock();
        }
    }

    public void disablePahoLogging() {
        //do nothing

    }

    public void enablePahoLogging() {

    }

    /**
     * True only for CONNECTED; isConnecting also counts CONNECTING.
     */
    public boolean isConnected() {
        lock.lock();
        try {
            return connectionStatus == ConnectionStatus.CONNECTED;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Updates the status without cancelling a heartbeat probe and without notifying conHandler,
     * unlike changeConnectionStatus.
     */
    public void setConnectionStatusSilently(ConnectionStatus status) {
        lock.lock();
        try {
            if (connection != null) {
                connection.setStatusSilently(status);
            }
            connectionStatus = status;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Any arriving packet counts as proof of connection, so a non-CONNECTED status is silently set
     * to CONNECTED. The peer listener is called only for positive ids, and its exceptions, like
     * logging failures, are swallowed so packet handling continues.
     */
    public void onPacketArrived(long peerSdkId, int packetType) {
        if (!isConnected()) {
            setConnectionStatusSilently(ConnectionStatus.CONNECTED);
            try {
                HostInterfaceManager.getHostApplicationItf().addlog("c:CONNECTED by packet");
            } catch (Throwable ignored) {
            }
        }
        // Read once into a local, so the null check and the call use the same listener even if it
        // is replaced meanwhile.
        PeerPacketListener l = peerPacketListener;
        if (l != null && peerSdkId > 0) {
            try {
                l.onPeerPacket(peerSdkId, packetType);
            } catch (Throwable tt) {
                try {
                    HostInterfaceManager.getHostApplicationItf().addlog("peer listener error:" + tt);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public boolean isAlive() {
        return isConnected();
    }

    /**
     * MQTT_UNKNOW_STATUS (0) counts as neither started nor closed.
     */
    public static boolean isStart() {
        return mqtt_start == MQTT_STARTED;
    }

    public static boolean isClosed() {
        return mqtt_start == MQTT_CLOSED;
    }

    /**
     * Each time the connection status changes, the status can be fetched here.
     *
     * @param status the status changed
     */
    public void changeConnectionStatus(ConnectionStatus status) {
        // Every change cancels a pending heartbeat probe. conHandler receives CONNECTING=1,
        // CONNECTED=2, DISCONNECTING=3, DISCONNECTED=4, ERROR=5, NONE=6, and sendEmptyMessage runs
        // on the thread of that Handler's looper.
        lock.lock();
        try {
            if (connection != null) connection.changeConnectionStatus(status);
            cancelCheck();

            connectionStatus = status;
            if (conHandler != null) {
                switch (status) {
                    case CONNECTING:
                        conHandler.sendEmptyMessage(1);
                        break;
                    case CONNECTED:
                        conHandler.sendEmptyMessage(2);
                        break;
                    case DISCONNECTING:
                        conHandler.sendEmptyMessage(3);
                        break;
                    case DISCONNECTED:
                        conHandler.sendEmptyMessage(4);
                        break;
                    case ERROR:
                        conHandler.sendEmptyMessage(5);
                        break;
                    case NONE:
                        conHandler.sendEmptyMessage(6);
                        break;
                    default:
                        break;
                }
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from onPacketArrived for every packet whose peer id is positive; exceptions it throws
     * are logged and swallowed.
     */
    public interface PeerPacketListener {
        void onPeerPacket(long peerSdkId, int packetType);
    }

    /**
     * Incremented before each retrievemqttserver request and compared in mqttIPHandler to drop
     * replies to earlier requests.
     */
    static int mqttHandlerId;
    static boolean logging;

}
