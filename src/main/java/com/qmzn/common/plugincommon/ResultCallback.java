/*
 * Answer of a request made through HostNetItf: the decrypted data on success, else an error code
 * (9 kicked, 33 upload failed, 1000 connection or decrypt error, or the server's retCode).
 */
package com.qmzn.common.plugincommon;

public interface ResultCallback {

    void processMessage(String msg);

    void onError(int errorCode);
}
