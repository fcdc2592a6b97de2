/*
 * Sends chat messages of four kinds from the current user to one receiver through the host's
 * network interface. Photo, voice and file sends upload their payload first. Their upload callback
 * fills a message with the returned URL and pushes it to /app/user/pushmsg, while text skips the
 * upload. When the push succeeds, each path sends a type-1024 notification by topic token and
 * hands the message to the listener. Each send fills its own MsgInfo, so a send that starts while
 * another awaits its reply leaves the earlier one's content, type and receiver as they were.
 */
package com.jalnevo.qmsdk.conversation;

import android.graphics.Bitmap;

import com.qmzn.common.Notification;
import com.qmzn.common.bean.MsgInfo;
import com.qmzn.common.bean.VoiceInfo;
import com.qmzn.common.c2s.UploadFileResult;
import com.qmzn.common.plugincommon.ResultCallback;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.entity.FileURLBean;
import com.jalnevo.qmsdk.listener.Conversation;
import com.jalnevo.qmsdk.plugin.SdkInterfaceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationMethod {

    /**
     * Hold the last parsed upload reply and voice info, and each voice or file upload overwrites
     * them.
     */
    private static FileURLBean fileURLBean;
    private static VoiceInfo voiceInfo;

    /**
     * uploadStart fires before the bitmap upload to /app/user/uploadportrait begins.
     * uploadComplete or uploadFailure fires later from a callback.
     */
    public static void sendPhoto(long uid,String token,final Bitmap bitmap, final Conversation.sendMsgListener listener){
        final MsgInfo msg = new MsgInfo();
        // Runs only after the push succeeds. It notifies the peer by token before reporting
        // completion.
        ResultCallback send_pic_msg = new ResultCallback() {
            @Override
            public void processMessage(String resultMsg) {
                Notification notification = new Notification();
                notification.setNotify_type(1024);
                SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token,notification);
                SdkInterfaceManager.getHostApplicationItf().addlog("send photo suc");
                listener.uploadComplete(msg);
            }

            @Override
            public void onError(int errorCode) {
                SdkInterfaceManager.getHostApplicationItf().addlog("send photo fail");
                // A failed push reports the server's errorCode, unlike a failed upload.
                listener.uploadFailure(errorCode);
            }
        };
        ResultCallback uploadCallback = new ResultCallback() {
            @Override
            public void processMessage(String resultMsg) {
                // The upload reply is parsed as JSON for its URL, which becomes the message
                // content. Type 3 is also the type sendFile uses.
                UploadFileResult result = (UploadFileResult) JsonUtils.jsonToBean(resultMsg, UploadFileResult.class);
                msg.setMsg_content(result.getUrl());
                msg.setMsg_type(3);
                // The timestamp is the device's local time as text, built with a new formatter on
                // each call.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                msg.setTime(sdf.format(new Date()));
                msg.setSender_uid(SdkInterfaceManager.getHostApplicationItf().get_me().getId());
                // A failure to set the receiver is only printed, and the push still goes out.
                try {
                    msg.setReceiver_uid(uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SdkInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg", "pushinfo", msg, send_pic_msg);
            }

            @Override
            public void onError(int errorCode) {
                SdkInterfaceManager.getHostApplicationItf().addlog("send photo fail");
                // A failed upload always reports 33 and drops the server's errorCode.
                listener.uploadFailure(33);
            }
        };
        listener.uploadStart();
        SdkInterfaceManager.getHostNetItf().c2s_uploadFile(bitmap,uploadCallback,"/app/user/uploadportrait");
        SdkInterfaceManager.getHostApplicationItf().addlog("send photo");
    }


    /**
     * time is copied into the voice info as given, with no unit conversion.
     */
    public static void sendVoice(long uid,String token,final File file,final int time, final Conversation.sendMsgListener listener){
        final MsgInfo msg = new MsgInfo();
        ResultCallback send_voice = new ResultCallback() {
            @Override
            public void processMessage(String resultMsg) {
                Notification notification = new Notification();
                notification.setNotify_type(1024);
                SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token,notification);
                listener.uploadComplete(msg);
                SdkInterfaceManager.getHostApplicationItf().addlog("send voice suc");
            }

            @Override
            public void onError(int errorCode) {
                listener.uploadFailure(errorCode);
                SdkInterfaceManager.getHostApplicationItf().addlog("send voice fail");
            }
        };

        ResultCallback uploadCallback = new ResultCallback() {
            @Override
            public void processMessage(String resultMsg) {
                fileURLBean = (FileURLBean) JsonUtils.jsonToBean(resultMsg, FileURLBean.class);
                voiceInfo = new VoiceInfo();
                voiceInfo.setPath(fileURLBean.getUrl());
                voiceInfo.setTime(time);
                // Voice content is the VoiceInfo serialized to JSON, holding the uploaded path and
                // time rather than a bare URL, and it uses type 2.
                msg.setMsg_content(JsonUtils.objectToJson(voiceInfo));
                msg.setMsg_type(2);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                msg.setTime(sdf.format(new Date()));
                msg.setSender_uid(SdkInterfaceManager.getHostApplicationItf().get_me().getId());
                try {
                    msg.setReceiver_uid(uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SdkInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg", "pushinfo", msg, send_voice);
            }

            @Override
            public void onError(int errorCode) {
                SdkInterfaceManager.getHostApplicationItf().addlog("send voice fail");
                listener.uploadFailure(33);
            }
        };
        listener.uploadStart();
        // Uses the upload overload without a server path, unlike sendPhoto.
        SdkInterfaceManager.getHostNetItf().c2s_uploadFile(file,uploadCallback);
        SdkInterfaceManager.getHostApplicationItf().addlog("send voice");
    }


    /**
     * Same flow as sendVoice, but the content is only the uploaded URL and the type is 3.
     */
    public static void sendFile(long uid,String token,final File file, final Conversation.sendMsgListener listener){
        final MsgInfo msg = new MsgInfo();
        ResultCallback send_file = new ResultCallback() {
            @Override
            public void processMessage(String resultMsg) {
                Notification notification = new Notification();
                notification.setNotify_type(1024);
                SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token,notification);
                listener.uploadComplete(msg);
                SdkInterfaceManager.getHostApplicationItf().addlog("send file suc");
            }

            @Override
            public void onError(int errorCode) {
                listener.uploadFailure(errorCode);
                SdkInterfaceManager.getHostApplicationItf().addlog("send file fail");
            }
        };
        ResultCallback uploadCallback = new ResultCallback() {
            @Override
            public void processMessage(String resultMsg) {
                fileURLBean = (FileURLBean) JsonUtils.jsonToBean(resultMsg, FileURLBean.class);
                msg.setMsg_content(fileURLBean.getUrl());
                msg.setMsg_type(3);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                msg.setTime(sdf.format(new Date()));
                msg.setSender_uid(SdkInterfaceManager.getHostApplicationItf().get_me().getId());
                try {
                    msg.setReceiver_uid(uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SdkInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg", "pushinfo", msg, send_file);
            }

            @Override
            public void onError(int errorCode) {
                SdkInterfaceManager.getHostApplicationItf().addlog("send file fail");
                listener.uploadFailure(33);
            }
        };
        listener.uploadStart();
        SdkInterfaceManager.getHostNetItf().c2s_uploadFile(file,uploadCallback);
        SdkInterfaceManager.getHostApplicationItf().addlog("send file");
    }


    /**
     * Text goes straight to the push with no upload, so uploadStart is never called. msg is filled
     * synchronously before the request is made.
     */
    public static void sendText(long uid, String token, String content, final Conversation.sendMsgListener uploadListener){
        final MsgInfo msg = new MsgInfo();
        msg.setMsg_content(content);
        msg.setMsg_type(1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        msg.setTime(sdf.format(new Date()));
        msg.setSender_uid(SdkInterfaceManager.getHostApplicationItf().get_me().getId());
        try {
            msg.setReceiver_uid(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On success it runs the same notify-then-complete sequence as the upload paths. On
        // failure it forwards the server's errorCode.
        ResultCallback send_txt = new ResultCallback() {
            @Override
            public void processMessage(String resultMsg) {
                SdkInterfaceManager.getHostApplicationItf().addlog("send txt suc");
                //发送单点通知
                Notification notification = new Notification();
                notification.setNotify_type(1024);
                SdkInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token,notification);
                uploadListener.uploadComplete(msg);
            }

            @Override
            public void onError(int errorCode) {
                SdkInterfaceManager.getHostApplicationItf().addlog("send txt fail");
                uploadListener.uploadFailure(errorCode);
            }
        };
        SdkInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg", "pushinfo", msg,send_txt);
    }

}
