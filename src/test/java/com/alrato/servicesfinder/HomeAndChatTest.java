/*
 * Checks the home screen, the list rows and the chat against the database. Records are written
 * with write and activities started; then the displayed text and view visibility are compared with
 * what each case should show. The tall screen qualifier lets the RecyclerView lay out every row,
 * so that row can find each one by name. The row tests pin how MyAdopter reacts to later changes
 * of a record. The chat test signs two accounts in turn to see both sides of one conversation.
 */
package com.alrato.servicesfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Home with presence, the customer list's rows, and the chat. */
@Config(qualifiers = "h1200dp")
public class HomeAndChatTest extends AppTest {

    /**
     * Builds a record with the five presence fields. A null value leaves that key out once
     * written, because updateChildren deletes keys set to null.
     */
    private static Map<String, Object> customer(String uid, String name, String status, String date, String time) {
        Map<String, Object> record = new HashMap<>();
        record.put("userUid", uid);
        record.put("name", name);
        record.put("status", status);
        record.put("date", date);
        record.put("time", time);
        return record;
    }

    /** The list row whose name reads name; the row without uid shows an empty name. */
    private static View row(MainActivity main, String name) {
        // The helper idles first, so the adapter's pending changes are bound. Only rows attached
        // as children are searched, hence the tall screen.
        RecyclerView list = main.findViewById(R.id.customer_list);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static String status(View row) {
        // The presence line is shown in the Cat_text view.
        return ((TextView) row.findViewById(R.id.Cat_text)).getText().toString();
    }

    @Test
    public void homeRecordsPresenceAndOpensEachScreen() {
        String uid = signUp("ann@example.com", "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // onResume has already written "online" and the uid into the user's own record before any
        // pause.
        assertEquals("online", read("Registered Customers/" + uid + "/status"));
        assertEquals(uid, read("Registered Customers/" + uid + "/userUid"));

        controller.pause();
        idle();
        Date now = new Date();
        assertEquals("offline", read("Registered Customers/" + uid + "/status"));
        // The expected strings use the same patterns and default locale as onPause, so they match
        // what it stored.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(now), read("Registered Customers/" + uid + "/date"));
        assertEquals(new SimpleDateFormat("hh:mm a").format(now), read("Registered Customers/" + uid + "/time"));

        MainActivity main = controller.get();
        main.findViewById(R.id.main_profile_btn).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uid, profile.getStringExtra("userUid"));
        // The buttons and the screens they must start are paired by index.
        int[] buttons = {R.id.main_register_service_btn, R.id.main_update_service_btn, R.id.main_update_location_btn, R.id.main_feedback_btn};
        Class<?>[] screens = {ServiceRegisterActivity.class, ProfileUpdateOne.class, UpdateLocation.class, FeedBack.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes each intent off the queue, so every click is checked
            // against its own screen.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void rowsShowPresenceAndRecycledRowForgetsThePreviousOne() {
        signUp("ann@example.com", "secret1");
        // today is formatted exactly as onPause writes dates, so a record stamped with it counts
        // as today.
        String today = new SimpleDateFormat("MMM dd, yyyy").format(new Date());
        // The four records cover online, offline today, offline on an earlier day, and no status
        // at all.
        write("Registered Customers/bob", customer("bob", "Bob", "online", null, null));
        write("Registered Customers/cat", customer("cat", "Cat", "offline", today, "09:15 AM"));
        write("Registered Customers/dan", customer("dan", "Dan", "offline", "Jan 01, 2020", "10:00 PM"));
        write("Registered Customers/eve", customer("eve", "Eve", null, null, null));
        MainActivity main = start(MainActivity.class, new Intent());

        View bob = row(main, "Bob");
        assertEquals("Online", status(bob));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.img_on).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.img_off).getVisibility());
        // An offline record dated today shows "today" in place of the date, followed by the time.
        assertEquals("last seen today at 09:15 AM", status(row(main, "Cat")));
        View dan = row(main, "Dan");
        assertEquals("last seen Jan 01, 2020 10:00 PM", status(dan));
        assertEquals(View.GONE, dan.findViewById(R.id.img_on).getVisibility());
        assertEquals(View.VISIBLE, dan.findViewById(R.id.img_off).getVisibility());
        // A record with no status gives the not-found text.
        assertEquals("last seen not found", status(row(main, "Eve")));

