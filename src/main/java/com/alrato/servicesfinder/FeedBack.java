/*
 * Collects feedback from the signed-in user (name, city and free text) and stores it under the
 * Feedback node keyed by the user's uid, then returns to MainActivity. onCreate binds the views,
 * shows the text passed in through the "sendMassage" extra, and sets the submit listener. That
 * listener runs the three validators, builds a map that adds the account email, and writes it with
 * updateChildren. Each validator marks an empty field with an error and returns false, or clears
 * the error and returns true.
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class FeedBack extends AppCompatActivity {

    EditText feedBackFullName,feedBackCityName,feedBackInput;
    Button feedBackSubmit;
    TextView textSendMsg;
    FirebaseAuth mAuth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);

        feedBackFullName = findViewById(R.id.feedback_name);
        feedBackCityName = findViewById(R.id.feedback_cityname);
        feedBackInput = findViewById(R.id.feedback_input);
        feedBackSubmit = findViewById(R.id.feedback_submit_btn);
        textSendMsg = findViewById(R.id.feedback_text);
        mAuth = FirebaseAuth.getInstance();

        // getStringExtra gives null when the caller sent no "sendMassage" extra, and that null is
        // passed on to setText as is.
        String message = getIntent().getStringExtra("sendMassage");
        textSendMsg.setText(message);


        feedBackSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The single "|" evaluates every validator, so all empty fields get their error at
                // once; with "||" only the first failing field would be marked. For example, with
                // name and city both empty, both fields show "Field cannot be empty".
                if(!validateInput() | !validateCity() | !validateName()){
                    return;
                }

                Toast.makeText(FeedBack.this, "Submitting please wait", Toast.LENGTH_LONG).show();

                // The email and uid come from the Firebase account, not from the form, so the form
                // has no email field to validate.
                String email = mAuth.getCurrentUser().getEmail().toString();
                String name = feedBackFullName.getText().toString();
                String city = feedBackCityName.getText().toString();
                String feedInput = feedBackInput.getText().toString();

                String currentId = mAuth.getCurrentUser().getUid();

                Map userMap = new HashMap();
                userMap.put("fullName", name);
                userMap.put("emailAdd", email);
                userMap.put("cityName", city);
                userMap.put("feedInput", feedInput);

                // updateChildren merges only these four keys into Feedback/<uid>. A second
                // submission by the same account overwrites the earlier values instead of adding a
                // new entry, and other children under that uid are left untouched.
                FirebaseDatabase.getInstance().getReference().child("Feedback").child(currentId).updateChildren(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()){
                            Toast.makeText(FeedBack.this, "Submitted successfully", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(FeedBack.this,MainActivity.class);
                            startActivity(intent);
                            // finish() removes this screen from the back stack, so Back from
                            // MainActivity does not return to the submitted form.
                            finish();

                        }else{
                            Toast.makeText(FeedBack.this, "Failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

    }
    /**
     * validateName, validateCity and validateInput all treat any non-empty text as valid,
     * including text that is only spaces.
     */
    private boolean validateName() {

        if (feedBackFullName.getText().toString().isEmpty()) {
            feedBackFullName.setError("Field cannot be empty");
            return false;
        } else {
            feedBackFullName.setError(null);
            return true;
        }


    }
    private boolean validateCity() {

        if (feedBackCityName.getText().toString().isEmpty()) {
            feedBackCityName.setError("Field cannot be empty");
            return false;
        } else {
            feedBackCityName.setError(null);
            return true;
        }


    }
    private boolean validateInput() {

        if (feedBackInput.getText().toString().isEmpty()) {
            feedBackInput.setError("Field cannot be empty");
            return false;
        } else {
            feedBackInput.setError(null);
            return true;
        }


    }

}
