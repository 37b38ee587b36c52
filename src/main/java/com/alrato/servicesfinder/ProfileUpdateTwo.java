/*
 * Lets a verified provider edit the name, shop name, description, phone and password in their
 * record and save them back to the Realtime Database. onCreate fills the display text views from
 * the extras sent by ProfileUpdateOne and hides every editor. Each field then switches between its
 * text view and its editor through its edit and confirm buttons, and name, phone and password are
 * validated on confirm. The text views are the shared state: the update button builds its map from
 * them and writes under the node named by the category and username extras. On success it opens
 * MainActivity and finishes, and on failure it restores the button label.
 */
package com.alrato.servicesfinder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;

public class ProfileUpdateTwo extends AppCompatActivity {

    /**
     * Each editable field has an edit button, a display view, an editor and a confirm button. The
     * edit button is shown while the display view is visible, and the confirm button is shown
     * while the editor is visible.
     */
    TextView edit_name_btn , edit_shop_btn , edit_des_btn , edit_password_btn , updateCat;
    TextView text_view_name , text_view_shop , text_view_des , text_view_password;
    EditText edit_text_name , edit_text_shop , edit_text_des , edit_text_password;

    TextView confirm_name_btn , confirm_shop_btn , confirm_des_btn, confirm_password_btn;

