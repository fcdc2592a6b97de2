/*
 * Stand-in for org.webrtc.Logging (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

/** No native log here: enableLogToDebugOutput only keeps the level asked for. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Severity level = Severity.LS_NONE;

    public static synchronized void enableLogToDebugOutput(Severity severity) {
        level = severity;
    }
}
