/*
 * A started service that does all real work on one HandlerThread, so queued intents run one after
 * another while onStartCommand returns at once. Two static counters act as cancel generations:
 * each work intent captures their values when it is posted, and a cancel intent increments one
 * counter, which stops any download still holding the old value at its next chunk. handle routes
 * by action or extras to update queries, restart or exit, resource downloads and crash reports,
 * and results go out as broadcasts limited to this package. The flags extracting and closed in
 * BwbxUtilHelper.PREFS pause or stop resource downloads.
 */
package com.galtenor.assetsonly.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Xml;

import com.galtenor.assetsonly.LebianSdk;
import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.galtenor.assetsonly.base.HttpResponse;
import com.galtenor.assetsonly.base.ModuleConfig;
import com.galtenor.assetsonly.base.NetworkUtil;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.util.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 乐变的后台服务: 更新查询与热更新包下载, 资源下载, 重启/退出游戏, 转发来的崩溃报告.
 * 每个Intent在工作线程上依次处理, onStartCommand立即返回, 取消请求因此能到达进行中的下载.
 */
public class BGService extends Service {
    /** 下载完整的热更新包. */
    public static final String UPDATE_APK = "update.apk";

    /**
     * Static, so every service instance in the process shares them; only cancel intents increment
     * them, updateCancels for the update package and resCancels for resources.
     */
    private static final AtomicInteger updateCancels = new AtomicInteger();
    private static final AtomicInteger resCancels = new AtomicInteger();
    /**
     * Created in onCreate, which the system runs before any onStartCommand, so worker is set
     * before the first post.
     */
    private HandlerThread thread;
    private Handler worker;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("BGService");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Cancel intents run here on the main thread instead of being queued, so they take effect
        // while a download is still busy on the worker; the update cancel also removes the partial
        // package file.
        if (intent.getBooleanExtra("canceldownloading", false)) {
            updateCancels.incrementAndGet();
            new File(ModuleConfig.getInstance(this).getDownloadDir(), UPDATE_APK + ".dload").delete();
        } else if (intent.getBooleanExtra("cancel", false)) {
            resCancels.incrementAndGet();
        } else {
            // Generations are read when the intent is queued, so a cancel sent while it waits
            // still applies: 5 is captured, a cancel makes the counter 6, and the download stops
            // because 6 != 5.
            final int updateGeneration = updateCancels.get();
            final int resGeneration = resCancels.get();
            worker.post(new Runnable() {
                @Override
                public void run() {
                    handle(intent, updateGeneration, resGeneration);
                }
            });
        }
        // With START_NOT_STICKY the system does not recreate the service just to redeliver a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quit discards messages still waiting in the queue; a handle call that is already running
        // continues until it returns.
        thread.quit();
        super.onDestroy();
    }

    private void handle(Intent intent, int updateGeneration, int resGeneration) {
        String action = intent.getAction();
        Logger.d("BGService", "handle action=" + action + " target=" + intent.getStringExtra("target"));
        if ("com.galtenor.open.action.gameverchk".equals(action)) {
            queryUpdate(intent.getStringExtra("customChannel"), intent.getBundleExtra("custParams"), updateGeneration);
        } else if ("com.galtenor.open.action.gamecontrol".equals(action)) {
            gameControl(intent.getIntExtra("type", 0));
        } else if ("com.galtenor.open.action.bwbxdla".equals(action)) {
            // Network-change intents download only when downloads are enabled and not yet
            // finished; other bwbxdla intents always download. A dlsType of 2 selects the second
            // stage, and any other value, including the default 1, selects the first.
            if (!intent.getBooleanExtra("netChange", false)
                    || (BaseUtil.isDownloadEnabled(this) && !BwbxUtilHelper.isDownloadFinished(this))) {
                downloadRes(intent.getIntExtra("dlsType", 1) != 2, resGeneration);
            }
        } else {
            String target = intent.getStringExtra("target");
            // Fetches the resource list into preferences even when downloads are disabled; only
            // the first-stage download depends on isDownloadEnabled.
            if (intent.getBooleanExtra("startGame", false) || "RescueService".equals(target)) {
                readResList();
                if (BaseUtil.isDownloadEnabled(this)) {
                    downloadRes(true, resGeneration);
                }
            }
            // These checks are not exclusive: one intent can run the resource step, the query and
            // a crash report, in that order.
            if (intent.getBooleanExtra("startQuery", false) || intent.getBooleanExtra("checkPeriod", false)
                    || "StartQueryService".equals(target)) {
                // queryUpdating is set while the query and any package download run, and removed
                // once queryUpdate returns.
                PreferencesHelper.putBoolean(this, "lebian_module_gameinfo", "queryUpdating", true);
                queryUpdate(null, null, updateGeneration);
                PreferencesHelper.remove(this, "lebian_module_gameinfo", "queryUpdating");
            }
            if ("CrashReportService".equals(target)) {
                reportCrash(intent.getParcelableExtra("intent"));
            }
        }
    }

    private void broadcast(String action, String key, int value) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter instead of the text "null".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** 把params中的每一项作为查询参数加到url后. */
    private static void appendParams(StringBuilder url, Bundle params) {
        if (params != null) {
            for (String key : params.keySet()) {
                // Each pair starts with '&' because the URL already has its '?'; String.valueOf
                // turns a null extra into "null".
                url.append('&').append(encode(key)).append('=').append(encode(String.valueOf(params.get(key))));
            }
        }
    }

    /**
     * 查询是否有新版本: 1 没有, 2 有(并开始下载), -1 查询失败.
     */
    private void queryUpdate(String channel, Bundle custParams, int generation) {
        BaseUtil baseUtil = BaseUtil.getInstance(this);
        StringBuilder url = new StringBuilder(baseUtil.getUrlRoot() + "chkgameupdate.php");
        url.append("?vercode=").append(LebianSdk.getHostPackageInfo(this).versionCode);
        url.append("&channel=").append(encode(channel));
        url.append("&chid=").append(baseUtil.getChannelId());
        appendParams(url, custParams);
        HttpResponse response = NetworkUtil.request(url.toString(), this);
        // Stays -1 on a non-200 reply or a parse failure.
        int result = -1;
        String apkUrl = null;
        int vcode = 0;
        long size = -1;
        if (response.code == 200) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(response.body));
                // Scans the whole document, and each game tag overwrites the earlier ones: <game
                // vcode="12" url="u" size="3456"/> gives result 2, vcode 12 and size 3456; a game
                // tag without vcode gives 1; a reply with no game tag leaves -1.
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && parser.getName().equals("game")) {
                        String code = parser.getAttributeValue(null, "vcode");
                        result = code == null ? 1 : 2;
                        if (code != null) {
                            vcode = Integer.parseInt(code);
                            apkUrl = parser.getAttributeValue(null, "url");
                            // A missing size or a non-numeric vcode throws NumberFormatException,
                            // which the catch turns into -1.
                            size = Long.parseLong(parser.getAttributeValue(null, "size"));
                        }
                    }
                }
            } catch (Exception e) {
                result = -1;
            }
        }
        Logger.d("BGService", "queryUpdate result=" + result);
        // Sent before any download starts, so listeners learn the result without waiting for the
        // package.
        broadcast("com.galtenor.open.action.updateInfo", "result", result);
        if (result == 2) {
            File apk = new File(ModuleConfig.getInstance(this).getDownloadDir(), UPDATE_APK);
            // A finished package that already has the announced version code is kept and not
            // downloaded again.
            if (apk.exists() && baseUtil.getVersionCode(apk.getPath()) == vcode) {
                return;
            }
            // Downloads into a .dload file so update.apk only ever holds a complete package; it is
            // renamed only when the download succeeds and its length equals size, so 3400 bytes
            // against a size of 3456 is deleted.
            File part = new File(apk.getPath() + ".dload");
            if (NetworkUtil.download(apkUrl, part, updateCancels, generation) && part.length() == size) {
                part.renameTo(apk);
            } else {
                part.delete();
            }
        }
    }

    /**
     * type 1: 重新启动游戏, type 2: 退出游戏.
     */
    private void gameControl(int type) {
        // Type 1 relaunches the app in a fresh task and then kills the process, type 2 only kills
        // it, and other values do nothing.
        if (type == 1) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launch);
            }
        }
        if (type == 1 || type == 2) {
            // For type 1 the launch request has already been handed to the system when the process
            // is killed.
            Process.killProcess(Process.myPid());
        }
    }

    private void readResList() {
        BaseUtil baseUtil = BaseUtil.getInstance(this);
        HttpResponse response = NetworkUtil.request(baseUtil.getUrlRoot() + "reslist.php?chid="
                + baseUtil.getChannelId() + "&pkg=" + getPackageName(), this);
        // Any other code keeps the previously stored list.
        if (response.code == 200) {
            PreferencesHelper.putString(this, BwbxUtilHelper.PREFS, "reslist", response.body);
        }
    }

    /**
     * 下载首次(first)或二次加载的资源; 每个文件后广播进度0..100, 结束时广播结果0(全部完成)或-1.
     */
    private void downloadRes(boolean first, int generation) {
        long total = BwbxUtilHelper.getTotalSize(this, first);
        long done = 0;
        boolean ok = true;
        for (BwbxUtilHelper.Res res : BwbxUtilHelper.getResList(this, first)) {
            // Polls every 200 ms while another part extracts; the loop also ends on a cancel, so a
            // cancel is not held up by extraction.
            while (PreferencesHelper.getBoolean(this, BwbxUtilHelper.PREFS, "extracting", false)
                    && resCancels.get() == generation) {
                SystemClock.sleep(200);
            }
            // A cancel or the closed flag ends the loop as a failure.
            if (resCancels.get() != generation
                    || PreferencesHelper.getBoolean(this, BwbxUtilHelper.PREFS, "closed", false)) {
                ok = false;
                break;
            }
            // Files already present are skipped but still counted in the progress; a fresh
            // download is checked again with isDownloaded before it counts.
            if (!BwbxUtilHelper.isDownloaded(this, res)) {
                File file = new File(BwbxUtilHelper.getResCachePath(this), res.name);
                if (!NetworkUtil.download(res.url, file, resCancels, generation) || !BwbxUtilHelper.isDownloaded(this, res)) {
                    ok = false;
                    break;
                }
            }
            done += res.size;
            // done * 100 is computed in long, avoiding int overflow for large sizes: total 500 and
            // done 125 give 25, and a total of 0 gives 100.
            int proportion = total == 0 ? 100 : (int) (done * 100 / total);
            broadcast("com.galtenor.open.action.downloadProportionInfo", "proportion", proportion);
            showProgress(proportion);
        }
        Logger.d("BGService", "downloadRes first=" + first + " ok=" + ok);
        // 0 only when every item passed; an empty list reports 0 without any progress broadcast.
        broadcast("com.galtenor.open.action.downloadResInfo", "result", ok ? 0 : -1);
    }

    private void showProgress(int proportion) {
        if (!PreferencesHelper.getBoolean(this, BwbxUtilHelper.PREFS, "showProgress", false)) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one that already exists with the
        // same values does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("lebian", "lebian",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "lebian");
        } else {
            builder = new Notification.Builder(this);
        }
        // The title is looked up by resource name at runtime; an unknown name gives id 0, and
        // getString then throws Resources.NotFoundException.
        String title = getString(getResources().getIdentifier("lebian_downloading", "string", getPackageName()));
        // The fixed id 98 makes each call update one notification instead of adding a new one.
        manager.notify(98, builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)
                .setProgress(100, proportion, false).build());
    }

    private void reportCrash(Intent crash) {
        StringBuilder url = new StringBuilder(BaseUtil.getInstance(this).getUrlRoot() + "crashreport.php?pkg="
                + getPackageName());
        // The crash intent's extras become query parameters; the reply is ignored.
        appendParams(url, crash == null ? null : crash.getExtras());
        NetworkUtil.request(url.toString(), this);
    }
}
