/*
 * Handles connection-loss and incoming-message callbacks for one client id and ignores them when
 * that id no longer matches the current MqttUtil client. A lost connection marks the shared
 * connection DISCONNECTED. It then either hands off to the host's push channel or starts a
 * reconnect. An incoming message is decoded to text and passed to NotificationService.
 */
package com.jalnevo.qmsdk.mqtt;

import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.plugincommon.PluginCommon;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.notification.NotificationService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 处理消息到达事件
 */
public class MqttCallbackHandler implements MqttCallback {

	private String clientId;

	public MqttCallbackHandler(String clientId) {
		this.clientId = clientId;
		// Puts the client id in the host's global map under "mqttclientId" as soon as the handler
		// is built.
		HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("mqttclientId", this.clientId);
	}

	@Override
	public void connectionLost(Throwable throwable) {
		if(MqttUtil.getInst() == null || !clientId.equals(MqttUtil.getInst().getClientId())){
    		HostInterfaceManager.getHostApplicationItf().addlog("connectionLost clientId error!");
    		return;
    	}
		
        HostInterfaceManager.getHostApplicationItf().addlog("connectionLost");
        
        // When MqttUtil is not started, a loss changes nothing: the status stays as it was and no
        // reconnect starts.
        if(!MqttUtil.isStart()){
        	return;
        }
        
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
        
        // in background on phone mode, hand over to the host's push channel instead of reconnecting
        if(PluginCommon.start_mode.equals("yjh.phone")
        		&& HostInterfaceManager.getHostApplicationItf().isBackground()
				&& QMCoreApi.judgeFunction("bgcall")){
        	HostInterfaceManager.getHostApplicationItf().hostMethod("connectUpush",SdkPreferenceUtil.getInstance().getString("upush_server",""), null);
        	HostInterfaceManager.getHostApplicationItf().addlog("start connectUpush");
        }else{
        	// Any other case, such as foreground use, another start mode or the function being
        	// off, reconnects through MqttUtil.
        	MqttUtil.startReconnect(false);
        }
        
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		
		if(MqttUtil.getInst() == null || !clientId.equals(MqttUtil.getInst().getClientId())){
    		HostInterfaceManager.getHostApplicationItf().addlog("messageArrived clientId error! (stale client dropped)");
    		return;
    	}
		
		// The payload bytes are decoded with the platform's default charset.
		String mstring = new String(message.getPayload());

		NotificationService.instance().processMessage(mstring);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		// Called when a message has been delivered to the server.
	}
}
