/*
 * Stand-in for org.webrtc.EglBase (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

/** No EGL here: create() gives a plain object whose context is only passed around. */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new PlainEglBase();
    }

    Context getEglBaseContext();

    void release();
}

final class PlainEglBase implements EglBase {
    private final EglBase.Context context = new EglBase.Context() {
    };

    @Override
    public EglBase.Context getEglBaseContext() {
        return context;
    }

    @Override
    public void release() {
    }
}
