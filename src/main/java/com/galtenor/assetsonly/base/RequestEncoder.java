/*
 * Turns the RequestParams map into one JSON object and Base64-encodes its UTF-8 bytes with
 * NO_WRAP, so the result is a single line with no newlines.
 */
package com.galtenor.assetsonly.base;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class RequestEncoder {
    /**
     * 请求参数编码为JSON, 再做Base64.
     */
    public static String encode(RequestParams params) {
        String json = new JSONObject(params.values).toString();
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
