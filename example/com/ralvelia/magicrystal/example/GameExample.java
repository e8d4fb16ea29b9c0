package com.ralvelia.magicrystal.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.syritra.hotfix.HotFixTool;
import com.syritra.myunitylib.DeviceInfo;
import com.syritra.myunitylib.GoogleSignInFragment;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

/**
 * The game as Android and its Unity scripts run it: Robolectric plays Android, this class plays
 * the host's part and the scripts' calls into the plug-ins, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GameExample {

    @Test
    public void run() throws Exception {
        // The device: a data partition with 2 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 2048 * 256);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        System.out.println("GetFreeDiskSpace: " + HotFixTool.GetFreeDiskSpace() + " MB");
        System.out.println("getDeviceInfoJsonString: " + DeviceInfo.GetInstance().getDeviceInfoJsonString());

        GoogleSignInFragment signIn = GoogleSignInFragment.GetInstance("GoogleLogin");
        shadowOf(Looper.getMainLooper()).idle();
        signIn.SignIn("example-web-client-id", true);
        // The user picks an account on the sign-in screen.
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("sign-in screen started: " + screen.intent.getAction());
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "1001").putExtra("idToken", "token-1001").putExtra("displayName", "Mira Stone")
                .putExtra("email", "mira@example.com").putExtra("familyName", "Stone"));
        signIn.SignOut();
        signIn.SignIn("example-web-client-id", true);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        signIn.RevokeAccess();
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("sent to Unity: " + Arrays.toString(message));
        }
    }
}
