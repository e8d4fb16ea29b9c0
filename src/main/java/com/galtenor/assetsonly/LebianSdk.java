/*
 * Static entry points the host app calls to query updates, fetch resources and control the game,
 * either by forwarding to helper classes or by starting the BGService component in its own package
 * with an action intent. Methods that start BGService first check that the SDK module exists and,
 * except twiceLoad, that the USE_LEBIAN flag is on. The three asynchronous queries share one
 * pattern: store a context in appContext, post a timeout runnable on mainHandler, and register a
 * receiver that hands the service's broadcast to the caller's callback. If no answer comes in
 * time, the timeout broadcasts a negative code on the same action, so the same receiver delivers
 * it.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtenor.assetsonly.util.Logger;
import com.galtenor.assetsonly.util.ProcessUtil;
import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.galtenor.assetsonly.base.FlagUtil;
import com.galtenor.assetsonly.base.ModuleConfig;
import com.galtenor.assetsonly.preferences.PreferencesHelper;

public class LebianSdk {
    public static ClassLoader MUST_CL;

    /**
     * Overwritten by downloadFullRes, getDownloadProportion and queryUpdate; the timeout runnables
     * and QueryUpdateReceiver read it, so it holds whichever context the latest of those calls
     * stored.
     */
    static Context appContext;        /*保存context, 用于在不同函数之间传递*/
    /**
     * Built on the main looper, so each timeout runs on the UI thread whichever thread made the
     * call.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());        /*主线程的handler*/
    /**
     * Package-private, unlike the other two timeouts, because QueryUpdateReceiver removes it from
     * mainHandler once a real result arrives.
     */
    static final Runnable queryUpdateTimeout = new QueryUpdateTimeout();        /*queryupdate超时*/
    /**
     * Each timeout is a single shared instance, which lets removeCallbacks drop an earlier pending
     * post before a new one is made.
     */
    private static final Runnable downloadResTimeout = new DownloadResTimeout();        /*downloadres超时*/
    private static final Runnable downloadProportionTimeout = new DownloadProportionTimeout();        /*下载进度超时*/




    /**
     * 判断是否处于更新之后.
     *
     * @return
     */
    public static boolean afterUpdate() {
        return ProcessUtil.isAfterUpdate();
    }

    /**
     * 允许权限申请.
     *
     * @param context
     */
    public static void allowPermission(Context context) {
        Log.d("LebianSdk", "allowPermission");
        BaseUtil.allowPermission(context);
    }

    /**
     * 取消下载更新包.
     *
     * @param context
     */
    public static void cancelHotUpdateDownload(Context context) {
        Log.d("LebianSdk", "cancelHotUpdateDownload");
        if (!ModuleConfig.getInstance(context).sdkExists()) {
            return;
        }
        // true is passed as the fallback, so the call goes ahead when the flag has never been set.
        if (!FlagUtil.getBoolean(context, "USE_LEBIAN", true)) {
            return;
        }
        try {
            Intent intent = new Intent("com.galtenor.open.action.gameverchk");
            intent.setPackage(context.getPackageName());
            // The explicit component sends the intent to BGService in this package; queryUpdate
            // uses the same gameverchk action but adds queryUpdate instead of canceldownloading.
            intent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
            intent.putExtra("canceldownloading", true);
            BaseUtil.startService(intent, context);
            Log.d("LebianSdk", "cancelHotUpdateDownload start service");
        } catch (Exception e) {
            // A failed start is only logged; the caller gets no result.
            Log.w("LebianSdk", "startService e=" + e);
        }
    }

    /**
     * 关闭下载所有资源.
     *
     * @param context
     */
    public static void closeDownload(Context context) {
        // openDownload makes the same call with false; true here is the only difference.
        BwbxUtilHelper.downloadAllControl(context, true);
    }

    /**
     * 立刻关闭下载进度条.
     *
     * @param context
     */
    public static void closeShowLoadAnimImmediately(Context context) {
        BwbxUtilHelper.setShowProgressImmediately(context, false);
    }

    /**
     * 提前下载完整包.
     *
     * @param context
     */
    public static void downloadFullRes(Context context) {
        // Shorter overloads default noPrompt to false and callback to null.
        downloadFullRes(context, false, null);
    }

    /**
     * 提前下载完整包.
     *
     * @param context
     * @param callback 下载结果的消息回调
     */
    public static void downloadFullRes(Context context, IDownloadFullResCallback callback) {
        downloadFullRes(context, false, callback);
    }

    /**
     * 提前下载完整包.
     *
     * @param context
     * @param noPrompt true表示不弹出提示框, false表示需要对用户进行提示.
     */
    public static void downloadFullRes(Context context, boolean noPrompt) {
        downloadFullRes(context, noPrompt, null);
    }

    /**
     * 提前下载完整包.
     *
     * @param context
     * @param noPrompt true表示不弹出提示框, false表示需要对用户进行提示.
     * @param callback 下载结果的消息回调
     */
    public static void downloadFullRes(Context context, boolean noPrompt, IDownloadFullResCallback callback) {
        Logger.log("LebianSdk", "downloadFullRes context:" + context + " noPrompt:" + noPrompt + " cb:" + callback);
        try {
            // Stored first so DownloadResTimeout has a context to broadcast through when it fires.
            appContext = context;
            /*启动超时*/
            mainHandler.removeCallbacks(downloadResTimeout);
            // Removing before posting keeps one pending timeout: a second call within 10000 ms
            // restarts the countdown instead of queuing a second -7 broadcast.
            mainHandler.postDelayed(downloadResTimeout, 10000);

            /*注册广播接收器*/
            if (callback != null) {
                // Without the SDK module the callback gets -5 at once and no receiver is
                // registered; the timeout posted above and the helper call below still go ahead.
                if (!ModuleConfig.getInstance(context).sdkExists()) {
                    callback.onDownloadResult(-5);
                } else {
                    DownloadResReceiver receiver = new DownloadResReceiver(callback, context);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.galtenor.open.action.downloadResInfo");
                    // Registered on the caller's context, which is the same context
                    // DownloadResReceiver holds so it can unregister itself after the first
                    // result.
                    context.registerReceiver(receiver, filter);
                }
            }
            if (noPrompt) {
                BwbxUtilHelper.downloadFullRes(context, noPrompt);
            } else {
                BwbxUtilHelper.downloadFullRes(context);
            }
        } catch (Exception e) {
            Logger.log("LebianSdk", "downloadFullRes");
            // -6 is also the receiver's fallback when a broadcast has no result extra, so the
            // callback sees one code for both cases.
            if (callback != null) {
                callback.onDownloadResult(-6);
            }
            e.printStackTrace();
        }
    }

    /**
     * 获取当前已下载的大小.
     *
     * @param context
     * @return
     */
    public static long getCurrentDlSize(Context context) {
        return BwbxUtilHelper.getCurrentDlSize(context);
    }

    /**
     * 获取下载百分比.
     *
     * @param context
     * @param callback 未启用USE_LEBIAN, 这里会返回-1. 出现异常, 这里会返回-2.
     *                 sdk不存在, 这里会返回-3. 下载条件不满足, 这里会返回-4.
     *                 下载完毕, 这里会返回100.
     */
    public static void getDownloadProportion(Context context, IDownloadProportionCallback callback) {
        Logger.log("LebianSdk", "downloadProportion context:" + context + " cb:" + callback);
        try {
            // Set before the null check; the progress timeout later broadcasts through this
            // context.
            appContext = context;
            if (callback == null) {
                return;
            }
            // The checks run in order and the first match decides the code: flag off gives -1,
            // finished gives 100, missing module gives -3, and download not enabled or not ready
            // gives -4. A finished download with no module therefore still reports 100.
            if (!FlagUtil.getBoolean(context, "USE_LEBIAN", true)) {
                callback.onDownloadProportion(-1);
                return;
            }
            if (isDownloadFinished(appContext)) {
                Logger.log("LebianSdk", "downloadProportion finished");
                callback.onDownloadProportion(100);
                return;
            }
            int proportion = 0;
            if (!ModuleConfig.getInstance(context).sdkExists()) {
                proportion = -3;
            } else {
                // Only here is the answer asynchronous: the method returns without calling back,
                // and the receiver later delivers the broadcast proportion, or -5 when the
                // ten-second timeout broadcasts.
                if (BaseUtil.isDownloadEnabled(context) && BaseUtil.isDownloadReady(context)) {
                    mainHandler.removeCallbacks(downloadProportionTimeout);
                    mainHandler.postDelayed(downloadProportionTimeout, 10000);
                    DownloadProportionReceiver receiver = new DownloadProportionReceiver(callback);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.galtenor.open.action.downloadProportionInfo");
                    context.registerReceiver(receiver, filter);
                    return;
                }
                proportion = -4;
            }
            // Reached only with -3 or -4.
            callback.onDownloadProportion(proportion);
        } catch (Exception e) {
            Logger.log("LebianSdk", "downloadProportion");
            if (callback != null) {
                // -2 is also the receiver's fallback when a broadcast lacks the proportion extra.
                callback.onDownloadProportion(-2);
            }
            e.printStackTrace();
        }
    }

    /**
     * 获取host的packageinfo.
     *
     * @param context
     * @return
     */
    public static PackageInfo getHostPackageInfo(Context context) {
        // Before an update the package is read directly from PackageManager with flags 0; after an
        // update the lookup is dispatched to LBSdkHelper with code 2 and the same context and
        // flags, and the result is cast to PackageInfo.
        if (!afterUpdate()) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // An unknown package name gives null instead of an exception.
                return null;
            }
        } else {
            return (PackageInfo)LBSdkHelper.getInstance(context).dispatchToMust(2, new Object[]{context, 0});
        }
    }

    /**
     * 获取提前下载资源的资源缓存目录.
     *
     * @param context
     * @return
     */
    public static String getResCachePath(Context context) {
        return BwbxUtilHelper.getResCachePath(context);
    }

    /**
     * 获取总尺寸.
     */
    public static long getTotalSize(Context context) {
        return getTotalSize(context, true);
    }

    /**
     * 获取总尺寸.
     *
     * @param firstOrSecond
     * @return
     */
    public static long getTotalSize(Context context, boolean firstOrSecond) {
        return BwbxUtilHelper.getTotalSize(context, firstOrSecond);
    }

    /**
     * 是否下载完毕.
     *
     * @param context
     * @return true:下载完毕 false:下载未完毕
     */
    public static boolean isDownloadFinished(Context context) {
        return BwbxUtilHelper.isDownloadFinished(context);
    }

    /**
     * 是否是最小包.
     *
     * @param context
     * @return true 表示是最小包, false 表示是其他包
     */
    public static boolean isSmallPkg(Context context) {
        return BwbxUtilHelper.isSmallPkg(context);
    }

    /**
     * second load是否结束.
     *
     * @param context
     * @return true:结束 false:未结束
     */
    public static boolean isTwloadFinished(Context context) {
        return BwbxUtilHelper.isTwloadFinished(context);
    }

    /**
     * 打开下载所有资源.
     *
     * @param context
     */
    public static void openDownload(Context context) {
        BwbxUtilHelper.downloadAllControl(context, false);
    }

    /**
     * 立刻打开下载进度条.
     *
     * @param context
     */
    public static void openShowLoadAnimImmediately(Context context) {
        BwbxUtilHelper.setShowProgressImmediately(context, true);
    }

    /**
     * 主动查询是否有更新.
     *
     * @param context
     * @param callback 查询接口回调
     */
    public static void queryUpdate(Context context, IQueryUpdateCallback callback, String channel) {
        queryUpdate(context, callback, channel, null);
    }

    /**
     * Starts an update check in BGService and reports through callback codes: -3 when USE_LEBIAN
     * is off, -2 when the module is missing, -1 on an exception, -4 when twenty seconds pass with
     * no answer, and otherwise the broadcast result, or 1 if that broadcast has no result extra.
     */
    public static void queryUpdate(Context context, IQueryUpdateCallback callback, String channel, Bundle custParams) {
        try {
            // Checked before appContext is set, so a disabled call leaves the previous context in
            // place.
            if (!FlagUtil.getBoolean(context, "USE_LEBIAN", true)) {
                if (callback != null) {
                    callback.onUpdateResult(-3);
                }
                return;
            }
            // The receiver below is registered on appContext, and QueryUpdateReceiver unregisters
            // through appContext, so both use this object unless a later call replaces it; the raw
            // context covers a null application context.
            appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            // Stays 0 unless the missing-module branch sets -2, and only a nonzero value stops the
            // method below. With a null callback that branch is skipped, so the later sdkExists
            // check guards the service start instead.
            int result = 0;
            /*启动超时*/
            mainHandler.removeCallbacks(queryUpdateTimeout);
            // Armed before the receiver exists; a second call within 20000 ms replaces the pending
            // timeout rather than adding one.
            mainHandler.postDelayed(queryUpdateTimeout, 20000);

            /*注册广播接收器*/
            if (callback != null) {
                if (!ModuleConfig.getInstance(appContext).sdkExists()) {
                    result = -2;
                    callback.onUpdateResult(result);
                } else {
                    QueryUpdateReceiver receiver = new QueryUpdateReceiver(callback);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.galtenor.open.action.updateInfo");
                    appContext.registerReceiver(receiver, filter);
                }
            }
            if (result != 0) {
                return;
            }
            // queryUpdating is read and then removed, so it can hold back at most one call. If it
            // was true and channel is null, that call returns without starting the service, and a
            // following call reads the false default unless the key is written again.
            final boolean isInit = PreferencesHelper.getBoolean(appContext, "lebian_module_gameinfo", "queryUpdating", false);
            PreferencesHelper.remove(appContext, "lebian_module_gameinfo", "queryUpdating");
            if (channel == null && isInit) {
                return;
            }
            // Repeats the module check because a null callback skipped the first one.
            if (!ModuleConfig.getInstance(appContext).sdkExists()) {
                return;
            }
            try {
                PreferencesHelper.putInt(appContext, "lebian_module_prompt", "queryPid", android.os.Process.myPid());
                Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                intent.setPackage(appContext.getPackageName());
                intent.setComponent(new ComponentName(appContext, "com.galtenor.assetsonly.main.BGService"));
                intent.putExtra("extra.lbsdk.hostintent", true);
                intent.putExtra("queryUpdate", true);
                intent.putExtra("customChannel", channel);
                // custParams is attached only when supplied, so otherwise the extra is absent
                // rather than null.
                if (custParams != null) {
                    intent.putExtra("custParams", custParams);
                }
                BaseUtil.startService(intent, appContext);
            } catch (Exception e) {
                // A failed start is only logged; the receiver and timeout stay armed, so a waiting
                // callback still gets -4 after twenty seconds.
                Logger.log("LebianSdk", "startService e=" + e);
            }
        } catch (Exception e) {
            Logger.log("LebianSdk", "queryUpdate");
            // The receiver may already be registered when this runs, so the callback can also get
            // a later broadcast or timeout result.
            if (callback != null) {
                callback.onUpdateResult(-1);
            }
            e.printStackTrace();
        }
    }

    /**
     * 通知lebian服务退出游戏.
     *
     * @param context
     */
    public static void quitGame(Context context) {
        Log.d("LebianSdk", "quitGame");
        // The module check comes before the flag check here, the reverse of queryUpdate; if either
        // check fails, the call returns without doing anything.
        if (!ModuleConfig.getInstance(context).sdkExists()) {
            return;
        }
        if (!FlagUtil.getBoolean(context, "USE_LEBIAN", true)) {
            return;
        }
        try {
            Intent intent = new Intent("com.galtenor.open.action.gamecontrol");
            intent.setPackage(context.getPackageName());
            intent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
            // restartGame sends the same intent with type 1; the type extra is the only
            // difference.
            intent.putExtra("type", 2);
            BaseUtil.startService(intent, context);
            Log.d("LebianSdk", "quitGame start service");
        } catch (Exception e) {
            Log.w("LebianSdk", "startService e=" + e);
        }
    }

    /**
     * 通知lebian服务重启游戏.
     *
     * @param context
     */
    public static void restartGame(Context context) {
        Log.d("LebianSdk", "restartGame");
        if (!ModuleConfig.getInstance(context).sdkExists()) {
            return;
        }
        if (!FlagUtil.getBoolean(context, "USE_LEBIAN", true)) {
            return;
        }
        try {
            Intent intent = new Intent("com.galtenor.open.action.gamecontrol");
            intent.setPackage(context.getPackageName());
            intent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
            intent.putExtra("type", 1);
            BaseUtil.startService(intent, context);
            Log.d("LebianSdk", "restartGame start service");
        } catch (Exception e) {
            Log.w("LebianSdk", "startService e=" + e);
        }
    }

    /**
     * 设置全局设置项
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     */
    public static void setGlobalSettingsBoolean(Context context, String key, boolean value) {
        Log.d("LebianSdk", "setGlobalSettings: key:" + key + " value:" + value);
        // USE_LEBIAN is refused in any letter case; setGlobalSettingsInt below has no such check.
        if (key.equalsIgnoreCase("USE_LEBIAN")) {
            Log.d("LebianSdk", "setGlobalSettingsBoolean: cant set USE_LEBIAN");
            return;
        }
        // Stored in the lebian_module_global_settings group, which setGlobalSettingsInt also
        // writes.
        PreferencesHelper.putBoolean(context, "lebian_module_global_settings", key, value);
    }

    /**
     * 设置全局设置项
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     */
    public static void setGlobalSettingsInt(Context context, String key, int value) {
        Log.d("LebianSdk", "setGlobalSettings: key:" + key + " value:" + value);
        PreferencesHelper.putInt(context, "lebian_module_global_settings", key, value);
    }

    public static void setPrivacyChecked(Application application) {
        // The application context is used unless it is null, in which case the base context is
        // used; permission is allowed on the application before LBSdkHelper is attached with both.
        Context context = application.getApplicationContext();
        if (context == null) {
            context = application.getBaseContext();
        }
        BaseUtil.allowPermission(application);
        LBSdkHelper.getInstance(context).attachBaseContext(application, context);
    }

    /**
     * 设置已同意用户隐私条例, 并返回当前是否已经同意过用户隐私条例.
     *
     * @param context
     * @return
     */
    @Deprecated
    public static boolean setPrivacyChecked(Application application, Context context) {
        // The passed context only feeds the isPrivacyChecked query; attaching uses the
        // application's own context.
        setPrivacyChecked(application);
        return BaseUtil.isPrivacyChecked(context);
    }

    /**
     * 通知资源是否正在提取.
     *
     * @param context
     * @param isExtracting 是否正在提取资源
     */
    public static void setResExtracting(Context context, boolean isExtracting) {
        Log.d("LebianSdk", "setResExtracting context:" + context + " isExtracting:" + isExtracting);
        BwbxUtilHelper.setResExtracting(context, isExtracting);
    }

    /**
     * 提示下载剩余资源.
     *
     * @param context
     */
    public static void showDownloadRemainingRes(Context context) {
        BwbxUtilHelper.showDownloadRemainingRes(context);
    }

    /**
     * 单个文件下载.
     *
     * @param context
     * @param url
     * @return
     */
    public static int singleFileDownload(Context context, String url) {
        return BwbxUtilHelper.singleFileDownload(context, url);
    }

    /**
     * 开始second load的下载.
     *
     * @param context
     */
    public static void twiceLoad(Context context) {
        Log.d("LebianSdk", "twiceLoad enter");
        // Unlike USE_LEBIAN, this flag falls back to false, so second load stays off until it is
        // set; the module and download-ready checks follow.
        if (!FlagUtil.getBoolean(context, "TWLOAD_API_CONTROL", false)) {
            return;
        }
        if (!ModuleConfig.getInstance(context).sdkExists()) {
            return;
        }
        if (!BaseUtil.isDownloadEnabled(context) || !BaseUtil.isDownloadReady(context)) {
            return;
        }
        try {
            // Two intents go to BGService on the same action in order: first one carrying cancel,
            // then one with dlsType 2 and downloadingCheck, both marked as host intents.
            Intent cancelIntent = new Intent("com.galtenor.open.action.bwbxdla");
            cancelIntent.setPackage(context.getPackageName());
            cancelIntent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
            cancelIntent.putExtra("cancel", true);
            cancelIntent.putExtra("extra.lbsdk.hostintent", true);
            BaseUtil.startService(cancelIntent, context);

            Intent secondLoadIntent = new Intent("com.galtenor.open.action.bwbxdla");
            secondLoadIntent.setPackage(context.getPackageName());
            secondLoadIntent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
            secondLoadIntent.putExtra("dlsType", 2);
            secondLoadIntent.putExtra("downloadingCheck", true);
            secondLoadIntent.putExtra("extra.lbsdk.hostintent", true);
            BaseUtil.startService(secondLoadIntent, context);
        } catch (Exception e) {
            // If the first start throws, the second-load intent is never sent; either failure is
            // only logged.
            Log.d("LebianSdk", "startService e=" + e);
        }
    }

}
