/*
 * Turns the VERSIONFILE entry of BrandConfig into an address for the "_web" variant of that file,
 * and parses a flat XML document into a map from tag name to text. updateUrl reads the setting,
 * webName inserts the suffix, and join resolves the result against BrandConfig.mainServer().
 * webUrls wraps that single address in a list. All methods are static and keep no state.
 */
package vip.ehomecare.yjh.phone.web;

import android.util.Xml;

import com.jalnevo.plugin.BrandConfig;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** Builds web update URLs from BrandConfig VERSIONFILE. */
final class UpdatePaths {

    private UpdatePaths() {}

    static String updateUrl() {
        String versionFile = BrandConfig.get("VERSIONFILE");
        // A missing or blank setting yields "", which webUrls then drops instead of adding.
        if (versionFile == null || versionFile.trim().length() == 0) return "";
        return join(BrandConfig.mainServer(), webName(versionFile.trim()));
    }

    /**
     * Example: "a/b/ver.xml" becomes "a/b/ver_web.xml", while "dir.v1/ver" becomes
     * "dir.v1/ver_web" because its only dot lies before the last slash.
     */
    static String webName(String name) {
        String n = name == null ? "" : name.trim();
        if (n.length() == 0) return "";
        int slash = n.lastIndexOf('/');
        int dot = n.lastIndexOf('.');
        // Requiring the dot after the last slash keeps a dot in a directory name from being taken
        // as the extension.
        if (dot > slash) return n.substring(0, dot) + "_web" + n.substring(dot);
        return n + "_web";
    }

    static List<String> webUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        add(urls, "", updateUrl());
        return urls;
    }

    private static void add(List<String> urls, String main, String file) {
        String url = join(main, file);
        // Empty results are skipped and a repeated URL is kept only once.
        if (url.length() > 0 && !urls.contains(url)) urls.add(url);
    }

    private static String join(String main, String file) {
        if (file == null) return "";
        String value = file.trim();
        if (value.length() == 0) return "";
        // Absolute http or https values ignore the base entirely, and an empty base returns the
        // file alone.
        if (value.startsWith("http://") || value.startsWith("https://")) return value;
        if (main == null || main.trim().length() == 0) return value;
        String base = main.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        while (value.startsWith("/")) value = value.substring(1);
        return base + "/" + value;
    }

    static Map<String, String> parseTags(String xml) throws Exception {
        Map<String, String> tags = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        parser.setInput(new StringReader(xml));
        int event = parser.getEventType();
        String current = null;
        while (event != XmlPullParser.END_DOCUMENT) {
            // Text is recorded only while inside an element, so text following a nested end tag
            // inside its parent is not captured. A repeated tag name keeps its last non-blank
            // text.
            if (event == XmlPullParser.START_TAG) {
                current = parser.getName();
            } else if (event == XmlPullParser.TEXT && current != null) {
                String text = parser.getText();
                if (text != null && text.trim().length() > 0) tags.put(current, text.trim());
            } else if (event == XmlPullParser.END_TAG) {
                current = null;
            }
            event = parser.next();
        }
        return tags;
    }
}
