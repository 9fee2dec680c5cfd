/*
 * Shows a signed-in user's HIT settings and writes the user's changes back to the Firebase
 * Realtime Database under users/<uid>/settings. When no user is signed in, the callback in
 * authStateListener clears userId and starts the FirebaseUI sign-in screen with request code 123,
 * and onActivityResult reports the outcome as a toast. When a user is signed in, the same callback
 * binds the views, fills the mode spinner, uploads the stored messaging token and attaches one
 * settings listener. Each snapshot that listener gets refreshes the controls and rewires their
 * change handlers. The lifecycle methods share settingsListeners and authStateListener, while
 * serverTimeOffset is kept current from onCreate to onDestroy.
 */
package com.dratavan.dratavan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to the signed-in user's uid in the signed-in branch of authStateListener and reset to
     * null in the signed-out branch; being static, it is shared by every instance and outlives
     * this one.
     */
    public static String userId;

    /**
     * Starts at 0 and is replaced by each value the .info/serverTimeOffset listener from onCreate
     * reads; it becomes null if a snapshot carries no value.
     */
    public static Double serverTimeOffset = 0d;

    private FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Reassigned from the auth instance at the start of every authStateListener call, and null
     * while nobody is signed in.
     */
    private FirebaseUser user;

    private TextView hitRefreshTimeText;
    private TextView minimumRewardText;
    private TextView accountWarningText;

    private SeekBar hitRefreshTimeSeekBar;
    private SeekBar minimumRewardSeekBar;
    private Spinner acceptanceModesSpinner;
    private CheckBox returnAutomaticallyCheckBox;

    private Button turkingStatusButton;

    /**
     * Copies of the latest settings snapshot, overwritten on every run of the settings listener.
     * The spinner and turking-button handlers read hitAcceptanceMode and turking when they fire,
     * so they act on the most recent snapshot rather than on the one current when they were set.
     */
    private Double minimumReward;
    private String hitAcceptanceMode;
    private Long hitRefreshTime;
    private Boolean turking;
    private Boolean returnAutomatically;

    /**
     * Replaced by a fresh list in populateAcceptanceModes, and also backs the spinner's adapter.
     */
    ArrayList<AcceptanceModeOption> acceptanceModes = new ArrayList<>();

    /**
     * Points at users/<uid>/settings and is set only in the signed-in branch; the spinner handler
     * writes through it, so a selection is only saved after a user has signed in.
     */
    DatabaseReference settingsReference;

    /**
     * Pairs each settings reference with its listener so onResume, onStop and the next signed-in
     * call can reach them; clear followed by a single put means it holds exactly one entry after
     * each signed-in call.
     */
    private HashMap<DatabaseReference, ValueEventListener> settingsListeners = new HashMap<>();

    /**
     * Kept so onDestroy can pass back the very object created in onCreate.
     */
    private ValueEventListener serverTimeOffsetListener;

    /**
     * Scans the adapter items in order and returns the first whose equals accepts mode. An
     * AcceptanceModeOption matches a String against its key, so "ALL" gives 4, and a key that
     * matches no option falls back to 0, the first option.
     */
    private int findModeIndex(Spinner spinner, String mode) {
        for(int i = 0; i < spinner.getCount(); i++){
            if(spinner.getItemAtPosition(i).equals(mode)){
                return i;
            }
        }

        return 0;
    }

    /**
     * Runs on every signed-in call and gives the spinner a new list, a new adapter and a new
     * selection handler. The five keys are the values stored under
     * hitPreferences/hitAcceptanceMode, and each option's toString supplies the label the adapter
     * shows.
     */
    private void populateAcceptanceModes() {
        this.acceptanceModes = new ArrayList<>();

        this.acceptanceModes.add(new AcceptanceModeOption("MACHINE_LEARNING", "Accept HITs based on your past liked HITs"));
        this.acceptanceModes.add(new AcceptanceModeOption("FAVOURITE_REQUESTERS", "Accept HITs only from favourite requesters"));
        this.acceptanceModes.add(new AcceptanceModeOption("FAVOURITE_KEYWORDS", "Accept HITs only which contain favourite keyword"));
        this.acceptanceModes.add(new AcceptanceModeOption("BLOCKED_KEYWORDS", "Accept HITs only which do not contain blocked keyword"));
        this.acceptanceModes.add(new AcceptanceModeOption("ALL", "Accept all HITs(except from blocked requesters). Warning: use it at your own risk"));

        ArrayAdapter<AcceptanceModeOption> arrayAdapter = new ArrayAdapter<AcceptanceModeOption>(getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item, acceptanceModes);
        this.acceptanceModesSpinner.setAdapter(arrayAdapter);

        this.acceptanceModesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AcceptanceModeOption acceptanceModeOption = (AcceptanceModeOption) adapterView.getSelectedItem();

                // Writes only when a stored mode has been loaded and the pick differs from it.
                // Before the first snapshot hitAcceptanceMode is null, and when the settings
                // listener preselects the stored mode the keys are equal, so neither case writes
                // anything back.
                if(hitAcceptanceMode != null && !acceptanceModeOption.getKey().equals(hitAcceptanceMode)) {
                    MainActivity.this.settingsReference.child("hitPreferences").child("hitAcceptanceMode")
                            .setValue(acceptanceModeOption.getKey())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The toast waits for the write to succeed, and a failed write
                                    // shows nothing.
                                    MainActivity.this.showToast("HIT acceptance mode successfully set.");
                                }
                            });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Every success message and sign-in outcome in this activity goes through here as a short
     * toast.
     */
    public void showToast(String message) {
        Context context = getApplicationContext();

        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * The signed-in branch does all of the view binding, so no control is wired until it has run
     * at least once for a user.
     */
    private FirebaseAuth.a authStateListener = new FirebaseAuth.a() {
        @Override
        public void a(FirebaseAuth firebaseAuth) {
            MainActivity.this.user = firebaseAuth.getCurrentUser();

            if (MainActivity.this.user != null) {
                MainActivity.userId = MainActivity.this.user.getUid();

                Button signOutButton = findViewById(R.id.sign_out);

                // A new click handler is set on every signed-in call and replaces the previous
                // one.
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAuth.getInstance().signOut();
                        MainActivity.this.showToast("You have been signed out successfully.");
                    }
                });

                // Uploads the token that the messaging service saved to preferences; if none has
                // been saved yet, getStoredToken's default "empty" is written instead.
                FirebaseDatabase.getInstance().getReference("users").child(MainActivity.userId).child("user_details")
                        .child("token").setValue(MyFirebaseMessagingService.getStoredToken(MainActivity.this.getApplicationContext()));

                // The photo and the name are set only when the account has them; otherwise those
                // views keep whatever they showed before.
                if (MainActivity.this.user.getPhotoUrl() != null) {
                    ImageView profilePhotoImageView = findViewById(R.id.profile_photo);

                    Glide
                            .with(getApplicationContext())
                            .load(MainActivity.this.user.getPhotoUrl())
                            .apply(RequestOptions.a())
                            .into(profilePhotoImageView);
                }

                if (MainActivity.this.user.getDisplayName() != null) {
                    TextView displayNameTextView = findViewById(R.id.display_name);
                    displayNameTextView.setText(MainActivity.this.user.getDisplayName() + ", " + MainActivity.this.user.i());
                }

                // The views are looked up on every signed-in call. The settings listener below
                // reads these fields, so they must be bound before that listener is attached.
                hitRefreshTimeText = findViewById(R.id.hit_refresh_time);

                hitRefreshTimeSeekBar = findViewById(R.id.hit_refresh_time_seekbar);

                turkingStatusButton = findViewById(R.id.turking_status);

                minimumRewardText = findViewById(R.id.minimum_reward);

                minimumRewardSeekBar = findViewById(R.id.minimum_reward_seekbar);

                accountWarningText = findViewById(R.id.account_warning_message);

                acceptanceModesSpinner = findViewById(R.id.acceptance_modes);

                returnAutomaticallyCheckBox = findViewById(R.id.return_automatically);

                // Must follow the spinner lookup above, because it sets the adapter on
                // acceptanceModesSpinner.
                populateAcceptanceModes();

                settingsReference = FirebaseDatabase
                        .getInstance()
                        .getReference()
                        .child("users")
                        .child(MainActivity.this.user.getUid())
                        .child("settings");

                // Each run overwrites the cached setting fields and sets fresh handlers on the
                // controls, replacing those set by the previous run.
                ValueEventListener settingsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        if (dataSnapshot.a()) {
                            Boolean isSignedIntoMturk = dataSnapshot.child("isSignedIntoMturk").getValue(Boolean.class);

                            turking = dataSnapshot.child("isTurking").getValue(Boolean.class);

                            // A missing or false isSignedIntoMturk disables every control and
                            // shows the sign-in warning; only true enables them.
                            if (isSignedIntoMturk != null && isSignedIntoMturk == true) {
                                turkingStatusButton.setEnabled(true);
                                hitRefreshTimeSeekBar.setEnabled(true);
                                minimumRewardSeekBar.setEnabled(true);
                                acceptanceModesSpinner.setEnabled(true);
                                returnAutomaticallyCheckBox.setEnabled(true);

                                accountWarningText.setVisibility(View.GONE);

                                // The label says "Stop " while turking is true and "Start"
                                // otherwise.
                                turkingStatusButton.setText(
                                        getString(
                                                R.string.turking_status,
                                                turking ? "Stop " : "Start"
                                        )
                                );
                                // A click writes the negation of the turking field as it stands at
                                // that moment, so true writes false. The label does not change on
                                // the click; it changes only when a later snapshot carries the new
                                // value.
                                turkingStatusButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dataSnapshot.child("isTurking").getRef().setValue(!turking)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        showToast(
                                                                getString(R.string.turking_status_change_message)
                                                        );
                                                    }
                                                });
                                    }
                                });
                            } else {
                                turkingStatusButton.setEnabled(false);

                                accountWarningText.setVisibility(View.VISIBLE);
                                accountWarningText.setText(getString(R.string.sign_into_mturk_message));

                                hitRefreshTimeSeekBar.setEnabled(false);
                                minimumRewardSeekBar.setEnabled(false);
                                acceptanceModesSpinner.setEnabled(false);
                                returnAutomaticallyCheckBox.setEnabled(false);
                            }

                            // Each preference below is applied only when its child holds a value,
                            // so a missing child leaves its control as the previous run left it.
                            DataSnapshot hitPreferencesSnapshot = dataSnapshot.child("hitPreferences");

                            DatabaseReference hitRefreshTimeSettingsRef = hitPreferencesSnapshot.child("hitRefreshTime").getRef();

                            // Stored in milliseconds and shown in whole seconds, so 30000 is shown
                            // as 30.
                            hitRefreshTime = hitPreferencesSnapshot.child("hitRefreshTime").getValue(Long.class);

                            if (hitRefreshTime != null) {
                                hitRefreshTimeText.setText(
                                        getResources().getString(
                                                R.string.hit_refresh_time,
                                                hitRefreshTime / 1000
                                        )
                                );

                                // With a maximum of 3599 the bar covers 1 to 3600 seconds; 30000
                                // ms gives progress 29.
                                hitRefreshTimeSeekBar.setMax(3599);
                                // the seekbar position is one less than the time in seconds
                                hitRefreshTimeSeekBar.setProgress((hitRefreshTime.intValue() / 1000) - 1);
                                // On later runs, the setProgress call above fires the previous
                                // run's handler, which only updates the text.
                                hitRefreshTimeSeekBar.setOnSeekBarChangeListener(
                                        new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public void onProgressChanged(
                                                    SeekBar seekBar,
                                                    int progress,
                                                    boolean fromUser
                                            ) {
                                                hitRefreshTimeText.setText(
                                                        getResources().getString(
                                                                R.string.hit_refresh_time,
                                                                1 + progress
                                                        )
                                                );
                                            }

                                            @Override
                                            public void onStartTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public void onStopTrackingTouch(SeekBar seekBar) {
                                                // Saves only when the drag ends and converts back to
                                                // milliseconds as a double, so progress 29 saves
                                                // 30000.0. The toast below is shown at once, without
                                                // waiting for the write.
                                                hitRefreshTimeSettingsRef
                                                        .setValue((double) (1 + seekBar.getProgress()) * 1000);

                                                showToast("Hit refresh time successfully set.");
                                            }
                                        }
                                );
                            }

                            DatabaseReference minimumRewardSettingsReference = hitPreferencesSnapshot
                                    .child("minimumReward").getRef();

                            minimumReward = hitPreferencesSnapshot.child("minimumReward").getValue(Double.class);

                            if (minimumReward != null) {
                                minimumRewardText.setText(
                                        getResources().getString(
                                                R.string.minimum_reward,
                                                minimumReward
                                        )
                                );

                                // A maximum of 999 covers rewards from 0.01 to 10.00 in one-cent
                                // steps.
                                minimumRewardSeekBar.setMax(999);
                                // For an amount of n cents, n - 0.01 truncates to n - 1, which
                                // matches the one cent the handler adds back. For example, 0.05
                                // gives progress 4, which is shown as 0.01 + 4 * 0.01 = 0.05.
                                minimumRewardSeekBar.setProgress(
                                        (int) (minimumReward / 0.01 - 0.01)
                                );

                                minimumRewardSeekBar.setOnSeekBarChangeListener(
                                        new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public void onProgressChanged(
                                                    SeekBar seekBar,
                                                    int progress,
                                                    boolean fromUser
                                            ) {
                                                minimumRewardText.setText(
                                                        getResources().getString(
                                                                R.string.minimum_reward,
                                                                0.01 + progress * 0.01
                                                        )
                                                );
                                            }

                                            @Override
                                            public void onStartTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public void onStopTrackingTouch(SeekBar seekBar) {
                                                // Saves 0.01 + progress * 0.01, so progress 99 saves
                                                // about 1.00. As with the refresh time, the toast
                                                // does not wait for the write.
                                                minimumRewardSettingsReference
                                                        .setValue(0.01 + seekBar.getProgress() * 0.01);

                                                showToast("Minimum reward successfully set.");
                                            }
                                        }
                                );
                            }

                            hitAcceptanceMode = hitPreferencesSnapshot
                                    .child("hitAcceptanceMode")
                                    .getValue(String.class);

                            // Since findModeIndex returns 0 for an unknown key, such a stored
                            // value preselects the first option.
                            if (hitAcceptanceMode != null) {
                                int preSelectionIndex = findModeIndex(acceptanceModesSpinner, hitAcceptanceMode);

                                acceptanceModesSpinner.setSelection(preSelectionIndex);
                            }

                            final DatabaseReference returnAutomaticallyRef = hitPreferencesSnapshot
                                    .child("returnAutomatically").getRef();

                            returnAutomatically = hitPreferencesSnapshot
                                    .child("returnAutomatically").getValue(Boolean.class);

                            if (returnAutomatically != null) {
                                returnAutomaticallyCheckBox.setChecked(returnAutomatically);

                                // Each toggle writes the new checked state to returnAutomatically,
                                // and the toast is shown only once that write succeeds.
                                returnAutomaticallyCheckBox
                                        .setOnCheckedChangeListener(
                                                new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(
                                                            CompoundButton compoundButton,
                                                            boolean isChecked
                                                    ) {
                                                        returnAutomaticallyRef
                                                                .setValue(isChecked)
                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void aVoid) {
                                                                        showToast("Return automatically value successfully updated.");
                                                                    }
                                                                });
                                                    }
                                                }
                                        );
                            }
                        } else {
                            // This branch changes only the warning text and leaves the controls
                            // and the cached fields as they were.
                            accountWarningText
                                    .setText(getString(R.string.contact_developer_message));
                        }

                        // Runs in both branches, so the content replaces the progress bar after
                        // the first snapshot whatever that snapshot holds.
                        findViewById(R.id.content_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };

                // Detaches the listeners of an earlier signed-in callback, so only this user's
                // settings listener stays attached.
                for (HashMap.Entry<DatabaseReference, ValueEventListener> earlierListener : settingsListeners.entrySet()) {
                    earlierListener.getKey().c(earlierListener.getValue());
                }
                settingsListeners.clear();

                // settingsReference is also the key stored below, so onResume and onStop act on
                // this same reference and listener pair.
                settingsReference.a(settingsListener);

                // save the reference along with its listener
                settingsListeners.put(settingsReference, settingsListener);
            } else {
                // The signed-out branch clears userId and starts the FirebaseUI sign-in screen,
                // and 123 is the request code that onActivityResult checks for.
                MainActivity.userId = null;

                MainActivity.this.startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setIsSmartLockEnabled(false, true)
                                .setAvailableProviders(Arrays.asList(
                                        new AuthUI.IdpConfig.c().b()
                                ))
                                .build(),
                        123);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the sign-in request. RESULT_OK means a user signed in, a null response is
        // reported as cancelled, and any other failure is reported by the error code its response
        // carries.
        if (requestCode == 123) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                this.showToast("Signed in successfully");
            } else if (response == null) {
                this.showToast("Sign in cancelled");
            } else if (response.i().a() == 1) {
                this.showToast("No internet connection");
            } else {
                this.showToast("Unknown error occured while signing in.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the static offset current while this activity lives; onDestroy removes the listener.
        FirebaseDatabase
                .getInstance()
                .getReference(".info/serverTimeOffset")
                .b(serverTimeOffsetListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MainActivity.serverTimeOffset = dataSnapshot.getValue(Double.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passes back the same listener object that onResume handed to the auth instance, so each
        // foreground period pairs the two calls.
        this.auth.b(this.authStateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.auth.a(this.authStateListener);

        // attach all settings listeners again, once each: a pause without a stop left them attached
        for (HashMap.Entry<DatabaseReference, ValueEventListener> settingsListener : this.settingsListeners.entrySet()) {
            settingsListener.getKey().c(settingsListener.getValue());
            settingsListener.getKey().a(settingsListener.getValue());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // detach all settings listeners
        for (HashMap.Entry<DatabaseReference, ValueEventListener> settingsListener : this.settingsListeners.entrySet()) {
            settingsListener.getKey().c(settingsListener.getValue());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same path as onCreate and the listener saved there, so the pairing depends on
        // serverTimeOffsetListener not being reassigned.
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").c(this.serverTimeOffsetListener);
    }
}
