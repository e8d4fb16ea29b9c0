/*
 * Runs the game's Android plug-ins inside Robolectric as one JUnit test and prints what each call
 * returns. The test fixes the data partition's free space and builds the Unity activity. It then
 * queries device info and plays two sign-in round trips by answering the sign-in screen's activity
 * result, and prints the messages queued for Unity. Next it fills a temporary store, serves it
 * with ReplacementServer on port 18360, and drives the update SDK and then the chat SDK against
 * it. Steps that queue background work are followed by AndroidHost.runServices before their
 * results are printed, and the server is stopped in a finally block.
 */
package com.ralvelia.magicrystal.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.os.Environment;
import android.os.Looper;

import com.galtenor.assetsonly.LebianSdk;
import com.galtenor.assetsonly.base.ModuleConfig;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.feedback.ABProgressDialog;
import com.miraro.chatbot.utils.ABPopWindowUtil;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.ralvelia.magicrystal.AndroidHost;
import com.ralvelia.magicrystal.server.ReplacementServer;
import com.syritra.hotfix.HotFixTool;
import com.syritra.myunitylib.DeviceInfo;
import com.syritra.myunitylib.GoogleSignInFragment;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game as Android and its Unity scripts run it: Robolectric plays Android, this class plays
 * the host's part and the scripts' calls into the plug-ins, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GameExample {
    /**
     * JUnit creates this folder before the test and deletes it afterwards, so the store built in
     * run starts empty every time.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes data to path relative to store, first creating any missing parent directories; a file
     * already at that path is overwritten.
     */
    private static void put(File store, String path, byte[] data) throws Exception {
        File file = new File(store, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Builds an in-memory zip with one entry, name + ".jar", whose content is the name's bytes;
     * for example "ui" gives an entry ui.jar holding the two bytes of "ui".
     */
    private static byte[] module(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream, which writes the archive's central directory;
        // the bytes are read only after that, because an unclosed stream would leave an incomplete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + ".jar"));
            zip.write(name.getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void run() throws Exception {
        // The device: a data partition with 2 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 2048 * 256);
        // setup() takes the activity through its start-up lifecycle, so the plug-ins below see a
        // running activity; its shadow is used later to read the activities it starts for a result
        // and to deliver replies.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // The registered stats give 524288 free and available blocks (1 << 19 and 2048 * 256 are
        // equal) out of 1048576 (1 << 20); the printed figure is whatever GetFreeDiskSpace
        // derives, labelled in megabytes.
        System.out.println("GetFreeDiskSpace: " + HotFixTool.GetFreeDiskSpace() + " MB");
        System.out.println("getDeviceInfoJsonString: " + DeviceInfo.GetInstance().getDeviceInfoJsonString());

        // The tag "GoogleLogin" is passed as given; idling the main looper next lets anything
        // GetInstance posted to the main thread run before SignIn is called.
        GoogleSignInFragment signIn = GoogleSignInFragment.GetInstance("GoogleLogin");
        shadowOf(Looper.getMainLooper()).idle();
        signIn.SignIn("example-web-client-id", true);
        // The user picks an account on the sign-in screen.
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("sign-in screen started: " + screen.intent.getAction());
        // Delivers RESULT_OK to the activity that started the sign-in screen, with the account
        // fields as string extras of the result intent, answering the request read just above.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "1001").putExtra("idToken", "token-1001").putExtra("displayName", "Mira Stone")
                .putExtra("email", "mira@example.com").putExtra("familyName", "Stone"));
        // The second round trip signs out, signs in again and answers with RESULT_CANCELED and no
        // data intent, covering the cancelled path; RevokeAccess runs after both results have been
        // delivered.
        signIn.SignOut();
        signIn.SignIn("example-web-client-id", true);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        signIn.RevokeAccess();
        // Each message sent to Unity is kept as a string array and printed in list order.
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("sent to Unity: " + Arrays.toString(message));
        }

        // The update server's replacement, over a store holding newer modules, a newer game package and resources.
        File store = folder.newFolder("example-store");
        // Every module zip is versioned 30200, above ModuleConfig's built-in 30100 and in the same
        // major version (30200 / 10000 = 3), so each of main, must and ui is newer than what
        // ships.
        for (String type : new String[]{"main", "must", "ui"}) {
            put(store, "modules/" + type + "-30200.zip", module(type));
        }
        // The update package is read from target/update.apk, so that file must exist before the
        // test runs; the store holds it as game/2.apk.
        put(store, "game/2.apk", Files.readAllBytes(new File("target/update.apk").toPath()));
        // Three zero-filled resource files: 2048 + 2048 = 4096 bytes under res/1 and 1024 bytes
        // under res/2.
        put(store, "res/1/level1.pak", new byte[2048]);
        put(store, "res/1/level2.pak", new byte[2048]);
        put(store, "res/2/extras.pak", new byte[1024]);
        // Port 18360 also appears in the chat server host and in the single-file download URL
        // below, so all three must change together.
        ReplacementServer server = new ReplacementServer(store, 18360);
        // Stopping the server in finally releases its port even when an SDK step throws; the
        // update SDK runs before the chat SDK, both with the Robolectric application.
        try {
            lebian((Application) RuntimeEnvironment.getApplication(), server);
            chat((Application) RuntimeEnvironment.getApplication(), server);
        } finally {
            server.stop();
        }
    }

    private void lebian(Application app, ReplacementServer server) throws Exception {
        LebianSdk.closeDownload(app); // the game keeps resource downloads off until the player agrees
        // BaseUtil.isNetworkAllowed reads nothing but the stored privacy consent, so consent is
        // given here before any service is run.
        LebianSdk.setPrivacyChecked(app);
        AndroidHost.runServices();
        // getInstance returns the shared instance, whose versions live in memory: they are read
        // from preferences when the instance is created and change only through its setters,
        // restore, revert or copyFrom, so the printed values may differ from what was saved.
        ModuleConfig modules = ModuleConfig.getInstance(app);
        System.out.println("module sync: main=" + modules.getMainVer() + " must=" + modules.getMustVer()
                + " ui=" + modules.getUIVer());

        // Each callback is a method reference to List.add, so every int the SDK reports is
        // appended and printed together after runServices; an empty list means no callback came.
        List<Integer> results = new ArrayList<>();
        LebianSdk.queryUpdate(app, results::add, "official");
        AndroidHost.runServices();
        System.out.println("queryUpdate: " + results);

        LebianSdk.openDownload(app);
        List<Integer> downloaded = new ArrayList<>();
        List<Integer> proportions = new ArrayList<>();
        LebianSdk.downloadFullRes(app, true, downloaded::add);
        LebianSdk.getDownloadProportion(app, proportions::add);
        AndroidHost.runServices();
        System.out.println("getDownloadProportion: " + proportions + ", downloadFullRes: " + downloaded);
        System.out.println("getTotalSize: " + LebianSdk.getTotalSize(app) + " first, " + LebianSdk.getTotalSize(app, false)
                + " second; getCurrentDlSize: " + LebianSdk.getCurrentDlSize(app)
                + "; isDownloadFinished: " + LebianSdk.isDownloadFinished(app)
                + "; isSmallPkg: " + LebianSdk.isSmallPkg(app) + "; getResCachePath: " + LebianSdk.getResCachePath(app));
        LebianSdk.setResExtracting(app, false);
        LebianSdk.closeShowLoadAnimImmediately(app);

        // FlagUtil looks a key up in the global settings preferences before lebianFlag.xml, so a
        // global TWLOAD_API_CONTROL set here takes priority over one in the assets file.
        LebianSdk.setGlobalSettingsBoolean(app, "TWLOAD_API_CONTROL", true);
        LebianSdk.twiceLoad(app);
        AndroidHost.runServices();
        System.out.println("twiceLoad: isTwloadFinished=" + LebianSdk.isTwloadFinished(app)
                + ", getCurrentDlSize=" + LebianSdk.getCurrentDlSize(app));

        LebianSdk.closeDownload(app);
        // Cleared so the next print shows only what getDownloadProportion reports now; no
        // runServices comes in between, so only callbacks made during the call itself appear.
        proportions.clear();
        LebianSdk.getDownloadProportion(app, proportions::add);
        System.out.println("after closeDownload, getDownloadProportion: " + proportions);
        // The URL names a file under the replacement server's files path; the printed value is the
        // SDK's result code for that one file.
        System.out.println("singleFileDownload: "
                + LebianSdk.singleFileDownload(app, "http://localhost:18360/files/res/2/extras.pak"));

        LebianSdk.cancelHotUpdateDownload(app);
        AndroidHost.runServices();
        // getDownloadDir creates the directory if missing, so list() has a directory to read.
        System.out.println("downloaded update: " + Arrays.toString(new File(modules.getDownloadDir()).list())
                + "; afterUpdate=" + LebianSdk.afterUpdate());
        LebianSdk.restartGame(app);
        AndroidHost.runServices();
        // Reads the next activity started on the application; restartGame must have started one
        // with an explicit component for getComponent to name its class.
        System.out.println("restartGame: relaunched " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The relaunched process: the game's Application starts the SDK again.
        LebianSdk.setPrivacyChecked(app);
        System.out.println("after the restart: afterUpdate=" + LebianSdk.afterUpdate()
                + ", getHostPackageInfo versionCode=" + LebianSdk.getHostPackageInfo(app).versionCode);
        // The count covers every request the server recorded up to this point, during the update
        // steps.
        System.out.println("server requests: " + server.requests.size());
    }

    /**
     * Shows the FAQ pop-up for faqId anchored on the chat screen's content view. It then takes the
     * newest pop-up window the application saw and finds its web view by the resource name
     * ab_bot_faq_web_main in the chat screen's package. It returns "body " and the HTML when the
     * web view was filled with loadDataWithBaseURL, and otherwise "address " and the last URL it
     * loaded.
     */
    private static String faqPopUp(Activity chat, String faqId) {
        ABPopWindowUtil.getInstance().showURL("", faqId, "", 0, 2, chat.findViewById(android.R.id.content));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView web = (WebView) popup.getContentView().findViewById(
                chat.getResources().getIdentifier("ab_bot_faq_web_main", "id", chat.getPackageName()));
        return shadowOf(web).getLastLoadDataWithBaseURL() != null
                ? "body " + shadowOf(web).getLastLoadDataWithBaseURL().data : "address " + shadowOf(web).getLastLoadedUrl();
    }

    private void chat(Application app, ReplacementServer server) throws Exception {
        // The chat SDK's start-up: its server's address, its database, and the FAQs it synced into it.
        NetMQTT.setServerHost("localhost:18360");
        ElvaDbData.init(app);
        // Opens elva.db directly to seed it. CREATE TABLE IF NOT EXISTS leaves a faq table already
        // made by init untouched, and insert returns -1 instead of throwing on a duplicate faq_id.
        // Only FAQ 101 is stored, so the two pop-ups below cover a stored and an unstored id.
        SQLiteDatabase db = app.openOrCreateDatabase("elva.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS faq (faq_id TEXT PRIMARY KEY, body TEXT)");
        ContentValues faq = new ContentValues();
        faq.put("faq_id", "101");
        faq.put("body", "<h3>Lost crystals?</h3><p>Restore purchases from Settings.</p>");
        db.insert("faq", null, faq);
        db.close();

        // The chat screen serves as anchor and resource source for the pop-ups; the FAQ screen
        // owns the progress dialog.
        Activity chat = Robolectric.buildActivity(ChatServiceActivity.class).setup().get();
        FAQActivity faqScreen = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ABProgressDialog loading = new ABProgressDialog(faqScreen);
        loading.show("loading");
        System.out.println("loading dialog showing: " + loading.isShowing());
        // Only a Back key-down is dispatched, with no key-up; the print shows whether that alone
        // dismissed the dialog and finished the FAQ screen.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("after Back: dialog showing " + loading.isShowing() + ", FAQ screen finishing "
                + faqScreen.isFinishing());

        System.out.println("FAQ 101 pop-up shows " + faqPopUp(chat, "101"));
        System.out.println("FAQ 102 pop-up loads " + faqPopUp(chat, "102"));
        // Background work is run before the server's request log is scanned; only entries
        // beginning with statistics.php are printed.
        AndroidHost.runServices();
        for (String request : server.requests) {
            if (request.startsWith("statistics.php")) {
                System.out.println("chat server counted a read: " + request);
            }
        }
    }
}
