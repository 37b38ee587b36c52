/*
 * Shows a customer's profile, read live from "Registered Customers/<userUid>" with the uid taken
 * from the launching intent. When the shown uid belongs to the signed-in user, it also lets them
 * edit name, phone, city and bio and replace the profile photo. Each field has a text view and an
 * edit box toggled by an edit button and a confirm button; confirm writes one key to the signed-in
 * user's record, and the live listener then redraws the text. A new photo is picked, cropped
 * square, and uploaded both in full and as a compressed thumbnail to a storage folder named by the
 * user's email, after which both download URLs are written back to the record. The listener
 * registered in onCreate is removed in onDestroy.
 */
package com.alrato.servicesfinder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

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
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.hbb20.CountryCodePicker;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class ProfileActivity extends AppCompatActivity {
    FirebaseAuth mAuth;
    /**
     * Each field uses a shown TextView, an edit button and a confirm button, paired with an
     * EditText; edit hides the text and shows the box, and confirm does the reverse after writing.
     */
    TextView profile_act_name,profile_act_name_ebtn,profile_act_name_confirm;
    TextView profile_act_number,profile_act_number_ebtn,profile_act_number_confirm;
    TextView profile_act_city,profile_act_city_ebtn,profile_act_city_confirm;
    TextView profile_act_bio,profile_act_bio_btn,profile_act_bio_confirm;
    TextView profile_change_btn;

    EditText profile_act_name_edit,profile_act_number_edit,profile_act_city_edit,profile_act_bio_edit;
LinearLayout profile_act_phone_layout;
    CountryCodePicker profile_act_ccp;
    /**
     * Request code for the image chooser; onActivityResult tells it apart from the cropper's own
     * request code.
     */
    private static final int REQ= 1;
    /**
     * Holds the last cropped image, used for the preview and to build the thumbnail bytes.
     */
    Bitmap bitmap;
    CircleImageView profile_Act_image;
    /**
     * Storage folder Images/<email> for the signed-in user; each upload gets new random file names
     * under it rather than a fixed path.
     */
    StorageReference Folder;
    DatabaseReference reference;
    /**
     * Null until the first snapshot arrives; set by the live listener and read by the photo click
     * handler.
     */
    String imageUrl;
    /**
     * Kept so onDestroy can detach it from reference.
     */
    ValueEventListener profileListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mAuth = FirebaseAuth.getInstance();
        // Needs a signed-in user with an email; the email becomes the storage folder name, while
        // database writes use the uid.
        String email = mAuth.getCurrentUser().getEmail().toString();
        Folder = FirebaseStorage.getInstance().getReference().child("Images").child(email);
        profile_act_phone_layout = findViewById(R.id.profile_act_phone_layout);
        profile_act_ccp = findViewById(R.id.profile_act_ccp);
        profile_change_btn = findViewById(R.id.profile_change_btn);
        profile_Act_image = findViewById(R.id.profile_Act_image);

        profile_act_name = findViewById(R.id.profile_act_name);
        profile_act_name_ebtn = findViewById(R.id.profile_act_name_ebtn);
        profile_act_name_confirm = findViewById(R.id.profile_act_name_confirm);

        profile_act_number = findViewById(R.id.profile_act_number);
        profile_act_number_ebtn = findViewById(R.id.profile_act_number_ebtn);
        profile_act_number_confirm = findViewById(R.id.profile_act_number_confirm);

        profile_act_city = findViewById(R.id.profile_act_city);
        profile_act_city_ebtn = findViewById(R.id.profile_act_city_ebtn);
        profile_act_city_confirm = findViewById(R.id.profile_act_city_confirm);

        profile_act_bio = findViewById(R.id.profile_act_bio);
        profile_act_bio_btn = findViewById(R.id.profile_act_bio_btn);
        profile_act_bio_confirm = findViewById(R.id.profile_act_bio_confirm);


        profile_act_name_edit = findViewById(R.id.profile_act_name_edit);
        profile_act_number_edit = findViewById(R.id.profile_act_number_edit);
        profile_act_city_edit = findViewById(R.id.profile_act_city_edit);
        profile_act_bio_edit = findViewById(R.id.profile_act_bio_edit);

        // All edit controls start hidden; INVISIBLE rather than GONE keeps their layout space, so
        // showing them later does not shift the screen.
        profile_act_name_ebtn.setVisibility(View.INVISIBLE);
        profile_act_name_confirm.setVisibility(View.INVISIBLE);
        profile_act_number_ebtn.setVisibility(View.INVISIBLE);
        profile_act_number_confirm.setVisibility(View.INVISIBLE);
        profile_act_city_confirm.setVisibility(View.INVISIBLE);
        profile_act_bio_btn.setVisibility(View.INVISIBLE);
        profile_act_bio_confirm.setVisibility(View.INVISIBLE);
        profile_act_name_edit.setVisibility(View.INVISIBLE);
        profile_act_number_edit.setVisibility(View.INVISIBLE);
        profile_act_city_edit.setVisibility(View.INVISIBLE);
        profile_act_bio_edit.setVisibility(View.INVISIBLE);
        profile_act_city_ebtn.setVisibility(View.INVISIBLE);
        profile_change_btn.setVisibility(View.INVISIBLE);
        profile_act_phone_layout.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        // The uid of the profile to show; both the record that is read and the owner check below
        // depend on it.
        final String userUid = intent.getStringExtra("userUid");

        // The field points at this profile's record; the confirm handlers build their own
        // references to the signed-in user's record instead.
        reference = FirebaseDatabase.getInstance().getReference()
                .child("Registered Customers").child(userUid);
        // The listener stays attached until the screen is destroyed, so values saved by the
        // confirm handlers come back through it and refresh the text views.
        profileListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The whole record is parsed into ModelClass on every change, so one edited field
                // refreshes all four text views.
                ModelClass modelClass = snapshot.getValue(ModelClass.class);
                profile_act_name.setText(modelClass.getName());
                // The stored phone has no plus sign, so one is prepended here; with country code
                // "44" and number "1234567" the confirm handler stores "441234567", which is shown
                // as "+441234567".
                profile_act_number.setText("+"+modelClass.getPhone());
                profile_act_city.setText(modelClass.getCity());
                profile_act_bio.setText(modelClass.getBio());
                // "empty" marks a record without a full-size image; the photo click handler checks
                // for it, and for no record read yet (null), before opening DisplayPicture.
                if (snapshot.hasChild("imageUrl")){
                    imageUrl = modelClass.getImageUrl().toString();
                }else {
                    imageUrl = "empty";
                }
                // Without a thumbnail the default account icon is set, so a record whose thumbnail
                // was never uploaded shows no stale picture.
                if (modelClass.getThumbUrl() != null) {
                    Picasso.get().load(modelClass.getThumbUrl()).into(profile_Act_image);
                } else {
                    profile_Act_image.setImageResource(R.drawable.ic_account_circle_green);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // The edit buttons and the change-photo button appear only when the shown uid is the
        // signed-in user's, which keeps the confirm handlers' writes on the same record that is
        // displayed.
        if (userUid.equals(mAuth.getCurrentUser().getUid())){
            profile_act_name_ebtn.setVisibility(View.VISIBLE);
            profile_act_number_ebtn.setVisibility(View.VISIBLE);
            profile_act_city_ebtn.setVisibility(View.VISIBLE);
            profile_act_bio_btn.setVisibility(View.VISIBLE);
            profile_change_btn.setVisibility(View.VISIBLE);
        }
        profile_act_name_ebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the shown name for the edit box, prefilled with the current text so the
                // user edits it rather than retyping it.
                profile_act_name_ebtn.setVisibility(View.INVISIBLE);
                profile_act_name_confirm.setVisibility(View.VISIBLE);

                profile_act_name.setVisibility(View.INVISIBLE);
                profile_act_name_edit.setVisibility(View.VISIBLE);
                profile_act_name_edit.setText(profile_act_name.getText());
            }
        });
        profile_act_name_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local reference shadows the field and points at the root of Registered
                // Customers; the child is chosen by the signed-in uid.
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference()
                        .child("Registered Customers");

                String value = profile_act_name_edit.getText().toString();
                HashMap<String, Object> hashMap = new HashMap<>();
                // updateChildren writes only the name key and leaves the rest of the record as it
                // is; the toast and the switch back to view mode happen at once, and the new text
                // reaches profile_act_name through the live listener.
                hashMap.put("name",value);
                    reference.child(mAuth.getCurrentUser().getUid()).updateChildren(hashMap);
                    Toast.makeText(ProfileActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                profile_act_name_confirm.setVisibility(View.INVISIBLE);
                profile_act_name.setVisibility(View.VISIBLE);
                profile_act_name_edit.setVisibility(View.INVISIBLE);
                profile_act_name_ebtn.setVisibility(View.VISIBLE);
            }
        });
        profile_act_number_ebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other fields, the number box is not prefilled; the shown text holds
                // the plus sign and country code, which the picker row shown here supplies
                // separately.
                profile_act_number_ebtn.setVisibility(View.INVISIBLE);
                profile_act_number_confirm.setVisibility(View.VISIBLE);
                profile_act_number.setVisibility(View.INVISIBLE);
                profile_act_number_edit.setVisibility(View.VISIBLE);
                profile_act_phone_layout.setVisibility(View.VISIBLE);

            }
        });
        profile_act_number_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference()
                        .child("Registered Customers");

                String value = profile_act_number_edit.getText().toString();
                // The picker's code is digits only, so the stored phone is the code followed
                // directly by the typed number.
                String countryCode = profile_act_ccp.getSelectedCountryCode().toString();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("phone",countryCode+value);
                reference.child(mAuth.getCurrentUser().getUid()).updateChildren(hashMap);
                Toast.makeText(ProfileActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                profile_act_number_confirm.setVisibility(View.INVISIBLE);
                profile_act_number.setVisibility(View.VISIBLE);
                profile_act_number_edit.setVisibility(View.INVISIBLE);
                profile_act_number_ebtn.setVisibility(View.VISIBLE);
                // The picker row is hidden again along with the edit box.
                profile_act_phone_layout.setVisibility(View.INVISIBLE);
            }
        });

        profile_act_city_ebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same swap as for the name, prefilled with the current city.
                profile_act_city_ebtn.setVisibility(View.INVISIBLE);
                profile_act_city_confirm.setVisibility(View.VISIBLE);

                profile_act_city.setVisibility(View.INVISIBLE);
                profile_act_city_edit.setVisibility(View.VISIBLE);
                profile_act_city_edit.setText(profile_act_city.getText());
            }
        });
        profile_act_city_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference()
                        .child("Registered Customers");

                String value = profile_act_city_edit.getText().toString();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("city",value);
                // Writes only the city key of the signed-in user's record.
                reference.child(mAuth.getCurrentUser().getUid()).updateChildren(hashMap);
                Toast.makeText(ProfileActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                profile_act_city_confirm.setVisibility(View.INVISIBLE);
                profile_act_city.setVisibility(View.VISIBLE);
                profile_act_city_edit.setVisibility(View.INVISIBLE);
                profile_act_city_ebtn.setVisibility(View.VISIBLE);
            }
        });

        profile_act_bio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same swap for the bio, prefilled with the current text.
                profile_act_bio_btn.setVisibility(View.INVISIBLE);
                profile_act_bio_confirm.setVisibility(View.VISIBLE);

                profile_act_bio.setVisibility(View.INVISIBLE);
                profile_act_bio_edit.setVisibility(View.VISIBLE);
                profile_act_bio_edit.setText(profile_act_bio.getText());
            }
        });
        profile_act_bio_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference()
                        .child("Registered Customers");

                String value = profile_act_bio_edit.getText().toString();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("bio",value);
                // Writes only the bio key; the listener brings the new value back into
                // profile_act_bio.
                reference.child(mAuth.getCurrentUser().getUid()).updateChildren(hashMap);
                Toast.makeText(ProfileActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                profile_act_bio_confirm.setVisibility(View.INVISIBLE);
                profile_act_bio.setVisibility(View.VISIBLE);
                profile_act_bio_edit.setVisibility(View.INVISIBLE);
                profile_act_bio_btn.setVisibility(View.VISIBLE);
            }
        });

        profile_change_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chooser for any image type; the picked image returns to onActivityResult
                // under REQ.
                Intent intent  = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"SELECT IMAGE"),REQ);
            }
        });

        profile_Act_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a real URL opens DisplayPicture, which receives it as the "imageUrl" extra.
                if (imageUrl == null || imageUrl.equals("empty")){
                    Toast.makeText(ProfileActivity.this, "No Image", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(ProfileActivity.this,DisplayPicture.class);
                    intent.putExtra("imageUrl",imageUrl);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs twice per photo change: first with REQ, which starts the cropper on the picked image at
     * a 1:1 aspect ratio, then with the cropper's request code carrying the cropped file. The two
     * checks are separate ifs, and a crop whose result is not OK does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQ && resultCode == RESULT_OK){
        CropImage.activity(data.getData()).setAspectRatio(1, 1).start(ProfileActivity.this);
    }
    if (CropImage.CROP_IMAGE_ACTIVITY_RESULT_CODE == requestCode){
        CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == RESULT_OK){
            // The dialog shows the progress of the full-image upload only.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Uploading");
            progressDialog.show();

            Uri resultUri = result.getUri();
            try {
                // The cropped file is decoded into a bitmap for the preview, so the view shows the
                // new picture before any upload finishes.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),resultUri);
                profile_Act_image.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                // a picture that can't be read has nothing to upload
                progressDialog.dismiss();
                Toast.makeText(ProfileActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                return;
            }

            // The full image is uploaded as is; a low-quality JPEG copy serves as thumbnail
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 20 out of 100 gives a heavily compressed copy; the bitmap keeps the cropped
            // image's pixel size.
            bitmap.compress(Bitmap.CompressFormat.JPEG,20,baos);
            final byte[] thumbByte= baos.toByteArray();

            // Each name is a prefix plus a random UUID, so the two files never share a name and a
            // new upload does not overwrite an earlier one.
            final StorageReference imageName = Folder.child("image" + UUID.randomUUID().toString());
            final StorageReference thumbName = Folder.child("thumb" + UUID.randomUUID().toString());
            // The steps run one after another, each started only when the one before succeeds:
            // full upload, thumbnail upload, full-image URL, thumbnail URL, database write, then
            // retrieveImage. The database write needs both URLs, which is why it sits innermost.
            imageName.putFile(resultUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    if (task.isSuccessful()){
                        final UploadTask uploadTask = thumbName.putBytes(thumbByte);
                        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                if (task.isSuccessful()){
                                    imageName.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(final Uri imageUri) {
                                            final String userId = mAuth.getCurrentUser().getUid();
                                            thumbName.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                @Override
                                                public void onSuccess(Uri thumbUri) {
                                                    HashMap<String,Object> hashMap = new HashMap<>();
                                                    hashMap.put("imageUrl",String.valueOf(imageUri));
                                                    hashMap.put("thumbUrl",String.valueOf(thumbUri));
                                                    FirebaseDatabase.getInstance().getReference()
                                                            .child("Registered Customers")
                                                            .child(userId)
                                                            .updateChildren(hashMap)
                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void aVoid) {
                                                                    // The dialog is dismissed only once the database
                                                                    // write succeeds; if an upload step fails, it
                                                                    // stays open.
                                                                    progressDialog.dismiss();
                                                                    retrieveImage();
                                                                    Toast.makeText(ProfileActivity.this, "uploaded", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                }
                                            });
                                        }
                                    });

                                }
                            }
                        });

                        // Shown as soon as the full image is stored, while the thumbnail upload
                        // may still be running.
                        Toast.makeText(ProfileActivity.this, "working", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(ProfileActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                    // Percent of the full image sent so far; with 512 of 2048 bytes transferred
                    // this is 25.0, shown as "Uploaded25%...".
                    double progress = (100.0 * snapshot.getBytesTransferred() / snapshot.getTotalByteCount());

                    progressDialog.setMessage("Uploaded" + (int)progress +"%...");
                }
            });
        }
    }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live profile listener so it stops updating the views of a destroyed screen.
        reference.removeEventListener(profileListener);
    }

    /**
     * Reads the signed-in user's record once and loads its thumbUrl into the photo view; it is
     * called after the upload's database write, so it picks up the URL just stored.
     */
    private void retrieveImage() {

        final String userId = mAuth.getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference().child("Registered Customers")
                .child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Only the thumbUrl child is read, as a String, not the whole record.
                        String thumbImage = snapshot.child("thumbUrl").getValue(String.class);
                        Picasso.get().load(thumbImage).into(profile_Act_image);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }
}
