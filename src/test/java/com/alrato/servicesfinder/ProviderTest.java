/*
 * Covers the service-provider flows: registering a shop under a category with the device's
 * location, editing a shop's fields or location after an owner check, and recovering a shop
 * password. Every test starts signed in as Ann with coarse location granted and GPS enabled but no
 * known fix; deviceAt then decides whether a location exists, and without one the screens that
 * need it refuse to go on. Shops are either registered through the UI or written straight to the
 * Plumber node by shop. Each check then reads the stored node back.
 */
package com.alrato.servicesfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.Map;

/** A provider registers, updates the shop and its location, and recovers the password. */
public class ProviderTest extends AppTest {

    /**
     * Uid of the account signed in before each test; registration must link the new shop under
     * this uid's customer record.
     */
    private String uid;
    /**
     * Shadow of the app's LocationManager, shared by setUp, deviceAt and the location-off test so
     * they all change the same provider state.
     */
    private ShadowLocationManager locations;

    /**
     * JUnit runs this before every test, so each starts signed in with permission granted and GPS
     * enabled but no last known location.
     */
    @Before
    public void signedInProviderWithLocation() {
        uid = signUp("ann@example.com", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Sets only the GPS provider's last known fix; the network provider is never given one.
     */
    private void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Gives null when the field has no error, so asserts can tell a missing error apart from any
     * message.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Every test relies on position 1 of the category spinner being Plumber; reordering its
     * entries would send records to another node than the ones read back.
     */
    private static void plumber(Activity activity, int spinnerId) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(1);
    }

    /**
     * Writes a complete shop straight to Plumber/username, skipping registration, with a fixed
     * location and the given password and email. The email ties the shop to an account for the
     * owner checks below, and idle() lets the write finish so the record can be read at once.
     */
    private static void shop(String username, String email, String password) {
        FirebaseDatabase.getInstance().getReference("Plumber").child(username).setValue(new HelperClassOne(74.3, 31.5,
                "Ann", "923001234567", "Taps and pipes", "Ann's Plumbing", password, username, email, "01-01-2024", "x"));
        idle();
    }

    /**
     * Fills every registration field with valid values for the given username but leaves the click
     * to the caller, so each test decides whether a location is known first.
     */
    private ServiceRegisterActivity filledRegistration(String username) {
        ServiceRegisterActivity register = start(ServiceRegisterActivity.class, new Intent());
        plumber(register, R.id.spinner_reg);
        type(register, R.id.name_provider, "Ann");
        type(register, R.id.shop_name, "Ann's Plumbing");
        ((CountryCodePicker) register.findViewById(R.id.ccp)).setCountryForPhoneCode(92);
        // Code 92 plus 3001234567 must be stored as 923001234567.
        type(register, R.id.phone_provider, "3001234567");
        type(register, R.id.write_des, "Taps and pipes");
        type(register, R.id.user_name_pro, username);
        type(register, R.id.provider_password, "pipes1");
        return register;
    }

    @Test
    public void registrationStoresShopUnderCategoryWithDeviceLocation() {
        // A known fix is set first; without one the save is refused, as the next test shows.
        deviceAt(31.52, 74.35);
        ServiceRegisterActivity register = filledRegistration("annshop");
        click(register, R.id.reg_provider_btn);

        // Latitude and longitude are compared through Number with a tolerance, since the stored
        // values are read back as whatever numeric type the database gives.
        Map<?, ?> shop = (Map<?, ?>) read("Plumber/annshop");
        assertEquals(31.52, ((Number) shop.get("latitude")).doubleValue(), 1e-9);
        assertEquals(74.35, ((Number) shop.get("longitude")).doubleValue(), 1e-9);
        assertEquals("Ann", shop.get("name"));
        assertEquals("Ann's Plumbing", shop.get("shopName"));
        assertEquals("923001234567", shop.get("phone"));
        assertEquals("Taps and pipes", shop.get("description"));
        assertEquals("pipes1", shop.get("userPassword"));
        assertEquals("annshop", shop.get("username"));
        assertEquals("ann@example.com", shop.get("email"));
        // Registration writes three places: the shop under its category, an All username entry
        // mapping the username to its category, and a link under the owner's customer record keyed
        // by the username.
        assertEquals("Plumber", read("All username/annshop/category"));
        assertEquals("annshop", read("Registered Customers/" + uid + "/annshop/username"));
        follow(register, MainActivity.class);
    }

    @Test
    public void registrationRefusesBadFieldsTakenUsernameAndMissingLocation() {
        // With nothing typed, each of the four required fields gets Field cannot be empty; shop
        // name and description are not checked here.
        ServiceRegisterActivity register = start(ServiceRegisterActivity.class, new Intent());
        click(register, R.id.reg_provider_btn);
        for (int id : new int[]{R.id.name_provider, R.id.phone_provider, R.id.user_name_pro, R.id.provider_password}) {
            assertEquals("Field cannot be empty", error(register, id));
        }
        // ann and abc, three characters each, must both be reported as too short.
        type(register, R.id.user_name_pro, "ann");
        type(register, R.id.provider_password, "abc");
        click(register, R.id.reg_provider_btn);
        assertEquals("Username too short", error(register, R.id.user_name_pro));
        assertEquals("password too short", error(register, R.id.provider_password));
        // ann shop and ab cd contain spaces and must both report the white-space error rather than
        // a length error.
        type(register, R.id.user_name_pro, "ann shop");
        type(register, R.id.provider_password, "ab cd");
        click(register, R.id.reg_provider_btn);
        assertEquals("White Spaces are not allowed", error(register, R.id.user_name_pro));
        assertEquals("White Spaces are not allowed", error(register, R.id.provider_password));

        // With every field valid but no known location, the click must only toast and write
        // nothing under Plumber.
        register = filledRegistration("annshop");
        click(register, R.id.reg_provider_btn);
        assertEquals("Checking Location Data, try again", lastToast());
        assertNull(read("Plumber"));

        // The first registration with a location goes through a throwaway screen settled by
        // idle(), so annshop exists before the next identical attempt, which must then fail on the
        // username.
        deviceAt(31.52, 74.35);
        filledRegistration("annshop").findViewById(R.id.reg_provider_btn).performClick();
        idle();
        register = filledRegistration("annshop");
        click(register, R.id.reg_provider_btn);
        assertEquals("Username already exists", error(register, R.id.user_name_pro));
    }

    @Test
    public void locationOffShowsAlertAndMissingPermissionIsRequested() {
        // GPS and network are both turned off and the coarse permission is revoked, so each screen
        // must both show the location alert and request the permission.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        for (Class<? extends Activity> screen : Arrays.asList(ServiceRegisterActivity.class, UpdateLocation.class)) {
            Activity activity = start(screen, new Intent());
            assertEquals("Enable Location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // On UpdateLocation the permission request is checked after a tap on the username
            // field; the register screen is checked straight after start.
            if (activity instanceof UpdateLocation) {
                click(activity, R.id.loc_update_user_name);
            }
            assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                    .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        }
    }

    @Test
    public void profileUpdateChecksOwnerThenSavesEditedFields() {
        // The shop is written with the signed-in email, so the owner check can pass.
        shop("annshop", "ann@example.com", "pipes1");
        ProfileUpdateOne check = start(ProfileUpdateOne.class, new Intent());
        plumber(check, R.id.spinner_update_reg);
        type(check, R.id.update_username2, "annshop");
        type(check, R.id.update_password, "pipes1");
        click(check, R.id.validate_btn);
        // A passed check must open ProfileUpdateTwo showing the stored name and the category in
        // brackets.
        ProfileUpdateTwo edit = follow(check, ProfileUpdateTwo.class);
        assertEquals("Ann", ((TextView) edit.findViewById(R.id.text_view_name)).getText().toString());
        assertEquals("(Plumber)", ((TextView) edit.findViewById(R.id.text_view_catname)).getText().toString());

        click(edit, R.id.edit_name_btn);
        // An empty name must be refused at confirm, and the corrected value confirmed before the
        // next field.
        type(edit, R.id.edit_text_name, "");
        click(edit, R.id.confirm_name_btn);
        assertEquals("Field cannot be empty", error(edit, R.id.edit_text_name));
        type(edit, R.id.edit_text_name, "Ann B");
        click(edit, R.id.confirm_name_btn);
        click(edit, R.id.edit_shop_btn);
        type(edit, R.id.edit_text_shop, "Ann & Sons");
        click(edit, R.id.confirm_shop_btn);
        click(edit, R.id.edit_des_btn);
        type(edit, R.id.edit_text_des, "Pipes only");
        click(edit, R.id.confirm_des_btn);
        click(edit, R.id.edit_phone_btn);
        // Confirming right after opening the phone editor must fail as empty, so that editor
        // starts blank rather than holding the stored number.
        click(edit, R.id.confirm_phone_btn);
        assertEquals("Field cannot be empty", error(edit, R.id.edit_text_phone));
        ((CountryCodePicker) edit.findViewById(R.id.edit_phone_ccp)).setCountryForPhoneCode(92);
        type(edit, R.id.edit_text_phone, "3111111111");
        click(edit, R.id.confirm_phone_btn);
        // The password editor keeps the same rules as registration: abc is too short and new pipes
        // contains a space.
        click(edit, R.id.edit_password_btn);
        type(edit, R.id.edit_text_password, "abc");
        click(edit, R.id.confirm_password_btn);
        assertEquals("password too short", error(edit, R.id.edit_text_password));
        type(edit, R.id.edit_text_password, "new pipes");
        click(edit, R.id.confirm_password_btn);
        assertEquals("White Spaces are not allowed", error(edit, R.id.edit_text_password));
        type(edit, R.id.edit_text_password, "newpipes");
        click(edit, R.id.confirm_password_btn);
        // The record is read only after update_profile_btn, which must leave all five confirmed
        // edits saved.
        click(edit, R.id.update_profile_btn);

        Map<?, ?> shop = (Map<?, ?>) read("Plumber/annshop");
        assertEquals("Ann B", shop.get("name"));
        assertEquals("Ann & Sons", shop.get("shopName"));
        assertEquals("Pipes only", shop.get("description"));
        assertEquals("923111111111", shop.get("phone"));
        assertEquals("newpipes", shop.get("userPassword"));
        follow(edit, MainActivity.class);
    }

    @Test
    public void ownerChecksRefuseUnknownUsernameWrongPasswordAndOthersShop() {
        shop("annshop", "ann@example.com", "pipes1");
        shop("bobshop", "bob@example.com", "pipes2");
        // ProfileUpdateOne and UpdateLocation are held to the same owner check, so both run the
        // same three cases through their own ids; each row here is spinner, username, password,
        // validate button.
        int[][] screens = {
                {R.id.spinner_update_reg, R.id.update_username2, R.id.update_password, R.id.validate_btn},
                {R.id.loc_spinner_update_reg, R.id.loc_update_user_name, R.id.loc_update_password, R.id.loc_validate_btn}};
        Activity[] activities = {start(ProfileUpdateOne.class, new Intent()), start(UpdateLocation.class, new Intent())};
        for (int i = 0; i < 2; i++) {
            Activity activity = activities[i];
            int[] ids = screens[i];
            plumber(activity, ids[0]);
            type(activity, ids[1], "nobody");
            type(activity, ids[2], "pipes1");
            click(activity, ids[3]);
            // An unknown username must be flagged on the username field; a wrong password for a
            // known one on the password field.
            assertEquals("username not found", error(activity, ids[1]));
            type(activity, ids[1], "annshop");
            type(activity, ids[2], "wrong1");
            click(activity, ids[3]);
            assertEquals("Wrong Password", error(activity, ids[2]));
            // bobshop's password is right, but the shop carries Bob's email while Ann is signed
            // in, so the check must only toast and start no next screen.
            type(activity, ids[1], "bobshop");
            type(activity, ids[2], "pipes2");
            click(activity, ids[3]);
            assertEquals("please login with your own email address", lastToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void updateLocationSavesDeviceLocationOnceKnown() {
        shop("annshop", "ann@example.com", "pipes1");
        UpdateLocation update = start(UpdateLocation.class, new Intent());
        plumber(update, R.id.loc_spinner_update_reg);
        type(update, R.id.loc_update_user_name, "annshop");
        type(update, R.id.loc_update_password, "pipes1");
        click(update, R.id.loc_validate_btn);
        // Right after a passed check there is still no known location, so the click only toasts
        // Checking Location Data.
        assertEquals("Checking Location Data", lastToast());

        deviceAt(24.86, 67.01);
        // With the fix set, validate is clicked twice before the record is read, which must then
        // hold the device's 24.86 and 67.01 in place of the shop's fixed location.
        click(update, R.id.loc_validate_btn);
        click(update, R.id.loc_validate_btn);
        assertEquals(24.86, ((Number) read("Plumber/annshop/latitude")).doubleValue(), 1e-9);
        assertEquals(67.01, ((Number) read("Plumber/annshop/longitude")).doubleValue(), 1e-9);
        follow(update, MainActivity.class);
    }

    @Test
    public void forgotLinksRecoverPasswordOnlyForSignedInEmail() {
        shop("annshop", "ann@example.com", "pipes1");
        shop("bobshop", "bob@example.com", "pipes2");
        // Both owner-check screens must link to ForgetProviderPassword; the one reached from
        // UpdateLocation is only checked for the link, the other is used.
        Activity check = start(ProfileUpdateOne.class, new Intent());
        click(check, R.id.forget_pass_at_update);
        Activity location = start(UpdateLocation.class, new Intent());
        click(location, R.id.forget_pass_at_loc);
        follow(location, ForgetProviderPassword.class);
        ForgetProviderPassword forget = follow(check, ForgetProviderPassword.class);
        plumber(forget, R.id.forget_pass_spinner_pro);
        TextView result = forget.findViewById(R.id.password_result_pro);

        // Bob's email is refused while Ann is signed in, even with Ann's own username.
        type(forget, R.id.forget_username_provider, "annshop");
        type(forget, R.id.forget_email_provider, "bob@example.com");
        click(forget, R.id.pro_forget_btn);
        assertEquals("Please provide current email", error(forget, R.id.forget_email_provider));
        type(forget, R.id.forget_email_provider, "ann@example.com");
        type(forget, R.id.forget_username_provider, "nobody");
        click(forget, R.id.pro_forget_btn);
        assertEquals("username not found", error(forget, R.id.forget_username_provider));
        // bobshop exists but holds Bob's email, so Ann's email does not match it, and the failure
        // shows in the result text rather than as a field error.
        type(forget, R.id.forget_username_provider, "bobshop");
        click(forget, R.id.pro_forget_btn);
        assertEquals("Error details:This email not registered with given username.", result.getText().toString());
        type(forget, R.id.forget_username_provider, "annshop");
        click(forget, R.id.pro_forget_btn);
        // The stored password is shown only when the username exists and its stored email matches
        // the signed-in one.
        assertEquals("Your password is:pipes1", result.getText().toString());
    }
}
