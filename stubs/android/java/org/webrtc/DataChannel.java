/*
 * Stand-in for org.webrtc.DataChannel (io.github.webrtc-sdk:android 125.6422.07), whose
 * engine is native code that won't load on a desktop JVM; same names and signatures, only the members used.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A channel of a plain PeerConnection: messages go over its link in order. Observer calls run on the
 * connection's signalling thread; messages, and a state change, that come before an observer is registered
 * are kept for it.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection pc;
    private final String label;
    private volatile int id;
    private volatile State state = State.CONNECTING;
    private Observer observer;
    // 状态变化时还没有观察者：补告诉下一个挂上的
    private boolean stateUntold;
    private final LinkedList<Buffer> held = new LinkedList<>();
    private final AtomicLong buffered = new AtomicLong();

    DataChannel(PeerConnection pc, String label, int id) {
        this.pc = pc;
        this.label = label;
        this.id = id;
    }

    public void registerObserver(Observer observer) {
        synchronized (this) {
            this.observer = observer;
        }
        // 先前攒下的状态变化与消息在信令线程上按序交出
        pc.post(new Runnable() {
            @Override
            public void run() {
                Observer o;
                synchronized (DataChannel.this) {
                    o = stateUntold ? DataChannel.this.observer : null;
                    if (o != null) stateUntold = false;
                }
                if (o != null) o.onStateChange();
                drain();
            }
        });
    }

    public synchronized void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return buffered.get();
    }

    /** Copies the bytes left in the buffer and queues them on the link; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        buffered.addAndGet(bytes.length);
        if (!pc.sendData(this, buffer.binary, bytes)) {
            buffered.addAndGet(-bytes.length);
            return false;
        }
        return true;
    }

    public void close() {
        if (state == State.CLOSING || state == State.CLOSED) return;
        pc.closeChannel(this);
    }

    public synchronized void dispose() {
        observer = null;
        held.clear();
    }

    // ===== 由 PeerConnection 调用 =====

    void setId(int id) {
        this.id = id;
    }

    /** Runs on the signalling thread: sets the state and tells the observer, or the next one registered. */
    void changeState(State s) {
        state = s;
        Observer o;
        synchronized (this) {
            o = observer;
            stateUntold = o == null;
        }
        if (o != null) o.onStateChange();
    }

    /** Runs on the signalling thread: queues a received message and hands over what an observer can take. */
    void deliver(Buffer b) {
        synchronized (this) {
            held.add(b);
        }
        drain();
    }

    // 只在信令线程上跑，所以消息顺序不乱
    private void drain() {
        while (true) {
            Observer o;
            Buffer b;
            synchronized (this) {
                o = observer;
                if (o == null || held.isEmpty()) return;
                b = held.removeFirst();
            }
            o.onMessage(b);
        }
    }

    /** Called by the link writer once the bytes are out. */
    void sent(int n) {
        final long previous = buffered.getAndAdd(-n);
        pc.post(new Runnable() {
            @Override
            public void run() {
                Observer o;
                synchronized (DataChannel.this) {
                    o = observer;
                }
                if (o != null) o.onBufferedAmountChange(previous);
            }
        });
    }
}
