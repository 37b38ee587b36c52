/*
 * Checks a service provider's username and password against the record stored under a chosen
 * category before letting them edit their profile. onCreate fills the category spinner and wires
 * the buttons. The validate button runs both empty-field checks, and only when both pass does
 * isUser query the Realtime Database node named after the selected category for a child with a
 * matching username. If the record's email equals the signed-in account's email and the stored
 * password equals the typed one, the record's fields are copied into an Intent for
 * ProfileUpdateTwo and this screen finishes. Otherwise an error is shown on the relevant field or
 * in a toast.
 */
package com.alrato.servicesfinder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ProfileUpdateOne extends AppCompatActivity {

    /**
     * The validators and isUser both read these inputs, and the checks set and clear the error
     * markers on them.
     */
    EditText userPasswordUpdate, updateUsername;
    Button validateBtn;
    TextView forget_pass_at_update;

    Spinner updateSpinner;
    /**
     * Used only to read the email of the currently signed-in account, which must match the email
     * stored in the record.
     */
    FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update_one);

        userPasswordUpdate = findViewById(R.id.update_password);
        updateUsername = findViewById(R.id.update_username2);
        validateBtn = findViewById(R.id.validate_btn);
        updateSpinner = findViewById(R.id.spinner_update_reg);
        forget_pass_at_update = findViewById(R.id.forget_pass_at_update);

        mAuth = FirebaseAuth.getInstance();

        // Each label is also the name of a top-level database node, because isUser passes the
        // selected text straight to getReference. Renaming or reordering an entry therefore
        // changes which node is searched, not just what is displayed.
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("AC, Refrigerator Technician");
        spinnerArray.add("Plumber");
        spinnerArray.add("Electrician");
        spinnerArray.add("Home Servant, cook");
        spinnerArray.add("Beautician, Makeup Services");
        spinnerArray.add("Computer, Mobile sale & Services");
        spinnerArray.add("School items, Stationary uniforms");
        spinnerArray.add("Tuition, coaching centers");
        spinnerArray.add("Electric stores, shops");
        spinnerArray.add("Electronics items, stores & shops");
        spinnerArray.add("Cloth stores, garments");
        spinnerArray.add("Grocery stores");
        spinnerArray.add("Printing, Cards, Panaflex");
        spinnerArray.add("Movie Maker, Photography");
        spinnerArray.add("CCTV Camera Services");
        spinnerArray.add("TV, LED sales & Services");
        spinnerArray.add("Mechanic, Car, Bike");
        spinnerArray.add("Spare parts shops, stores");
        spinnerArray.add("Pick & Drop Services");
        spinnerArray.add("Travel Agencies");
        spinnerArray.add("Home appliances, Furniture");
        spinnerArray.add("Animals, PETs");
        spinnerArray.add("Health Advisor, Legal Advisor");
        spinnerArray.add("Clinics, Medical stores");
        spinnerArray.add("Gift stores, watches, Glasses");
        spinnerArray.add("Music, Band Services");
        spinnerArray.add("Catering Services");
        spinnerArray.add("Tailors, fashion designing Services");
        spinnerArray.add("Paint works");
        spinnerArray.add("Laundry Services");
        spinnerArray.add("Books Stores");
        spinnerArray.add("Pest Control & Fumigation");
        spinnerArray.add("Mineral Water Supplier");
        spinnerArray.add("Solar, UPS, Generator Services");
        spinnerArray.add("Sewerage, Cleaning Services");
        spinnerArray.add("Labour Services");
        spinnerArray.add("Massage Services");
        spinnerArray.add("Moving, Packaging Services");
        spinnerArray.add("Dairy, Fresh Milk Supplier");
        spinnerArray.add("Glass, Mirror, Aluminum works");
        spinnerArray.add("Construction works");
        spinnerArray.add("Construction Material Supplier");
        spinnerArray.add("Iron Material Supplier");
        spinnerArray.add("Fresh Vegetable, Fruits Supplier");
        spinnerArray.add("Chicken, Mutton, Beef Supplier");
        spinnerArray.add("Hotels, Restaurants");
        spinnerArray.add("Delivery Boy");
        spinnerArray.add("Fast Food, Bakery Supplier");
        spinnerArray.add("Security guard services");
        spinnerArray.add("Other Services");

        // Entries appear in list order, and the first entry stays selected until the user picks
        // another.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        updateSpinner.setAdapter(adapter);

        updateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateSpinner.setSelection(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Opens the password-recovery screen without running any validation.
        forget_pass_at_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileUpdateOne.this , ForgetProviderPassword.class);
                startActivity(intent);
            }
        });

        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single | evaluates both validators even when the first one fails, so both
                // empty fields get their error markers in one tap. With || an empty username would
                // hide the password error.
                if(!validateUsername() | !validatePassword()){
                    return;
                }
                else{
                    isUser();
                }
            }
        });

    }

    private void isUser() {
        // Both inputs are read once and captured as final, so the asynchronous callback compares
        // against what was typed at the moment of the tap.
        final String userEnteredPassword = userPasswordUpdate.getText().toString();
        final String username = updateUsername.getText().toString();

        final  String category = updateSpinner.getSelectedItem().toString();
        FirebaseDatabase rootNode = FirebaseDatabase.getInstance();
        // The reference points at the node named by the selected category. For example, choosing
        // Plumber searches only the children under Plumber.
        DatabaseReference reference = rootNode.getReference(category);

        // Matches children whose username field equals the typed text exactly. No trimming or case
        // folding is done first.
        Query checkUser = reference.orderByChild("username").equalTo(username);

        // A single read rather than a live listener, so later database changes never rerun this
        // logic.
        checkUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    updateUsername.setError(null);
                    // Fields are read from the child keyed by the typed username. This assumes
                    // each record's key equals its username field, because the query itself only
                    // proved that some child has that username.
                    String passwordFromDB = snapshot.child(username).child("userPassword").getValue(String.class);
                    String email = mAuth.getCurrentUser().getEmail().toString();
                    String emailFromDB = snapshot.child(username).child("email").getValue(String.class);
                    // Ownership check: a matching username and password are not enough, because
                    // the record's email must also equal the signed-in account's email.
                    if(emailFromDB.equals(email)){
                        if(passwordFromDB.equals(userEnteredPassword)){
                            userPasswordUpdate.setError(null);

                            // getting data from firebase to be transfer to user
                            String nameFromDB = snapshot.child(username).child("name").getValue().toString();
                            String shopFromDB = snapshot.child(username).child("shopName").getValue().toString();
                            String dirFromDB = snapshot.child(username).child("description").getValue().toString();
                            String phoneFromDB = snapshot.child(username).child("phone").getValue().toString();
                            String latFromDB = snapshot.child(username).child("latitude").getValue().toString();
                            String longFromDB = snapshot.child(username).child("longitude").getValue().toString();

                            // Every value is passed as a string. ProfileUpdateTwo reads these
                            // extras by the same keys, and catName plus userNameVal there name the
                            // record it writes back to.
                            Intent intent = new Intent(ProfileUpdateOne.this, ProfileUpdateTwo.class);
                            intent.putExtra("nameUser" , nameFromDB);
                            intent.putExtra("namePhone" , phoneFromDB);
                            intent.putExtra("nameShop" , shopFromDB);
                            intent.putExtra("nameDescription" , dirFromDB);
                            intent.putExtra("catName" , category);
                            intent.putExtra("latName" , latFromDB);
                            intent.putExtra("longName" , longFromDB);
                            intent.putExtra("passName" , passwordFromDB);
                            intent.putExtra("userNameVal" , username);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so Back from the
                            // edit screen does not return to the check.
                            finish();
                        }
                        else{
                            // A wrong password keeps the user here with focus on the password
                            // field, and nothing is passed on.
                            userPasswordUpdate.setError("Wrong Password");
                            userPasswordUpdate.requestFocus();
                        }
                    }
                    else{
                        // A record belonging to another account is rejected with only a toast, and
                        // neither field gets an error marker.
                        Toast.makeText(ProfileUpdateOne.this, "please login with your own email address", Toast.LENGTH_LONG).show();
                    }


                }
                else{
                    // No child under the chosen category has this username. A username that exists
                    // under a different category also lands here.
                    updateUsername.setError("username not found");
                    updateUsername.requestFocus();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Read failures such as denied access only show a toast, and the form stays as it
                // was.
                Toast.makeText(ProfileUpdateOne.this, "data base error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns false and marks the field only when it is empty. Any other text, spaces alone
     * included, passes and clears the previous error.
     */
    private boolean validatePassword() {
        String val = userPasswordUpdate.getText().toString();
        if(val.isEmpty()){
            userPasswordUpdate.setError("Field cannot be empty");
            return false;
        }
        else{
            userPasswordUpdate.setError(null);
            return true;
        }
    }

    /**
     * Applies the same empty-only rule as validatePassword to the username field. The username's
     * format is not checked.
     */
    private boolean validateUsername() {
        String val = updateUsername.getText().toString();
        if(val.isEmpty()){
            updateUsername.setError("Field cannot be empty");
            return false;
        }
        else{
            updateUsername.setError(null);
            return true;
        }
    }

}
