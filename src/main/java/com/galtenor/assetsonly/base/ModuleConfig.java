/*
 * Holds the versions and flags of the main, must, ui and vm modules in memory, loaded from
 * lebian_module_config, or lebian_module_config_cache for a cache instance, at construction.
 * Setters change only memory until save writes all fields; revert reloads them. getInstance shares
 * one instance per application context, while newInstance makes a separate one each call, and
 * copyFrom copies every field and saves the target. It also supplies the download directory and
 * starts BGService.
 */
package com.galtenor.assetsonly.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;

/**
 * 已安装的main/must/ui/vm模块的版本与标志.
 */
public class ModuleConfig {
    /** 本应用内置的模块版本. */
    private static final int ORIGINAL_MAIN_VER = 30100;
    private static final int ORIGINAL_MUST_VER = 30100;
    private static final int ORIGINAL_UI_VER = 30100;

    private static ModuleConfig instance;
    private final Context context;
    private final boolean cache;
    /**
     * A version of 0 means the module is absent; sdkExists tests mainVer this way.
     */
    private int mainVer, mustVer, uiVer, vmVer;
    private String mainFlag, mustFlag, uiFlag, vmFlag;

    private ModuleConfig(Context context, boolean cache) {
        this.context = context;
        this.cache = cache;
        load();
    }

    private void load() {
        SharedPreferences prefs = prefs();
        // Missing keys give version 0 and flag "0", so a fresh install reports no main module
        // until restore or a save.
        mainVer = prefs.getInt("mainVer", 0);
        mustVer = prefs.getInt("mustVer", 0);
        uiVer = prefs.getInt("uiVer", 0);
        vmVer = prefs.getInt("vmVer", 0);
        mainFlag = prefs.getString("mainFlag", "0");
        mustFlag = prefs.getString("mustFlag", "0");
        uiFlag = prefs.getString("uiFlag", "0");
        vmFlag = prefs.getString("vmFlag", "0");
    }

    public static synchronized ModuleConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // A different application context, compared by reference, replaces the instance and
        // reloads it from preferences, dropping unsaved changes on the old one.
        if (instance == null || instance.context != app) {
            instance = new ModuleConfig(app, false);
        }
        return instance;
    }

    /**
     * @param cache true时为与getInstance分开保存的缓存配置
     */
    public static ModuleConfig newInstance(Context context, boolean cache) {
        // Each call reads preferences again and is independent of the shared instance.
        return new ModuleConfig(context.getApplicationContext(), cache);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(cache ? "lebian_module_config_cache" : "lebian_module_config",
                Context.MODE_PRIVATE);
    }

    public int getMainVer() {
        return mainVer;
    }

    public void setMainVer(int mainVer) {
        this.mainVer = mainVer;
    }

    public int getMustVer() {
        return mustVer;
    }

    public void setMustVer(int mustVer) {
        this.mustVer = mustVer;
    }

    public int getUIVer() {
        return uiVer;
    }

    public void setUIVer(int uiVer) {
        this.uiVer = uiVer;
    }

    public int getVMVer() {
        return vmVer;
    }

    public void setVMVer(int vmVer) {
        this.vmVer = vmVer;
    }

    public void setMainFlag(String mainFlag) {
        this.mainFlag = mainFlag;
    }

    public void setMustFlag(String mustFlag) {
        this.mustFlag = mustFlag;
    }

    public void setUIFlag(String uiFlag) {
        this.uiFlag = uiFlag;
    }

    public void setVMFlag(String vmFlag) {
        this.vmFlag = vmFlag;
    }

    public int getOriginalMainVer() {
        return ORIGINAL_MAIN_VER;
    }

    public int getOriginalMustVer() {
        return ORIGINAL_MUST_VER;
    }

    public int getOriginalUIVer() {
        return ORIGINAL_UI_VER;
    }

    /** 模块与更新包的下载目录, 以"/"结尾. */
    public String getDownloadDir() {
        // The cache instance uses lebian_cache, the other lebian, both under the files directory
        // and created if missing.
        File dir = new File(context.getFilesDir(), cache ? "lebian_cache" : "lebian");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** 已安装main模块. */
    public boolean sdkExists() {
        return mainVer > 0;
    }

    /** 恢复为内置模块. */
    public void restore() {
        // Resets main, must and ui to the built-in 30100 and their flags to "0", leaves vmVer and
        // vmFlag as they are, and saves synchronously.
        mainVer = ORIGINAL_MAIN_VER;
        mustVer = ORIGINAL_MUST_VER;
        uiVer = ORIGINAL_UI_VER;
        mainFlag = mustFlag = uiFlag = "0";
        save(true);
    }

    /** 放弃未保存的修改, 恢复为已保存的配置. */
    public void revert() {
        load();
    }

    /**
     * @param sync true时立即写入存储
     */
    public void save(boolean sync) {
        // Every save writes all eight fields, so a partly set instance overwrites every stored
        // value.
        SharedPreferences.Editor editor = prefs().edit()
                .putInt("mainVer", mainVer).putInt("mustVer", mustVer).putInt("uiVer", uiVer).putInt("vmVer", vmVer)
                .putString("mainFlag", mainFlag).putString("mustFlag", mustFlag)
                .putString("uiFlag", uiFlag).putString("vmFlag", vmFlag);
        if (sync) {
            // commit blocks until written and reports success; apply writes in the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void copyFrom(ModuleConfig from, ModuleConfig to) {
        to.mainVer = from.mainVer;
        to.mustVer = from.mustVer;
        to.uiVer = from.uiVer;
        to.vmVer = from.vmVer;
        to.mainFlag = from.mainFlag;
        to.mustFlag = from.mustFlag;
        to.uiFlag = from.uiFlag;
        to.vmFlag = from.vmFlag;
        // Only the target is saved, synchronously; the source is left unchanged.
        to.save(true);
    }

    /** 带着这些参数启动BGService. */
    public void startBg(Bundle bundle) {
        Intent intent = new Intent("com.galtenor.assetsonly.action.BGService");
        intent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
        intent.setPackage(context.getPackageName());
        // Extras are copied only when a bundle is given; the component is set explicitly.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        BaseUtil.startService(intent, context);
    }
}
