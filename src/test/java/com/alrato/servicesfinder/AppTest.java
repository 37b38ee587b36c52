/*
 * The base class for the Robolectric tests. A @Before hook resets the FirebaseAuth,
 * FirebaseDatabase and FirebaseStorage singletons and registers Picasso's provider, and static
 * helpers drive the activities and the database. Each helper that starts asynchronous work idles
 * the main looper before returning, so callbacks have already run when the test asserts.
 */
package com.alrato.servicesfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The host's part in every test: fresh stand-ins (one instance per process, so each test starts
 * with empty ones), Picasso's provider, which Robolectric does not create, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshStandIns() throws Exception {
        for (Class<?> standIn : new Class<?>[]{FirebaseAuth.class, FirebaseDatabase.class, FirebaseStorage.class}) {
            // Clearing the static "instance" field drops the object that earlier tests used, so
            // the next getInstance call starts without their accounts or data.
            Field instance = standIn.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Runs every task queued on the paused main looper, which is where the listeners and
     * completion callbacks of the calls above are delivered.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an account through the auth stand-in; it stays signed in. */
    static String signUp(String email, String password) {
        // The uid is read only after idle, once the completion has set the current user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static void signOut() throws Exception {
        // Clears the current user through reflection rather than calling signOut. The account
        // stays registered, so a later test step can sign in with it again.
        Field currentUser = FirebaseAuth.class.getDeclaredField("currentUser");
        currentUser.setAccessible(true);
        currentUser.set(FirebaseAuth.getInstance(), null);
    }

    static void write(String path, Map<String, Object> values) {
        FirebaseDatabase.getInstance().getReference().child(path).updateChildren(values);
        idle();
    }

    /** The value stored at path, read once as the app reads it. */
    static Object read(String path) {
        // A one-element array lets the anonymous listener pass its value out. The value stays null
        // if nothing is stored at the path.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    /** Starts the activity that the given one asked for, as the host would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Fails the test if the activity started a different class, then builds the expected one
        // from that same intent, so its extras come along.
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click, so the work the handler started, such as database writes, finishes
     * before the next assertion.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String lastToast() {
        // Returns the text of the most recent toast, which may be one shown earlier in the test if
        // the last action showed none.
        return ShadowToast.getTextOfLatestToast();
    }
}
