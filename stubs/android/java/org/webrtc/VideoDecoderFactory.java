/*
 * Stand-in for org.webrtc.VideoDecoderFactory (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

/** No codecs here: frames cross the link as raw I420, so the factory is only a type. */
public interface VideoDecoderFactory {
}
