/*
 * Starts the SDK from the host application's attachBaseContext. If the module download directory
 * holds an update APK whose versionCode exceeds the installed one, it wraps that APK in a
 * DexClassLoader stored in LebianSdk.MUST_CL. It then registers a connectivity receiver that
 * forwards each broadcast to BaseService with from=2, and starts BaseService with from=1.
 * dispatchToMust answers code 2 with the same APK's package info, found by the same
 * newer-than-installed check.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.galtenor.assetsonly.base.BaseService;
import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.ModuleConfig;
import com.galtenor.assetsonly.main.BGService;
import com.galtenor.assetsonly.util.Logger;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * 启动乐变SDK, 加载已下载完整的热更新包.
 */
public class LBSdkHelper {
    private static LBSdkHelper instance;
    private final Context context;

    private LBSdkHelper(Context context) {
        this.context = context;
    }

    /**
     * Keeps one helper per context: a call with a different context object, compared by reference,
     * replaces the stored instance.
     */
    public static synchronized LBSdkHelper getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new LBSdkHelper(context);
        }
        return instance;
    }

    /**
     * @return 下载目录中比已安装版本新的完整热更新包, 没有时为null
     */
    private static File updatePackage(Context context) {
        // The candidate lives under the non-cache download directory of ModuleConfig, under the
        // name BGService.UPDATE_APK.
        File apk = new File(ModuleConfig.getInstance(context).getDownloadDir(), BGService.UPDATE_APK);
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // getVersionCode gives 0 for an unreadable APK, so such a file never beats the
            // installed code; for example installed 1 with downloaded 2 returns the APK, while
            // equal codes return null.
            if (apk.exists() && BaseUtil.getInstance(context).getVersionCode(apk.getPath()) > installed) {
                return apk;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void attachBaseContext(Application application, Context context) {
        File update = updatePackage(context);
        if (update != null) {
            // getDir creates the private directory if needed; it receives the optimized dex output
            // of the loader.
            File dex = context.getDir("lebian_dex", Context.MODE_PRIVATE);
            // The host's class loader is the parent, so under normal parent-first delegation
            // classes the host already has resolve from the host before the update APK.
            LebianSdk.MUST_CL = new DexClassLoader(update.getPath(), dex.getPath(), null, context.getClassLoader());
            Logger.log("LBSdkHelper", "loaded update " + update);
        }
        // Each connectivity broadcast is wrapped, with the original intent as the "intent" extra,
        // into a BaseService start marked from=2.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                Intent service = new Intent(receiverContext, BaseService.class);
                service.putExtra("from", 2);
                service.putExtra("intent", intent);
                BaseUtil.startService(service, receiverContext);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // BaseService is started with from=1 after the receiver is in place, whether or not an
        // update was loaded.
        Intent service = new Intent(context, BaseService.class);
        service.putExtra("from", 1);
        BaseUtil.startService(service, context);
    }

    /**
     * 调用热更新包中的功能; 2: 热更新包的PackageInfo(args: context, flags).
     */
    public Object dispatchToMust(int code, Object[] args) {
        // Code 2 expects args[0] as a Context and args[1] as Integer flags; any other code returns
        // null, as does code 2 with no newer update APK.
        if (code == 2) {
            Context context = (Context) args[0];
            File update = updatePackage(context);
            return update == null ? null
                    : context.getPackageManager().getPackageArchiveInfo(update.getPath(), (Integer) args[1]);
        }
        return null;
    }
}