    /**
     * Its label changes to Updating... while a save is pending and goes back to Update after a
     * failure.
     */
    Button updateProfile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update_two);

        updateProfile = findViewById(R.id.update_profile_btn);

        updateCat = findViewById(R.id.text_view_catname);
        edit_phone_linear_lay = findViewById(R.id.edit_phone_linear_lay);
        confirm_phone_btn = findViewById(R.id.confirm_phone_btn);
        confirm_shop_btn = findViewById(R.id.confirm_shop_btn);
        confirm_des_btn = findViewById(R.id.confirm_des_btn);
        confirm_password_btn = findViewById(R.id.confirm_password_btn);
        confirm_name_btn = findViewById(R.id.confirm_name_btn);
        text_view_name = findViewById(R.id.text_view_name);
        edit_text_name = findViewById(R.id.edit_text_name);
        edit_name_btn = findViewById(R.id.edit_name_btn);
        text_view_shop = findViewById(R.id.text_view_shop);
        edit_text_shop = findViewById(R.id.edit_text_shop);
        edit_shop_btn = findViewById(R.id.edit_shop_btn);
        text_view_des = findViewById(R.id.text_view_des);
        edit_text_des = findViewById(R.id.edit_text_des);
        edit_des_btn = findViewById(R.id.edit_des_btn);
        text_view_phone = findViewById(R.id.text_view_phone);
        edit_text_phone = findViewById(R.id.edit_text_phone);
        edit_phone_btn = findViewById(R.id.edit_phone_btn);
        edit_phone_ccp = findViewById(R.id.edit_phone_ccp);
        text_view_password = findViewById(R.id.text_view_password);
        edit_text_password = findViewById(R.id.edit_text_password);
        edit_password_btn = findViewById(R.id.edit_password_btn);



        // All editors start hidden, so the screen opens in display mode with only the text views
        // and edit buttons showing.
        edit_text_name.setVisibility(View.INVISIBLE);
        edit_text_shop.setVisibility(View.INVISIBLE);
        edit_text_des.setVisibility(View.INVISIBLE);
        edit_text_phone.setVisibility(View.INVISIBLE);
        edit_phone_ccp.setVisibility(View.INVISIBLE);
        edit_text_password.setVisibility(View.INVISIBLE);

        // The phone row layout and every confirm button are hidden too. The phone layout is shown
        // again only while the phone is being edited.
        edit_phone_linear_lay.setVisibility(View.INVISIBLE);
        confirm_phone_btn.setVisibility(View.INVISIBLE);
        confirm_des_btn.setVisibility(View.INVISIBLE);
        confirm_name_btn.setVisibility(View.INVISIBLE);
        confirm_password_btn.setVisibility(View.INVISIBLE);
        confirm_shop_btn.setVisibility(View.INVISIBLE);



        //this part receives the data passed from ProfileUpdateOne

        String text_name = getIntent().getStringExtra("nameUser");
        // Name, shop, description and password are copied into both the text view and its editor,
        // so an editor opens holding the current value.
        text_view_name.setText(text_name);
        edit_text_name.setText(text_name);

        String shop_name = getIntent().getStringExtra("nameShop");
        text_view_shop.setText(shop_name);
        edit_text_shop.setText(shop_name);

        String des_name = getIntent().getStringExtra("nameDescription");
        text_view_des.setText(des_name);
        edit_text_des.setText(des_name);

        // Phone goes only to the text view, so the phone editor starts empty and the whole number
        // must be typed again when editing.
        String phone_name = getIntent().getStringExtra("namePhone");
        text_view_phone.setText(phone_name);

        String pass_name = getIntent().getStringExtra("passName");
        text_view_password.setText(pass_name);
        edit_text_password.setText(pass_name);

        String cat_name = getIntent().getStringExtra("catName");
        // The category is shown in parentheses, for example (Plumber). It cannot be edited here
        // and is read from the Intent again at save time.
        updateCat.setText("(" + cat_name + ")");




        // Switches the name row to edit mode. The editor keeps whatever was last typed in it, even
        // text that was never confirmed.
        edit_name_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_view_name.setVisibility(View.INVISIBLE);
                edit_text_name.setVisibility(View.VISIBLE);
                edit_name_btn.setVisibility(View.INVISIBLE);
                confirm_name_btn.setVisibility(View.VISIBLE);
            }
        });

        confirm_name_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is refused, and the row stays in edit mode with an error on the
                // editor.
                if(!validateName()){
                    return;
                }
                else{
                    String custom_name = edit_text_name.getText().toString();
                    text_view_name.setText(custom_name);
                    text_view_name.setVisibility(View.VISIBLE);
                    edit_text_name.setVisibility(View.INVISIBLE);
                    edit_name_btn.setVisibility(View.VISIBLE);
                    confirm_name_btn.setVisibility(View.INVISIBLE);
                }
            }
        });


        edit_shop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_view_shop.setVisibility(View.INVISIBLE);
                edit_text_shop.setVisibility(View.VISIBLE);
                edit_shop_btn.setVisibility(View.INVISIBLE);
                confirm_shop_btn.setVisibility(View.VISIBLE);
            }
        });

        // The shop name is confirmed without any validation, so an empty value can be displayed
        // and later saved.
        confirm_shop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    String custom_shop = edit_text_shop.getText().toString();
                    text_view_shop.setText(custom_shop);
                    text_view_shop.setVisibility(View.VISIBLE);
                    edit_text_shop.setVisibility(View.INVISIBLE);
                    edit_shop_btn.setVisibility(View.VISIBLE);
                    confirm_shop_btn.setVisibility(View.INVISIBLE);
            }
        });




        edit_des_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_view_des.setVisibility(View.INVISIBLE);
                edit_text_des.setVisibility(View.VISIBLE);
                edit_des_btn.setVisibility(View.INVISIBLE);
                confirm_des_btn.setVisibility(View.VISIBLE);
            }
        });

        // Like the shop name, the description accepts any text, including empty text.
        confirm_des_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String custom_des = edit_text_des.getText().toString();
                text_view_des.setText(custom_des);
                text_view_des.setVisibility(View.VISIBLE);
                edit_text_des.setVisibility(View.INVISIBLE);
                edit_des_btn.setVisibility(View.VISIBLE);
                confirm_des_btn.setVisibility(View.INVISIBLE);
            }
        });



        // Phone editing shows the country picker and the phone row layout along with the number
        // field.
        edit_phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_view_phone.setVisibility(View.INVISIBLE);
                edit_text_phone.setVisibility(View.VISIBLE);
                edit_phone_ccp.setVisibility(View.VISIBLE);
                edit_phone_btn.setVisibility(View.INVISIBLE);

                edit_phone_linear_lay.setVisibility(View.VISIBLE);
                confirm_phone_btn.setVisibility(View.VISIBLE);
            }
        });


        confirm_phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!validatePhone()){
                    return;
                }
                else{
                    // The stored number is the picker's country code string followed directly by
                    // the typed text, with no separator. For example, code 92 and 3001234567
                    // become 923001234567.
                    String custom_phone = edit_phone_ccp.getSelectedCountryCode() + edit_text_phone.getText().toString();
                    edit_phone_linear_lay.setVisibility(View.INVISIBLE);
                    text_view_phone.setText(custom_phone);
                    text_view_phone.setVisibility(View.VISIBLE);
                    edit_phone_btn.setVisibility(View.VISIBLE);
                    confirm_phone_btn.setVisibility(View.INVISIBLE);
                }
            }
        });




        edit_password_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_view_password.setVisibility(View.INVISIBLE);
                edit_text_password.setVisibility(View.VISIBLE);
                edit_password_btn.setVisibility(View.INVISIBLE);
                confirm_password_btn.setVisibility(View.VISIBLE);
            }
        });

        confirm_password_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rejected password leaves the row in edit mode with the error from
                // validatePassword on the editor.
                if(!validatePassword()){
                    return;
                }
                else{
                    String custom_password = edit_text_password.getText().toString();
                    text_view_password.setText(custom_password);
                    text_view_password.setVisibility(View.VISIBLE);
                    edit_text_password.setVisibility(View.INVISIBLE);
                    edit_password_btn.setVisibility(View.VISIBLE);
                    confirm_password_btn.setVisibility(View.INVISIBLE);
                }
            }
        });

        //here is the firebase update code
        updateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // This label change is the only feedback while the asynchronous write is pending.
                updateProfile.setText("Updating...");

                // Values come from the text views, not the editors. Text still sitting in an open,
                // unconfirmed editor is therefore not saved.
                Map<String, Object > map = new HashMap<>();
                map.put("name" , text_view_name.getText().toString());
                map.put("description" , text_view_des.getText().toString());
                map.put("shopName" , text_view_shop.getText().toString());
                map.put("userPassword" , text_view_password.getText().toString());
                map.put("phone" , text_view_phone.getText().toString());

                // The category and username from the incoming Intent form the path
                // category/username of the record that ProfileUpdateOne verified.
                String categoryDatabase = getIntent().getStringExtra("catName");
                String userDatabase = getIntent().getStringExtra("userNameVal");

                // updateChildren writes only the five keys in the map. Other children of the
                // record, such as email, latitude and longitude, keep their stored values.
                FirebaseDatabase.getInstance().getReference().child(categoryDatabase).child(userDatabase).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // On success, MainActivity is started and this screen finishes, so Back
                        // does not return to the editor.
                        if(task.isSuccessful()){
                            Toast.makeText(ProfileUpdateTwo.this, "Saved successfully", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ProfileUpdateTwo.this , MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else{
                            // Nothing is retried. Restoring the label lets the user tap again with
                            // the same displayed values.
                            Toast.makeText(ProfileUpdateTwo.this, "Failed", Toast.LENGTH_SHORT).show();
                            updateProfile.setText("Update");
                        }
                    }
                });
            }
        });


    }

    /**
     * Only checks that the number field is not empty. Digits, length and format are not checked.
     */
    private boolean validatePhone() {

        String val = edit_text_phone.getText().toString();
        if(val.isEmpty()){
            edit_text_phone.setError("Field cannot be empty");
            return false;
        }
        else{
            edit_text_phone.setError(null);
            return true;
        }
    }

    private boolean validatePassword() {
        String val = edit_text_password.getText().toString();
        // The pattern must match the whole string: 4 to 20 word characters, meaning letters,
        // digits or underscore. For example, "ab cd", "pass!" and any 21-character word all fail
        // here with the whitespace message.
        String no_white_space = "\\A\\w{4,20}\\z";
        if(val.isEmpty()){
            edit_text_password.setError("Field cannot be empty");
            return false;
        }
        else if(val.length() < 4){
            edit_text_password.setError("password too short");
            return false;
        }
        else if(!val.matches(no_white_space)){
            edit_text_password.setError("White Spaces are not allowed");
            return false;
        }
        else{
            edit_text_password.setError(null);
            return true;
        }
    }

    /**
     * An empty name is the only one rejected, so a name made only of spaces still passes.
     */
    private boolean validateName() {
        String val = edit_text_name.getText().toString();
        if(val.isEmpty()){
            edit_text_name.setError("Field cannot be empty");
            return false;
        }
        else{
            edit_text_name.setError(null);
            return true;
        }
    }

    LinearLayout edit_phone_linear_lay ;
    TextView edit_phone_btn;
    TextView confirm_phone_btn;
    TextView text_view_phone;

    CountryCodePicker edit_phone_ccp;


    EditText edit_text_phone;
}
