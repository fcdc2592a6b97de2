/*
 * Runs a small HTTP/1.1 server on the loopback interface that turns browser requests under /api
 * into calls on NasRtcClient and writes the results back as HTTP responses. start binds a random
 * port and runs an accept thread, which hands each socket to a fixed pool where handle parses the
 * request line and headers. dispatch then checks the token and routes by path and method. Replies
 * are JSON from relay or writeJson, a JPEG for thumbnails, or a streamed file body whose head is
 * written from a callback once the real range is known. Every response closes its connection, so
 * each socket carries exactly one request.
 */
package com.jalnevo.plugin.nas;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 127.0.0.1 上的极简 HTTP/1.1 服务器：把浏览器请求转换为 {@link NasRtcClient}
 * 的动作调用，使浏览器像访问普通网盘一样（<video>/图片直接读这个端口以获得
 * Range/流式下载 + HTTP 缓存，上传用整传 PUT/POST）。纯内存转发，不落盘。
 *
 * <p>鉴权：所有 /api/* 请求必须携带与会话一致的 token（Header {@code X-Nas-Token}
 * 或查询参数 {@code token}）。跨域 OPTIONS 预检无需 token。</p>
 */
public final class NasTunnelServer {
  private static final String TAG = "YjhNas";
  /**
   * Upper bound on characters in one request or header line; readLine throws once a line grows
   * past it, which ends that connection.
   */
  private static final int MAX_LINE = 4096;
  /**
   * At most six requests are served at once; further accepted sockets wait in the pool's queue
   * until a worker frees up.
   */
  private static final int MAX_THREADS = 6;

  private final NasRtcClient rtc;
  private final String token;
  private final ExecutorService pool;
  private ServerSocket server;
  private volatile boolean running;
  /**
   * Stays 0 until start succeeds, so port() returns 0 for a server that never bound.
   */
  private int boundPort;

  public NasTunnelServer(NasRtcClient rtc, String token) {
    this.rtc = rtc;
    // A null token becomes empty, and checkToken rejects every /api request when the token is
    // empty.
    this.token = token == null ? "" : token;
    this.pool = Executors.newFixedThreadPool(MAX_THREADS);
  }

  public int port() {
    return boundPort;
  }

  /** 绑 127.0.0.1 随机端口并后台 accept；失败返回 false。 */
  public boolean start() {
    try {
      server = new ServerSocket();
      server.setReuseAddress(true);
      // Port 0 lets the OS pick a free port, read back just below; the backlog is 8 pending
      // connections.
      server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
      boundPort = server.getLocalPort();
      // running must be true before the accept thread starts, or acceptLoop would exit at once.
      running = true;
      Thread t = new Thread(new Runnable() {
        @Override public void run() { acceptLoop(); }
      }, "yjh-nas-tunnel-accept");
      // Daemon, so the accept thread alone does not keep the process alive.
      t.setDaemon(true);
      t.start();
      Log.i(TAG, "tunnel http on 127.0.0.1:" + boundPort);
      return true;
    } catch (Throwable e) {
      Log.e(TAG, "tunnel bind failed", e);
      // Drops a half-opened socket so a failed start leaves server null.
      closeQuietly();
      return false;
    }
  }

  public void stop() {
    // Cleared before closing the socket, so the exception that accept then throws makes acceptLoop
    // stop rather than retry.
    running = false;
    closeQuietly();
    // shutdownNow interrupts running handlers; in-flight sockets are closed by each handle's
    // finally block. Handlers still queued are run here, where with running cleared they only
    // close their sockets.
    try { for (Runnable r : pool.shutdownNow()) r.run(); } catch (Throwable ignored) { }
  }

  private void closeQuietly() {
    // Copied to a local because stop and start's failure path can both reach here.
    ServerSocket s = server;
    if (s != null) {
      try { s.close(); } catch (Throwable ignored) { }
    }
    server = null;
  }

  private void acceptLoop() {
    while (running) {
      try {
        final Socket socket = server.accept();
        pool.execute(new Runnable() {
          @Override public void run() { handle(socket); }
        });
      } catch (Throwable e) {
        // While still running, accept errors are ignored and the loop keeps accepting; after stop
        // they end the thread.
        if (!running) break;
      }
    }
  }

