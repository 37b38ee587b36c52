/*
 * Looks up a provider's stored password by category, username and email, and shows it on screen.
 * The spinner is filled from a fixed list of category names, and the chosen name is the top-level
 * database node that gets searched. On click, the email and username are validated first. The
 * chosen node is then queried once for a child whose username field matches, and the stored email
 * is compared with the typed one before userPassword is displayed. validateEmail also requires the
 * typed email to equal the signed-in Firebase user's email, so a signed-in account is needed
 * before the lookup runs.
 */
package com.alrato.servicesfinder;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ForgetProviderPassword extends AppCompatActivity {

    EditText forgetProUsername,forgetProEmail;
    FirebaseAuth mAuth;
    Button pro_forget_btn;
    TextView password_result_pro;
    Spinner forgetProSpinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_provider_password);

        forgetProUsername = findViewById(R.id.forget_username_provider);
        forgetProEmail = findViewById(R.id.forget_email_provider);
        forgetProSpinner = findViewById(R.id.forget_pass_spinner_pro);
        password_result_pro = findViewById(R.id.password_result_pro);
        pro_forget_btn = findViewById(R.id.pro_forget_btn);
        mAuth = FirebaseAuth.getInstance();

        // Each string is used as is as a top-level node name in the query on click. The text must
        // match the node name exactly, and editing a label changes which node is searched.
        List<String> providerList = new ArrayList<String>();
        providerList.add("AC, Refrigerator Technician");
        providerList.add("Plumber");
        providerList.add("Electrician");
        providerList.add("Home Servant, cook");
        providerList.add("Beautician, Makeup Services");
        providerList.add("Computer, Mobile sale & Services");
        providerList.add("School items, Stationary uniforms");
        providerList.add("Tuition, coaching centers");
        providerList.add("Electric stores, shops");
        providerList.add("Electronics items, stores & shops");
        providerList.add("Cloth stores, garments");
        providerList.add("Grocery stores");
        providerList.add("Printing, Cards, Panaflex");
        providerList.add("Movie Maker, Photography");
        providerList.add("CCTV Camera Services");
        providerList.add("TV, LED sales & Services");
        providerList.add("Mechanic, Car, Bike");
        providerList.add("Spare parts shops, stores");
        providerList.add("Pick & Drop Services");
        providerList.add("Travel Agencies");
        providerList.add("Home appliances, Furniture");
        providerList.add("Animals, PETs");
        providerList.add("Health Advisor, Legal Advisor");
        providerList.add("Clinics, Medical stores");
        providerList.add("Gift stores, watches, Glasses");
        providerList.add("Music, Band Services");
        providerList.add("Catering Services");
        providerList.add("Tailors, fashion designing Services");
        providerList.add("Paint works");
        providerList.add("Laundry Services");
        providerList.add("Books Stores");
        providerList.add("Pest Control & Fumigation");
        providerList.add("Mineral Water Supplier");
        providerList.add("Solar, UPS, Generator Services");
        providerList.add("Sewerage, Cleaning Services");
        providerList.add("Labour Services");
        providerList.add("Massage Services");
        providerList.add("Moving, Packaging Services");
        providerList.add("Dairy, Fresh Milk Supplier");
        providerList.add("Glass, Mirror, Aluminum works");
        providerList.add("Construction works");
        providerList.add("Construction Material Supplier");
        providerList.add("Iron Material Supplier");
        providerList.add("Fresh Vegetable, Fruits Supplier");
        providerList.add("Chicken, Mutton, Beef Supplier");
        providerList.add("Hotels, Restaurants");
        providerList.add("Delivery Boy");
        providerList.add("Fast Food, Bakery Supplier");
        providerList.add("Security guard services");
        providerList.add("Other Services");


        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, providerList);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        forgetProSpinner.setAdapter(dataAdapter);
        //Setting the OnItemSelectedListener on our Spinner
        forgetProSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The click handler reads the selection straight from the spinner, so this
                // listener keeps no state of its own.
                forgetProSpinner.setSelection(i);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pro_forget_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The single "|" runs both validators, so both fields get their error messages in
                // one pass rather than stopping at the first failure.
                if(!validateEmail() | !validateUserName() ){
                    return;
                }

                // With the adapter set, the spinner starts on the first entry, so the query always
                // has a category even if the user never opens the list.
                String category = forgetProSpinner.getSelectedItem().toString();
                String username = forgetProUsername.getText().toString();
                String email = forgetProEmail.getText().toString();



                // The query matches children of the category node whose "username" field equals
                // the typed name. A single-value listener fires once with the parent snapshot,
                // which holds the matching children under their own keys.
                FirebaseDatabase.getInstance().getReference(category).orderByChild("username").equalTo(username).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(snapshot.exists()){

                            // The username matched, so any earlier "username not found" state on
                            // the email field is cleared before the email check.
                            forgetProEmail.setError(null);

                            // The stored email is read from the child whose key is the username
                            // itself. This relies on each record being keyed by its username; a
                            // record found by field but stored under a different key yields null
                            // here.
                            String emailFromDB = snapshot.child(username).child("email").getValue(String.class);

                           if(emailFromDB.equals(email)){
                               forgetProEmail.setError(null);
                               String pass = snapshot.child(username).child("userPassword").getValue().toString();


                               password_result_pro.setText("Your password is:" + pass);
                           }else{
                               forgetProEmail.setError("Email error");
                               password_result_pro.setText("Error details:This email not registered with given username.");
                               forgetProEmail.requestFocus();
                           }


                        }else{
                            // No child in the chosen category has this username. Picking the wrong
                            // category lands here even when the username exists elsewhere.
                            forgetProUsername.setError("username not found");
                            forgetProUsername.requestFocus();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // onCancelled is called when the read is refused or fails, and in that
                        // case only a generic message is shown.
                        password_result_pro.setText("Error details:data base error");
                    }
                });

            }
        });


    }

    private boolean validateEmail() {
        String currentMail = mAuth.getCurrentUser().getEmail();
        String emailText = forgetProEmail.getText().toString();

        if (emailText.isEmpty()) {
            forgetProEmail.setError("Field cannot be empty");
            return false;

        }else if (!emailText.equals(currentMail) ) {
            forgetProEmail.setError("Please provide current email");
            return false;

        }
        else {
            forgetProEmail.setError(null);
            return true;
        }

    }
    /**
     * Accepts any non-empty text, and the database query does the actual existence check.
     */
    private boolean validateUserName() {

        if (forgetProUsername.getText().toString().isEmpty()) {
            forgetProUsername.setError("Field cannot be empty");
            return false;
        } else {
            forgetProUsername.setError(null);
            return true;
        }


    }
}
