/*
 * Stand-in for org.webrtc.JavaI420Buffer (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** Planes live in one direct ByteBuffer; the garbage collector frees it, so retain/release keep no count. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideUV;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV,
                           int strideY, int strideUV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideUV = strideUV;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + width * height;
        int vPos = uPos + strideUV * chromaHeight;
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height + 2 * strideUV * chromaHeight);
        return new JavaI420Buffer(width, height, slice(buffer, yPos, width * height),
                slice(buffer, uPos, strideUV * chromaHeight), slice(buffer, vPos, strideUV * chromaHeight),
                width, strideUV);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int size) {
        ByteBuffer d = buffer.duplicate();
        d.position(offset);
        d.limit(offset + size);
        return d.slice();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    /**
     * Returns itself without retaining, where the real toI420 retains first; with no count kept
     * here, that makes no difference.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}
