/*
 * Drives LoginActivity and RegisterActivity, starting from the app's launcher intent, through each
 * way in: sign-up, email login, the reset-link mode, and Google sign-in both completed and
 * cancelled. Each test checks the toasts and field errors shown, the customer record written under
 * the uid, and that success leads to MainActivity through follow. Accounts are created with signUp
 * and signed out again wherever a test needs a registered but signed-out user.
 */
package com.alrato.servicesfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The start, sign-up, email login, the reset link and Google sign-in. */
public class LoginActivityTest extends AppTest {

    private LoginActivity launch() {
        // The launcher intent is resolved from the manifest, so the test also fails if a different
        // activity becomes the entry point.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alrato.servicesfinder");
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return start(LoginActivity.class, launcher);
    }

    @Test
    public void launcherStartsSignedOutOnLoginAndSendsSignedInUserToMain() {
        LoginActivity signedOut = launch();
        // A signed-out user stays on the login screen, and nothing is started.
        assertFalse(signedOut.isFinishing());
        assertNull(shadowOf(signedOut).getNextStartedActivity());

        signUp("ann@example.com", "secret1");
        LoginActivity signedIn = launch();
        // With a user signed in, the login screen finishes itself and starts the home screen.
        assertTrue(signedIn.isFinishing());
        follow(signedIn, MainActivity.class);
    }

    @Test
    public void registerLinkCreatesAccountAndCustomerRecord() {
        RegisterActivity register = follow(clickRegisterLink(), RegisterActivity.class);
        type(register, R.id.register_name, "Ann");
        type(register, R.id.register_email, "ann@example.com");
        type(register, R.id.register_password, "secret1");
        click(register, R.id.register_btn);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The whole record is read back as a map of its stored keys.
        Map<?, ?> record = (Map<?, ?>) read("Registered Customers/" + uid);
        assertEquals("Ann", record.get("name"));
        assertEquals("ann@example.com", record.get("email"));
        assertEquals("secret1", record.get("userPassword"));
        assertEquals(uid, record.get("userUid"));
        follow(register, MainActivity.class);
    }

    @Test
    public void registerRefusesEmptyFieldsAndTakenEmailAndLinksBack() throws Exception {
        signUp("ann@example.com", "secret1");
        signOut();
        RegisterActivity register = follow(clickRegisterLink(), RegisterActivity.class);
        // With all fields empty, every field must show its error, which relies on the
        // non-short-circuit check in RegisterActivity.
        click(register, R.id.register_btn);
        for (int id : new int[]{R.id.register_name, R.id.register_email, R.id.register_password}) {
            assertEquals("Field cannot be empty", ((EditText) register.findViewById(id)).getError().toString());
        }
        type(register, R.id.register_name, "Other Ann");
        type(register, R.id.register_email, "ann@example.com");
        type(register, R.id.register_password, "other1");
        // The email is already registered, so creation fails: no one is signed in and no screen is
        // started.
        click(register, R.id.register_btn);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(register).getNextStartedActivity());

        click(register, R.id.login_link);
        follow(register, LoginActivity.class);
    }

    private LoginActivity clickRegisterLink() {
        LoginActivity login = launch();
        // The link on the login screen that leads to sign-up.
        click(login, R.id.register_provider_link);
        return login;
    }

    @Test
    public void emailLoginChecksFieldsAndPasswordThenStoresPassword() throws Exception {
        String uid = signUp("ann@example.com", "secret1");
        signOut();
        LoginActivity login = launch();

        // Each click fills one more field: no email, then no password, then a wrong password, and
        // each case has its own toast.
        click(login, R.id.provider_login_btn);
        assertEquals("Please write email...", lastToast());
        type(login, R.id.email_customer_login, "ann@example.com");
        click(login, R.id.provider_login_btn);
        assertEquals("Please write Password...", lastToast());
        type(login, R.id.password_customer_login, "wrong1");
        click(login, R.id.provider_login_btn);
        assertEquals("Login Unsuccessful...Please try again", lastToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.password_customer_login, "secret1");
        click(login, R.id.provider_login_btn);
        // A successful login writes the typed password into the user's record before the home
        // screen opens.
        assertEquals("secret1", read("Registered Customers/" + uid + "/userPassword"));
        follow(login, MainActivity.class);
    }

    @Test
    public void resetModeSendsLinkOnlyToRegisteredEmail() throws Exception {
        signUp("ann@example.com", "secret1");
        signOut();
        LoginActivity login = launch();
        View password = login.findViewById(R.id.login_password_toogle);
        View generate = login.findViewById(R.id.generate_link_btn);

        click(login, R.id.forget_pass_at_login);
        // Reset mode hides the password field while keeping its space (INVISIBLE) and shows the
        // link button.
        assertEquals(View.INVISIBLE, password.getVisibility());
        assertEquals(View.VISIBLE, generate.getVisibility());
        click(login, R.id.generate_link_btn);
        assertEquals("Enter your registered email id...", lastToast());

        type(login, R.id.email_customer_login, "nobody@example.com");
        // An email with no account fails with the plain "Failed" toast.
        click(login, R.id.generate_link_btn);
        assertEquals("Failed", lastToast());
        type(login, R.id.email_customer_login, "ann@example.com");
        click(login, R.id.generate_link_btn);
        // A registered email opens a dialog titled "Reset Password".
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset Password", shadowOf(alert).getTitle().toString());

        click(login, R.id.go_back);
        // go_back restores the normal layout: the password field is shown again and the link
        // button hidden.
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(View.INVISIBLE, generate.getVisibility());
    }

    @Test
    public void googleAccountFromHostSignsInAndStoresCustomer() {
        LoginActivity login = launch();
        click(login, R.id.google_login_btn);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // Pins the request code that the sign-in result must come back with.
        assertEquals(100, request.requestCode);

        // The answer carries a Google account in the extra that GoogleSignIn reads from the
        // result.
        Intent answer = new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("bob@gmail.com", "Bob"));
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> record = (Map<?, ?>) read("Registered Customers/" + uid);
        assertEquals("Bob", record.get("name"));
        // The display name fills both name and realName, and "Not Set" is stored in place of a
        // password.
        assertEquals("Bob", record.get("realName"));
        assertEquals("bob@gmail.com", record.get("email"));
        assertEquals("Not Set", record.get("userPassword"));
        follow(login, MainActivity.class);
    }

    @Test
    public void cancelledGoogleSignInStaysWithToast() {
        LoginActivity login = launch();
        click(login, R.id.google_login_btn);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // A cancelled result carries no data, so the test expects a toast naming ApiException and
        // no signed-in user.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(lastToast().contains("ApiException"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The queued intent is still the sign-in request, not a new screen, so nothing was opened
        // after the cancel.
        assertEquals(request.intent, shadowOf(login).getNextStartedActivity());
    }
}
