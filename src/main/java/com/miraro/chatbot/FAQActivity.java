/*
 * Registers itself with ChatServiceActivity in onCreate and clears the registration in onDestroy
 * only if it is still the registered one, so an older instance being destroyed cannot unregister a
 * newer one.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.os.Bundle;

import com.miraro.chatbot.view.ChatServiceActivity;

/**
 * 帮助中心(FAQ)界面; 打开时登记自己, 以便ChatServiceActivity.getFaqActivity找到它.
 */
public class FAQActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatServiceActivity.setFaqActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (ChatServiceActivity.getFaqActivity() == this) {
            ChatServiceActivity.setFaqActivity(null);
        }
        super.onDestroy();
    }
}
