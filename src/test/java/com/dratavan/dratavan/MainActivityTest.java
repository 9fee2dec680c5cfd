/*
 * Drives MainActivity under Robolectric against FirebaseAuth and FirebaseDatabase, checking what
 * the screen shows and what it writes back under users/u1/settings. Each test seeds settings,
 * signs a user in and builds the activity through start. It then idles the main looper so queued
 * auth callbacks and value listeners run before it asserts. The static helpers idle and read are
 * shared with the messaging service test. Both singletons outlive a test, so clean empties them
 * first and close ends the activity's lifecycle last.
 */
package com.dratavan.dratavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Profile shared with MyFirebaseMessagingServiceTest. Its uid u1 matches the settings path
     * below, and its photo Uri names the app's own launcher icon, so the image comes from
     * resources.
     */
    static final FirebaseUser USER = new FirebaseUser("u1", "Ada", "ada@example.com",
            Uri.parse("android.resource://com.dratavan.dratavan/" + R.mipmap.ic_launcher));

    /**
     * Settings node of the signed-in user; tests write it to seed the screen and to change it
     * while the activity listens.
     */
    private final DatabaseReference settings = FirebaseDatabase.getInstance().getReference("users/u1/settings");

    private ActivityController<MainActivity> controller;

    /**
     * FirebaseAuth and FirebaseDatabase come from getInstance, so a user or data left by an
     * earlier test would carry into this one. Signing out, deleting all of users and idling to run
     * the queued auth callbacks gives each test an empty start.
     */
    @Before
    public void clean() {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("users").setValue(null);
        idle();
    }

    @After
    public void close() {
        // Null when a test failed before start. Otherwise the activity is taken through pause,
        // stop and destroy, so it does not outlive the test.
        if (this.controller != null) {
            this.controller.pause().stop().destroy();
        }
    }

    /**
     * Runs every task queued on the main looper. FirebaseAuth posts its listener calls there, so
     * without this a sign-in or sign-out would not yet be seen.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads a value as a listener added now is told it. */
    static Object read(String path, Class<?> type) {
        // One-element array because the anonymous listener can only capture effectively final
        // locals; it stays null if the listener is never told.
        Object[] value = new Object[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue converts numbers to the asked class, so a stored 30000.0 read with
                // Long.class gives 30000L.
                value[0] = dataSnapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(path);
        reference.a(listener);
        // Idling between adding and removing lets the listener receive the current value. Removing
        // it afterwards keeps later writes from reaching it.
        idle();
        reference.c(listener);
        return value[0];
    }

    /**
     * Settings as the activity reads them, with numbers as doubles: a 30000 ms refresh time and a
     * $0.50 reward. Map.of rejects null, so tests that need no settings pass null to start
     * instead.
     */
    private static Map<String, Object> stored(boolean signedIntoMturk) {
        return Map.of("isSignedIntoMturk", signedIntoMturk, "isTurking", false,
                "hitPreferences", Map.of("hitRefreshTime", 30000.0, "minimumReward", 0.5,
                        "hitAcceptanceMode", "FAVOURITE_KEYWORDS", "returnAutomatically", true));
    }

    /**
     * Order matters: settings are written and the user is signed in before the activity is built,
     * so its first reads already find them. setup runs create, start and resume, and idle delivers
     * the queued auth callback and data. A null stored deletes the settings, and a null user
     * leaves the app signed out.
     */
    private MainActivity start(Map<String, Object> stored, FirebaseUser user) {
        this.settings.setValue(stored);
        FirebaseAuth.getInstance().signIn(user);
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return this.controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertSignInAsked(Activity activity) {
        // Takes the next recorded request, so each call consumes one. When nothing was asked, the
        // result is null and the next line fails with a NullPointerException.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        assertEquals(AuthUI.ACTION_SIGN_IN, request.intent.getAction());
    }

    @Test
    public void signedOutAsksForSignIn() {
        assertSignInAsked(start(null, null));
    }

    @Test
    public void signInResultsToast() {
        MainActivity activity = start(null, null);
        // Four results are checked in turn against the latest toast: OK, cancel with no data, then
        // cancel with error code 1 and cancel with error code 3.
        activity.onActivityResult(123, Activity.RESULT_OK, null);
        assertEquals("Signed in successfully", ShadowToast.getTextOfLatestToast());
        // With no Intent, IdpResponse.fromResultIntent gives null, and a plain cancel message is
        // expected.
        activity.onActivityResult(123, Activity.RESULT_CANCELED, null);
        assertEquals("Sign in cancelled", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(123, Activity.RESULT_CANCELED, new IdpResponse(new FirebaseUiException(1)).toIntent());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // A code other than 1, here 3, is expected to give the generic message.
        activity.onActivityResult(123, Activity.RESULT_CANCELED, new IdpResponse(new FirebaseUiException(3)).toIntent());
        assertEquals("Unknown error occured while signing in.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInShowsProfileAndWritesStoredToken() {
        MainActivity activity = start(stored(true), USER);
        assertEquals("Ada, ada@example.com", text(activity, R.id.display_name));
        ImageView photo = activity.findViewById(R.id.profile_photo);
        // The photo Uri names the launcher mipmap, which setImageURI turns into a bitmap; the test
        // expects it to be 48 pixels wide.
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, photo.getDrawable().getIntrinsicWidth());
        // "empty" is what getStoredToken gives before any token is saved. This checks that the
        // activity writes the stored token under user_details on sign-in.
        assertEquals("empty", read("users/u1/user_details/token", String.class));
    }

    @Test
    public void signOutButtonSignsOutAndAsksForSignInAgain() {
        MainActivity activity = start(stored(true), USER);
        activity.findViewById(R.id.sign_out).performClick();
        assertEquals("You have been signed out successfully.", ShadowToast.getTextOfLatestToast());
        // The toast appears at once on the click. Idling then runs the queued auth callbacks
        // before the current user and the new sign-in request are checked.
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertSignInAsked(activity);

        // A second user with its own settings then signs in. A later change to u1's reward must
        // not reach the screen, which keeps the $0.50 label.
        FirebaseDatabase.getInstance().getReference("users/u2/settings").setValue(stored(true));
        FirebaseAuth.getInstance().signIn(new FirebaseUser("u2", "Bob", "bob@example.com", null));
        idle();
        this.settings.child("hitPreferences/minimumReward").setValue(2.0);
        idle();
        assertEquals("Minimum reward: $0.50", text(activity, R.id.minimum_reward));
    }

    @Test
    public void settingsShown() {
        MainActivity activity = start(stored(true), USER);
        // With isSignedIntoMturk true, the warning is hidden and every control is enabled.
        assertEquals(View.GONE, activity.findViewById(R.id.account_warning_message).getVisibility());
        assertEquals("Start turking", text(activity, R.id.turking_status));
        assertEquals("HIT refresh time: 30 seconds", text(activity, R.id.hit_refresh_time));
        SeekBar refresh = activity.findViewById(R.id.hit_refresh_time_seekbar);
        // Refresh progress is seconds minus one, so 30000 ms is 30 s and progress 29, and the
        // maximum 3599 means 3600 s. Reward progress is cents minus one, so $0.50 is 49, and 999
        // means $10.00.
        assertEquals(3599, refresh.getMax());
        assertEquals(29, refresh.getProgress());
        assertEquals("Minimum reward: $0.50", text(activity, R.id.minimum_reward));
        SeekBar reward = activity.findViewById(R.id.minimum_reward_seekbar);
        assertEquals(999, reward.getMax());
        assertEquals(49, reward.getProgress());
        Spinner modes = activity.findViewById(R.id.acceptance_modes);
        // The selected option's key matches the stored hitAcceptanceMode string.
        assertEquals("FAVOURITE_KEYWORDS", ((AcceptanceModeOption) modes.getSelectedItem()).getKey());
        CheckBox returnAutomatically = activity.findViewById(R.id.return_automatically);
        assertTrue(returnAutomatically.isChecked());
        for (View control : new View[] {refresh, reward, modes, returnAutomatically, activity.findViewById(R.id.turking_status)}) {
            assertTrue(control.isEnabled());
        }
        // Loading has finished: the progress bar is gone and the content is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_container).getVisibility());
    }

    @Test
    public void notSignedIntoMturkDisablesControlsAndMissingSettingsAskToContactDeveloper() {
        MainActivity activity = start(stored(false), USER);
        for (int id : new int[] {R.id.turking_status, R.id.hit_refresh_time_seekbar, R.id.minimum_reward_seekbar,
                R.id.acceptance_modes, R.id.return_automatically}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_warning_message).getVisibility());
        // The message comes from a string resource, so the test compares the text with that
        // resource rather than a literal.
        assertEquals(activity.getString(R.string.sign_into_mturk_message), text(activity, R.id.account_warning_message));

        // Deleting the whole settings node while the activity listens switches the warning to the
        // contact-developer message and keeps the content shown.
        this.settings.setValue(null);
        idle();
        assertEquals(activity.getString(R.string.contact_developer_message), text(activity, R.id.account_warning_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_container).getVisibility());
    }

    @Test
    public void turkingButtonIsEnabledBySigningIntoMturkAndFlipsTurking() {
        MainActivity activity = start(stored(false), USER);
        // Setting the flag while the activity runs must enable the button without a restart.
        this.settings.child("isSignedIntoMturk").setValue(true);
        idle();
        View button = activity.findViewById(R.id.turking_status);
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
        // The click flips isTurking from the stored false to true. The expected label keeps the
        // double space of the app's string.
        assertEquals(true, read("users/u1/settings/isTurking", Boolean.class));
        assertEquals(activity.getString(R.string.turking_status_change_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Stop  turking", text(activity, R.id.turking_status));
    }

    @Test
    public void refreshTimeLabelFollowsDragAndLettingGoWritesMilliseconds() {
        MainActivity activity = start(stored(true), USER);
        SeekBar seekBar = activity.findViewById(R.id.hit_refresh_time_seekbar);
        // Dragging changes only the label: progress 59 shows 60 seconds while the stored value
        // stays 30000.
        seekBar.setProgress(59);
        assertEquals("HIT refresh time: 60 seconds", text(activity, R.id.hit_refresh_time));
        assertEquals(30000L, read("users/u1/settings/hitPreferences/hitRefreshTime", Long.class));
        // Releasing the thumb writes milliseconds, 60 × 1000 = 60000, read back as a Long whatever
        // number type was written.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("Hit refresh time successfully set.", ShadowToast.getTextOfLatestToast());
        assertEquals(60000L, read("users/u1/settings/hitPreferences/hitRefreshTime", Long.class));
    }

    @Test
    public void minimumRewardLabelFollowsDragAndLettingGoWritesReward() {
        MainActivity activity = start(stored(true), USER);
        SeekBar seekBar = activity.findViewById(R.id.minimum_reward_seekbar);
        // Progress 99 is 100 cents, shown as $1.00. The stored 0.5 is untouched until release, so
        // an exact comparison works.
        seekBar.setProgress(99);
        assertEquals("Minimum reward: $1.00", text(activity, R.id.minimum_reward));
        assertEquals(0.5, (Double) read("users/u1/settings/hitPreferences/minimumReward", Double.class), 0);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("Minimum reward successfully set.", ShadowToast.getTextOfLatestToast());
        // The tolerance lets the written reward differ from 1.0 by floating-point rounding.
        assertEquals(1.0, (Double) read("users/u1/settings/hitPreferences/minimumReward", Double.class), 1e-9);
    }

    @Test
    public void pickingAnotherAcceptanceModeWritesItsKey() {
        MainActivity activity = start(stored(true), USER);
        // Building the activity fills the spinner without a toast. So the latest toast starts
        // null, and the toast checked below comes from the new pick.
        assertNull(ShadowToast.getTextOfLatestToast());
        ((Spinner) activity.findViewById(R.id.acceptance_modes)).setSelection(4);
        // Position 4 is expected to hold the option whose key is ALL; idling lets the write and
        // its toast finish.
        idle();
        assertEquals("ALL", read("users/u1/settings/hitPreferences/hitAcceptanceMode", String.class));
        assertEquals("HIT acceptance mode successfully set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tickingReturnAutomaticallyWritesIt() {
        MainActivity activity = start(stored(true), USER);
        // Clicking toggles the stored true to false.
        activity.findViewById(R.id.return_automatically).performClick();
        idle();
        assertEquals(false, read("users/u1/settings/hitPreferences/returnAutomatically", Boolean.class));
        assertEquals("Return automatically value successfully updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenersFollowTheLifecycle() {
        // Reset first, so the check below cannot pass on a value left by an earlier test; the
        // activity is expected to set the offset to 0.0 once started.
        MainActivity.serverTimeOffset = null;
        MainActivity activity = start(stored(true), USER);
        assertEquals(0.0, MainActivity.serverTimeOffset, 0);
        this.settings.child("hitPreferences/minimumReward").setValue(2.0);
        idle();
        assertEquals("Minimum reward: $2.00", text(activity, R.id.minimum_reward));

        // While the activity is stopped, a database change and a sign-out reach nothing: the label
        // keeps $2.00 and no sign-in is requested.
        this.controller.pause().stop();
        this.settings.child("hitPreferences/minimumReward").setValue(3.0);
        FirebaseAuth.getInstance().signOut();
        idle();
        assertEquals("Minimum reward: $2.00", text(activity, R.id.minimum_reward));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // On restart and resume, the activity shows the changed reward. Since the user signed out
        // in the meantime, it also asks for sign-in.
        this.controller.restart().resume();
        idle();
        assertEquals("Minimum reward: $3.00", text(activity, R.id.minimum_reward));
        assertSignInAsked(activity);
    }
}
