/*
 * Turns a resource type and name into an id through Resources.getIdentifier and remembers each
 * answer in one static map keyed by "type/name". The layout and style getters only fix the type
 * argument. Lookups and clearing are synchronized on the class, so callers on different threads
 * share a single map.
 */
package com.miraro.chatbot.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名字查资源id, 查到的id缓存起来.
 */
public class ResUtils {
    private static final Map<String, Integer> ids = new HashMap<String, Integer>();

    public static synchronized int getId(Context context, String type, String name) {
        String key = type + "/" + name;
        // The cache is checked first so the slower name lookup runs only once per key.
        Integer id = ids.get(key);
        if (id == null) {
            // A name that does not exist yields 0, and that 0 is cached too, so later calls return
            // 0 without looking again until clearResources runs.
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
            ids.put(key, id);
        }
        return id;
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, "layout", name);
    }

    public static int getStyleId(Context context, String name) {
        return getId(context, "style", name);
    }

    public static synchronized void clearResources() {
        ids.clear();
    }
}
