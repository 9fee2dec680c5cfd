/*
 * Seeds settings for user demo and starts whatever activity the manifest names as launcher. It
 * answers that activity's sign-in request by signing demo in, then walks the view tree and prints
 * each app view's resource name, content and state.
 */
package com.dratavan.dratavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The start, not a test (its name is outside surefire's patterns): `mvn -q test -Dtest=Start`
 * launches MainActivity as the launcher would, plays the sign-in screen for one user whose
 * settings the backend has written, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Written before launch so the activity finds them as soon as demo signs in; numbers are
        // doubles, as in the tests.
        FirebaseDatabase.getInstance().getReference("users/demo/settings").setValue(Map.of(
                "isSignedIntoMturk", true,
                "isTurking", false,
                "hitPreferences", Map.of(
                        "hitRefreshTime", 30000.0,
                        "minimumReward", 0.5,
                        "hitAcceptanceMode", "FAVOURITE_KEYWORDS",
                        "returnAutomatically", true)));

        // The class comes from the launch intent, so the run starts at whichever activity the
        // manifest marks as launcher, not a fixed one.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dratavan.dratavan");
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Fails with a NullPointerException if the activity asked for no sign-in.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("asks for sign-in: " + signIn.getAction());
        // The user is signed in before the result is delivered, so the activity already has a
        // current user when it handles RESULT_OK. Idling then runs the queued auth callback and
        // data.
        FirebaseAuth.getInstance().signIn(new FirebaseUser("demo", "Ada Lovelace", "ada@example.com",
                Uri.parse("https://example.com/ada.png")));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        // Prints only views whose id comes from the app's own resources. Those ids carry 0x7f in
        // the top byte, which the unsigned shift isolates; views without an id have -1 and are
        // skipped.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            // TextView is tested first, so buttons and check boxes, which extend it, print their
            // text too.
            String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                    : view instanceof Spinner ? " \"" + ((Spinner) view).getSelectedItem() + "\""
                    : view instanceof SeekBar ? " at " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax() : "";
            if (view instanceof CompoundButton) {
                shown += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
            }
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + shown
                    + (view.isEnabled() ? "" : " (disabled)") + (view.isShown() ? "" : " (hidden)"));
        }
        // Children are visited in order, depth first, so the output follows the layout down from
        // the decor view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
