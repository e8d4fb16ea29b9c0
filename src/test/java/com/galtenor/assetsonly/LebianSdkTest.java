/*
 * Robolectric tests for LebianSdk against a local ReplacementServer on port 18360, which serves
 * files from a temporary store folder and records each request path. Each test first places server
 * files with put, then calls start, which sets the privacy flag and runs all started services,
 * background loopers and the main looper until idle. It then checks the recorded requests,
 * ModuleConfig versions, files under the download folder, started intents and callback values. The
 * server and the static MUST_CL field are reset after each test so one test's state does not leak
 * into the next.
 */
package com.galtenor.assetsonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galtenor.assetsonly.base.BaseService;
import com.galtenor.assetsonly.base.FlagUtil;
import com.galtenor.assetsonly.base.ModuleConfig;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.ui.PromptActivity;
import com.ralvelia.magicrystal.AndroidHost;
import com.ralvelia.magicrystal.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LebianSdkTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Codes passed to result callbacks such as queryUpdate and downloadFullRes, in the order they
     * arrive.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * Progress values from getDownloadProportion, for example 75 then 100.
     */
    private final List<Integer> proportions = new ArrayList<>();
    private Application app;
    private File store;
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = folder.newFolder("lebian-store");
        // The server reads from store, so a file written by put is served right away; its requests
        // list keeps each request's path and query in arrival order.
        server = new ReplacementServer(store, 18360);
    }

    @After
    public void stopServer() {
        // Stopping frees port 18360 for the next test's server.
        server.stop();
        LebianSdk.MUST_CL = null;
    }

    private void put(String path, byte[] data) throws Exception {
        File file = new File(store, path);
        // Creates missing folders so nested paths such as "modules/main-30200.zip" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private void start() throws Exception {
        LebianSdk.setPrivacyChecked(app);
        // Without this run, the SDK's service work started by setPrivacyChecked would not happen
        // before the assertions.
        AndroidHost.runServices();
    }

    private String downloadDir() {
        // Paths are built with plain string concatenation, such as downloadDir() +
        // "main/classes.dex", so the tests rely on the returned folder ending with a separator.
        return ModuleConfig.getInstance(app).getDownloadDir();
    }

    private int requests(String endpoint) {
        int count = 0;
        for (String request : server.requests) {
            // Matches by prefix, so "chkgameupdate.php" counts a request whatever its query string
            // is.
            count += request.startsWith(endpoint) ? 1 : 0;
        }
        return count;
    }

    private int queryUpdate() throws Exception {
        // Clearing first makes the last element the answer to this call only; if the SDK never
        // calls back, get(-1) throws instead of returning a stale value.
        results.clear();
        LebianSdk.queryUpdate(app, results::add, "ch1");
        AndroidHost.runServices();
        return results.get(results.size() - 1);
    }

    @Test
    public void startFallsBackToBuiltInModulesAndPassesChecks() throws Exception {
        start();
        assertTrue(LebianSdk.setPrivacyChecked(app, app));
        // With an empty store, the first request is the SDK update check carrying the built-in
        // versions, and the main version stays at 30100.
        assertTrue(server.requests.get(0).startsWith("chksdkupdate.php?chid=100001&sdkver=30100&mainver=0"));
        assertEquals(30100, ModuleConfig.getInstance(app).getMainVer());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A passed check stores check_imploded as true in the base module preferences; a failed
        // check leaves it false.
        assertTrue(PreferencesHelper.getBoolean(app, "lebian_module_base", "check_imploded", false));
    }

    @Test
    public void newerModuleFromServerIsInstalled() throws Exception {
        ByteArrayZip zip = new ByteArrayZip("classes.dex", "dex");
        put("modules/main-30200.zip", zip.bytes);
        // The second module's only entry names a path with "..", and the test requires that
        // nothing is written outside the download folder.
        put("modules/must-30200.zip", new ByteArrayZip("../escaped.dex", "dex").bytes);
        start();
        ModuleConfig config = ModuleConfig.getInstance(app);
        assertEquals(30200, config.getMainVer());
        // The newer main module is unpacked into a "main" folder, its version becomes 30200, and
        // the .dload part file is gone once the install finishes.
        assertEquals("dex", new String(Files.readAllBytes(new File(downloadDir() + "main/classes.dex").toPath())));
        assertFalse(new File(downloadDir() + "main-30200.zip.dload").exists());
        assertFalse(new File(downloadDir() + "escaped.dex").exists());
    }

    @Test
    public void failedModuleDownloadLeavesVersionAndDropsFile() throws Exception {
        put("modules/main-30200.zip", new ByteArrayZip("classes.dex", "dex").bytes);
        File part = new File(downloadDir() + "main-30200.zip.dload");
        // Making the part-file path a directory makes writing the download fail, so the version
        // must stay 30100 and the path must be removed.
        part.mkdirs();
        start();
        assertEquals(30100, ModuleConfig.getInstance(app).getMainVer());
        assertFalse(part.exists());
    }

    @Test
    public void failedCheckOpensPromptWithItsErrorType() throws Exception {
        // Setting SELECTED_AREA to 1 before start makes the check fail, which starts the prompt
        // action with mergeErrType 4 instead of passing.
        LebianSdk.setGlobalSettingsInt(app, "SELECTED_AREA", 1);
        start();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galtenor.open.action.startPromptActivity", prompt.getAction());
        assertEquals(4, prompt.getIntExtra("mergeErrType", 0));
        assertFalse(PreferencesHelper.getBoolean(app, "lebian_module_base", "check_imploded", false));
        // Opening PromptActivity with that intent shows a dialog whose message ends with the
        // setting hint.
        Robolectric.buildActivity(PromptActivity.class, prompt).setup();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.endsWith("set LBConfig.AREA_CN"));
    }

    @Test
    public void globalSettingsWinOverFlagFileExceptUseLebian() {
        // With no global setting, the value from the flag file is returned, false here even though
        // true is the default.
        assertFalse(FlagUtil.getBoolean(app, "TWLOAD_API_CONTROL", true));
        LebianSdk.setGlobalSettingsBoolean(app, "TWLOAD_API_CONTROL", true);
        assertTrue(FlagUtil.getBoolean(app, "TWLOAD_API_CONTROL", false));
        LebianSdk.setGlobalSettingsInt(app, "CLIENT_CHID", 900001);
        assertEquals(900001, FlagUtil.get(app, "CLIENT_CHID", 0));
        // USE_LEBIAN is the exception: a false global setting still reads back as true through
        // FlagUtil.
        LebianSdk.setGlobalSettingsBoolean(app, "USE_LEBIAN", false);
        assertTrue(FlagUtil.getBoolean(app, "USE_LEBIAN", false));
    }

    @Test
    public void networkChangeCrashReportAndWakeupReachBGService() throws Exception {
        start();
        // The first game update check happens during start, so the connectivity broadcast accounts
        // for the second one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidHost.runServices();
        assertEquals(2, requests("chkgameupdate.php"));

        // A crash report intent makes the service post the error to crashreport.php with the host
        // package name, and the wakeup intent causes the third game update check.
        Intent crash = new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT").putExtra("error", "boom");
        app.startService(crash.setComponent(new ComponentName(app, BaseService.class)));
        app.startService(new Intent("com.galtenor.assetsonly.action.BaseService").putExtra("reason", "wakeup")
                .setComponent(new ComponentName(app, BaseService.class)));
        AndroidHost.runServices();
        assertTrue(server.requests.contains("crashreport.php?pkg=com.ralvelia.magicrystal&error=boom"));
        assertEquals(3, requests("chkgameupdate.php"));

        // The clock is moved on 11 seconds before the start with from 4. After it, the main
        // version is still 30100 and reslist.php has been requested twice in total.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        app.startService(new Intent(app, BaseService.class).putExtra("from", 4).putExtra("sdkVersion", 30100));
        AndroidHost.runServices();
        assertEquals(30100, ModuleConfig.newInstance(app, true).getMainVer());
        assertEquals(2, requests("reslist.php"));
    }

    @Test
    public void queryUpdateAnswersEachCase() throws Exception {
        // Before start, the answer is -2. After start with no game file, it is 1. With game/2.apk
        // on the server, it is 2 and the check sends vercode=1 with the channel. With USE_LEBIAN
        // stored as false, it is -3.
        assertEquals(-2, queryUpdate());
        start();
        assertEquals(1, queryUpdate());
        put("game/2.apk", new byte[100]);
        assertEquals(2, queryUpdate());
        assertTrue(server.requests.contains("chkgameupdate.php?vercode=1&channel=ch1&chid=100001"));
        PreferencesHelper.putBoolean(app, "lebian_module_global_settings", "USE_LEBIAN", false);
        assertEquals(-3, queryUpdate());
    }

    @Test
    public void hotUpdateIsLoadedAfterRestart() throws Exception {
        // target/update.apk must exist before the test runs, because its bytes are served as
        // version 2 of the game.
        put("game/2.apk", Files.readAllBytes(new File("target/update.apk").toPath()));
        start();
        assertTrue(new File(downloadDir() + "update.apk").exists());
        assertFalse(LebianSdk.afterUpdate());
        // restartGame starts the main activity and kills the current process; afterUpdate stays
        // false until the SDK is started again.
        LebianSdk.restartGame(app);
        AndroidHost.runServices();
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // the game's Application starts the SDK in attachBaseContext, before it has an application context
        new Application() {
            {
                // The base context's getApplicationContext returns null, so setPrivacyChecked has
                // to work from the Application object itself.
                attachBaseContext(new ContextWrapper(app.getBaseContext()) {
                    @Override
                    public Context getApplicationContext() {
                        return null;
                    }
                });
                LebianSdk.setPrivacyChecked(this);
            }
        };
        assertTrue(LebianSdk.afterUpdate());
        // After the restart, the host package info reports the downloaded versionCode 2.
        assertEquals(2, LebianSdk.getHostPackageInfo(app).versionCode);
    }

    @Test
    public void cancelHotUpdateDownloadDropsThePart() throws Exception {
        // Turning off the automatic check keeps start from fetching the game file, so the download
        // begins only with queryUpdate.
        LebianSdk.setGlobalSettingsBoolean(app, "AUTO_CHECK_NEWVER_ONSTART", false);
        start();
        // 8 << 20 is 8388608 bytes, and the cancel is issued before any service runs.
        put("game/3.apk", new byte[8 << 20]);
        LebianSdk.queryUpdate(app, results::add, "ch1");
        LebianSdk.cancelHotUpdateDownload(app);
        AndroidHost.runServices();
        // The callback gets 2 exactly once, and the download folder ends empty, so the partly
        // written file is removed.
        assertEquals(List.of(2), results);
        assertEquals(0, new File(downloadDir()).list().length);
    }

    @Test
    public void fullResDownloadReportsProgressResultAndSizes() throws Exception {
        // Folder res/1 holds 3000 + 1000 = 4000 bytes and res/2 holds 500, which are the two
        // totals checked below.
        put("res/1/a.bin", new byte[3000]);
        put("res/1/b.bin", new byte[1000]);
        put("res/2/c.bin", new byte[500]);
        // Closing downloads before start keeps start from requesting any files/res path, and the
        // progress callback answers -4 while downloads are closed.
        LebianSdk.closeDownload(app);
        start();
        assertEquals(0, requests("files/res"));
        LebianSdk.getDownloadProportion(app, proportions::add);
        assertEquals(List.of(-4), proportions);

        LebianSdk.openDownload(app);
        LebianSdk.openShowLoadAnimImmediately(app);
        proportions.clear();
        LebianSdk.getDownloadProportion(app, proportions::add);
        LebianSdk.downloadFullRes(app, results::add);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(PromptActivity.class, prompt).setup();
        // The full download starts only after the positive button on the prompt is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.runServices();
        // a.bin finishes first, giving 3000 / 4000 = 75 percent, then b.bin brings it to 100.
        assertEquals(List.of(75, 100), proportions);
        assertEquals(List.of(0), results);
        assertEquals(4000, LebianSdk.getTotalSize(app));
        assertEquals(500, LebianSdk.getTotalSize(app, false));
        assertEquals(4000, LebianSdk.getCurrentDlSize(app));
        assertTrue(LebianSdk.isDownloadFinished(app));
        assertFalse(LebianSdk.isTwloadFinished(app));
        assertTrue(new File(LebianSdk.getResCachePath(app), "a.bin").exists());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished full download leaves exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // twiceLoad does nothing while TWLOAD_API_CONTROL is unset; once it is set to true, the
        // same call marks the second load as finished.
        LebianSdk.twiceLoad(app);
        AndroidHost.runServices();
        assertFalse(LebianSdk.isTwloadFinished(app));
        LebianSdk.setGlobalSettingsBoolean(app, "TWLOAD_API_CONTROL", true);
        LebianSdk.twiceLoad(app);
        AndroidHost.runServices();
        assertTrue(LebianSdk.isTwloadFinished(app));
    }

    @Test
    public void singleFileDownloadSucceedsOrFails() throws Exception {
        put("res/extra.bin", new byte[10]);
        // A successful single download returns 0 and stores the file in the resource cache under
        // its own name; a missing file returns -1.
        assertEquals(0, LebianSdk.singleFileDownload(app, "http://localhost:18360/files/res/extra.bin"));
        assertEquals(10, new File(LebianSdk.getResCachePath(app), "extra.bin").length());
        assertEquals(-1, LebianSdk.singleFileDownload(app, "http://localhost:18360/files/res/missing.bin"));
    }

    /** A zip with one entry, as a module file on the server. */
    private static final class ByteArrayZip {
        final byte[] bytes;

        /**
         * The try-with-resources block closes the zip before toByteArray, so the archive's closing
         * records are included in the bytes.
         */
        ByteArrayZip(String name, String content) throws Exception {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(content.getBytes());
            }
            bytes = out.toByteArray();
        }
    }
}
