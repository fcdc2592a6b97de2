/*
 * Tests HttpBridge.request against a local JDK HttpServer. The bridge performs the request
 * described by a JSON string and answers the page by evaluating a window.__yjhHttp call in the
 * given WebView, which lastReply reads back after running the main looper. The server records the
 * Cookie header of each request and always sets a JSESSIONID cookie, so a second request shows
 * whether the bridge stored the cookie and sent it again. Cookies are cleared before each test so
 * no session carries over between tests.
 */
package com.jalnevo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {

    private HttpServer server;
    /**
     * One entry per request, in arrival order; the entry is "null" when no Cookie header came,
     * because String.valueOf turns the null from getFirst into that text.
     */
    private final List<String> cookies = new ArrayList<String>();
    private WebView wv;

    @Before
    public void setUp() throws Exception {
        HttpBridge.clearCookies();
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            // The body echoes the method and URI, for example "POST /a?x=1", so a test can see
            // that a lowercase method went out in upper case and that the query was kept.
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI()).getBytes("UTF-8");
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc123; Path=/");
            ex.getResponseHeaders().add("X-Test", "yes");
            // 201 rather than 200 shows that the real status code, not a fixed success value,
            // reaches the page.
            ex.sendResponseHeaders(201, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        // 页面的 WebView 挂在窗口上，post 才会执行
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        wv = new WebView(act);
        act.setContentView(wv);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONObject lastReply(String cb) throws Exception {
        // The reply is posted to the main thread, so the looper must run before the evaluated
        // script can be read.
        ShadowLooper.idleMainLooper();
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        String prefix = "window.__yjhHttp && window.__yjhHttp(" + JSONObject.quote(cb) + ", ";
        assertTrue(js, js.startsWith(prefix));
        // The script is the prefix, a JSON object and a closing ")", so dropping the prefix and
        // the last character leaves only the object.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    /** 页面的请求：回 statusCode/header/data，记住 JSESSIONID 并在下一次请求带上。 */
    @Test
    public void answersThePageAndRemembersTheSessionCookie() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpBridge.request("cb1", "{\"url\":\"" + base + "/a?x=1\",\"method\":\"post\",\"body\":\"k=v\"}", wv);
        JSONObject r = lastReply("cb1");
        assertEquals(201, r.getInt("statusCode"));
        assertEquals("POST /a?x=1", r.getString("data"));
        // The JDK server's Headers class keeps only the first letter of a name in upper case, so
        // "X-Test" goes out as "X-test", and that is the key the page receives.
        assertEquals("yes", r.getJSONObject("header").getString("X-test"));

        HttpBridge.request("cb2", "{\"url\":\"" + base + "/b\"}", wv);
        assertEquals("GET /b", lastReply("cb2").getString("data"));
        // The first request carried no cookie; the second carries only the name and value, without
        // the Path attribute.
        assertEquals("null", cookies.get(0));
        assertEquals("JSESSIONID=abc123", cookies.get(1));
    }

    /** 连不上的主机：statusCode 0 并带 error。 */
    @Test
    public void unreachableHostGivesStatusZero() throws Exception {
        int port;
        // Opening and then closing a socket yields a port that nothing listens on once the block
        // ends.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpBridge.request("cb3", "{\"url\":\"http://127.0.0.1:" + port + "/x\"}", wv);
        JSONObject r = lastReply("cb3");
        // A failed connection is reported to the page as status 0 with an error field, not as an
        // exception.
        assertEquals(0, r.getInt("statusCode"));
        assertTrue(r.has("error"));
    }
}
