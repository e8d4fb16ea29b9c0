/*
 * Keeps play-while-downloading state in the lebian_module_bwbx preferences: a stored resource-list
 * XML split by its load attribute, plus the closed, showProgress and extracting flags. Sizes and
 * completion come from comparing files in files/lebian_res with the listed sizes. Downloads and
 * prompts are started by sending intents to BGService or to the prompt activity.
 */
package com.galtenor.assetsonly.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.galtenor.assetsonly.preferences.PreferencesHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 边玩边下(bwbx): 资源列表, 下载设置与状态. 下载本身由BGService完成.
 */
public class BwbxUtilHelper {
    /**
     * Also read by BaseUtil for the closed flag and reslist, so keys here must match those checks.
     */
    public static final String PREFS = "lebian_module_bwbx";

    /** 一个待下载的资源. */
    public static class Res {
        public final String name;
        public final String url;
        public final long size;

        Res(String name, String url, long size) {
            this.name = name;
            this.url = url;
            this.size = size;
        }
    }

    /**
     * @param first true: 首次加载(load="1")的资源, false: 二次加载(load="2")的资源
     */
    public static List<Res> getResList(Context context, boolean first) {
        // With no stored reslist the result is an empty list.
        List<Res> list = new ArrayList<Res>();
        String xml = PreferencesHelper.getString(context, PREFS, "reslist", null);
        if (xml == null) {
            return list;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // first=true keeps res tags with load="1"; first=false keeps every other res tag,
                // including ones with no load attribute or load="3".
                if (type == XmlPullParser.START_TAG && parser.getName().equals("res")
                        && "1".equals(parser.getAttributeValue(null, "load")) == first) {
                    // A missing or non-numeric size throws, which ends parsing and returns the
                    // entries read before it.
                    list.add(new Res(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "url"),
                            Long.parseLong(parser.getAttributeValue(null, "size"))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** 弹出提示框, 询问是否下载剩余资源. */
    public static void downloadFullRes(Context context) {
        showDownloadRemainingRes(context);
    }

    /** 不提示, 直接由BGService下载首次加载的资源. */
    public static void downloadFullRes(Context context, boolean noPrompt) {
        // Starts BGService with an explicit component and the hostintent extra set to true.
        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.setPackage(context.getPackageName());
        intent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
        intent.putExtra("extra.lbsdk.hostintent", true);
        BaseUtil.startService(intent, context);
    }

    public static void showDownloadRemainingRes(Context context) {
        Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
        intent.setPackage(context.getPackageName());
        // NEW_TASK allows starting from a non-Activity context; SINGLE_TOP reuses the prompt if it
        // is already on top; dialog type 7 selects the prompt.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("dialogtype", 7);
        context.startActivity(intent);
    }

    /**
     * @param close true: 关闭资源下载, 进行中的下载在当前文件完成后停止
     */
    public static void downloadAllControl(Context context, boolean close) {
        // This closed flag is what BaseUtil.isDownloadEnabled checks.
        PreferencesHelper.putBoolean(context, PREFS, "closed", close);
    }

    /** 下载时是否显示进度通知. */
    public static void setShowProgressImmediately(Context context, boolean show) {
        PreferencesHelper.putBoolean(context, PREFS, "showProgress", show);
    }

    /** 游戏正在提取资源时, 下载在文件之间等待. */
    public static void setResExtracting(Context context, boolean extracting) {
        PreferencesHelper.putBoolean(context, PREFS, "extracting", extracting);
    }

    public static long getCurrentDlSize(Context context) {
        long size = 0;
        String cache = getResCachePath(context);
        for (boolean first : new boolean[]{true, false}) {
            for (Res res : getResList(context, first)) {
                // Each file counts at most its listed size and a missing file counts 0; for a
                // listed 2048, a 1000-byte file adds 1000 and a 3000-byte file adds 2048. Both
                // lists are summed.
                size += Math.min(res.size, new File(cache, res.name).length());
            }
        }
        return size;
    }

    public static long getTotalSize(Context context, boolean firstOrSecond) {
        long size = 0;
        for (Res res : getResList(context, firstOrSecond)) {
            size += res.size;
        }
        return size;
    }

    private static boolean allDownloaded(Context context, boolean first) {
        // False until a reslist exists; with a reslist but no matching entries the loop is empty
        // and the result is true.
        if (!BaseUtil.isDownloadReady(context)) {
            return false;
        }
        for (Res res : getResList(context, first)) {
            if (!isDownloaded(context, res)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDownloaded(Context context, Res res) {
        // Requires an exact length match, so a file longer than listed is not counted as
        // downloaded.
        return new File(getResCachePath(context), res.name).length() == res.size;
    }

    public static boolean isDownloadFinished(Context context) {
        return allDownloaded(context, true);
    }

    public static boolean isTwloadFinished(Context context) {
        return allDownloaded(context, false);
    }

    /** 最小包(边玩边下资源)时为true. */
    public static boolean isSmallPkg(Context context) {
        // Reads only the flag, so a closed download still reports a small package.
        return FlagUtil.get(context, "USE_BWBX", false);
    }

    public static String getResCachePath(Context context) {
        // Creates the directory when missing; the returned path ends with "/".
        File dir = new File(context.getFilesDir(), "lebian_res");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * 下载单个文件到资源缓存目录.
     *
     * @return 0: 成功, -1: 失败
     */
    public static int singleFileDownload(Context context, String url) {
        // The file name is the text after the last '/', for example extras.pak; a URL with no '/'
        // is used whole as the name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        return NetworkUtil.download(url, new File(getResCachePath(context), name), null, 0) ? 0 : -1;
    }
}
