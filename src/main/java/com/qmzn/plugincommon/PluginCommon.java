/*
 * Start mode of the process: "yjh.phone" for this app, "yjh.device" on a home device.
 */
package com.qmzn.plugincommon;

public class PluginCommon {

    public static String start_mode = "";
}
