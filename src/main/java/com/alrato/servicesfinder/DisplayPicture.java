/*
 * Displays one image full screen: onCreate inflates the layout, then Picasso loads the URL from
 * the "imageUrl" extra into the layout's single ImageView.
 */
package com.alrato.servicesfinder;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows the full-size profile image named by the "imageUrl" extra.
 */
public class DisplayPicture extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_picture);
        ImageView displayPicture = findViewById(R.id.display_picture);
        // Picasso fetches the image off the main thread, so the view is filled some time after
        // onCreate returns.
        Picasso.get().load(getIntent().getStringExtra("imageUrl")).into(displayPicture);
    }
}
