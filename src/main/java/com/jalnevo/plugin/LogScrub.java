/*
 * Strips a bracketed tag, topic key/value pairs and bare topic tokens from log text. scrub applies
 * the patterns in a fixed order: the tag becomes a single "*", then full topic pairs, masked
 * pairs, runs of three or more asterisks, and finally loose tokens are deleted.
 */
package com.jalnevo.plugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogScrub {

    private LogScrub() {
    }

    /**
     * \1 requires the closing quote to match the opening one, e.g. topic_tome:'GM-a' or
     * topic="TM-1".
     */
    private static final Pattern TOPIC_KV = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_])\"?topic(?:_tome|_aboutme)?\"?\\s*[=:]\\s*(['\"]?)([A-Za-z0-9_.:\\-]+)\\1");
    private static final Pattern MASKED_TOPIC_KV = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_])\"?topic(?:_tome|_aboutme)?\"?\\s*[=:]\\s*\\*+");
    private static final Pattern STAR_MASK = Pattern.compile("\\*{3,}");
    /**
     * Matches tokens such as TM-abc-12, which are removed wherever they stand.
     */
    private static final Pattern TOPIC_TOKEN = Pattern.compile(
            "\\b(?:TM|AM|GM)-[0-9A-Za-z]+(?:-[0-9A-Za-z]+)*");

    public static String scrub(String text) {
        // Null or empty input is returned unchanged.
        if (text == null || text.length() == 0) return text;
        String scrubbed = text.replace("[qmsdk] ", "* ").replace("[qmsdk]", "*");
        scrubbed = replaceTopicValue(scrubbed);
        scrubbed = MASKED_TOPIC_KV.matcher(scrubbed).replaceAll("");
        scrubbed = STAR_MASK.matcher(scrubbed).replaceAll("");
        scrubbed = TOPIC_TOKEN.matcher(scrubbed).replaceAll("");
        return scrubbed;
    }

    private static String replaceTopicValue(String text) {
        Matcher matcher = TOPIC_KV.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // An empty replacement deletes the whole match, key included.
            matcher.appendReplacement(sb, "");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
