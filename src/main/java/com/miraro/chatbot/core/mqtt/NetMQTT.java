package com.miraro.chatbot.core.mqtt;

/**
 * 客服服务器的地址.
 */
public class NetMQTT {
    private static String serverHost;

    /**
     * 由聊天SDK启动时设置.
     *
     * @param host 客服服务器的host[:port]
     */
    public static void setServerHost(String host) {
        serverHost = host;
    }

    public static String getServerRoot() {
        return "http://" + serverHost + "/";
    }

    public static String getSingleFAQUrl(String faqId) {
        return getServerRoot() + "faq.php?id=" + faqId;
    }
}
