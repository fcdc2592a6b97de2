/*
 * Paho trace sink: logs whatever the Android MQTT client hands it (only when tracing is enabled on
 * the client).
 */
package com.jalnevo.qmsdk.mqtt;

import android.util.Log;

import org.eclipse.paho.android.service.MqttTraceHandler;

public class MqttTraceCallback implements MqttTraceHandler {

    private static final String TAG = "MqttTrace";

    @Override
    public void traceDebug(String source, String message) {
        Log.d(TAG, source + ": " + message);
    }

    @Override
    public void traceError(String source, String message) {
        Log.e(TAG, source + ": " + message);
    }

    @Override
    public void traceException(String source, String message, Exception e) {
        Log.e(TAG, source + ": " + message, e);
    }
}
