/*
 * Holder of the lens-switch callback: the running call registers itself under
 * "iSwitchLensProcessItf" in the global map so a peer's request can switch its camera.
 */
package com.jalnevo.qmsdk.notification.impl;

public class FlashlightOpenNotificationProc {

    public interface SwitchLensProcessItf {
        void switchlens();
    }
}
