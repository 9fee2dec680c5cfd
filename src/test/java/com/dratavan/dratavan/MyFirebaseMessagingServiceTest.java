/*
 * Checks MyFirebaseMessagingService. A push posts a notification only when its to field is the
 * signed-in user's uid. A new token is always kept on the device, but written to the user's
 * user_details/token only while someone is signed in. The test reuses USER and read from
 * MainActivityTest, and clean signs that user in and empties users before each test.
 */
package com.dratavan.dratavan;

import static com.dratavan.dratavan.MainActivityTest.USER;
import static com.dratavan.dratavan.MainActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * JUnit builds a fresh test instance for each test, so each test gets a newly created service.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    private final NotificationManager notifications =
            (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void clean() {
        FirebaseAuth.getInstance().signIn(USER);
        FirebaseDatabase.getInstance().getReference("users").setValue(null);
        MainActivityTest.idle();
    }

    /**
     * Sends a data message carrying recipient, title and body.
     */
    private void push(String to) {
        this.service.onMessageReceived(new RemoteMessage(Map.of("to", to, "title", "New HIT", "body", "A survey")));
    }

    @Test
    public void pushForSignedInUserPostsNotification() {
        push("u1");
        // The notification is expected under id 1, on channel my_channel_id_01, with high
        // importance.
        Notification notification = shadowOf(this.notifications).getNotification(1);
        assertEquals("my_channel_id_01", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                this.notifications.getNotificationChannel("my_channel_id_01").getImportance());
        assertEquals("New HIT", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A survey", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("A survey", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(0xff2196f3, notification.color);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushForAnotherUserOrSignedOutPostsNothing() {
        // u2 is not the signed-in u1, and after sign-out no one is signed in, so neither push may
        // post.
        push("u2");
        FirebaseAuth.getInstance().signOut();
        push("u1");
        assertEquals(0, shadowOf(this.notifications).size());
    }

    @Test
    public void newTokenIsWrittenWhileSignedInAndAlwaysKept() {
        // "empty" is the value before any token is saved.
        assertEquals("empty", MyFirebaseMessagingService.getStoredToken(this.service));
        this.service.onNewToken("t1");
        assertEquals("t1", read("users/u1/user_details/token", String.class));

        FirebaseAuth.getInstance().signOut();
        // While signed out, the new token is saved locally but the database keeps t1.
        this.service.onNewToken("t2");
        assertEquals("t1", read("users/u1/user_details/token", String.class));
        assertEquals("t2", MyFirebaseMessagingService.getStoredToken(this.service));
    }
}
