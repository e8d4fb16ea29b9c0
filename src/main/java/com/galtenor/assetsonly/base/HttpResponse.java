/*
 * Immutable pair of status code and response body from one request.
 */
package com.galtenor.assetsonly.base;

/**
 * 一次HTTP请求的结果; 连接失败时code为-1.
 */
public class HttpResponse {
    public final int code;
    public final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
