/*
 * The answer depends on one static field, LebianSdk.MUST_CL, being non-null.
 */
package com.galtenor.assetsonly.util;

import com.galtenor.assetsonly.LebianSdk;

public class ProcessUtil {
    /**
     * 热更新包已加载时为true.
     */
    public static boolean isAfterUpdate() {
        return LebianSdk.MUST_CL != null;
    }
}
