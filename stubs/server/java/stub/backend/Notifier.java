/*
 * Stands in for the product backend's MQTT side: publishes server notifications (e.g. kickoff,
 * notify_type 2) to a user's topic on the broker over TLS, trusting the test CA.
 */
package stub.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

final class Notifier {

    private static final String TAG = "[backend-mqtt] ";

    private final String url;
    private final File caFile;
    private MqttClient client;

    Notifier(String host, int port, File caFile) {
        this.url = "ssl://" + host + ":" + port;
        this.caFile = caFile;
    }

    /** Publishes json to topic (QoS 1, not retained); false when the broker can't be reached. */
    synchronized boolean publish(String topic, String json) {
        try {
            if (client == null || !client.isConnected()) connect();
            client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
            System.out.println(TAG + "published to " + topic + ": " + json);
            return true;
        } catch (Throwable t) {
            System.err.println(TAG + "publish to " + topic + " failed: " + t);
            return false;
        }
    }

    private void connect() throws Exception {
        close();
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        ts.load(null, null);
        InputStream in = new FileInputStream(caFile);
        try {
            ts.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        } finally {
            in.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        o.setConnectionTimeout(5);
        o.setSocketFactory(ctx.getSocketFactory());
        MqttClient c = new MqttClient(url, "backend-" + UUID.randomUUID(), new MemoryPersistence());
        c.connect(o);
        client = c;
    }

    synchronized void close() {
        if (client == null) return;
        try {
            if (client.isConnected()) client.disconnect(1000);
            client.close();
        } catch (Throwable ignored) {
        }
        client = null;
    }
}
