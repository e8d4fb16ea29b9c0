/*
 * Sends FAQ read counts to the server as fire-and-forget GET requests. Both public methods build a
 * query string and hand it to send, which posts the request to one background HandlerThread, so
 * requests go out one at a time in the order they were sent.
 */
package com.miraro.chatbot.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.miraro.chatbot.core.mqtt.NetMQTT;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * FAQ阅读统计, 在后台线程发给客服服务器的statistics.php.
 */
public class SendLogUtil {
    private static Handler handler;

    /**
     * Synchronized so that two first calls cannot each create a thread; a handler whose thread has
     * died is replaced by a new thread before posting.
     */
    private static synchronized void send(String query) {
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("SendLogUtil");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        // The URL is fixed at posting time from NetMQTT.getServerRoot, so a later change of server
        // affects only later calls.
        final String url = NetMQTT.getServerRoot() + "statistics.php?" + query;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode is what actually sends the request; failures are only logged
                    // and are not retried.
                    Log.d("SendLogUtil", url + " -> " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w("SendLogUtil", url + " e=" + e);
                }
            }
        });
    }

    /**
     * @param type   1: 机器人/帮助中心的FAQ, 2: 人工客服的FAQ
     * @param source 0: 人工客服, 1: 机器人回答, 2: 帮助中心
     */
    public static void statisticsFaqReadedNum(int faqId, int type, int source) {
        send("act=faq&faqId=" + faqId + "&type=" + type + "&source=" + source);
    }

    public static void statisticsSingleFaqReadedNum(int faqId, int type, int source) {
        send("act=singlefaq&faqId=" + faqId + "&type=" + type + "&source=" + source);
    }
}
