// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn): the host answers the
// sign-in Intent with an account; id tokens are issued and remembered in memory.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class GoogleSignIn {

    /** Action of the Intent returned by GoogleSignInClient.getSignInIntent(). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the result Intent holding the chosen GoogleSignInAccount. */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    // id token -> account it was issued to.
    private static Map<String, GoogleSignInAccount> accountsByIdToken;

    private GoogleSignIn() {
    }

    /**
     * Both arguments are ignored in this stub; Google's getClient returns a client configured by
     * the given options, such as a requested id token or scopes.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null
                : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            // 12501: the user cancelled the sign-in.
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        return Tasks.forResult(account);
    }

    /** The account an id token was issued to, or null for an unknown token. */
    public static synchronized GoogleSignInAccount findAccountByIdToken(String idToken) {
        return registry().get(idToken);
    }

    static synchronized void register(GoogleSignInAccount account) {
        registry().put(account.getIdToken(), account);
    }

    private static Map<String, GoogleSignInAccount> registry() {
        if (accountsByIdToken == null) {
            accountsByIdToken = new HashMap<>();
        }
        return accountsByIdToken;
    }
}
