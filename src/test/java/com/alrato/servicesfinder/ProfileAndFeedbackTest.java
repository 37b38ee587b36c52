/*
 * Drives the profile screen, its photo upload and the feedback form end to end through AppTest's
 * helpers. Each profile test first seeds a signed-up owner and a second, bare record for a visitor
 * through ownerAndVisitor. It then opens ProfileActivity for one of the two uids and checks what
 * is shown, which edit controls appear and what is written back under Registered Customers. The
 * photo tests relay the pick-then-crop result chain by hand using Robolectric's record of
 * activities started for result, and one swaps in a media store that cannot decode, so a failed
 * crop must write nothing. The feedback test checks per-field validation before the record is
 * stored under the signed-in uid.
 */
package com.alrato.servicesfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The profile, its edits and photo, and the feedback form. */
public class ProfileAndFeedbackTest extends AppTest {

    /**
     * Casts the found view to TextView, so it works for EditText fields too but throws
     * ClassCastException for an id naming any other kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * ProfileActivity picks whose record to show from the userUid extra; the tests pass either the
     * signed-in owner's uid or the visitor key.
     */
    private static ProfileActivity profileOf(String uid) {
        return start(ProfileActivity.class, new Intent().putExtra("userUid", uid));
    }

    /**
     * Needs an array of at least two slots: slot 0 gets the uid returned by signUp, which also
     * keys Ann's full record, and slot 1 the fixed key bob, whose record holds only a name and has
     * no account behind it. The phone is stored without a plus; the asserts expect the screen to
     * add one.
     */
    private static void ownerAndVisitor(String[] uids) {
        uids[0] = signUp("ann@example.com", "secret1");
        Map<String, Object> ann = new HashMap<>();
        ann.put("name", "Ann");
        ann.put("phone", "923001234567");
        ann.put("city", "Lahore");
        ann.put("bio", "Plumber's daughter");
        write("Registered Customers/" + uids[0], ann);
        Map<String, Object> bob = new HashMap<>();
        bob.put("name", "Bob");
        write("Registered Customers/bob", bob);
        uids[1] = "bob";
    }

    @Test
    public void profileShowsRecordAndEditControlsOnlyToOwner() {
        String[] uids = new String[2];
        ownerAndVisitor(uids);
        // the photo is tapped before the record has arrived
        ProfileActivity loading = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userUid", uids[0])).create().get();
        // Only create() runs on this activity, so the tap lands before the record is shown and
        // must still answer with the No Image toast rather than fail.
        loading.findViewById(R.id.profile_Act_image).performClick();
        assertEquals("No Image", lastToast());

        ProfileActivity own = profileOf(uids[0]);
        assertEquals("Ann", text(own, R.id.profile_act_name));
        // The stored 923001234567 must be displayed with a leading plus, as +923001234567.
        assertEquals("+923001234567", text(own, R.id.profile_act_number));
        assertEquals("Lahore", text(own, R.id.profile_act_city));
        assertEquals("Plumber's daughter", text(own, R.id.profile_act_bio));
        // The owner sees the edit controls; the loop below checks that all five are hidden from a
        // visitor.
        assertEquals(View.VISIBLE, own.findViewById(R.id.profile_act_name_ebtn).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.profile_change_btn).getVisibility());

