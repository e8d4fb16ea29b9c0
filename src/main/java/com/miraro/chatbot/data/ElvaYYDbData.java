/*
 * Uses ElvaDbData's shared lookup with table faq_op, so ElvaDbData.init must have run.
 */
package com.miraro.chatbot.data;

import com.miraro.chatbot.db.model.Faq;

/**
 * 人工客服回复的FAQ(表faq_op).
 */
public class ElvaYYDbData {
    public Faq getFaq(String faqId) {
        return ElvaDbData.getFaq("faq_op", faqId);
    }
}
