/*
 * Registers a service provider: it gathers the form fields, a category from a fixed spinner list
 * and the device's last known coarse location, then writes one record into Firebase Realtime
 * Database under a node named after the category and keyed by username. The shared location field
 * is filled asynchronously by fetchLocation, and submit refuses to write while it is still null.
 * On submit, all fields are validated, the username is checked against the "All username" index,
 * and the provider record is written. Only after that write succeeds are the index entries written
 * and the user sent to MainActivity. Permission grants loop back into fetchLocation, and a dialog
 * offers the system settings when every location provider is off.
 */
package com.alrato.servicesfinder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.hbb20.CountryCodePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceRegisterActivity extends AppCompatActivity {
    private static final int ImageBack = 1;
    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult, so a
     * grant for this request re-runs fetchLocation.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;
    EditText regName,regShopName, regPhone,regDescription,regPassword;
    Button submit;
    ProgressDialog LoadingBar;

    Spinner spinner;
    FirebaseDatabase rootNode;
    DatabaseReference reference;
    StorageReference Folder;
    FusedLocationProviderClient fusedLocationProviderClient;
    LatLng latLng;
    /**
     * Last known fix, written only from the fused client's success callback when it returns
     * non-null, and read at submit time for the stored latitude and longitude.
     */
    Location location;
    LocationManager locationManager;
    FirebaseAuth mAuth;
    TextView location_text;
    CountryCodePicker ccp;
    String country;
    EditText userName;
    String passwordDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_register);
        regName = findViewById(R.id.name_provider);
        location_text = findViewById(R.id.location_text);
        regShopName = findViewById(R.id.shop_name);
        regPhone = findViewById(R.id.phone_provider);

        ccp = findViewById(R.id.ccp);
        regDescription = findViewById(R.id.write_des);
        regPassword = findViewById(R.id.provider_password);

        submit = findViewById(R.id.reg_provider_btn);
        userName = findViewById(R.id.user_name_pro);

        spinner = findViewById(R.id.spinner_reg);
        LoadingBar = new ProgressDialog(this);

        Folder = FirebaseStorage.getInstance().getReference().child("Images");
        mAuth = FirebaseAuth.getInstance();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Location is requested as early as possible because the fix arrives asynchronously and
        // submit needs it; checkLocation runs separately because a granted permission can still
        // yield no fix when both GPS and network providers are off.
        fetchLocation();
        checkLocation();

        // Tapping the name field retries the location fetch, which gives location another chance
        // to be filled before the user presses submit.
        regName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchLocation();
            }
        });

        // The selected label is used verbatim as the top-level database node the provider is
        // stored under, and it is copied into the index entries, so changing a label sends new
        // records to a different node.
        List<String> cat = new ArrayList<>();
        cat.add("AC, Refrigerator Technician");
        cat.add("Plumber");
        cat.add("Electrician");
        cat.add("Home Servant, cook");
        cat.add("Beautician, Makeup Services");
        cat.add("Computer, Mobile sale & Services");
        cat.add("School items, Stationary uniforms");
        cat.add("Tuition, coaching centers");
        cat.add("Electric stores, shops");
        cat.add("Electronics items, stores & shops");
        cat.add("Cloth stores, garments");
        cat.add("Grocery stores");
        cat.add("Printing, Cards, Panaflex");
        cat.add("Movie Maker, Photography");
        cat.add("CCTV Camera Services");
        cat.add("TV, LED sales & Services");
        cat.add("Mechanic, Car, Bike");
        cat.add("Spare parts shops, stores");
        cat.add("Pick & Drop Services");
        cat.add("Travel Agencies");
        cat.add("Home appliances, Furniture");
        cat.add("Animals, PETs");
        cat.add("Health Advisor, Legal Advisor");
        cat.add("Clinics, Medical stores");
        cat.add("Gift stores, watches, Glasses");
        cat.add("Music, Band Services");
        cat.add("Catering Services");
        cat.add("Tailors, fashion designing Services");
        cat.add("Paint works");
        cat.add("Laundry Services");
        cat.add("Books Stores");
        cat.add("Pest Control & Fumigation");
        cat.add("Mineral Water Supplier");
        cat.add("Solar, UPS, Generator Services");
        cat.add("Sewerage, Cleaning Services");
        cat.add("Labour Services");
        cat.add("Massage Services");
        cat.add("Moving, Packaging Services");
        cat.add("Dairy, Fresh Milk Supplier");
        cat.add("Glass, Mirror, Aluminum works");
        cat.add("Construction works");
        cat.add("Construction Material Supplier");
        cat.add("Iron Material Supplier");
        cat.add("Fresh Vegetable, Fruits Supplier");
        cat.add("Chicken, Mutton, Beef Supplier");
        cat.add("Hotels, Restaurants");
        cat.add("Delivery Boy");
        cat.add("Fast Food, Bakery Supplier");
        cat.add("Security guard services");
        cat.add("Other Services");

