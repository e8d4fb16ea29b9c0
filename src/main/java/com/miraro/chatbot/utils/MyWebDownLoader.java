/*
 * Passes each download started inside a WebView to the system as an ACTION_VIEW intent for its
 * URL, launched from the activity given at construction. User agent, content disposition, MIME
 * type and length are ignored.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * FAQ页面中的下载链接交给系统打开.
 */
public class MyWebDownLoader implements DownloadListener {
    private final Activity activity;

    public MyWebDownLoader(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        // If no installed app can open the URI, startActivity throws ActivityNotFoundException and
        // nothing here catches it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
