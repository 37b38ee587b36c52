/*
 * Runs a one-to-one chat. The conversation node is chosen from both uids. A listener registered in
 * onCreate redraws the whole transcript whenever anything under that node changes. The send button
 * appends one message keyed by its send time, and tapping the header name opens the other user's
 * profile.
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat between the signed-in customer and the one tapped in the list ("emailFor" holds that
 * customer's uid). Both sides read the same "Chats/<uid>_<uid>" node, the uids sorted.
 */
public class MessageActivity extends AppCompatActivity {

    TextView messageName, messageList;
    EditText messageInput;
    Button sendBtn;
    DatabaseReference chatReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        messageName = findViewById(R.id.message_name);
        messageList = findViewById(R.id.message_list);
        messageInput = findViewById(R.id.message_input);
        sendBtn = findViewById(R.id.message_send_btn);

        final String myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        final String otherUid = getIntent().getStringExtra("emailFor");
        final String name = getIntent().getStringExtra("name");
        messageName.setText(name);

        // Ordering the two uids makes the id the same from either side: for uids "a1" and "b2",
        // both users get "a1_b2".
        String chatId = myUid.compareTo(otherUid) < 0 ? myUid + "_" + otherUid : otherUid + "_" + myUid;
        chatReference = FirebaseDatabase.getInstance().getReference().child("Chats").child(chatId);

        // the keys are send times, so the children come oldest first
        chatReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The snapshot carries every message, so the text is rebuilt from scratch on each
                // change rather than appended to.
                StringBuilder messages = new StringBuilder();
                for (DataSnapshot message : snapshot.getChildren()) {
                    // The comparison uses the uid captured at onCreate, so a message labels as
                    // "You" only when its sender is the user who opened this screen. Any other
                    // sender gets the name from the intent.
                    String sender = myUid.equals(message.child("sender").getValue(String.class)) ? "You" : name;
                    messages.append(sender).append(": ").append(message.child("message").getValue(String.class)).append("\n");
                }
                // trim drops the final newline; an empty node leaves the list blank.
                messageList.setText(messages.toString().trim());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        messageName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, ProfileActivity.class);
                intent.putExtra("userUid", otherUid);
                startActivity(intent);
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageInput.getText().toString();
                // Only exactly empty text is refused; a message made only of spaces is still sent.
                if (text.isEmpty()) {
                    Toast.makeText(MessageActivity.this, "Write a message first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each message stores both uids and the text, but the listener reads back only
                // sender and message.
                Map<String, Object> map = new HashMap<>();
                map.put("sender", myUid);
                map.put("receiver", otherUid);
                map.put("message", text);
                chatReference.child(String.valueOf(System.currentTimeMillis())).setValue(map);
                // Cleared as soon as the write is issued, without waiting for it to complete.
                messageInput.setText("");
            }
        });
    }
}
