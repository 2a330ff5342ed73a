/*
 * Reads single fields out of JSON text without throwing; e.g. {"a":1} with key a gives "1", since
 * numbers and nested values come back through toString.
 */
package com.lorsabex.hcmobile.util;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * One field of a JSON object as a string; null for a null or unreadable json, a missing key or
     * a JSON null.
     */
    public static String getString(String json, String key) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.isNull(key) ? null : jsonObject.get(key).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
