// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in user.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String displayName;
    private final String email;
    private final String familyName;

    /**
     * Holds five strings only; the public class also gives photo URL and granted scopes.
     */
    GoogleSignInAccount(String id, String idToken, String displayName, String email, String familyName) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFamilyName() {
        return familyName;
    }
}
