/*
 * The upush side channel: one long-lived TCP link to the upush server ("host:port" from the
 * upush_server string), over which the server can wake this phone while MQTT is down. It speaks
 * UTF-8 text lines ending in '\n':
 *   client -> server  "REG <uid>"    after connecting; the server answers "OK"
 *   client -> server  "PING"         every PING_MS; the server answers "PONG"
 *   server -> client  "TOPIC <topic>" someone wants this uid; handed to Listener.onTopic
 * A link that shows no line for a whole ping round is taken as lost; after a loss, or a failed
 * connect, the client waits RETRY_MS and connects again, until stop.
 */
package com.jalnevo.plugin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** upush TCP 长连接：注册 uid、心跳、断线重连，收到 topic 交给 Listener。 */
public final class UpushClient {

    private static final String TAG = "YjhUpush";

    /** 心跳间隔；一个间隔内无任何数据就发 PING，再一个间隔仍无数据视为断线。 */
    private static final int PING_MS = 30000;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /** 断线后重连等待。 */
    private static final long RETRY_MS = 5000L;
    /** YjhCore 的默认地址也是这个端口。 */
    private static final int DEFAULT_PORT = 8189;

    public interface Listener {
        /** 在连接线程上回调。 */
        void onTopic(String topic);
    }

    private final String host;
    private final String addr;
    private final int port;
    private final int uid;
    private final Listener listener;

    private volatile boolean running;
    /** 已连上且服务器确认了 REG。 */
    private volatile boolean registered;
    private volatile Socket socket;
    private Thread thread;

    /** {@code app} is taken for the caller's signature; the link itself needs no Context. */
    public UpushClient(Context app, String host, int uid, Listener listener) {
        this.host = host == null ? "" : host.trim();
        int colon = this.host.lastIndexOf(':');
        int p = DEFAULT_PORT;
        if (colon > 0) {
            try { p = Integer.parseInt(this.host.substring(colon + 1)); } catch (Throwable ignored) { }
        }
        this.addr = colon > 0 ? this.host.substring(0, colon) : this.host;
        this.port = p;
        this.uid = uid;
        this.listener = listener;
    }

    /** 启动连接线程；stop 之后不再复用（YjhCore 每次新建实例）。 */
    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(new Runnable() {
            @Override public void run() { loop(); }
        }, "yjh-upush");
        thread.setDaemon(true);
        thread.start();
        Log.i(TAG, "start " + addr + ":" + port + " uid=" + uid);
    }

    public synchronized void stop() {
        running = false;
        registered = false;
        closeSocket();
        // Wakes the thread if it is waiting to reconnect.
        if (thread != null) thread.interrupt();
        thread = null;
    }

    /** 连接在线（已注册）。 */
    public boolean isRunning() {
        return running && registered;
    }

    public boolean matches(String host, int uid) {
        return this.uid == uid && this.host.equals(host == null ? "" : host.trim());
    }

    private void loop() {
        while (running) {
            try {
                session();
            } catch (Throwable t) {
                if (running) {
                    Log.w(TAG, "link lost: " + t);
                    AppLog.add("upush link lost: " + t.getMessage());
                }
            } finally {
                registered = false;
                closeSocket();
            }
            if (!running) break;
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                // stop() interrupts; the loop condition ends the thread.
            }
        }
        Log.i(TAG, "stopped uid=" + uid);
    }

    /** 一次连接：注册后读行，直到断开。 */
    private void session() throws IOException {
        Socket s = new Socket();
        socket = s;
        // stop() may have run between the loop check and here.
        if (!running) return;
        s.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT_MS);
        s.setSoTimeout(PING_MS);
        s.setKeepAlive(true);
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        send(out, "REG " + uid);
        long lastSent = System.currentTimeMillis();
        boolean waitingPong = false;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (running) {
            String text;
            try {
                text = readLine(in, line);
            } catch (SocketTimeoutException e) {
                // A silent round: ping once, a second silent round ends the link.
                if (waitingPong) throw new IOException("no reply to ping");
                send(out, "PING");
                lastSent = System.currentTimeMillis();
                waitingPong = true;
                continue;
            }
            if (text == null) throw new IOException("closed by server");
            waitingPong = false;
            handle(text);
            // A steady stream of topics never times out, so ping by the clock as well.
            if (System.currentTimeMillis() - lastSent >= PING_MS) {
                send(out, "PING");
                lastSent = System.currentTimeMillis();
            }
        }
    }

    private void handle(String text) {
        if (text.equals("OK")) {
            if (!registered) {
                registered = true;
                Log.i(TAG, "registered uid=" + uid + " at " + addr + ":" + port);
                AppLog.add("upush registered uid=" + uid);
            }
        } else if (text.startsWith("TOPIC ")) {
            String topic = text.substring(6).trim();
            if (topic.length() == 0) return;
            Log.i(TAG, "topic " + topic);
            try {
                listener.onTopic(topic);
            } catch (Throwable t) {
                Log.w(TAG, "onTopic failed", t);
            }
        } else if (!text.equals("PONG")) {
            Log.i(TAG, "ignored line: " + text);
        }
    }

    /**
     * Reads one line without its '\n' (and '\r'), or null at end of stream. The partial line is
     * kept in {@code line}, so a read timeout in the middle of a line loses nothing.
     */
    private static String readLine(InputStream in, ByteArrayOutputStream line) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) return null;
            if (b == '\n') {
                String text = new String(line.toByteArray(), "UTF-8");
                line.reset();
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            line.write(b);
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write((text + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (Throwable ignored) { }
        }
    }
}