        // Bob's row is drawn again in the same views once his record has no status
        Map<String, Object> noStatus = new HashMap<>();
        // Writing null through updateChildren deletes the key, so the record loses its status and
        // thumbnail but keeps its name.
        noStatus.put("status", null);
        noStatus.put("thumbUrl", null);
        write("Registered Customers/bob", noStatus);
        // bob is the view found earlier. It must now show the new state with both presence icons
        // hidden, so nothing from the earlier online binding may linger.
        assertEquals("last seen not found", status(bob));
        assertEquals(View.GONE, bob.findViewById(R.id.img_on).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.img_off).getVisibility());
    }

    @Test
    public void reboundRowFollowsOnlyItsNewCustomer() {
        signUp("ann@example.com", "secret1");
        write("Registered Customers/bob", customer("bob", "Bob", "online", null, null));
        write("Registered Customers/cat", customer("cat", "Cat", "online", null, null));
        MainActivity main = start(MainActivity.class, new Intent());
        // The holder is created outside the list's own recycling, so only the test decides what it
        // is bound to.
        MyAdopter.myviewholder holder = main.adopter.onCreateViewHolder((RecyclerView) main.findViewById(R.id.customer_list), 0);
        // the row is bound to Bob, then reused for Cat, as the list does when it scrolls
        ModelClass listed = new ModelClass();
        for (String uid : new String[]{"bob", "cat"}) {
            listed.setUserUid(uid);
            // Position 0 is passed both times; only the model's uid differs between the two
            // bindings.
            main.adopter.onBindViewHolder(holder, 0, listed);
            idle();
        }
        assertEquals("Cat", holder.name.getText().toString());

        // After the holder is rebound to the second customer, a change to the first customer's
        // record must not reach it. The name and status must still belong to the second.
        write("Registered Customers/bob", customer("bob", "Bobby", "offline", null, null));
        assertEquals("Cat", holder.name.getText().toString());
        assertEquals("Online", holder.category.getText().toString());
    }

    @Test
    public void tappingNameOpensChatAndRowsWithoutUidOrRecord() {
        String ann = signUp("ann@example.com", "secret1");
        // The user's own record is listed too, so the signed-in user appears in the list.
        write("Registered Customers/" + ann, customer(ann, "Ann", "online", null, null));
        write("Registered Customers/bob", customer("bob", "Bob", "online", null, null));
        Map<String, Object> noUid = new HashMap<>();
        noUid.put("name", "Ghost");
        // A record with a name but no userUid. The test expects its row to show an empty name, and
        // tapping it gives a toast instead of opening a chat.
        write("Registered Customers/ghost", noUid);
        // listed under a uid that has no record of its own
        write("Registered Customers/fay", customer("gone", "Fay", "online", null, null));
        MainActivity main = start(MainActivity.class, new Intent());
        // The row shows the listed record's own status even though no record exists under its uid
        // "gone".
        assertEquals("Online", status(row(main, "Fay")));

        row(main, "").findViewById(R.id.name_text).performClick();
        assertEquals("u cant use chat", lastToast());
        row(main, "Bob").findViewById(R.id.name_text).performClick();
        // follow also checks that the tap started MessageActivity.
        MessageActivity chat = follow(main, MessageActivity.class);
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.message_name)).getText().toString());
    }

    private static MessageActivity chatWith(String uid, String name) {
        // emailFor carries a uid, which is what MessageActivity reads from it.
        return start(MessageActivity.class, new Intent().putExtra("emailFor", uid).putExtra("name", name));
    }

    private static void send(MessageActivity chat, String text) {
        type(chat, R.id.message_input, text);
        click(chat, R.id.message_send_btn);
    }

    private static String messages(MessageActivity chat) {
        return ((TextView) chat.findViewById(R.id.message_list)).getText().toString();
    }

    @Test
    public void chatShowsBothSidesOldestFirst() throws Exception {
        // Signing out between the two sign-ups keeps both accounts registered; the second account
        // stays signed in.
        String bob = signUp("bob@example.com", "secret2");
        signOut();
        String ann = signUp("ann@example.com", "secret1");
        MessageActivity annChat = chatWith(bob, "Bob");
        send(annChat, "Hi Bob");
        // The sleep makes the next message's millisecond key larger than this one, so the expected
        // order is fixed.
        Thread.sleep(5);

        signOut();
        // annChat keeps the uid it captured when it was created, so it still labels its own user's
        // lines "You" after the sign-in switch.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "secret2");
        idle();
        MessageActivity bobChat = chatWith(ann, "Ann");
        assertEquals("Ann: Hi Bob", messages(bobChat));
        send(bobChat, "Hi Ann");
        // Both open chats listen to the same node, so one send updates both transcripts, and each
        // labels its own user's messages "You".
        assertEquals("You: Hi Bob\nBob: Hi Ann", messages(annChat));
        assertEquals("Ann: Hi Bob\nYou: Hi Ann", messages(bobChat));

        // The header of the second chat opens the profile of the other side's uid.
        bobChat.findViewById(R.id.message_name).performClick();
        Intent profile = shadowOf(bobChat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("userUid"));
    }

    @Test
    public void emptyMessageIsNotSent() {
        signUp("ann@example.com", "secret1");
        MessageActivity chat = chatWith("bob", "Bob");
        send(chat, "");
        assertEquals("Write a message first", lastToast());
        // Nothing was written, so the whole Chats node is still absent.
        assertNull(read("Chats"));
    }
}
