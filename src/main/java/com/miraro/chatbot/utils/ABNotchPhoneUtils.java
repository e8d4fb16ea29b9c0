/*
 * Detects screen cutouts by several routes: vendor classes called by reflection, a vendor
 * package-manager feature, and the platform DisplayCutout from the window insets. vendor loads the
 * named class through the app's class loader, invokes a static method and turns any failure into
 * null, so callers map null to false or a zero size. The Activity-based methods need an attached
 * window to get insets; before that they report no notch.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * 刘海屏判断与尺寸; 厂商接口不存在时为false或0.
 */
public class ABNotchPhoneUtils {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    private static Object vendor(Context context, String className, String method, Class<?>[] types, Object... args) {
        try {
            Class<?> cls = context.getClassLoader().loadClass(className);
            // invoke(null, ...) works only for a static method; a missing class or method, or
            // wrong argument types, raise exceptions that are caught below.
            return cls.getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean HasNotchVivo(Context context) {
        // Boolean.TRUE.equals treats null and any non-Boolean result as false.
        return Boolean.TRUE.equals(vendor(context, "android.util.FtFeature", "isFeatureSupport",
                new Class<?>[]{int.class}, 0x20));
    }

    public static boolean hasNotchAtHuawei(Context context) {
        return Boolean.TRUE.equals(vendor(context, "com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen",
                new Class<?>[0]));
    }

    public static int[] getNotchSizeAtHuawei(Context context) {
        Object size = vendor(context, "com.huawei.android.util.HwNotchSizeUtil", "getNotchSize", new Class<?>[0]);
        // Any result other than an int[] gives {0, 0}.
        return size instanceof int[] ? (int[]) size : new int[]{0, 0};
    }

    public static boolean HasNotchOPPO(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean HasNotchXiaoMi(Context context) {
        // True only when the property reads exactly 1; the default 0 and a failed call both give
        // false.
        return Integer.valueOf(1).equals(vendor(context, "android.os.SystemProperties", "getInt",
                new Class<?>[]{String.class, int.class}, "ro.miui.notch", 0));
    }

    private static DisplayCutout cutout(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // getRootWindowInsets returns null while the view is not attached, which yields no cutout.
        return insets == null ? null : insets.getDisplayCutout();
    }

    public static boolean hasNotchOther(Activity activity) {
        return cutout(activity) != null;
    }

    /**
     * @return {刘海宽度, 刘海深度}
     */
    public static int[] getNotchSizeAtOther(Activity activity) {
        DisplayCutout cutout = cutout(activity);
        if (cutout == null || cutout.getBoundingRects().isEmpty()) {
            return new int[]{0, 0};
        }
        // Depth is the largest of the left, right and top safe insets, so a side cutout in
        // landscape counts as well; top 80 with a first rect 300 wide gives {300, 80}, and the
        // bottom inset is ignored.
        int depth = Math.max(Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()), cutout.getSafeInsetTop());
        return new int[]{cutout.getBoundingRects().get(0).width(), depth};
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, giving a height of 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
