/*
 * Returns true for a null or zero-length string; text made only of spaces counts as non-empty.
 */
package com.miraro.chatbot.utils;

public class CommonUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
