/*
 * Signs a customer in with email and password or with a Google account, and offers a
 * password-reset mode on the same screen. onCreate sends an already signed-in user straight to
 * MainActivity, warns when no network is active, configures the Google client, and wires the
 * buttons. Reset mode is a visibility swap: forget_pass_at_login hides the login controls and
 * shows generate_link_btn and go_back, and go_back reverses it. Google sign-in runs through
 * startActivityForResult, onActivityResult, firebaseAuthWithGoogle and updateUI, which writes the
 * profile under Registered Customers/<uid> before opening MainActivity. LoadingBar is shown before
 * each sign-in attempt and dismissed on every outcome.
 */
package com.alrato.servicesfinder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    EditText emailLogin, passwordLogin;
    Button btnLogin,generate_link_btn, google_login_btn;
    TextView dontHaveAccount,forget_pass_at_login,Provider_Status,go_back;
    FirebaseAuth mAuth;
    /**
     * A single progress dialog is shared by the email and Google sign-in flows; each completion
     * path dismisses it.
     */
    ProgressDialog LoadingBar;
    RelativeLayout forgetLayout,loginLayout;
    TextInputLayout textInputLayoutLogin;
    FirebaseUser firebaseUser;
    //Google
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * This request code is matched in onActivityResult, so only the Google sign-in result is
     * handled there.
     */
    private static int RC_SIGN_IN = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // finish() does not end onCreate, so the rest of this method still runs and binds the
        // views even when the screen is being closed.
        if(firebaseUser!= null){
            startActivity(new Intent(LoginActivity.this,MainActivity.class));
            finish();
        }


        // checkConnection only shows a warning; it does not block any of the sign-in buttons.
        checkConnection();
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();


        // The options request an ID token for the web client id, because firebaseAuthWithGoogle
        // exchanges that token for a Firebase credential. Without requestIdToken, getIdToken would
        // return null.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mAuth = FirebaseAuth.getInstance();

        emailLogin = findViewById(R.id.email_customer_login);
        passwordLogin = findViewById(R.id.password_customer_login);
        btnLogin = findViewById(R.id.provider_login_btn);
        generate_link_btn = findViewById(R.id.generate_link_btn);
        google_login_btn = findViewById(R.id.google_login_btn);
        dontHaveAccount = findViewById(R.id.register_provider_link);
        go_back = findViewById(R.id.go_back);
        forget_pass_at_login = findViewById(R.id.forget_pass_at_login);
        textInputLayoutLogin = findViewById(R.id.login_password_toogle);
        Provider_Status = findViewById(R.id.Provider_Status);
        LoadingBar = new ProgressDialog(LoginActivity.this);


        //setting visibility false to generate button
        generate_link_btn.setVisibility(View.INVISIBLE);
        // The screen starts in login mode, with the reset controls hidden.
        go_back.setVisibility(View.INVISIBLE);


        // Reset mode leaves emailLogin visible, because generate_link_btn reads its address from
        // that same field.
        forget_pass_at_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider_Status.setText("Reset Password");
                passwordLogin.setVisibility(View.INVISIBLE);
                btnLogin.setVisibility(View.INVISIBLE);
                dontHaveAccount.setVisibility(View.INVISIBLE);
                textInputLayoutLogin.setVisibility(View.INVISIBLE);
                forget_pass_at_login.setVisibility(View.INVISIBLE);
                google_login_btn.setVisibility(View.INVISIBLE);
                generate_link_btn.setVisibility(View.VISIBLE);
                go_back.setVisibility(View.VISIBLE);
            }
        });


        //generating link
        generate_link_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String userEmail = emailLogin.getText().toString();

                // TextUtils.isEmpty is true for both null and "", so an empty field never reaches
                // sendPasswordResetEmail.
                if (TextUtils.isEmpty(userEmail)) {
                    Toast.makeText(LoginActivity.this, "Enter your registered email id...", Toast.LENGTH_SHORT).show();

                }else {

                    mAuth.sendPasswordResetEmail(userEmail).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Only a successful task shows the confirmation dialog; every failure
                            // gets the same generic toast, with no detail from the exception.
                            if (task.isSuccessful()) {
                                showAlert();

                            } else {
                                Toast.makeText(LoginActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        });

        // This restores exactly the views hidden by forget_pass_at_login, so the two handlers must
        // be changed together.
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider_Status.setText("Login");
                passwordLogin.setVisibility(View.VISIBLE);
                btnLogin.setVisibility(View.VISIBLE);
                dontHaveAccount.setVisibility(View.VISIBLE);
                textInputLayoutLogin.setVisibility(View.VISIBLE);
                forget_pass_at_login.setVisibility(View.VISIBLE);
                google_login_btn.setVisibility(View.VISIBLE);
                generate_link_btn.setVisibility(View.INVISIBLE);
                go_back.setVisibility(View.INVISIBLE);
            }
        });

        dontHaveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                // finish() drops the login screen, so Back from registration does not return here.
                finish();


            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailLogin.getText().toString();
                String password = passwordLogin.getText().toString();


                signInCustomer(email, password);

            }
        });

        google_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingBar.setTitle("Customer Login");
                LoadingBar.setMessage("Please wait while we are authenticating your data...");
                LoadingBar.show();
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

    }

    private void signInCustomer(String email, String password) {

        // Email is checked before password, so with both fields empty only "Please write email..."
        // is shown.
        if(TextUtils.isEmpty(email)){
            Toast.makeText(this, "Please write email...", Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(password)){
            Toast.makeText(this, "Please write Password...", Toast.LENGTH_SHORT).show();
        }
        else{
            LoadingBar.setTitle("Customer Login");
            LoadingBar.setMessage("Please wait while we are authenticating your data...");
            LoadingBar.show();

            mAuth.signInWithEmailAndPassword(email,password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if(task.isSuccessful()){

                        Toast.makeText(LoginActivity.this, "Customer Login Successfully...", Toast.LENGTH_SHORT).show();
                        // The dialog is dismissed before navigation, so it is not left attached to
                        // a finishing activity.
                        LoadingBar.dismiss();


                        String currentId = mAuth.getCurrentUser().getUid();
                        Map userMap = new HashMap();
                        userMap.put("userPassword", password);

                        // The typed password is merged into Registered
                        // Customers/<uid>/userPassword. The write is not awaited, and MainActivity
                        // opens whether it succeeds or not.
                        FirebaseDatabase.getInstance().getReference().child("Registered Customers").child(currentId).updateChildren(userMap);



                        Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                        startActivity(intent);
                        finish();

                    }else{
                        Toast.makeText(LoginActivity.this, "Login Unsuccessful...Please try again", Toast.LENGTH_SHORT).show();
                        LoadingBar.dismiss();
                    }
                }
            });
        }

    }
    /**
     * The Dismiss button has an empty handler; clicking it still closes the dialog, because
     * AlertDialog buttons dismiss it by default.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset Password")
                .setMessage("Password reset link has been sent to given email address, please check your email.")
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }
    /**
     * getActiveNetworkInfo returns null when there is no active default network, and that is the
     * only case that shows the toast.
     */
    public void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            Toast.makeText(this, "No Internet connection", Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Results for any other request code pass only through super.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the Google sign-in failed or was cancelled.
                // The catch dismisses LoadingBar, which was shown before the sign-in intent
                // started, so the spinner does not stay on screen.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                LoadingBar.dismiss();

            }
        }
    }
    private void firebaseAuthWithGoogle(String idToken){
        // Only the ID token is needed for a Google credential, so the access token argument is
        // null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken,null);
        // Passing the activity makes the listener activity-scoped, so it is removed when the
        // activity stops.
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()){
                    FirebaseUser user = mAuth.getCurrentUser();
                    // Both outcomes go through updateUI, which handles null as the failure case.
                    updateUI(user);

                }else{
                    Toast.makeText(LoginActivity.this, task.getException().toString(), Toast.LENGTH_SHORT).show();
                    updateUI(null);
                }
            }
        });

    }

    private void updateUI(FirebaseUser user){

        // failed sign-in: nothing to store
        if (user == null) {
            LoadingBar.dismiss();
            return;
        }

        String accountName =   user.getDisplayName();
        String email =   user.getEmail();
        // getPhoneNumber is null for accounts with no phone number. A null value in updateChildren
        // removes that child, so such accounts end up with no Phone entry.
        String phoneNumber =   user.getPhoneNumber();


        Map userMap = new HashMap();
        userMap.put("name", accountName);
        userMap.put("realName", accountName);
        userMap.put("email", email);
        userMap.put("Phone", phoneNumber);
        // Every Google sign-in writes "Not Set" to userPassword, replacing any value stored by an
        // earlier email and password login for the same uid.
        userMap.put("userPassword", "Not Set");

        // Unlike the email path, navigation waits for this write to succeed.
        FirebaseDatabase.getInstance().getReference("Registered Customers").child(mAuth.getCurrentUser().getUid()).updateChildren(userMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Toast.makeText(LoginActivity.this, "Login Successful", Toast.LENGTH_SHORT).show();
                LoadingBar.dismiss();

                Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The Firebase session from signInWithCredential stays in place after this
                // failure, so the next launch of this activity goes straight to MainActivity
                // through the check in onCreate.
                Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                LoadingBar.dismiss();
            }
        });




    }

}
