/*
 * Robolectric tests for Unity plugin classes: free disk space from HotFixTool, screen size JSON
 * from DeviceInfo, and the sign-in flow of GoogleSignInFragment. The sign-in results are read back
 * from UnityPlayer.sentMessages. Setup resets the plugins' static instances and sent messages and
 * starts a UnityPlayerActivity. It also clears any remembered account and creates the fragment for
 * the "Login" object, so each test begins signed out with fresh objects.
 */
package com.syritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.syritra.hotfix.HotFixTool;
import com.syritra.myunitylib.DeviceInfo;
import com.syritra.myunitylib.GoogleSignInFragment;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    private Activity activity;
    private GoogleSignInFragment signIn;

    @Before
    public void startGame() throws Exception {
        // Setting each static Instance field to null through reflection makes the next GetInstance
        // build a new object, so one test's plugin state does not carry over.
        for (Class<?> plugin : new Class<?>[]{DeviceInfo.class, GoogleSignInFragment.class}) {
            java.lang.reflect.Field instance = plugin.getDeclaredField("Instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        UnityPlayer.sentMessages.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The remembered account is static, so without this sign-out an account from an earlier
        // test would allow a silent sign-in.
        GoogleSignIn.getClient(activity, null).signOut();
        signIn = GoogleSignInFragment.GetInstance("Login");
        // Runs the work posted to the main thread during setup before any test calls the fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent account(String id) {
        return new Intent().putExtra("id", id).putExtra("idToken", "tok").putExtra("displayName", "Ann Lee")
                .putExtra("email", "ann@example.com").putExtra("familyName", "Lee");
    }

    /** Answers the sign-in screen that the fragment started; null answers as a cancel. */
    private void answerSignIn(Intent answer) {
        // Takes the sign-in screen the fragment started for result and answers that same intent; a
        // null answer becomes RESULT_CANCELED with no data.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    private String lastMessage() {
        // Each message is a string array of object name, method and payload, so Arrays.toString
        // gives "[Login, method, payload]".
        return Arrays.toString(UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
    }

    @Test
    public void freeDiskSpaceIsInMegabytes() {
        // 300 * 256 = 76800 available blocks of Robolectric's default 4096 bytes make 314572800
        // bytes, which is 300 MiB; the 90000 free blocks would give about 351 MiB, so the result
        // shows that available blocks are used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 300 * 256);
        assertEquals(300, HotFixTool.GetFreeDiskSpace());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void deviceInfoGivesScreenSize() {
        // At mdpi the density is 1, so the 320 x 480 dp screen reports the same numbers.
        assertEquals("{\"width\": \"320\", \"height\": \"480\" }", DeviceInfo.GetInstance().getDeviceInfoJsonString());
    }

    @Test
    public void signInSendsAccountToUnityThenSignOutAndRevokeForget() {
        signIn.SignIn("web-client", true);
        answerSignIn(account("42"));
        // A successful sign-in sends one JSON payload holding the account's id, token, names and
        // email to the Login object.
        assertEquals("[Login, UnityGoogleSignInSuccessCallback, {\"Id\": \"42\", \"Token\": \"tok\", "
                + "\"DisplayName\": \"Ann Lee\", \"Email\": \"ann@example.com\", \"FamilyName\": \"Lee\" }]", lastMessage());
        signIn.SignOut();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        signIn.SignIn("web-client", true);
        answerSignIn(account("43"));
        // Both SignOut and RevokeAccess leave no remembered account.
        signIn.RevokeAccess();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void rememberedAccountSignsInSilently() {
        signIn.SignIn("web-client", true);
        answerSignIn(account("42"));
        UnityPlayer.sentMessages.clear();
        signIn.SignIn("web-client", true);
        // When an account is remembered, SignIn starts no screen and sends the success callback at
        // once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("UnityGoogleSignInSuccessCallback", UnityPlayer.sentMessages.get(0)[1]);
    }

    @Test
    public void cancelledSignInSendsErrorCode() {
        signIn.SignIn("web-client", true);
        answerSignIn(null);
        // A cancelled screen sends the error callback carrying the status code 12501.
        assertEquals("[Login, UnityGoogleSignInErrorCallback, 12501]", lastMessage());
    }

    @Test
    public void signInWithoutDataSignsOutFirst() {
        signIn.SignIn("web-client", true);
        answerSignIn(account("42"));
        // Passing false as the second argument forgets the remembered account and shows the
        // sign-in screen again, so the new answer becomes the signed-in account.
        signIn.SignIn("web-client", false);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        answerSignIn(account("44"));
        assertEquals("44", GoogleSignIn.getLastSignedInAccount(activity).getId());
    }
}
