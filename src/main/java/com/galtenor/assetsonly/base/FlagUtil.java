/*
 * Resolves configuration values by key. It first checks the lebian_module_global_settings
 * preferences, then flags parsed once from assets/lebianFlag.xml and cached for the process. The
 * typed getters convert the resulting string or fall back to a default.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.util.Xml;

import com.galtenor.assetsonly.util.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取assets/lebianFlag.xml中的配置项(&lt;flag name="" value=""/&gt;);
 * 通过setGlobalSettingsBoolean/Int设置的全局设置项优先.
 */
public class FlagUtil {
    /**
     * Null until the first lookup; after that the parsed map, possibly empty or partial, is kept
     * and never re-read.
     */
    private static Map<String, String> flags;

    private static synchronized Map<String, String> flags(Context context) {
        // A missing or malformed asset leaves whatever was parsed before the error, and that
        // result is cached too.
        if (flags == null) {
            Map<String, String> read = new HashMap<String, String>();
            try {
                InputStream is = context.getAssets().open("lebianFlag.xml");
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                        if (type == XmlPullParser.START_TAG && parser.getName().equals("flag")) {
                            // A repeated flag name keeps the last value read.
                            read.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                        }
                    }
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                Logger.d("FlagUtil", "read lebianFlag.xml e=" + e);
            }
            flags = read;
        }
        return flags;
    }

    public static String getString(Context context, String key, String def) {
        Object global = context.getSharedPreferences("lebian_module_global_settings", Context.MODE_PRIVATE)
                .getAll().get(key);
        // Any stored preference type is turned into text, so Boolean true becomes "true" and
        // Integer 1 becomes "1".
        String value = global != null ? String.valueOf(global) : flags(context).get(key);
        return value != null ? value : def;
    }

    public static int get(Context context, String key, int def) {
        String value = getString(context, key, null);
        if (value == null) {
            return def;
        }
        // Handled before parsing because parseInt rejects them: "TRUE" gives 1 and "false" gives
        // 0, " 12 " gives 12, and "abc" gives def.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return value.equalsIgnoreCase("true") ? 1 : 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean get(Context context, String key, boolean def) {
        String value = getString(context, key, null);
        // True only for "true" in any case or "1"; values such as "yes" or "2" give false, and a
        // missing key gives def.
        return value == null ? def : value.equalsIgnoreCase("true") || value.trim().equals("1");
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return get(context, key, def);
    }
}
