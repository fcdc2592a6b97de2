/*
 * Sets up a session with the server and, once the server answers with success, hands control to
 * the subclass's afterInitSession. The server public key and client private key come from
 * preferences; if either is empty they are loaded from the JSON in the qmkey.txt asset and saved
 * back, so later calls skip the asset. With both keys present, the app's AES key and IV are each
 * wrapped by CipherUtil.makeRSABlock and sent as an InitSession request with this handler as the
 * callback.
 */
package com.jalnevo.qmsdk.handler;

import com.qmzn.common.c2s.InitSession;
import com.qmzn.plugincommon.HostInterfaceManager;
import com.qmzn.util.CipherUtil;
import com.qmzn.util.JsonUtils;
import com.jalnevo.qmsdk.QMCoreApi;
import com.jalnevo.qmsdk.common.util.App;
import com.jalnevo.qmsdk.common.util.SdkPreferenceUtil;
import com.jalnevo.qmsdk.net.Utilities;

import java.io.InputStream;

import org.json.JSONObject;

public abstract class InitSessionBaseHandler extends ResultHandler {

    @Override
    public void processMessage(String arg) {
        // The response data is ignored; getting here already means the server returned success,
        // since ResultHandler only calls processMessage for that case.
        afterInitSession();
    }

    public void initSession() {
        String server_public_key = SdkPreferenceUtil.getInstance().getString("server_public_key", "");
        String client_private_key = SdkPreferenceUtil.getInstance().getString("client_private_key", "");
        if (server_public_key.equals("") || client_private_key.equals("")) {
            try {
                InputStream inputStream = QMCoreApi.ctx.getResources().getAssets().open("qmkey.txt");
                // available() is taken as the whole file size and a single read fills the buffer;
                // trim drops surrounding whitespace before JSON parsing.
                int length = inputStream.available();
                byte[] buffer = new byte[length];
                inputStream.read(buffer);
                inputStream.close();
                String key_json = new String(buffer, "UTF-8").trim();
                JSONObject jsonObject = new JSONObject(key_json);
                server_public_key = jsonObject.getString("server_public_key");
                client_private_key = jsonObject.getString("client_private_key");
                SdkPreferenceUtil.getInstance().setString("server_public_key", server_public_key);
                SdkPreferenceUtil.getInstance().setString("client_private_key", client_private_key);
            } catch (Exception e) {
                e.printStackTrace();
                HostInterfaceManager.getHostApplicationItf().addlog("get qmkey fail");
            }
        }

        // When a key is still empty no request is sent; the handler hears 1000, as for a failed
        // request, so the caller waiting on it gets onError.
        if (server_public_key.equals("") || client_private_key.equals("")) {
            HostInterfaceManager.getHostApplicationItf().addlog("server_public_key or client_private_key isnul");
            sendEmptyMessage(1000);
        } else {
            InitSession initSession = new InitSession();
            initSession.setEncrypt_type(1);
            initSession.setIv(CipherUtil.makeRSABlock(App.getInst().getIv(), server_public_key, client_private_key));
            initSession.setKey(CipherUtil.makeRSABlock(App.getInst().getKey(), server_public_key, client_private_key));
            // The reply comes back through this handler's handleMessage, so success ends in
            // afterInitSession and failure in onError.
            Utilities.initSession(JsonUtils.objectToJson(initSession), this);
        }
    }

    protected abstract void afterInitSession();
}
