/*
 * Keeps one process-wide string; hasExtra is true only after a non-null setExtra, and
 * setExtra(null) clears it.
 */
package com.galtenor.assetsonly.util;

/**
 * 随更新查询请求一起上报的额外数据.
 */
public class ExtraConfig {
    private static String extra;

    public static boolean hasExtra() {
        return extra != null;
    }

    public static String getExtra() {
        return extra;
    }

    public static void setExtra(String value) {
        extra = value;
    }
}