  private void handle(Socket socket) {
    OutputStream out = null;
    try {
      if (!running) return;
      // A 180-second read timeout, so a stalled client frees its pool thread instead of holding it
      // forever.
      socket.setSoTimeout(180000);
      socket.setTcpNoDelay(true);
      InputStream in = new BufferedInputStream(socket.getInputStream(), 8192);
      out = new BufferedOutputStream(socket.getOutputStream(), 8192);
      String request = readLine(in);
      // A connection closed before sending anything gets no reply at all.
      if (request == null || request.length() == 0) return;
      // Splits "GET /api/list?path=%2F HTTP/1.1" on spaces; only the method and target are used,
      // the protocol version is ignored.
      String[] parts = request.split(" ");
      if (parts.length < 2) {
        writeJson(out, 400, NasFileOpsLike.fail("bad request"));
        return;
      }
      String method = parts[0].toUpperCase(Locale.US);
      String target = parts[1];
      Map<String, String> headers = readHeaders(in);
      dispatch(method, target, headers, in, out);
      out.flush();
    } catch (Throwable e) {
      Log.w(TAG, "tunnel handle failed: " + e);
    } finally {
      if (out != null) {
        try { out.flush(); } catch (Throwable ignored) { }
      }
      // Closing here pairs with the Connection: close header written on every response.
      try { socket.close(); } catch (Throwable ignored) { }
    }
  }

  private void dispatch(String method, String target, Map<String, String> headers,
      InputStream in, OutputStream out) throws IOException {
    String path = target;
    String query = null;
    int q = target.indexOf('?');
    if (q >= 0) {
      // The query is split off before the path is percent-decoded, so an encoded %3F inside a path
      // stays part of the path.
      path = target.substring(0, q);
      query = target.substring(q + 1);
    }
    path = decode(path);
    Map<String, String> params = parseQuery(query);

    // Preflight is answered with 204 before the token check, so a browser can complete CORS
    // preflight without a token.
    if ("OPTIONS".equals(method)) {
      writeHead(out, 204, "text/plain", 0, null);
      return;
    }
    if (!checkToken(headers, params)) {
      writeJson(out, 401, NasFileOpsLike.fail("unauthorized"));
      return;
    }
    try {
      if ("/api/info".equals(path)) {
        // info sends a null request object; the other actions copy only the query parameters they
        // use, and a missing parameter reaches put as null.
        relay(rtc.call("info", null), out);
      } else if ("/api/list".equals(path)) {
        JSONObject req = new JSONObject();
        put(req, "path", params.get("path"));
        put(req, "space", params.get("space"));
        put(req, "pwd", params.get("pwd"));
        put(req, "dirs", params.get("dirs"));
        relay(rtc.call("list", req), out);
      } else if ("/api/file".equals(path)) {
        // /api/file accepts all four methods, while the other write routes below require POST; any
        // other path or method pair falls through to 404.
        if ("HEAD".equals(method) || "GET".equals(method)) {
          handleRead(method, params, headers, out);
        } else if ("PUT".equals(method) || "POST".equals(method)) {
          handleWrite(params, headers, in, out);
        } else {
          writeJson(out, 405, NasFileOpsLike.fail("method not allowed"));
        }
      } else if ("/api/thumb".equals(path)) {
        JSONObject req = new JSONObject();
        put(req, "path", params.get("path"));
        put(req, "space", params.get("space"));
        put(req, "pwd", params.get("pwd"));
        put(req, "w", params.get("w"));
        JSONObject r = rtc.call("thumb", req);
        handleThumb(r, out);
      } else if ("/api/upload".equals(path) && "POST".equals(method)) {
        handleWrite(params, headers, in, out);
      } else if ("/api/mkdir".equals(path) && "POST".equals(method)) {
        JSONObject req = new JSONObject();
        put(req, "path", params.get("path"));
        relay(rtc.call("mkdir", req), out);
      } else if ("/api/rename".equals(path) && "POST".equals(method)) {
        JSONObject req = new JSONObject();
        put(req, "path", params.get("path"));
        put(req, "name", params.get("name"));
        relay(rtc.call("rename", req), out);
      } else if ("/api/delete".equals(path) && "POST".equals(method)) {
        JSONObject req = new JSONObject();
        put(req, "path", params.get("path"));
        // Only the literal value "1" requests a recursive delete; anything else, including "true",
        // sends 0.
        put(req, "recursive", "1".equals(params.get("recursive")) ? 1 : 0);
        relay(rtc.call("delete", req), out);
      } else if ("/api/move".equals(path) && "POST".equals(method)) {
        JSONObject req = new JSONObject();
        put(req, "path", params.get("path"));
        put(req, "space", params.get("space"));
        put(req, "dest", params.get("dest"));
        put(req, "pwd", params.get("pwd"));
        relay(rtc.call("move", req), out);
      } else {
        writeJson(out, 404, NasFileOpsLike.fail("not found"));
      }
    } catch (Throwable e) {
      writeJson(out, 500, NasFileOpsLike.error(e));
    }
  }

