/*
 * Runs Google Sign-In for a Unity game through a fragment with no view that is attached to the
 * Unity activity. GetInstance creates the single instance and stores the target GameObject name.
 * SignIn then builds the client and either tries a silent sign-in or launches the interactive
 * intent. Every outcome that reaches handleSignInResult is sent back with UnitySendMessage, as
 * account JSON to the success callback or as a status code to the error callback. RevokeAccess and
 * SignOut only log when they finish and send nothing to Unity.
 */
package com.syritra.myunitylib;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GoogleSignInFragment extends Fragment {
    /**
     * gameObjectName is set only when GetInstance first creates the instance, so a later call with
     * a different name still reports to the first GameObject.
     */
    private static GoogleSignInFragment Instance;
    private String gameObjectName;

    /**
     * Used both as the log tag and as the tag under which the fragment is added.
     */
    private static final String Tag = "GoogleSingInTag";
    private static final int RC_SIGN_IN = 100;
    private static final String UnitySuccessCallbackName = "UnityGoogleSignInSuccessCallback";
    private static final String UnityErrorCallbackName = "UnityGoogleSignInErrorCallback";

    /**
     * Built on the first SignIn call and reused after that; RevokeAccess and SignOut build default
     * options only when no client exists yet.
     */
    GoogleSignInOptions gso;
    public GoogleSignInClient mGoogleSignInClient;


    public static GoogleSignInFragment GetInstance(String gameObjectName_){
        if (Instance == null){
            Instance = new GoogleSignInFragment();
            Instance.gameObjectName = gameObjectName_;
            // commit() runs the add asynchronously, and SignIn needs an attached fragment for
            // getActivity() and startActivityForResult, so SignIn should be called after this
            // transaction has run.
            UnityPlayer.currentActivity.getFragmentManager()
                    .beginTransaction().add(Instance, GoogleSignInFragment.Tag).commit();
        }
        return Instance;
    }

    public GoogleSignInFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);//Activity 销毁重建的时候防止fragment重复创建
    }

    public static String WebClientId;
    public static String GoogleAccount;
    /**
     * With isgetdata true, a cached account leads to silentSignIn and no cached account leads to
     * the interactive intent. With isgetdata false, the method signs out first and then always
     * launches the intent. Both paths end in handleSignInResult.
     */
    public void SignIn(String serverId,boolean isgetdata) {

        Log.i(Tag, "SignIn" + serverId);
        WebClientId = serverId;
        if (gso == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestEmail()
                    .requestProfile();

            // An ID token is requested only for a non-empty serverId. Because gso is built once, a
            // serverId passed on a later call is stored but does not change the options.
            if (WebClientId != null && WebClientId.length() > 0) {
                builder.requestIdToken(WebClientId);
            }
            gso = builder.build();
        }

        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        if (isgetdata) {
            Log.i(Tag, "SilentSignIn");
            GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
            // Silent sign-in still goes through the client, so a fresh account and token, or an
            // ApiException, reaches Unity instead of the cached copy that is logged here.
            if (lastAccount != null) {
                Log.i(Tag, "SignIn LastSignedInAccount: " + " isSuccess" + serializeSignInAccount(lastAccount));
                mGoogleSignInClient.silentSignIn()
                        .addOnCompleteListener(this.getActivity(), new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(@NonNull Task<GoogleSignInAccount> completedTask) {
                                handleSignInResult(completedTask);
                            }
                        });
            } else {
                Log.i(Tag, "SignIn startActivityForResult");
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        } else {
            // The intent is started only in the sign-out completion callback, so the interactive
            // flow begins after the cached account has been cleared.
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(this.getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.i(Tag, "SignOut onComplete: ");
                            Log.i(Tag, "SignIn startActivityForResult");
                            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                            startActivityForResult(signInIntent, RC_SIGN_IN);
                        }
                    });
        }
    }

    public void RevokeAccess() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        // Revoking is skipped when no account is cached on the device.
        if (account != null) {
            if (mGoogleSignInClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            }
            mGoogleSignInClient.revokeAccess()
                    .addOnCompleteListener(this.getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.i(Tag, "RevokeAccess onComplete: ");
                        }
                    });
        }
    }

    public void SignOut(){
        Log.i(Tag, "Call SignOut");
        if (mGoogleSignInClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        }
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this.getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.i(Tag, "SignOut onComplete: ");
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(Tag, "onStart调用Start");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignIn Account
        Log.i(Tag, "onActivityResult" + "onActivityResult回调");
        // Only RC_SIGN_IN results are handled here. Any other request code is only logged, and
        // Unity receives neither callback.
        if (requestCode == RC_SIGN_IN) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            Log.w(Tag, "signInResult:failed" + "  onActivityResult" + " requestCode=" + requestCode + "resultCode=" + resultCode);
        }
    }

    /**
     * getResult(ApiException.class) either returns the account or throws that exception. A success
     * sends account JSON to the success callback, and a failure sends the numeric status code as a
     * decimal string to the error callback.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.i(Tag, "SignIn:" + "  isSuccess" + serializeSignInAccount(account));

            sendAccountToUnity(account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(Tag, "SignIn:failed"+ " code=" + e.getStatusCode());

            sendErrorToUnity(String.valueOf(e.getStatusCode()));
        }
    }

    private void hideFragment(){
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(Tag)).commit();
    }

    private void sendAccountToUnity(GoogleSignInAccount account) {
        String data = serializeSignInAccount(account);
        Log.i(Tag, "sendAccountToUnity" + data);

        // UnitySendMessage calls the named method on the named GameObject and passes one string
        // argument.
        UnityPlayer.UnitySendMessage(gameObjectName, UnitySuccessCallbackName, data);
    }

    private void sendErrorToUnity(String errorStatusCode) {
        UnityPlayer.UnitySendMessage(gameObjectName, UnityErrorCallbackName, errorStatusCode);
    }

    /**
     * Returns an empty string for a null account. Otherwise each field goes through String.valueOf
     * and JSONObject.quote, so a null field becomes the quoted text "null". For example, if no ID
     * token was requested, the JSON contains "Token": "null".
     */
    private static String serializeSignInAccount(GoogleSignInAccount account) {

        if (account == null) {
            return "";
        }

        String data = "";
        data += "{";
        data += "\"Id\": " + JSONObject.quote(String.valueOf(account.getId())) +", ";
        data += "\"Token\": " + JSONObject.quote(String.valueOf(account.getIdToken())) +", ";
        data += "\"DisplayName\": " + JSONObject.quote(String.valueOf(account.getDisplayName())) +", ";
        data += "\"Email\": " + JSONObject.quote(String.valueOf(account.getEmail())) +", ";
        data += "\"FamilyName\": " + JSONObject.quote(String.valueOf(account.getFamilyName())) +" ";
        data += "}";

        return data;
    }


}
