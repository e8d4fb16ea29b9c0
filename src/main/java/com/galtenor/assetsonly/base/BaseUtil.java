/*
 * Shared helpers for the base module. It builds server URLs from flags and stored domains, reads
 * APK and device information, extracts zips inside a target directory, and reads consent and
 * download state. Instance methods go through a singleton bound to the application context. The
 * static checks read preferences, flags or system services afresh on each call.
 */
package com.galtenor.assetsonly.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.galtenor.assetsonly.preferences.PreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * base模块的公共方法: 服务器地址, 设备信息, 用户同意与下载状态.
 */
public class BaseUtil {
    /** base版本, 与内置的main/must/ui模块同属一个大版本(版本号/10000). */
    private static final int SDK_VERSION = 30100;

    private static BaseUtil instance;
    private final Context context;

    private BaseUtil(Context context) {
        this.context = context;
    }

    /**
     * Binds to the application context, falling back to the given one when that is null; a
     * different context, compared by reference, replaces the singleton.
     */
    public static synchronized BaseUtil getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.context != app) {
            instance = new BaseUtil(app);
        }
        return instance;
    }

    public int getSdkVersion() {
        return SDK_VERSION;
    }

    private String scheme() {
        // A USE_HTTP_OR_HTTPS of 0 or missing gives http; any other integer gives https, and
        // "true" counts as 1 through FlagUtil.get.
        return FlagUtil.get(context, "USE_HTTP_OR_HTTPS", 0) == 0 ? "http://" : "https://";
    }

    /**
     * A domain stored under key in lebian_module_base wins; otherwise the LEBIAN_DOMAIN flag is
     * used, and "" when both are absent.
     */
    private String domain(String key) {
        return PreferencesHelper.getString(context, "lebian_module_base", key,
                FlagUtil.getString(context, "LEBIAN_DOMAIN", ""));
    }

    public String getUrlRoot() {
        return scheme() + domain("sDomain") + "/";
    }

    public String getDomain() {
        return scheme() + domain("lDomain") + "/getdomain.php";
    }

    public int getChannelId() {
        return FlagUtil.get(context, "CLIENT_CHID", 0);
    }

    public String getCpMeta() {
        return FlagUtil.getString(context, "CP_META", "");
    }

    /** SDK的类型: 仅资源包. */
    public String getType() {
        return "assetsonly";
    }

    public String getSecId() {
        return FlagUtil.getString(context, "LEBIAN_SECID", null);
    }

    /**
     * @return apk的versionCode, 无法读取时为0
     */
    public int getVersionCode(String apkPath) {
        // getPackageArchiveInfo returns null for a file it cannot parse, which maps to 0 here.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? 0 : info.versionCode;
    }

    /** 首次使用时生成并保存的设备标识. */
    public String getDeviceId(Context context) {
        // Stored in lebian_module_userinfo under the passed context rather than the singleton's; a
        // random UUID is created and saved only when none exists, so later calls return the same
        // id.
        String id = PreferencesHelper.getString(context, "lebian_module_userinfo", "deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferencesHelper.putString(context, "lebian_module_userinfo", "deviceid", id);
        }
        return id;
    }

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return 系统属性, 不存在时为""
     */
    public static String getProp(String name) {
        try {
            // SystemProperties is read by reflection; any failure, including a missing class or
            // method, yields "".
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, name, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void unzip(File zip, String dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            // The canonical root ends with a separator so a sibling such as dir2 does not pass the
            // prefix check; an entry "../x" resolves outside the root and throws.
            String root = new File(dir).getCanonicalPath() + File.separator;
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    // Files extracted before the rejected entry stay on disk.
                    throw new IOException("zip entry outside " + dir + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates parent directories for entries whose directories are not listed
                // separately in the archive.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that file.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    public static void startService(Intent intent, Context context) {
        context.startService(intent);
    }

    /** 用户已同意隐私条例. */
    public static void allowPermission(Context context) {
        PreferencesHelper.putBoolean(context, "lebian_module_base", "privacy_checked", true);
    }

    public static boolean isPrivacyChecked(Context context) {
        return PreferencesHelper.getBoolean(context, "lebian_module_base", "privacy_checked", false);
    }

    public static boolean isNetworkAllowed(Context context) {
        // Network use is allowed exactly when the privacy consent flag is stored.
        return isPrivacyChecked(context);
    }

    /** BGService是否在运行. */
    public static boolean isBackgroundRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches a running service by its class name string.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals("com.galtenor.assetsonly.main.BGService")) {
                return true;
            }
        }
        return false;
    }

    /** 进程启动不到10秒. */
    public static boolean shouldDelay(Context context) {
        // True within 10,000 ms of process start; a process started 4 s ago returns true, one
        // started 12 s ago returns false.
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime() < 10 * 1000;
    }

    /** 启用了边玩边下(USE_BWBX)且未被closeDownload关闭. */
    public static boolean isDownloadEnabled(Context context) {
        // Needs the USE_BWBX flag true or "1" and the closed preference not set by
        // downloadAllControl.
        return FlagUtil.get(context, "USE_BWBX", false)
                && !PreferencesHelper.getBoolean(context, BwbxUtilHelper.PREFS, "closed", false);
    }

    /** 已读取资源列表. */
    public static boolean isDownloadReady(Context context) {
        // Ready once a reslist string is stored, whatever its content.
        return PreferencesHelper.getString(context, BwbxUtilHelper.PREFS, "reslist", null) != null;
    }
}