  /** 缩略图：成功 → 原样回 image/jpeg（base64 解码）；失败 → JSON 带码。 */
  private void handleThumb(JSONObject r, OutputStream out) throws IOException {
    // Status comes from the reply's code field if present, otherwise 200 when ok is 1 and 500 when
    // it is not; so {"ok":1,"img":"..."} gives 200.
    int code = r.optInt("code", r.optInt("ok", 0) == 1 ? 200 : 500);
    if (code != 200) {
      writeJson(out, code, r);
      return;
    }
    byte[] jpg;
    try {
      jpg = Base64.decode(r.optString("img", ""), Base64.NO_WRAP);
    } catch (Throwable e) {
      writeJson(out, 415, NasFileOpsLike.fail("bad thumbnail"));
      return;
    }
    Map<String, String> extra = new HashMap<String, String>();
    // The only reply that sets its own Cache-Control, which stops writeHead from adding no-store,
    // so browsers may reuse a thumbnail for a day.
    extra.put("Cache-Control", "private, max-age=86400");
    writeHead(out, 200, "image/jpeg", jpg.length, extra);
    out.write(jpg);
  }

  private void relay(JSONObject result, OutputStream out) throws IOException {
    int code = result.optInt("code", result.optInt("ok", 0) == 1 ? 200 : 500);
    writeJson(out, code, result);
  }

  /** 流式下载：先 readStream(headCb) 拿到实际 start/end/mime，再写 HTTP 响应头并流式落 body。 */
  private void handleRead(String method, final Map<String, String> params,
      Map<String, String> headers, final OutputStream out) throws IOException {
    final String pathParam = params.get("path");
    final boolean headOnly = "HEAD".equals(method);
    long[] rng = parseRange(headers.get("range"));
    // HEAD asks for range 0 to 0 so only the head metadata is fetched; with no usable Range header
    // both bounds are null.
    final Long rangeStart = headOnly ? Long.valueOf(0L) : (rng == null ? null : Long.valueOf(rng[0]));
    final Long rangeEnd = headOnly ? Long.valueOf(0L) : (rng == null ? null : Long.valueOf(rng[1]));
    final boolean[] wrote = new boolean[1];
    // For HEAD the body goes to a stream that discards every byte, while the head is still written
    // to the real socket.
    OutputStream body = headOnly ? new OutputStream() {
      @Override public void write(int b) { }
      @Override public void write(byte[] b, int off, int len) { }
    } : out;

    final NasRtcClient.HeadCallback headCb = new NasRtcClient.HeadCallback() {
      @Override public void onHead(JSONObject h) {
        try {
          long start = h.optLong("start", 0);
          long end = h.optLong("end", 0);
          // start, end and total describe the range actually served, which may differ from what
          // the client asked for.
          long total = h.optLong("total", 0);
          Map<String, String> extra = new HashMap<String, String>();
          extra.put("Accept-Ranges", "bytes");
          extra.put("Content-Disposition", "inline; filename*=UTF-8''"
              + encode(h.optString("name", "")));
          if (headOnly) {
            writeHead(out, 200, h.optString("mime", "application/octet-stream"), total, extra);
          } else {
            // Example: start 100, end 999, total 1000 gives length 900 and partial, so 206 with
            // Content-Range bytes 100-999/1000; start 0 and end 999 of 1000 is the whole file and
            // gives 200.
            long len = end - start + 1;
            boolean partial = !(start <= 0 && end >= total - 1);
            if (partial) extra.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
            writeHead(out, partial ? 206 : 200,
                h.optString("mime", "application/octet-stream"), len, extra);
          }
          wrote[0] = true;
          // Flushing pushes the status line and headers out before body bytes start arriving
          // through the same buffered stream.
          out.flush();
        } catch (Throwable e) {
          Log.w(TAG, "write read head failed", e);
        }
      }
    };
    JSONObject r = rtc.readStream(pathParam, rangeStart, rangeEnd, body, headCb);
    // A reply without a code field counts as success here, unlike relay, which falls back to the
    // ok field. Once the head is out, a failure gets no second response: the connection just
    // closes short of Content-Length.
    int code = r.optInt("code", 200);
    if (code != 200) {
      if (!wrote[0]) writeJson(out, code, r);
      return;
    }
    if (headOnly) return;
    out.flush();
  }