// Create ArrayAdapter using the category list
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cat);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        // The chosen item is read later through getSelectedItem at submit time; this listener only
        // re-applies the same position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        country = ccp.getSelectedCountryName().toString();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Non-short-circuit so every invalid field shows its error
                if (!validatePassword() | !validatePhone() |
                        !validateName() | !validateUserName()){
                    return;
                }
                String username = userName.getText().toString();
                // Single read of the "All username" index, ordered by each entry's username child
                // and filtered to the typed value; snapshot.exists() is true when any entry
                // matches, and the write at the end of the flow adds exactly such an entry.
                FirebaseDatabase.getInstance().getReference("All username").orderByChild("username").equalTo(username)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists()){
                                    userName.setError("Username already exists");
                                }else {
                                    userName.setError(null);
                                    // Nothing is written until a fix has arrived, so the record
                                    // always carries real coordinates rather than placeholder
                                    // ones.
                                    if(location !=null){
                                        LoadingBar.setTitle("Creating Account");
                                        LoadingBar.setMessage("Please wait while we are creating your account...");
                                        LoadingBar.show();
                                        Calendar calForDate = Calendar.getInstance();
                                        // The pattern puts the day first and uses a 12-hour hour
                                        // field with an AM/PM marker, so the stored timestamp is
                                        // display text rather than a sortable value.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
                                        String saveCurrentDate = simpleDateFormat.format(calForDate.getTime());

                                        String name = regName.getText().toString();
                                        // The country code digits are joined directly to the typed
                                        // number, so code "1" and "5550100" give "15550100", with
                                        // no plus sign or separator.
                                        String phone = ccp.getSelectedCountryCode()+ regPhone.getText().toString();
                                        String description = regDescription.getText().toString();
                                        String password = regPassword.getText().toString();
                                        String shopName = regShopName.getText().toString();
                                        // The email and uid come from the current Firebase user,
                                        // so a signed-in user is expected when this branch runs.
                                        String userEmail = mAuth.getCurrentUser().getEmail().toString();
                                        String userCurrentId = mAuth.getCurrentUser().getUid();
                                        String category = spinner.getSelectedItem().toString();
                                        rootNode = FirebaseDatabase.getInstance();
                                        // The category label becomes the database path, so
                                        // providers of the same category share one node and each
                                        // is stored as a child named by its username.
                                        reference = rootNode.getReference(category);

                                        // Longitude is passed before latitude; this argument order
                                        // must stay in step with the HelperClassOne constructor
                                        // parameters.
                                        HelperClassOne provider = new HelperClassOne(location.getLongitude(),location.getLatitude(),name,phone,
                                                description,shopName,password,username,userEmail,saveCurrentDate,userCurrentId);
                                        // setValue replaces whatever is stored at
                                        // category/username. The index writes below run only from
                                        // the success branch, so a failed provider write leaves no
                                        // index entry behind.
                                        reference.child(username).setValue(provider).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if(task.isSuccessful()){
                                                    // One map feeds both index writes, so the global
                                                    // index and the per-account list hold the same
                                                    // username, phone and category.
                                                    Map<String,Object> map = new HashMap<>();
                                                    map.put("username",username);
                                                    map.put("phone",phone);
                                                    map.put("category",category);

                                                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                                                    // updateChildren merges these keys into "All
                                                    // username/<username>"; its username child is what
                                                    // the uniqueness query at submit matches on.
                                                    ref.child("All username").child(username).updateChildren(map);


                                                    DatabaseReference customersRef = FirebaseDatabase.getInstance().getReference().child("Registered Customers");
                                                    // Entries are nested under the account uid and then
                                                    // the username, so one signed-in account can list
                                                    // several registered usernames.
                                                    customersRef.child(userCurrentId).child(username).updateChildren(map);

                                                    // The two index writes are issued without waiting
                                                    // for their completion, and navigation and finish
                                                    // happen right after they are sent.
                                                    Intent intent = new Intent(ServiceRegisterActivity.this,MainActivity.class);
                                                    startActivity(intent);
                                                    finish();

                                                    Toast.makeText(ServiceRegisterActivity.this, "Published Successfully", Toast.LENGTH_SHORT).show();
                                                    LoadingBar.dismiss();
                                                }else {
                                                    Toast.makeText(ServiceRegisterActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                                                    LoadingBar.dismiss();
                                                }
                                            }
                                        });
                                    }else {
                                        // Without a fix, the user is told to retry, and another
                                        // location fetch is started so a later submit can succeed.
                                        Toast.makeText(ServiceRegisterActivity.this, "Checking Location Data, try again", Toast.LENGTH_SHORT).show();
                                        fetchLocation();
                                        LoadingBar.dismiss();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // Called when the username read fails or is denied; only a toast
                                // is shown, and the form stays as it was for another attempt.
                                Toast.makeText(ServiceRegisterActivity.this, "data base error", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    /**
     * The name is checked only for emptiness; it sets or clears the field error so the combined
     * check in submit shows every failing field at once.
     */
    private boolean validateName() {
        String nm = regName.getText().toString();
        if (nm.isEmpty()) {
            regName.setError("Field cannot be empty");
            return false;
        }  else {
            regName.setError(null);
            return true;
        }
    }
    /**
     * The checks run in order: empty, then shorter than 6, then the pattern, which requires the
     * whole string to be 4 to 20 word characters (letters, digits, underscore). Together they
     * accept 6 to 20; "ali_khan" passes, while "ali khan" and any value over 20 characters get the
     * third message.
     */
    private Boolean validateUserName() {
        String userN = userName.getText().toString();
        String cond = "\\A\\w{4,20}\\z";
        if (userN.isEmpty()){
            userName.setError("Field cannot be empty");
            return false;
        } else if (userN.length()<6){
            userName.setError("Username too short");
            return false;
        } else if (!userN.matches(cond)){
            userName.setError("White Spaces are not allowed");
            return false;
        }  else {
            userName.setError(null);
            return true;
        }
    }

    /**
     * Only emptiness is checked here; the country code is added at submit, so the field holds just
     * the local part of the number.
     */
    private boolean validatePhone() {
        String phNo = regPhone.getText().toString();
        if (phNo.isEmpty()) {
            regPhone.setError("Field cannot be empty");
            return false;
        }  else {
            regPhone.setError(null);
            return true;
        }
    }

    /**
     * Password rules: empty, then shorter than 4, then 4 to 20 word characters. "ab1" gets the
     * too-short message, and "pass word" fails the pattern because of the space.
     */
    private boolean validatePassword() {
        String pass = regPassword.getText().toString();
        String cond = "\\A\\w{4,20}\\z";
        if (pass.isEmpty()){
            regPassword.setError("Field cannot be empty");
            return false;
        } else if (pass.length()<4){
            regPassword.setError("password too short");
            return false;
        } else if (!pass.matches(cond)){
            regPassword.setError("White Spaces are not allowed");
            return false;
        }  else {
            regPassword.setError(null);
            return true;
        }
    }

    /**
     * Three paths: after a previous denial, show an explanation dialog whose OK re-requests the
     * permission; without permission otherwise, request it directly; with permission, ask the
     * fused client for its last known location.
     */
    private void fetchLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            // This returns true when the user has denied the permission before without blocking
            // further prompts, which is when an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)){
                new AlertDialog.Builder(this).setTitle("Required Location Permission")
                        .setMessage("You have to give this permission to acess this feature")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ServiceRegisterActivity.this,new String[]
                                {Manifest.permission.ACCESS_COARSE_LOCATION},MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
            }else {
                ActivityCompat.requestPermissions(this,new String[]
                {Manifest.permission.ACCESS_COARSE_LOCATION},MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);

            }
        }else {
            // The success listener is bound to this activity, so it is dropped if the activity
            // stops before the result arrives.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location lastLocation) {
                    // The last location can be null when the device has no recent fix; the
                    // previous value of location is then kept unchanged.
                    if (lastLocation != null){
                        location = lastLocation;
                        // latLng mirrors the same fix as a LatLng in latitude, longitude order.
                        latLng = new LatLng(location.getLatitude(),location.getLongitude());
                    }
                }
            });

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION){
            // grantResults is empty when the request is interrupted, so the length check guards
            // the index, and only a grant triggers the fetch that was blocked before.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                fetchLocation();
            }
        }
    }

    /**
     * The dialog appears only when both providers are off, and the return value re-queries the
     * LocationManager rather than reusing the first answer.
     */
    private boolean checkLocation() { if(!isLocationEnabled())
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
                        // This opens the system location settings screen; nothing here re-fetches
                        // on return, so a new fix comes from the name tap or a submit retry.
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Cancel starts MainActivity without finishing this activity, so Back
                        // returns to the registration form.
                        Intent intent = new Intent(ServiceRegisterActivity.this,MainActivity.class);
                        startActivity(intent);
                    }
                });
        dialog.show();

    }

    /**
     * Location counts as enabled when either the GPS or the network provider is on; the
     * LocationManager is fetched fresh on every call and stored in the field.
     */
    private boolean isLocationEnabled() {
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER
                );
    }
}
