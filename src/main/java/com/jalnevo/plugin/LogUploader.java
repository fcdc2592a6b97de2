/*
 * Uploads each local log file over a plain FTP session and reports how many succeeded. upload asks
 * AppLog for the files, builds one sanitized remote name per file and calls ftpStore once per
 * file, so every file gets its own control connection, login and passive data connection. ftpStore
 * drives the dialogue through command, which writes a CRLF-terminated line and then calls expect,
 * which reads one reply via readReply and checks its three-digit code prefix. parsePasv turns the
 * 227 reply into the data port. A failing file is counted rather than propagated, so it does not
 * stop the remaining files.
 */
package com.jalnevo.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads the app log files to the FTP server named by the brand settings, using a minimal FTP
 * client built on java.net.Socket (one control connection + a PASV data connection).
 *
 * <p>The remote file name is {@code U_<userId>_<versionShort>_<original file name>}.
 */
public final class LogUploader {
    private static final String TAG = "YjhLogUpload";
    // FTP 服务器取自品牌配置 FTPHost / FTPPort / FTPUserName / FTPPassWord, 端口缺省 21
    private static final int PORT = 21;
    private LogUploader() {
    }

    /**
     * Uploads every file from {@link AppLog#files()} per the remote-naming rule above. Blocking — call from a
     * worker thread. Returns {@code {uploaded:int, failed:int, bytes:long}}; throws if nothing could be uploaded.
     */
    public static JSONObject upload(Context ctx, String userId) throws Exception {
        AppLog.init(ctx);
        List<File> files = AppLog.files();
        if (files.isEmpty()) throw new IOException("no log file to upload");
        // Version and user ID are computed once and reused for every remote name; both pass
        // through sanitize, so a user ID of "a b/c" becomes "a_b_c" and a null or empty one
        // becomes "unknown".
        String ver = versionShort(ctx);
        String uid = sanitize(userId);
        JSONObject res = new JSONObject();
        int uploaded = 0, failed = 0;
        long bytes = 0;
        AppLog.add("upload log start, files=" + files.size());
        for (File f : files) {
            // Example: uid "42", version "1.3.0", file "app.log" gives "U_42_1.3.0_app.log".
            String remote = "U_" + uid + "_" + ver + "_" + f.getName();
            try {
                ftpStore(f, remote);
                uploaded++;
                // Counts the local file length after a successful store, not bytes confirmed by
                // the server.
                bytes += f.length();
            } catch (Throwable t) {
                // lastError is overwritten on each failure, so only the message of the last failed
                // file survives in the result.
                failed++;
                Log.w(TAG, "upload " + f.getName() + " failed: " + t.getMessage());
                res.put("lastError", String.valueOf(t.getMessage()));
            }
        }
        res.put("uploaded", uploaded);
        res.put("failed", failed);
        res.put("bytes", bytes);
        // Thrown only when every file failed; with at least one success the result is returned
        // even if failed > 0, so callers must read the failed count.
        if (uploaded == 0) throw new IOException("upload failed: " + res.optString("lastError", "unknown"));
        AppLog.add("upload log done, uploaded=" + uploaded + " failed=" + failed);
        return res;
    }

