/*
 * Runs a local HTTP server that serves either a version file or a one-entry zip, and points
 * VERSIONFILE at it. One test lets a first MainActivity start install bundle 2, then checks that a
 * second start loads web/2/index.html. The other serves a zip entry that climbs out of the bundle
 * folder and expects check to throw an IOException and leave no version active.
 */
package vip.ehomecare.yjh.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalnevo.plugin.BrandConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 页面包更新: _web 版本文件里更新的 web_version 被下载、解开并在下次启动时成为页面; 逃出目录的包被拒. */
@RunWith(RobolectricTestRunner.class)
public class WebBundleTest {

    private HttpServer server;
    /**
     * Read by zip() each time a request is served, so a test can change it before any download.
     */
    private String entry = "index.html";

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; it is read back when VERSIONFILE is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Paths ending in .zip get the bundle. Every other path gets XML naming web_version 2
            // and the relative web_url web.zip.
            byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? zip()
                    : "<update><web_version>2</web_version><web_url>web.zip</web_url></update>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        BrandConfig.init(RuntimeEnvironment.getApplication());
        // Set after init so it replaces the brand value. With "_web" inserted, the updater asks
        // for /update/v_web.xml, which gets the XML above.
        BrandConfig.json().put("VERSIONFILE", "http://127.0.0.1:" + server.getAddress().getPort() + "/update/v.xml");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private byte[] zip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write("<html><body>v2</body></html>".getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    @Test
    public void newerBundleBecomesThePageOnNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first start is left to fetch and unpack the bundle in the background; the loop polls
        // activeVersion every 50 ms for up to 15 s.
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 15000;
        while (!"2".equals(new WebUpdater(app).activeVersion()) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("2", new WebUpdater(app).activeVersion());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued main-thread work so the page load has happened before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/web/2/index.html"));
    }

    @Test
    public void bundleEscapingItsFolderIsRefused() throws Exception {
        // Set before check, so the zip served during this test holds the escaping entry name.
        entry = "../../evil.html";
        WebUpdater updater = new WebUpdater(RuntimeEnvironment.getApplication());
        try {
            updater.check();
            fail("escaping bundle accepted");
        } catch (IOException expected) {
            // Refused content must not become active; activeVersion stays empty.
            assertEquals("", updater.activeVersion());
        }
    }
}