  private void handleWrite(Map<String, String> params, Map<String, String> headers,
      InputStream in, OutputStream out) throws IOException {
    String name = params.get("name");
    // The file name may come as name or filename; dir falls back to "/" when path is absent.
    if (name == null || name.length() == 0) name = params.get("filename");
    String dir = params.get("path");
    long size;
    try {
      // Header keys were lowercased by readHeaders; a missing or non-numeric Content-Length throws
      // and gives 411, since the body length must be known before streaming.
      size = Long.parseLong(headers.get("content-length"));
    } catch (Throwable e) {
      writeJson(out, 411, NasFileOpsLike.fail("length required"));
      return;
    }
    // The socket's input stream is passed on as the request body, with size telling how many bytes
    // to take from it.
    JSONObject r = rtc.writeStream(dir == null ? "/" : dir, name, size, in);
    writeJson(out, r.optInt("code", r.optInt("ok", 0) == 1 ? 200 : 500), r);
  }

  // --------------------------------------------------------------- HTTP 工具

  private static long[] parseRange(String header) {
    // Only the single "bytes=start-end" form is parsed; any other unit or shape gives null, which
    // means the whole file.
    if (header == null || !header.startsWith("bytes=")) return null;
    String spec = header.substring(6).trim();
    int dash = spec.indexOf('-');
    if (dash < 0) return null;
    String a = spec.substring(0, dash).trim();
    String b = spec.substring(dash + 1).trim();
    try {
      if (a.length() == 0) return null; // 不支持后缀范围
      long start = Long.parseLong(a);
      // An open end such as "bytes=500-" becomes {500, Long.MAX_VALUE}, leaving the real end to
      // the reply's head.
      long end = b.length() == 0 ? Long.MAX_VALUE : Long.parseLong(b);
      return new long[]{start, end};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private boolean checkToken(Map<String, String> headers, Map<String, String> params) {
    if (token.length() == 0) return false;
    String got = headers.get("x-nas-token");
    // The query parameter is used only when the header is absent or empty; the match is exact and
    // case-sensitive.
    if (got == null || got.length() == 0) got = params.get("token");
    return token.equals(got);
  }

  private void writeJson(OutputStream out, int code, JSONObject json) throws IOException {
    byte[] body = json.toString().getBytes("UTF-8");
    // Content-Length is the UTF-8 byte count, not the string length, so multibyte characters are
    // counted correctly.
    writeHead(out, code, "application/json; charset=utf-8", body.length, null);
    out.write(body);
  }

  private void writeHead(OutputStream out, int code, String type, long length,
      Map<String, String> extra) throws IOException {
    StringBuilder sb = new StringBuilder(256);
    sb.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
    sb.append("Content-Type: ").append(type).append("\r\n");
    sb.append("Content-Length: ").append(length).append("\r\n");
    // The CORS headers go on every reply, including errors and the OPTIONS answer, so a browser
    // page can read them.
    sb.append("Access-Control-Allow-Origin: *\r\n");
    sb.append("Access-Control-Allow-Headers: X-Nas-Token, Content-Type, Range\r\n");
    sb.append("Access-Control-Allow-Methods: GET, POST, PUT, HEAD, OPTIONS\r\n");
    sb.append("Access-Control-Expose-Headers: Content-Range, Content-Length, Accept-Ranges\r\n");
    boolean hasCacheControl = false;
    if (extra != null) {
      for (Map.Entry<String, String> e : extra.entrySet()) {
        // Header names are compared case-insensitively so an extra entry in any case suppresses
        // the default no-store.
        if ("cache-control".equalsIgnoreCase(e.getKey())) hasCacheControl = true;
      }
    }
    if (!hasCacheControl) sb.append("Cache-Control: no-store\r\n");
    sb.append("Connection: close\r\n");
    if (extra != null) {
      for (Map.Entry<String, String> e : extra.entrySet()) {
        // Extra headers come out in HashMap order, which is not fixed; values are written as
        // given.
        sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
      }
    }
    sb.append("\r\n");
    out.write(sb.toString().getBytes("UTF-8"));
  }

  private Map<String, String> readHeaders(InputStream in) throws IOException {
    Map<String, String> h = new HashMap<String, String>();
    String line;
    // Reads at most 32 header lines, stopping at the blank line or end of stream; later headers
    // are left unread.
    for (int i = 0; i < 32 && (line = readLine(in)) != null && line.length() > 0; i++) {
      int c = line.indexOf(':');
      // Lines without a colon, or starting with one, are skipped; names are lowercased and a
      // repeated header keeps its last value.
      if (c > 0) h.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
    }
    return h;
  }

  private String readLine(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder(64);
    int b;
    while ((b = in.read()) != -1) {
      if (b == '\n') break;
      // CR bytes are dropped and LF ends the line, so both CRLF and bare LF endings work; each
      // byte becomes one char, so only ASCII is read correctly.
      if (b == '\r') continue;
      sb.append((char) b);
      if (sb.length() > MAX_LINE) throw new IOException("line too long");
    }
    // null only when the stream ends before any byte; a final line without a newline is still
    // returned.
    if (b == -1 && sb.length() == 0) return null;
    return sb.toString();
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> m = new HashMap<String, String>();
    if (query == null || query.length() == 0) return m;
    for (String pair : query.split("&")) {
      int e = pair.indexOf('=');
      // A pair without "=" maps to an empty value, so "?dirs" yields dirs="", and a repeated key
      // keeps its last value.
      String k = e < 0 ? pair : pair.substring(0, e);
      String v = e < 0 ? "" : pair.substring(e + 1);
      m.put(decode(k), decode(v));
    }
    return m;
  }

  /** 仅解 %XX（不把 '+' 当空格，避免路径里的 '+' 被破坏），用于路径。 */
  private static String decode(String s) {
    if (s == null) return "";
    try {
      // "+" is turned into %2B first, so "a+b%20c" decodes to "a+b c"; on a decoding error the
      // input is returned as is.
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    } catch (Throwable e) {
      return s;
    }
  }

  private static String encode(String s) {
    try {
      // filename* wants percent-encoding, so the form encoder's '+' for a space becomes %20 (a
      // real '+' is already %2B).
      return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
    } catch (Throwable e) {
      return "";
    }
  }

  private static void put(JSONObject o, String k, Object v) {
    // put failures are ignored, and JSONObject.put with a null value removes the key, so absent
    // parameters are simply left out of the request.
    try { o.put(k, v); } catch (Throwable ignored) { }
  }

  private static String reason(int code) {
    switch (code) {
      case HttpURLConnection.HTTP_OK: return "OK";
      case HttpURLConnection.HTTP_PARTIAL: return "Partial Content";
      case HttpURLConnection.HTTP_NO_CONTENT: return "No Content";
      case HttpURLConnection.HTTP_BAD_REQUEST: return "Bad Request";
      case HttpURLConnection.HTTP_UNAUTHORIZED: return "Unauthorized";
      case HttpURLConnection.HTTP_NOT_FOUND: return "Not Found";
      case HttpURLConnection.HTTP_BAD_METHOD: return "Method Not Allowed";
      case HttpURLConnection.HTTP_CONFLICT: return "Conflict";
      case HttpURLConnection.HTTP_LENGTH_REQUIRED: return "Length Required";
      case HttpURLConnection.HTTP_INTERNAL_ERROR: return "Internal Server Error";
      case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: return "Gateway Timeout";
      case 507: return "Insufficient Storage";
      case 416: return "Range Not Satisfiable";
      // Codes not listed, such as 403, are sent with the reason phrase "OK".
      default: return "OK";
    }
  }
}
