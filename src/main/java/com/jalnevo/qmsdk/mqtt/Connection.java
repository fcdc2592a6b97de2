/*
 * Holds the state of one MQTT connection: client id, host, port, SSL flag, client, connect options
 * and a ConnectionStatus. changeConnectionStatus is the main entry point. Besides storing the
 * status, it logs it and, once MqttUtil is started and a current user exists, copies it into the
 * user's online value: 2 when connected, 1 otherwise. Going online also resets the retry count,
 * and going offline shows a toast and triggers a refresh. setStatusSilently stores a status
 * without these side effects, and init reuses one instance for a new client.
 */
package com.jalnevo.qmsdk.mqtt;

import android.content.Context;

import com.qmzn.plugincommon.HostInterfaceManager;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.ToastPopupwindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * 保存连接的状态
 */
public class Connection {
	/**
	 * 连接状态列表
	 */
	public enum ConnectionStatus {

		/**
		 * 正在连接
		 */
		CONNECTING,

		/**
		 * 已经连接
		 */
		CONNECTED,

		/**
		 * 正在断开连接
		 */
		DISCONNECTING,

		/**
		 * 已经断开连接
		 */
		DISCONNECTED,

		/**
		 * 失败
		 */
		ERROR,
		/**
		 * 无
		 */
		NONE
	}

	/**
	 * 客户端ID
	 */
	private String clientId = null;
	
	/**
	 * 主机名
	 */
	private String host = null;
	
	/**
	 * 端口
	 */
	private int port = 0;

	/**
	 * 连接状态
	 */
	private ConnectionStatus status = ConnectionStatus.NONE;
	
	/**
	 * 是否使用SSL连接
	 */
	private boolean sslConnection;

	private Context context;
	private MqttConnectOptions conOpt;
	private MqttAndroidClient client = null;

	/**
	 * registerChangeListener appends to this list, so a listener added twice is kept twice, and
	 * removeChangeListener drops only its first occurrence.
	 */
	private ArrayList<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

	/**
	 * Connection的构造器
	 * 
	 * @param clientId
	 *            客户端ID
	 * @param host
	 *            主机名
	 * @param port
	 *            端口号
	 * @param client
	 *            连接
	 * @param sslConnection
	 *            是否使用SSL连接
	 */
	public Connection(String clientId, String host, int port,
			MqttAndroidClient client, boolean sslConnection) {
		this.clientId = clientId;
		this.host = host;
		this.port = port;
		this.context = null;
		this.client = client;
		this.sslConnection = sslConnection;
	}

	public ConnectionStatus getStatus() {
		return status;
	}
	
	public boolean isDisconnecting(){
		return status == ConnectionStatus.DISCONNECTING;
	}
	
	/**
	 * Resets the object for a new client: the status goes back to NONE, the options are cleared
	 * and the listener list is replaced, so earlier listeners are dropped.
	 */
	public void init(String clientId, String host, int port,
			MqttAndroidClient client, boolean sslConnection){
		
		this.clientId = clientId;
		this.host = host;
		this.port = port;
		this.context = null;
		this.client = client;
		this.sslConnection = sslConnection;
		
		this.status = ConnectionStatus.NONE;
		this.conOpt = null;
		listeners = new ArrayList<PropertyChangeListener>();
	}

	/**
	 * 是否连接
	 * @return true代表连接了
	 */
	public boolean isConnected(){
		return status == ConnectionStatus.CONNECTED ? true : false;
	}
	
	/**
	 * Stores the status with no log, user update or toast, unlike changeConnectionStatus.
	 */
	public void setStatusSilently(ConnectionStatus status){
		this.status = status;
	}
	/**
	 * 更新连接状态
	 * 
	 * @param status
	 *            连接状态
	 */
	public void changeConnectionStatus(ConnectionStatus status) {
		// The status is stored and logged before the early returns, so it is recorded even when
		// MqttUtil is not started or no user is set.
		this.status = status;
		
		HostInterfaceManager.getHostApplicationItf().addlog("c:"+this.status);
        
        if(!MqttUtil.isStart()){
        	return;
        }
        
        if(App.getInst().getUserMe() == null){
        	return;
        }
        // Connected sets the user's online value to 2 and resets the reconnect retry count to 0.
        if(isConnected()){
        	App.getInst().getUserMe().setUser_online(2);
        	MqttUtil.setRetrycount(0);
        }else{
        	// The previous value is read before 1 overwrites it, so the refresh runs only on a
        	// change from 2 to 1; a repeated DISCONNECTED, with the value already 1, still shows
        	// the toast but submits no refresh.
        	int last_user_online = App.getInst().getUserMe().getUser_online();
        	App.getInst().getUserMe().setUser_online(1);
        	ToastPopupwindow.getInstance().notify(1);
			// refresh own status only when going from online to offline
			if(last_user_online == 2){
				App.getInst().submitTask(new Runnable() {
					
					@Override
					public void run() {
						App.getInst().refreshMystatus();
					}
				});
			}
        }
	}

	/**
	 * Builds the id, a newline and a space, the status name, a space and the host, e.g. "abc\n
	 * CONNECTED example".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(clientId);
		sb.append("\n ");
		switch (status) {
		case CONNECTED:
			sb.append("CONNECTED");
			break;
		case DISCONNECTED:
			sb.append("DISCONNECTED");
			break;
		case NONE:
			sb.append("NONE");
			break;
		case CONNECTING:
			sb.append("CONNECTING");
			break;
		case DISCONNECTING:
			sb.append("DISCONNECTING");
			break;
		case ERROR:
			sb.append("ERROR");
			break;
		}
		sb.append(" ").append(host);
		return sb.toString();
	}

	/**
	 * Two connections are equal when their client ids are equal; host, port and status are not
	 * compared.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Connection))
			return false;
		Connection c = (Connection) o;
		return clientId.equals(c.clientId);
	}

	public String getId() {
		return clientId;
	}

	public String getHostName() {
		return host;
	}

	public boolean isConnectedOrConnecting() {
		return status == ConnectionStatus.CONNECTED
				|| status == ConnectionStatus.CONNECTING;
	}

	public boolean noError() {
		return status != ConnectionStatus.ERROR;
	}

	public MqttAndroidClient getClient() {
		return client;
	}

	public void addConnectionOptions(MqttConnectOptions opts) {
		conOpt = opts;
	}

	public MqttConnectOptions getConnectionOptions() {
		return conOpt;
	}

	public void registerChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		if (listener != null)
			listeners.remove(listener);
	}

	private void notifyListeners(PropertyChangeEvent event) {
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(event);
		}
	}

	public int getPort() {
		return port;
	}

	/**
	 * Returns the SSL flag as an int: 1 for SSL, 0 otherwise.
	 */
	public int  isSSL() {
		return sslConnection ? 1 : 0;
	}


}
