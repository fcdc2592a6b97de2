/*
 * Routes the asynchronous result of an MQTT client operation to a handler for that action. Each
 * instance is built for one Action and one client id, and onSuccess drops callbacks whose id no
 * longer matches the current MqttUtil client before it dispatches. A successful connect marks the
 * shared connection CONNECTED and resubscribes. A failed connect or subscribe marks it
 * DISCONNECTED and calls MqttUtil.startReconnect. The static sub_type flag is shared by every
 * instance and decides whether a successful subscribe runs the resubscribe follow-up.
 */
package com.jalnevo.qmsdk.mqtt;

import android.util.Log;

import com.qmzn.common.Notification;
import com.qmzn.common.c2c.ReportLogNotification;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.ToastPopupwindow;
import com.jalnevo.qmsdk.net.C2CMessageUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * 监听Action操作事件
 */
class ActionListener implements IMqttActionListener {
    /**
     * Client对象动作列表
     */
    enum Action {

    	/**
    	 * 连接动作
    	 */
    	CONNECT,
    	/**
    	 * 断开连接动作
    	 */
    	DISCONNECT,
    	/**
    	 * 订阅动作
    	 */
    	SUBSCRIBE,
    	/**
    	 * 发布动作
    	 */
    	PUBLISH

    }


    /**
     * 当前需要执行的操作
     */
    private Action action;

    /**
     * Id of the client this listener was made for; onSuccess compares it with the current client
     * id, so a late result from a replaced client is ignored.
     */
    private String clientId;
    
    public static int SUB_TYPE_NORMAL = 1;
    public static int SUB_TYPE_RESUB = 2;
    public static int SUB_TYPE_UNSUB = 3;
    /**
     * Static and mutable, so one value is shared by every listener at once; only SUB_TYPE_RESUB
     * changes what a successful subscribe does.
     */
    public static int sub_type = SUB_TYPE_NORMAL;
    

    public ActionListener(Action action,String clientId) {
        this.action = action;
        this.clientId = clientId;
    }


    @Override
    public void onSuccess (IMqttToken asyncActionToken) {

    	// ignore callbacks from a client that is no longer the current one
    	if(MqttUtil.getInst() == null || !clientId.equals(MqttUtil.getInst().getClientId())){
    		HostInterfaceManager.getHostApplicationItf().addlog("onSuccess clientId error!");
    		return;
    	}
    	
        switch (action) {

            case CONNECT:
                connect();
                break;
            case DISCONNECT:
                disconnect();
                break;
            case SUBSCRIBE:
                subscribe();
                break;
            case PUBLISH:
                publish();
                break;
        }
    }

    private void publish() {
        Log.i("mqtt", "publish success!");

    }

    /**
     * Every success is logged; only when sub_type is SUB_TYPE_RESUB does it log, show toast 0,
     * force a status refresh, send notification type 1024 to the user's own topic and report
     * "resub!" on the performance log topic.
     */
    private void subscribe() {
        Log.i("mqtt", "subscribe success!");
        if(sub_type == SUB_TYPE_RESUB){
        	HostInterfaceManager.getHostApplicationItf().addlog("resub ok!");
        	ToastPopupwindow.getInstance().notify(0);
        	App.getInst().refreshMystatusforce();
        	Notification n = new Notification();
        	n.setNotify_type(1024);
        	C2CMessageUtil.sendmsgbytopic(App.getInst().getUserMe().getTopic_tome(), n);
        	ReportLogNotification rn = new ReportLogNotification();
        	rn.setError("resub!");
        	C2CMessageUtil.sendmsgbytopic("performance_log_topic_yjh", rn);
        }
    }

    private void disconnect() {
        Log.i("mqtt", "disconnected!");

        if(!MqttUtil.isStart()){
        	return;
        }

    }

    /**
     * Order matters: the status becomes CONNECTED first, which through changeConnectionStatus
     * resets the retry count, and only then are topics resubscribed; after that the host's
     * "closeUpush" method is called and a "connected!" report is sent.
     */
    private void connect() {
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).resubscribe();
        ReportLogNotification rn = new ReportLogNotification();
    	rn.setError("connected!");
    	HostInterfaceManager.getHostApplicationItf().hostMethod("closeUpush", "", null);
    	C2CMessageUtil.sendmsgbytopic("performance_log_topic_yjh", rn);
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

        switch (action) {
            case CONNECT:
                connect(exception);
                break;
            case DISCONNECT:
                disconnect(exception);
                break;
            case SUBSCRIBE:
                subscribe(exception);
                break;
            case PUBLISH:
                publish(exception);
                break;
        }

    }

    private void publish(Throwable exception) {
        Log.e("mqtt", "publish failed!");
        HostInterfaceManager.getHostApplicationItf().addlog("pub fail:"+(exception == null ? "null":exception.getMessage()));
        // A publish failure that carries an exception is only logged; a failure with a null
        // exception is treated as a lost connection, so the status drops to DISCONNECTED and a
        // reconnect starts.
        if(exception == null){
        	MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            MqttUtil.startReconnect(false);
        }
    }

    /**
     * Unlike publish, any subscribe failure, with or without an exception, marks the connection
     * DISCONNECTED and starts a reconnect.
     */
    private void subscribe(Throwable exception) {
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
    	HostInterfaceManager.getHostApplicationItf().addlog("sub fail:"+(exception == null ? "null":exception.getMessage()));
        MqttUtil.startReconnect(false);
    }

    /**
     * A failed disconnect is only logged; the stored status is left as it was.
     */
    private void disconnect(Throwable exception) {
        HostInterfaceManager.getHostApplicationItf().addlog("dis fail:"+(exception == null ? "null":exception.getMessage()));
    }

    /**
     * The status is set to DISCONNECTED before startReconnect is called; the failure is logged
     * afterwards, with "null" when no exception was given.
     */
    private void connect(Throwable exception) {
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
        MqttUtil.startReconnect(false);
        
        HostInterfaceManager.getHostApplicationItf().addlog("con fail:"+(exception == null ? "null":exception.getMessage()));
        
        if(exception != null)
        	exception.printStackTrace();

    }

}
