/*
 * Handles one kind of peer/server notification; gets the notification's JSON text.
 */
package com.qmzn.plugincommon;

public interface NotificationProcessItf {

    void process(String json);
}