        ProfileActivity other = profileOf(uids[1]);
        assertEquals("Bob", text(other, R.id.profile_act_name));
        for (int id : new int[]{R.id.profile_act_name_ebtn, R.id.profile_act_number_ebtn, R.id.profile_act_city_ebtn,
                R.id.profile_act_bio_btn, R.id.profile_change_btn}) {
            // The exact value INVISIBLE is asserted, so switching these controls to GONE would
            // fail this test.
            assertEquals(View.INVISIBLE, other.findViewById(id).getVisibility());
        }
        // Bob's record has no imageUrl, so the placeholder drawable must be set;
        // getCreatedFromResId tells which resource the drawable was built from.
        assertEquals(R.drawable.ic_account_circle_green,
                shadowOf(((android.widget.ImageView) other.findViewById(R.id.profile_Act_image)).getDrawable()).getCreatedFromResId());
        // With no photo on record, even a fully started profile answers a tap with the No Image
        // toast instead of opening DisplayPicture.
        click(other, R.id.profile_Act_image);
        assertEquals("No Image", lastToast());
    }

    @Test
    public void ownerEditsAreSavedAndShownBack() {
        String[] uids = new String[2];
        ownerAndVisitor(uids);
        ProfileActivity own = profileOf(uids[0]);
        int[][] fields = {
                {R.id.profile_act_name_ebtn, R.id.profile_act_name_edit, R.id.profile_act_name_confirm},
                {R.id.profile_act_city_ebtn, R.id.profile_act_city_edit, R.id.profile_act_city_confirm},
                {R.id.profile_act_bio_btn, R.id.profile_act_bio_edit, R.id.profile_act_bio_confirm}};
        String[] values = {"Ann B", "Karachi", "Fixes taps"};
        // Each row is used in order: open the editor, type, confirm. values[i] belongs to
        // fields[i], so both arrays must keep the same length and order.
        for (int i = 0; i < fields.length; i++) {
            click(own, fields[i][0]);
            type(own, fields[i][1], values[i]);
            click(own, fields[i][2]);
        }
        // The phone is edited apart from the others because it also uses the country code picker,
        // and opening it must reveal profile_act_phone_layout.
        click(own, R.id.profile_act_number_ebtn);
        assertEquals(View.VISIBLE, own.findViewById(R.id.profile_act_phone_layout).getVisibility());
        ((CountryCodePicker) own.findViewById(R.id.profile_act_ccp)).setCountryForPhoneCode(44);
        // With code 44 and number 7700900123, the record must hold 447700900123, the code joined
        // to the number with no plus, while the screen shows +447700900123.
        type(own, R.id.profile_act_number_edit, "7700900123");
        click(own, R.id.profile_act_number_confirm);

        // Each value is checked both in the record and on screen, so the screen must refresh after
        // every confirmed save.
        String record = "Registered Customers/" + uids[0] + "/";
        assertEquals("Ann B", read(record + "name"));
        assertEquals("Karachi", read(record + "city"));
        assertEquals("Fixes taps", read(record + "bio"));
        assertEquals("447700900123", read(record + "phone"));
        assertEquals("Ann B", text(own, R.id.profile_act_name));
        assertEquals("Karachi", text(own, R.id.profile_act_city));
        assertEquals("Fixes taps", text(own, R.id.profile_act_bio));
        assertEquals("+447700900123", text(own, R.id.profile_act_number));
    }

    @Test
    public void newPhotoIsCroppedUploadedAndOpensFullSize() throws Exception {
        String[] uids = new String[2];
        ownerAndVisitor(uids);
        ProfileActivity own = profileOf(uids[0]);
        // A real 60 by 40 PNG is written so that the crop step has a decodable image to work on.
        File picked = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picked);

        // The change button must start a picker for result with request code 1; its result is then
        // fed back by hand with the temp file's URI.
        click(own, R.id.profile_change_btn);
        ShadowActivity.IntentForResult pick = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        shadowOf(own).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picker result must in turn start the cropper with the crop library's request code;
        // the test runs that cropper as an ordinary activity and relays its finished result back
        // to the profile.
        ShadowActivity.IntentForResult crop = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_CODE, crop.requestCode);
        CropImageActivity cropper = start(CropImageActivity.class, crop.intent);
        shadowOf(own).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The newest dialog right after the crop result is the upload progress dialog; it is
        // captured before idle() so its final message and state can be checked afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        idle();

        // The message view is read by reflection because the dialog offers no getter for its text;
        // its last text must be the 100 percent progress message.
        assertEquals("Uploaded100%...", ((TextView) ReflectionHelpers.getField(progress, "mMessageView")).getText().toString());
        assertFalse(progress.isShowing());
        assertEquals("uploaded", lastToast());
        // Both a full image URL and a thumbnail URL are stored, and each must point to a non-empty
        // file.
        String imageUrl = (String) read("Registered Customers/" + uids[0] + "/imageUrl");
        String thumbUrl = (String) read("Registered Customers/" + uids[0] + "/thumbUrl");
        assertTrue(new File(Uri.parse(imageUrl).getPath()).length() > 0);
        assertTrue(new File(Uri.parse(thumbUrl).getPath()).length() > 0);

        // Once imageUrl is set, tapping the photo must open DisplayPicture carrying that same URL
        // as its imageUrl extra.
        click(own, R.id.profile_Act_image);
        DisplayPicture display = follow(own, DisplayPicture.class);
        assertEquals(imageUrl, display.getIntent().getStringExtra("imageUrl"));
    }

    /** The device's media store, failing to decode the cropped picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class UndecodableMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            throw new IOException("cannot decode " + uri);
        }
    }

    @Test
    @Config(shadows = UndecodableMedia.class)
    public void cropThatCannotBeDecodedIsNotUploaded() throws Exception {
        String[] uids = new String[2];
        ownerAndVisitor(uids);
        ProfileActivity own = profileOf(uids[0]);
        File cropped = File.createTempFile("cropped", ".jpg");
        // The pick and crop steps are skipped: the crop result goes straight to onActivityResult
        // with an empty temp file's URI, which this shadow refuses to decode.
        own.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(cropped)));
        idle();

        // A decode failure must toast Failed, close the progress dialog and leave imageUrl unset.
        assertEquals("Failed", lastToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(read("Registered Customers/" + uids[0] + "/imageUrl"));
    }

    @Test
    public void feedbackNeedsEveryFieldThenIsStored() {
        String uid = signUp("ann@example.com", "secret1");
        // The screen is opened while signed in as Ann, whose email is later stored with the
        // feedback although no field on the form holds it.
        FeedBack feedback = start(FeedBack.class, new Intent());
        int[] fields = {R.id.feedback_name, R.id.feedback_cityname, R.id.feedback_input};
        // Submitting with every field empty must flag all three fields at once and store nothing
        // under Feedback.
        click(feedback, R.id.feedback_submit_btn);
        for (int id : fields) {
            assertEquals("Field cannot be empty", ((EditText) feedback.findViewById(id)).getError().toString());
        }
        assertNull(read("Feedback"));

        String[] values = {"Ann", "Lahore", "Works well"};
        for (int i = 0; i < fields.length; i++) {
            type(feedback, fields[i], values[i]);
        }
        click(feedback, R.id.feedback_submit_btn);
        // Feedback is keyed by the signed-in uid, so every submission from one account goes to the
        // same path.
        Map<?, ?> stored = (Map<?, ?>) read("Feedback/" + uid);
        assertEquals("Ann", stored.get("fullName"));
        assertEquals("ann@example.com", stored.get("emailAdd"));
        assertEquals("Lahore", stored.get("cityName"));
        assertEquals("Works well", stored.get("feedInput"));
        // A successful submit must move on to MainActivity.
        follow(feedback, MainActivity.class);
    }
}
