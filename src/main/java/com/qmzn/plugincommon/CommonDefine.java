/*
 * Master server host; when set it overrides the MQTT broker address of the login reply.
 */
package com.qmzn.plugincommon;

public class CommonDefine {

    public static String MASTERSERVER_IP = "";
}
