/*
 * Holds the host interfaces the SDK works through: the application (log, global map, current
 * user), the network (server requests, MQTT sends) and the RTC side. Each is null until set.
 */
package com.jalnevo.qmsdk.plugin;

import com.qmzn.common.plugincommon.HostApplicationItf;
import com.qmzn.common.plugincommon.HostNetItf;
import com.qmzn.common.plugincommon.QMRtcItf;

public class SdkInterfaceManager {

    private static volatile HostApplicationItf hostApplicationItf;
    private static volatile HostNetItf hostNetItf;
    private static volatile QMRtcItf qmRtcItf;

    public static HostApplicationItf getHostApplicationItf() {
        return hostApplicationItf;
    }

    public static void setHostApplicationItf(HostApplicationItf itf) {
        hostApplicationItf = itf;
    }

    public static HostNetItf getHostNetItf() {
        return hostNetItf;
    }

    public static void setHostNetItf(HostNetItf itf) {
        hostNetItf = itf;
    }

    public static QMRtcItf getQMRtcItf() {
        return qmRtcItf;
    }

    public static void setQMRtcItf(QMRtcItf itf) {
        qmRtcItf = itf;
    }
}
