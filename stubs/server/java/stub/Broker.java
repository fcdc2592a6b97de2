/*
 * Stands in for the product's MQTT broker: starts Debian's mosquitto as a child process with
 * stubs/mqtt/mosquitto.conf (TLS listener on 127.0.0.1:28883, anonymous), written to a temp dir
 * with absolute file paths, waits until the port accepts, and stops it again. A broker already
 * listening on the port is reused (and left running on stop).
 * Run: java stub.Broker [mqttDir]
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class Broker {

    private static final String TAG = "[broker] ";

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 28883;

    private final File mqttDir;
    private File tmp;
    private Process proc;

    public Broker(File mqttDir) {
        this.mqttDir = mqttDir.getAbsoluteFile();
    }

    public synchronized void start() throws Exception {
        if (listening()) {
            System.out.println(TAG + "reusing the broker on " + HOST + ":" + PORT);
            return;
        }
        tmp = Files.createTempDirectory("yjh-mosquitto").toFile();
        File conf = new File(tmp, "mosquitto.conf");
        PrintWriter w = new PrintWriter(conf, "UTF-8");
        for (String line : Files.readAllLines(new File(mqttDir, "mosquitto.conf").toPath(), StandardCharsets.UTF_8)) {
            String[] kv = line.trim().split("\\s+", 2);
            if (kv.length == 2 && (kv[0].equals("cafile") || kv[0].equals("certfile") || kv[0].equals("keyfile"))) {
                line = kv[0] + " " + new File(mqttDir, kv[1]).getCanonicalPath();
            }
            w.println(line);
        }
        // mosquitto started as root would switch to user "mosquitto"; stay the current user
        w.println("user " + System.getProperty("user.name"));
        w.close();
        File log = new File(tmp, "mosquitto.log");
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        proc = new ProcessBuilder(exe, "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 10000;
        while (!listening()) {
            if (!proc.isAlive() || System.currentTimeMillis() > end) {
                String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                stop();
                throw new IOException("mosquitto did not start: " + out);
            }
            Thread.sleep(100);
        }
        System.out.println(TAG + "mosquitto listening on ssl://" + HOST + ":" + PORT + " (log " + log + ")");
    }

    public synchronized void stop() {
        if (proc != null) {
            proc.destroy();
            try {
                if (!proc.waitFor(5, TimeUnit.SECONDS)) proc.destroyForcibly().waitFor();
            } catch (InterruptedException e) {
                proc.destroyForcibly();
            }
            proc = null;
        }
        if (tmp != null) {
            File[] fs = tmp.listFiles();
            if (fs != null) for (File f : fs) f.delete();
            tmp.delete();
            tmp = null;
        }
    }

    private static boolean listening() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        final Broker b = new Broker(new File(args.length > 0 ? args[0] : "stubs/mqtt"));
        b.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                b.stop();
            }
        });
        Process p = b.proc;
        if (p == null) {
            Thread.sleep(Long.MAX_VALUE);
        } else {
            p.waitFor();
            synchronized (b) {
                if (b.proc == null) return; // stopped by the shutdown hook
            }
            System.err.println(TAG + "mosquitto exited");
            System.exit(1);
        }
    }
}
