/*
 * Stands in for the product's upush server: the TCP side channel named by the app's upush_server
 * string (127.0.0.1:28189 by default), over which a phone whose MQTT link is down is woken up.
 * It speaks the line protocol of the app's com.jalnevo.plugin.UpushClient (UTF-8 lines, '\n'):
 *   "REG <uid>"            -> "OK"     the connection is kept as that uid's (a newer one replaces it)
 *   "PING"                 -> "PONG"
 *   "WAKE <uid> <topic>"   -> "OK" when "TOPIC <topic>" went to that uid's connection, else "NONE"
 *   anything else         -> "ERR"
 * A connection silent for IDLE_MS is closed. Wakes also come from stdin ("wake <uid> <topic>")
 * and from wake(uid, topic), which the backend replacement may call.
 * Run: java stub.upush.UpushServer [port]
 */
package stub.upush;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpushServer {

    private static final String TAG = "[upush] ";

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 28189;
    /** Three of the client's 30 s pings may go missing before a connection is dropped. */
    private static final int IDLE_MS = 90000;

    /** The server started last in this JVM, for wake(). */
    private static volatile UpushServer current;

    private final int port;
    private final Map<Long, Conn> byUid = new ConcurrentHashMap<Long, Conn>();
    private ServerSocket server;
    private Thread acceptor;
    private volatile boolean open;

    private static final class Conn {
        final Socket socket;
        final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public UpushServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        open = true;
        current = this;
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "upush-accept");
        acceptor.start();
    }

    public synchronized void stop() {
        open = false;
        if (current == this) current = null;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : byUid.values()) c.close();
        byUid.clear();
        // The port is free only once the accept thread has left accept().
        try {
            if (acceptor != null && acceptor != Thread.currentThread()) acceptor.join(2000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends "TOPIC <topic>" to uid's connection; false when uid is not connected. */
    public boolean send(long uid, String topic) {
        Conn c = byUid.get(uid);
        if (c == null) return false;
        try {
            c.send("TOPIC " + topic);
            System.out.println(TAG + "wake uid " + uid + " -> " + topic);
            return true;
        } catch (IOException e) {
            byUid.remove(uid, c);
            c.close();
            return false;
        }
    }

    /**
     * Wakes uid with topic through the server running in this JVM, or else through the WAKE line
     * of the one on 127.0.0.1:DEFAULT_PORT. True when the topic reached uid's connection.
     */
    public static boolean wake(long uid, String topic) {
        UpushServer s = current;
        if (s != null) return s.send(uid, topic);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(HOST, DEFAULT_PORT), 2000);
            socket.setSoTimeout(5000);
            Conn c = new Conn(socket);
            c.send("WAKE " + uid + " " + topic);
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return "OK".equals(reply);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (open) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }, "upush-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!open) break;
            }
        }
    }

    private void serve(Socket socket) {
        Conn c = null;
        Long uid = null;
        try {
            socket.setSoTimeout(IDLE_MS);
            c = new Conn(socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] p = line.trim().split("\\s+", 3);
                try {
                    if (p[0].equals("PING")) {
                        c.send("PONG");
                    } else if (p[0].equals("REG") && p.length == 2) {
                        uid = Long.valueOf(p[1]);
                        Conn old = byUid.put(uid, c);
                        if (old != null && old != c) old.close();
                        c.send("OK");
                        System.out.println(TAG + "uid " + uid + " registered");
                    } else if (p[0].equals("WAKE") && p.length == 3) {
                        c.send(send(Long.parseLong(p[1]), p[2]) ? "OK" : "NONE");
                    } else {
                        c.send("ERR");
                    }
                } catch (NumberFormatException e) {
                    c.send("ERR");
                }
            }
        } catch (IOException ignored) {
            // closed, idle or stopped
        } finally {
            if (uid != null && c != null && byUid.remove(uid, c)) {
                System.out.println(TAG + "uid " + uid + " gone");
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final UpushServer s = new UpushServer(port);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                s.stop();
            }
        });
        System.out.println("upush listening on " + HOST + ":" + port);
        // The accept thread keeps the process alive once stdin ends (run in the background).
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] p = line.trim().split("\\s+", 3);
            if (p.length == 3 && p[0].equalsIgnoreCase("wake")) {
                try {
                    if (!s.send(Long.parseLong(p[1]), p[2])) System.out.println(TAG + "uid " + p[1] + " not connected");
                } catch (NumberFormatException e) {
                    System.out.println(TAG + "bad uid: " + p[1]);
                }
            } else if (line.trim().length() > 0) {
                System.out.println(TAG + "usage: wake <uid> <topic>");
            }
        }
    }
}
