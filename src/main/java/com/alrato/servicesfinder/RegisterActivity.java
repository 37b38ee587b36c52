/*
 * Signs up a new customer with email and password. Once all three fields pass the non-empty check,
 * FirebaseAuth creates the account. Only on success is the customer record written under the new
 * uid and the home screen opened. On failure the screen shows the auth error's message and keeps
 * the form. The login link swaps back to LoginActivity and finishes this screen.
 */
package com.alrato.servicesfinder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Customer sign-up: creates the account and its record under "Registered Customers".
 */
public class RegisterActivity extends AppCompatActivity {

    EditText regName, regEmail, regPassword;
    Button registerBtn;
    TextView loginLink;
    FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        regName = findViewById(R.id.register_name);
        regEmail = findViewById(R.id.register_email);
        regPassword = findViewById(R.id.register_password);
        registerBtn = findViewById(R.id.register_btn);
        loginLink = findViewById(R.id.login_link);
        mAuth = FirebaseAuth.getInstance();

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                // Finishing takes sign-up off the back stack, so Back from the login screen does
                // not return here.
                finish();
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The non-short-circuit | calls validate on every field, so all empty fields get
                // their error at once; || would stop at the first one.
                if (!validate(regName) | !validate(regEmail) | !validate(regPassword)) {
                    return;
                }
                final String name = regName.getText().toString();
                final String email = regEmail.getText().toString();
                final String password = regPassword.getText().toString();

                // The callback runs later on the main thread, which is why name, email and
                // password are captured in final locals first.
                mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A successful createUserWithEmailAndPassword leaves the new user
                            // signed in, so the current user here is the account just created.
                            String currentId = mAuth.getCurrentUser().getUid();
                            Map<String, Object> userMap = new HashMap<>();
                            userMap.put("name", name);
                            userMap.put("email", email);
                            userMap.put("userPassword", password);
                            userMap.put("userUid", currentId);
                            // updateChildren merges these four keys into whatever the record
                            // already holds at that uid.
                            FirebaseDatabase.getInstance().getReference().child("Registered Customers")
                                    .child(currentId).updateChildren(userMap);

                            Toast.makeText(RegisterActivity.this, "Account created", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                            finish();
                        } else {
                            // Covers every rejection, such as an email already in use; nothing is
                            // written to the database and no screen is started.
                            Toast.makeText(RegisterActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true for any non-empty text, including text of only spaces. setError(null) clears an
     * error left from an earlier attempt.
     */
    private boolean validate(EditText field) {
        if (field.getText().toString().isEmpty()) {
            field.setError("Field cannot be empty");
            return false;
        } else {
            field.setError(null);
            return true;
        }
    }
}
