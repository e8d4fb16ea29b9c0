/*
 * Chat screen that keeps static references to its most recently created instance and to a fragment
 * it adds, so other code can reach them through the static getters. The FAQActivity reference is
 * set from outside through setFaqActivity and is not touched by this class's lifecycle.
 */
package com.miraro.chatbot.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.miraro.chatbot.FAQActivity;

/**
 * 客服聊天界面; 聊天内容由其中的聊天Fragment承载.
 */
public class ChatServiceActivity extends Activity {
    private static ChatServiceActivity chatActivity;
    private static Fragment chatFragment;
    private static FAQActivity faqActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatActivity = this;
        chatFragment = new Fragment();
        // The fragment is added without a container, and commitNow attaches it before onCreate
        // returns, so getChatFragment is usable right away.
        getFragmentManager().beginTransaction().add(chatFragment, "ChatFragment").commitNow();
    }

    @Override
    protected void onDestroy() {
        // Clears the statics only if they still belong to this instance, so destroying an older
        // screen leaves a newer one's references in place.
        if (chatActivity == this) {
            chatActivity = null;
            chatFragment = null;
        }
        super.onDestroy();
    }

    public static Activity getChatActivity() {
        return chatActivity;
    }

    public static Fragment getChatFragment() {
        return chatFragment;
    }

    public static FAQActivity getFaqActivity() {
        return faqActivity;
    }

    public static void setFaqActivity(FAQActivity activity) {
        faqActivity = activity;
    }
}
