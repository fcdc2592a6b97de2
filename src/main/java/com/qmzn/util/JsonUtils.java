/*
 * JSON of the beans through Gson: the field names are the JSON names, and generic fields such as
 * List<UserInfo> or LinkedList<IceServer> come back typed from their declarations.
 */
package com.qmzn.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {

    // '=' 等字符原样写出 (Base64 密文常带 '=')
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Returns null for null or empty text and for text that is not JSON of that class.
     */
    public static Object jsonToBean(String json, Class<?> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String objectToJson(Object obj) {
        return gson.toJson(obj);
    }
}
