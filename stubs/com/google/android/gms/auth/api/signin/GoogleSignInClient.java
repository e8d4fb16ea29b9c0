// Stand-in for Google sign-in's GoogleSignInClient: silent sign-in fails with 4 (sign-in required)
// while nobody is signed in; sign-out and revoke forget the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        return new Task<GoogleSignInAccount>(account, account == null ? new ApiException(4) : null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return new Task<Void>(null, null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.signedIn = null;
        return new Task<Void>(null, null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
