/*
 * Turns SDK message callbacks into YjhCore events. getMessage first emits a c2c.any event for each
 * sender found in the text, then emits the raw text as a message event; getMessageError emits the
 * same message event carrying only the error code.
 */
package com.jalnevo.plugin;

import android.util.Log;

import com.jalnevo.qmsdk.listener.Conversation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of the SDK's C2C {@link Conversation.getMsgListener}: forwards the raw message as a
 * "message" event and emits "c2c.any" for every sender found in it.
 */
public class MsgListenerImpl implements Conversation.getMsgListener {

    @Override
    public void getMessage(String msgString) {
        Log.i("Yjh", "getMessage len=" + (msgString == null ? 0 : msgString.length()));
        // Runs before the raw event, so sender events are emitted first; parse failures inside it
        // are swallowed and never stop the raw event.
        notifyC2C(msgString);
        JSONObject p = YjhCore.payload("raw", msgString);
        YjhCore.get().emit(YjhCore.EV_MESSAGE, p);
    }

    @Override
    public void getMessageError(int errorCode) {
        Log.w("Yjh", "getMessageError code=" + errorCode);
        JSONObject p = YjhCore.payload("code", errorCode);
        YjhCore.get().emit(YjhCore.EV_MESSAGE, p);
    }

    private void notifyC2C(String msgString) {
        if (msgString == null || msgString.length() == 0) return;
        try {
            String trimmed = msgString.trim();
            // A single object is wrapped into an array, so "{...}" and "[{...},{...}]" are handled
            // alike; sender_uid takes precedence over senderUid and JSON null values are skipped.
            JSONArray arr = new JSONArray(trimmed.startsWith("[") ? trimmed : ("[" + trimmed + "]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Object sender = o.opt("sender_uid");
                if (sender == null) sender = o.opt("senderUid");
                if (sender != null && sender != JSONObject.NULL) {
                    YjhCore.get().emit(YjhCore.EV_C2C_ANY, YjhCore.payload("senderUid", String.valueOf(sender)));
                }
            }
        } catch (Throwable ignore) {
            // C2C refresh is best-effort.
        }
    }
}
