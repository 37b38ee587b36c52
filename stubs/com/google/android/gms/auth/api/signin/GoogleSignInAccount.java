// Stand-in for Google Sign-In's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;
import java.util.UUID;

public class GoogleSignInAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String idToken;
    private final String email;
    private final String displayName;

    public GoogleSignInAccount(String email, String displayName) {
        // A random string, not a Google-signed token, set whether or not requestIdToken was asked.
        this.idToken = "google-id-token-" + UUID.randomUUID();
        this.email = email;
        this.displayName = displayName;
        GoogleSignIn.register(this);
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
