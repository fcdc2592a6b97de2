/*
 * Stands in for the product backend's request parsing: url-encoded form bodies and
 * multipart/form-data uploads, as the app's OkHttp FormBody and MultipartBody send them.
 */
package stub.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Forms {

    private Forms() {}

    static Map<String, String> urlEncoded(byte[] body) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.length() == 0) return out;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** One multipart part: its file name (may be null) and bytes. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** The part with the given form name, or null. */
    static Part multipart(String contentType, byte[] body, String name) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) return null;
            int headEnd = indexOf(body, sep, start);
            if (headEnd < 0) return null;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (next < 0) return null;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            if (name.equals(param(head, "name"))) {
                return new Part(param(head, "filename"), Arrays.copyOfRange(body, headEnd + 4, next));
            }
            pos = next + 2;
        }
        return null;
    }

    // value of name="..." in a Content-Disposition header block
    private static String param(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