    private static String versionShort(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A null versionName becomes "0", and any exception from the package lookup also
            // yields "0".
            return sanitize(pi.versionName == null ? "0" : pi.versionName);
        } catch (Throwable ignored) {
            return "0";
        }
    }

    private static String sanitize(String s) {
        if (s == null || s.length() == 0) return "unknown";
        // Each character outside digits, ASCII letters, dot, underscore and hyphen becomes one
        // underscore, so length is kept: "1.2 beta" gives "1.2_beta".
        return s.replaceAll("[^0-9A-Za-z._-]", "_");
    }

    // ---- minimal FTP client (control + PASV data conn) ----

    private static void ftpStore(File local, String remote) throws IOException {
        // The socket is created before the try so the finally can always close it; reader and
        // writer stay null until the connection exists.
        Socket ctrl = new Socket();
        BufferedReader rd = null;
        BufferedWriter wr = null;
        try {
            String host = BrandConfig.get("FTPHost");
            if (host.length() == 0) throw new IOException("FTPHost not set");
            String port = BrandConfig.get("FTPPort");
            // An empty FTPPort falls back to PORT; a non-numeric one makes parseInt throw, which
            // upload counts as a failure for that file.
            ctrl.connect(new InetSocketAddress(host, port.length() == 0 ? PORT : Integer.parseInt(port)), 15000);
            // Replies wait at most 20 s; a silent server makes readLine throw a timeout instead of
            // blocking the worker thread.
            ctrl.setSoTimeout(20000);
            rd = new BufferedReader(new InputStreamReader(ctrl.getInputStream(), "UTF-8"));
            wr = new BufferedWriter(new OutputStreamWriter(ctrl.getOutputStream(), "UTF-8"));
            // Login must run 220, then 331 after USER, then 230 after PASS; any other code at any
            // step throws and the file counts as failed.
            expect(rd, "220", "greeting");
            command(rd, wr, "USER " + BrandConfig.get("FTPUserName"), "331");
            command(rd, wr, "PASS " + BrandConfig.get("FTPPassWord"), "230");
            command(rd, wr, "TYPE I", "200");  // binary.
            String pasv = command(rd, wr, "PASV", "227");
            // parsePasv returns null on a malformed reply, and the length check matches the
            // single-port array it builds.
            int[] dp = parsePasv(pasv);
            if (dp == null || dp.length != 1) throw new IOException("bad PASV reply: " + pasv);
            Socket data = new Socket();
            OutputStream ds = null;
            InputStream in = null;
            try {
                // The data connection goes to the control host; only the port comes from the PASV
                // reply, and its four address fields are ignored.
                data.connect(new InetSocketAddress(host, dp[0]), 15000);
                data.setSoTimeout(30000);
                // The data socket is connected before STOR is sent, and only a reply starting with
                // 150 lets the bytes be streamed.
                command(rd, wr, "STOR " + remote, "150");
                ds = data.getOutputStream();
                in = new FileInputStream(local);
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) ds.write(b, 0, n);
                ds.flush();
            } finally {
                closeQuietly(in);
                closeQuietly(ds);
                closeQuietly(data);
            }
            // The server sends 226 after it sees the data connection closed, so this read must
            // follow the finally above that closes it.
            expect(rd, "226", "store complete");
            // QUIT errors are swallowed because the file is already stored; the file still counts
            // as uploaded.
            try { command(rd, wr, "QUIT", "221"); } catch (Throwable ignore) { /* best-effort. */ }
        } finally {
            // Each close is quiet, so one failing close neither skips the rest nor replaces an
            // exception already propagating.
            closeQuietly(wr);
            closeQuietly(rd);
            closeQuietly(ctrl);
        }
    }

    /** {@code 227 Entering Passive Mode (a,b,c,d,p1,p2)} -> port = p1*256 + p2. */
    private static int[] parsePasv(String reply) {
        // Example: "227 Entering Passive Mode (h1,h2,h3,h4,19,137)" gives 19*256 + 137 = 5001.
        int lp = reply.indexOf('('), rp = reply.indexOf(')', lp + 1);
        if (lp < 0 || rp < 0) return null;
        String[] parts = reply.substring(lp + 1, rp).split(",");
        // Fewer than six comma fields gives null; extra fields are ignored, and non-numeric port
        // fields also give null via the catch.
        if (parts.length < 6) return null;
        try {
            int p1 = Integer.parseInt(parts[4].trim());
            int p2 = Integer.parseInt(parts[5].trim());
            return new int[]{p1 * 256 + p2};
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String command(BufferedReader rd, BufferedWriter wr, String cmd, String expectTag) throws IOException {
        wr.write(cmd + "\r\n");
        wr.flush();
        // The full reply text is returned so the PASV step can parse it; cmd doubles as the error
        // context.
        return expect(rd, expectTag, cmd);
    }

    private static String expect(BufferedReader rd, String tag, String ctx) throws IOException {
        String line = readReply(rd);
        // A null line from a closed stream fails the same way as a wrong code.
        if (line == null || !line.startsWith(tag)) {
            throw new IOException(ctx + " failed: " + line);
        }
        return line;
    }

    /** Reads one FTP reply; lines of a multi-line reply are joined with '\n'. */
    private static String readReply(BufferedReader rd) throws IOException {
        String line;
        // Lines shorter than three characters, empty ones included, are skipped before a reply
        // starts.
        do {
            line = rd.readLine();
            if (line == null) return null;
        } while (line.length() < 3);
        StringBuilder sb = new StringBuilder(line);
        // handle "ddd-..." multi-line continuation.
        if (line.length() >= 4 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            while (true) {
                String l = rd.readLine();
                if (l == null) break;
                sb.append('\n').append(l);
                if (l.startsWith(end)) break;
            }
        }
        return sb.toString();
    }

    /**
     * Accepts null because a failure can occur before the stream or writer is opened.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }
}
