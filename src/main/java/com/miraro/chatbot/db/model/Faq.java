/*
 * Immutable holder for one FAQ body, which is null when the stored column is null.
 */
package com.miraro.chatbot.db.model;

/**
 * 一条FAQ.
 */
public class Faq {
    private final String body;

    public Faq(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
