/*
 * The host application as plugins see it through HostInterfaceManager (implemented by
 * com.jalnevo.plugin.HostAppImp).
 */
package com.qmzn.plugincommon;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.Map;

/**
 * Only declarations are here. Threading, null handling and side effects of every method depend on
 * the implementing class, so callers can count on nothing beyond the types.
 */
public interface HostApplicationItf {

    void addlog(String log);

    void exit();

    void restart(boolean launch);

    MediaPlayer getMediaPlayerInstance(boolean create);

    void releaseMediaPlayerInstance();

    void toast(String text);

    void startDeamonService();

    void keepDeamonService();

    boolean isBackground();

    void addActivity(Activity activity);

    void removeActivity(Activity activity);

    /**
     * Takes an int rather than a Class, so the caller and the implementation must agree on which
     * number means which target.
     */
    void startActivity(int cls);

    Map<String, Object> getGlobalMap();

    void setGlobalMessage(Handler handler);

    Handler getGlobalMessage();

    void startTimerThread(long delay, Handler target);

    void checkTimerThread();

    void uploadRecordVideo();

    void uploadLog();

    void playMedicationSound();

    void playTipSound();

    void addIconToStatusbar();

    /**
     * Overload of the no-argument form that also passes a title string.
     */
    void addIconToStatusbar(String title);

    void deleteIconFromStatusbar();

    void toForegrand();

    Context getApplication();

    String parentFileName();

    /**
     * Returns a plain Object, so the caller must know what type the given cmd yields and cast it
     * itself. A wrong cast fails with ClassCastException at the call site.
     */
    Object hostMethod(String cmd, String data, Handler handler);
}
