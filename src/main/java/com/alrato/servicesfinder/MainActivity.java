/*
 * Runs the home screen. It lists every child of "Registered Customers" through MyAdopter, sends
 * each button to another screen, and writes the signed-in user's presence into that user's own
 * record. The adapter receives database updates only between onStart and onStop. Presence follows
 * the activity lifecycle: onResume marks the record online, and onPause marks it offline and
 * stamps the date and time. Every handler that reads the current FirebaseAuth user assumes that
 * someone is signed in.
 */
package com.alrato.servicesfinder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Home screen: the list of registered customers and the way into every other screen. It also
 * keeps the signed-in customer's presence (status, date, time) that MyAdopter shows.
 */
public class MainActivity extends AppCompatActivity {

    RecyclerView customerList;
    Button profileBtn, registerServiceBtn, updateServiceBtn, updateLocationBtn, feedbackBtn;
    /**
     * Package-private, so the tests can reach the adapter and bind rows by hand.
     */
    MyAdopter adopter;
    FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAuth = FirebaseAuth.getInstance();

        customerList = findViewById(R.id.customer_list);
        profileBtn = findViewById(R.id.main_profile_btn);
        registerServiceBtn = findViewById(R.id.main_register_service_btn);
        updateServiceBtn = findViewById(R.id.main_update_service_btn);
        updateLocationBtn = findViewById(R.id.main_update_location_btn);
        feedbackBtn = findViewById(R.id.main_feedback_btn);

        // FirebaseUI maps each child of the node to a ModelClass by property name. The list
        // therefore has one row per child key, including records that hold only some of the
        // fields.
        FirebaseRecyclerOptions<ModelClass> options = new FirebaseRecyclerOptions.Builder<ModelClass>()
                .setQuery(FirebaseDatabase.getInstance().getReference().child("Registered Customers"), ModelClass.class)
                .build();
        adopter = new MyAdopter(options);
        // A RecyclerView shows nothing without a layout manager; this one stacks the rows
        // vertically.
        customerList.setLayoutManager(new LinearLayoutManager(this));
        customerList.setAdapter(adopter);

        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                // Passes the user's own uid, so ProfileActivity shows the signed-in user's
                // profile. MessageActivity opens the same screen with the other user's uid.
                intent.putExtra("userUid", mAuth.getCurrentUser().getUid());
                startActivity(intent);
            }
        });
        registerServiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ServiceRegisterActivity.class));
            }
        });
        updateServiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProfileUpdateOne.class));
            }
        });
        updateLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UpdateLocation.class));
            }
        });
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FeedBack.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopListening in onStop, so the list follows the database only while the
        // screen is visible.
        adopter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adopter.stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateChildren merges only these keys and leaves name, email and the other fields of the
        // record untouched. Writing userUid here also gives the field to a record that lacked it.
        Map<String, Object> map = new HashMap<>();
        map.put("userUid", mAuth.getCurrentUser().getUid());
        map.put("status", "online");
        ownRecord().updateChildren(map);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the date uses the "MMM dd, yyyy" pattern that MyAdopter compares with today's date
        Calendar calendar = Calendar.getInstance();
        // The date and time are both formatted from the one Calendar taken above, so they describe
        // the same instant even when the pause falls across midnight.
        Map<String, Object> map = new HashMap<>();
        map.put("status", "offline");
        map.put("date", new SimpleDateFormat("MMM dd, yyyy").format(calendar.getTime()));
        // "hh" with "a" is the 12-hour clock, so 21:15 is stored as "09:15 PM".
        map.put("time", new SimpleDateFormat("hh:mm a").format(calendar.getTime()));
        ownRecord().updateChildren(map);
    }

    /**
     * Shared by onResume and onPause, so both write to the same "Registered Customers/<uid>" path.
     */
    private DatabaseReference ownRecord() {
        return FirebaseDatabase.getInstance().getReference().child("Registered Customers")
                .child(mAuth.getCurrentUser().getUid());
    }
}
