/*
 * Robolectric tests for the chat SDK's FAQ popup and its helpers, served by a ReplacementServer on
 * port 18360. Setup points NetMQTT at that server, initialises the database and builds a
 * ChatServiceActivity whose content view anchors each popup. Tests seed FAQ rows with storeFaq,
 * open a popup with show and reach its views by resource name with find. Then they check what the
 * WebView loaded, which views are visible and the statistics requests the server recorded.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.feedback.ABProgressDialog;
import com.miraro.chatbot.utils.ABPopWindowUtil;
import com.miraro.chatbot.view.ChatServiceActivity;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatSdkTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ReplacementServer server;
    private Activity chat;

    @Before
    public void startChat() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReplacementServer(folder.newFolder("chat-store"), 18360);
        NetMQTT.setServerHost("localhost:18360");
        ElvaDbData.init(app);
        chat = Robolectric.buildActivity(ChatServiceActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void storeFaq(String table, String id, String body) {
        SQLiteDatabase db = app.openOrCreateDatabase("elva.db", Context.MODE_PRIVATE, null);
        // The table is created on demand, and faq_id is its primary key, so inserting a duplicate
        // id is rejected and leaves the first body.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (faq_id TEXT PRIMARY KEY, body TEXT)");
        ContentValues row = new ContentValues();
        row.put("faq_id", id);
        row.put("body", body);
        db.insert(table, null, row);
        db.close();
    }

    private PopupWindow show(String url, String faqId, String args, int sourceType) {
        ABPopWindowUtil.getInstance().showURL(url, faqId, args, 0, sourceType, chat.findViewById(android.R.id.content));
        // Returns the popup that showURL just opened, which is the one the assertions inspect.
        return shadowOf(app).getLatestPopupWindow();
    }

    private static View find(PopupWindow popup, String name) {
        Context context = popup.getContentView().getContext();
        // Ids are looked up by name in the popup's own package.
        return popup.getContentView().findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }

    private static WebView web(PopupWindow popup) {
        return (WebView) find(popup, "ab_bot_faq_web_main");
    }

    @Test
    public void loadingDialogBackClosesItAndTheFaqScreen() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ABProgressDialog dialog = new ABProgressDialog(faq);
        dialog.show("loading");
        // Back on the loading dialog both dismisses it and finishes the activity that owns it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(faq.isFinishing());
    }

    @Test
    public void storedFaqIsShownAndItsReadCounted() throws Exception {
        storeFaq("faq", "1001", "<p>Reset your password in Settings.</p>");
        PopupWindow popup = show("", "1001", "", 1);
        assertTrue(popup.isShowing());
        // A body found in the "faq" table for source type 1 is loaded as HTML data rather than
        // fetched by URL.
        assertEquals("<p>Reset your password in Settings.</p>", shadowOf(web(popup)).getLastLoadDataWithBaseURL().data);
        // The read count is sent on SendLogUtil's background thread, so that looper must run
        // before the request shows up.
        AndroidHost.runServices();
        assertTrue(server.requests.contains("statistics.php?act=faq&faqId=1001&type=1&source=1"));
    }

    @Test
    public void faqMissingFromItsTableFallsBackToItsUrl() {
        storeFaq("faq_op", "3003", "<p>Operator answer</p>");
        // Source type 2 does not read faq_op, so with an empty URL it falls back to faq.php with
        // the id. Source type 3 with args "FromOP" reads the faq_op body.
        assertEquals("http://localhost:18360/faq.php?id=3003", shadowOf(web(show("", "3003", "", 2))).getLastLoadedUrl());
        assertEquals("<p>Operator answer</p>", shadowOf(web(show("http://localhost:18360/faq.php?id=3003", "3003", "FromOP", 3))).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void noNetworkShowsErrorViewAndRetryLoadsOnceBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be restored for the retry.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        PopupWindow popup = show("", "2002", "", 2);
        assertEquals(View.VISIBLE, find(popup, "ll_bot_faq_web_net_err").getVisibility());
        assertEquals(View.GONE, find(popup, "rl_bot_faq_webview").getVisibility());
        // Retrying while still offline only shows a toast and keeps the error view.
        find(popup, "tv_bot_faq_web_net_retry").performClick();
        assertEquals("No network connection. Check it and try again.", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(connected);
        find(popup, "tv_bot_faq_web_net_retry").performClick();
        // Once the network is back, a retry swaps the error view for the WebView and loads the FAQ
        // URL.
        assertEquals(View.VISIBLE, find(popup, "rl_bot_faq_webview").getVisibility());
        assertEquals("http://localhost:18360/faq.php?id=2002", shadowOf(web(popup)).getLastLoadedUrl());
    }

    @Test
    public void rotationRebuildsAndCloseDismissesAndClearsWebView() {
        ABPopWindowUtil util = ABPopWindowUtil.getInstance();
        PopupWindow first = show("", "2002", "", 2);
        // A configuration change dismisses the shown popup and opens a new one in its place.
        util.onConfigurationChanged();
        PopupWindow rebuilt = shadowOf(app).getLatestPopupWindow();
        assertNotSame(first, rebuilt);
        assertFalse(first.isShowing());
        assertTrue(rebuilt.isShowing());

        WebView web = web(rebuilt);
        find(rebuilt, "ll_bot_faq_web_close").performClick();
        assertFalse(rebuilt.isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Closing destroys the WebView and drops the singleton, so the next getInstance builds a
        // new object.
        assertNotSame(util, ABPopWindowUtil.getInstance());
    }
}
