/*
 * Listeners of the chat side: sendMsgListener follows one send through ConversationMethod (upload,
 * push, done or failed); getMsgListener receives the raw JSON of every 1024 notification ("new
 * message") that NotificationService sees.
 */
package com.jalnevo.qmsdk.listener;

import com.qmzn.common.bean.MsgInfo;

public interface Conversation {

    interface sendMsgListener {
        void uploadStart();

        void uploadComplete(MsgInfo msg);

        void uploadFailure(int errorCode);
    }

    interface getMsgListener {
        void getMessage(String msgString);

        void getMessageError(int errorCode);
    }
}
