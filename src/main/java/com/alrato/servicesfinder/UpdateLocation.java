/*
 * Lets a signed-in service provider replace the stored latitude and longitude of their listing in
 * a Firebase Realtime Database category node. On creation it checks the device location settings,
 * fills the category spinner and wires the views. Tapping the username field calls fetchLocation,
 * which either asks for coarse-location permission or caches the last known fix in
 * currentLocation. Pressing validate runs both field checks; isUser then finds the username in the
 * chosen category, compares the stored email with the Firebase Auth user and the stored password
 * with the input, and writes the cached coordinates. The shared currentLocation field links the
 * two paths, so a fix must arrive before a save can happen.
 */
package com.alrato.servicesfinder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateLocation extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any int works as long as it is unique among this activity's requests.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;
    EditText userPasswordLoc,locUsername;
    Spinner locSpinner;
    Button validateLocBtn;
    FirebaseAuth mAuth;
    TextView forget_pass_at_loc;
    /**
     * Set only by fetchLocation when a non-null fix arrives; isUser writes nothing while it is
     * still null.
     */
    Location currentLocation;
    FusedLocationProviderClient fusedLocationProviderClient;
    LatLng latLng;
    /**
     * Reassigned on every isLocationEnabled call rather than kept from onCreate.
     */
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_location);


        userPasswordLoc = findViewById(R.id.loc_update_password);
        locUsername = findViewById(R.id.loc_update_user_name);
        validateLocBtn = findViewById(R.id.loc_validate_btn);
        locSpinner = findViewById(R.id.loc_spinner_update_reg);

        forget_pass_at_loc = findViewById(R.id.forget_pass_at_loc);

        mAuth = FirebaseAuth.getInstance();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Runs before any listener is set; when no provider is on it shows a dialog that offers
        // the system settings or a return to LoginActivity.
        checkLocation();


        // Each string is also the name of the top-level database node that isUser queries and
        // writes, so changing the text changes which node is used; e.g. choosing "Plumber" reads
        // and updates Plumber/<username>.
        List<String> categories = new ArrayList<String>();
        categories.add("AC, Refrigerator Technician");
        categories.add("Plumber");
        categories.add("Electrician");
        categories.add("Home Servant, cook");
        categories.add("Beautician, Makeup Services");

        categories.add("Computer, Mobile sale & Services");
        categories.add("School items, Stationary uniforms");
        categories.add("Tuition, coaching centers");
        categories.add("Electric stores, shops");
        categories.add("Electronics items, stores & shops");

        categories.add("Cloth stores, garments");
        categories.add("Grocery stores");
        categories.add("Printing, Cards, Panaflex");
        categories.add("Movie Maker, Photography");
        categories.add("CCTV Camera Services");

        categories.add("TV, LED sales & Services");
        categories.add("Mechanic, Car, Bike");
        categories.add("Spare parts shops, stores");
        categories.add("Pick & Drop Services");
        categories.add("Travel Agencies");

        categories.add("Home appliances, Furniture");
        categories.add("Animals, PETs");
        categories.add("Health Advisor, Legal Advisor");
        categories.add("Clinics, Medical stores");
        categories.add("Gift stores, watches, Glasses");

        categories.add("Music, Band Services");
        categories.add("Catering Services");
        categories.add("Tailors, fashion designing Services");
        categories.add("Paint works");
        categories.add("Laundry Services");

        categories.add("Books Stores");
        categories.add("Pest Control & Fumigation");
        categories.add("Mineral Water Supplier");
        categories.add("Solar, UPS, Generator Services");
        categories.add("Sewerage, Cleaning Services");

        categories.add("Labour Services");
        categories.add("Massage Services");
        categories.add("Moving, Packaging Services");
        categories.add("Dairy, Fresh Milk Supplier");
        categories.add("Glass, Mirror, Aluminum works");

        categories.add("Construction works");
        categories.add("Construction Material Supplier");
        categories.add("Iron Material Supplier");
        categories.add("Fresh Vegetable, Fruits Supplier");
        categories.add("Chicken, Mutton, Beef Supplier");

        categories.add("Hotels, Restaurants");
        categories.add("Delivery Boy");
        categories.add("Fast Food, Bakery Supplier");
        categories.add("Security guard services");
        categories.add("Other Services");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locSpinner.setAdapter(dataAdapter);

        locSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                locSpinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        forget_pass_at_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateLocation.this, ForgetProviderPassword.class);
                startActivity(intent);
            }
        });

        // The location is requested when the user taps the username field, so a fix is usually
        // cached before validate is pressed; on a tap without permission only the permission
        // request happens, and a later tap fetches the fix.
        locUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchLocation();
            }
        });

        validateLocBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The single bar evaluates both validators even when the first fails, so both
                // empty fields show their error at once; isUser runs only when both return true.
                if (!validateUsername() | !validatePassword()) {
                } else {
                    isUser();
                }
            }
        });
    }

    /**
     * Reads the three inputs once into finals used by the one-shot query callback, so edits made
     * while the query is in flight do not change what is checked or written. The query keeps the
     * children of the category node whose username child equals the input; snapshot.exists() is
     * false when none match.
     */
    private void isUser() {

        final String userEnteredPassword = userPasswordLoc.getText().toString();
        final String username = locUsername.getText().toString();
        final String cat = locSpinner.getSelectedItem().toString();


        FirebaseDatabase.getInstance().getReference(cat).orderByChild("username").equalTo(username).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    locUsername.setError(null);
                    // The matched record is looked up by using the username as the child key, so
                    // this relies on each record being stored under a key equal to its username
                    // field; otherwise the query matches but this read gives null.
                    final String passwordFromDB = snapshot.child(username).child("userPassword").getValue(String.class);
                    String email = mAuth.getCurrentUser().getEmail().toString();
                    String emailFromDB = snapshot.child(username).child("email").getValue(String.class);
                    // The email check comes before the password check, so someone signed in with
                    // another account gets the email message even if the password is right, and
                    // only the owning account can move a listing.
                    if (emailFromDB.equals(email)) {
                        if (passwordFromDB.equals(userEnteredPassword)) {
                            userPasswordLoc.setError(null);
                            if (currentLocation != null) {
                                latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                                // updateChildren changes only these two fields and leaves the rest
                                // of the record as it is, unlike setValue, which would replace the
                                // whole node.
                                Map<String, Object> map = new HashMap<>();
                                map.put("latitude", currentLocation.getLatitude());
                                map.put("longitude", currentLocation.getLongitude());

                                FirebaseDatabase.getInstance().getReference()
                                        .child(cat).child(username).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Toast.makeText(UpdateLocation.this, "Saved successfully", Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(UpdateLocation.this, MainActivity.class);
                                            startActivity(intent);
                                            // Finishing removes this form from the back stack, so
                                            // Back from MainActivity does not return to it.
                                            finish();
                                        } else {
                                            Toast.makeText(UpdateLocation.this, "Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            } else {
                                Toast.makeText(UpdateLocation.this, "Checking Location Data", Toast.LENGTH_SHORT).show();
                                // Nothing is written on this path; the fetch completes
                                // asynchronously, so the user has to press validate again once a
                                // fix has been cached.
                                fetchLocation();
                            }
                        } else {
                            userPasswordLoc.setError("Wrong Password");
                            userPasswordLoc.requestFocus();
                        }
                    } else {
                        Toast.makeText(UpdateLocation.this, "please login with your own email address", Toast.LENGTH_LONG).show();
                    }
                } else {
                    locUsername.setError("username not found");
                    locUsername.requestFocus();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(UpdateLocation.this, "data base error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only an empty string fails; input made only of spaces passes and goes on to the database
     * comparison.
     */
    private boolean validatePassword() {
        String val = userPasswordLoc.getText().toString();
        if (val.isEmpty()) {
            userPasswordLoc.setError("Field cannot be empty");
            return false;
        } else {
            userPasswordLoc.setError(null);
            return true;
        }
    }
    /**
     * Same rule as validatePassword: an empty field gets an error and returns false, any other
     * text clears the error.
     */
    private boolean validateUsername() {
        String val = locUsername.getText().toString();

        if (val.isEmpty()) {
            locUsername.setError("Field cannot be empty");
            return false;
        } else {
            locUsername.setError(null);
            return true;
        }
    }

    /**
     * Three cases: with permission held it asks the fused client for its cached last location; if
     * the user has denied before, a dialog explains and requests on OK; otherwise it requests at
     * once. Granting permission does not itself start a fetch, so the next call of this method is
     * what gets a fix.
     */
    private void fetchLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ask permission;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION
            )) {
                new AlertDialog.Builder(this)
                        .setTitle("Required Location Permission")
                        .setMessage("You have to give this permission to acess this feature")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(UpdateLocation.this,
                                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        } else {
            // getLastLocation returns the last cached fix and may complete with null, for example
            // when location was just turned on and no fix exists yet. The lint warning is
            // suppressed because the enclosing branch has already confirmed the permission.
            @SuppressLint("MissingPermission") Task<Location> task = fusedLocationProviderClient.getLastLocation();
            // Passing the activity ties the listener to its lifecycle, so it is removed when the
            // activity stops and no late callback touches the fields after that.
            task.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null result leaves any earlier fix in currentLocation untouched rather
                    // than clearing it.
                    if (location != null) {
                        currentLocation = location;
                        latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    }
                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {

                }
                return;
        }
    }

    /**
     * The dialog does not block, so the returned value is the provider state before the user acts
     * on it, not after.
     */
    private boolean checkLocation() {
        if (!isLocationEnabled())
            showAlert();
        return isLocationEnabled();
    }

    private void showAlert() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage("Your Location Settings is set to 'off'.\nPlease Enable Location to" +
                        "Use this app")
                .setPositiveButton("Location Setting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // LoginActivity is started without finishing this activity, so this screen
                        // stays on the back stack beneath it.
                        Intent intent = new Intent(UpdateLocation.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
        // show returns at once; the rest of onCreate keeps running while the dialog is on screen.
        dialog.show();
    }

    /**
     * Location counts as on when either provider is enabled; e.g. GPS off with network on gives
     * true, and only both off gives false.
     */
    private boolean isLocationEnabled() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
