/*
 * Holds the plugin-side HostApplicationItf; null until the host sets it.
 */
package com.qmzn.plugincommon;

public class HostInterfaceManager {

    private static volatile HostApplicationItf hostApplicationItf;

    public static HostApplicationItf getHostApplicationItf() {
        return hostApplicationItf;
    }

    public static void setHostApplicationItf(HostApplicationItf itf) {
        hostApplicationItf = itf;
    }
}
