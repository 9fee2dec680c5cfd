/*
 * Turns push data messages addressed to the signed-in user into a notification, and keeps the
 * device's messaging token both in local preferences and in the database. onMessageReceived acts
 * only when the message's "to" value equals the current user's uid. In that case it makes sure the
 * high-importance channel exists on Android O and later, then posts a notification built from the
 * "title" and "body" values that opens MainActivity when tapped. onNewToken saves each new token
 * under the user's user_details when someone is signed in, and always saves it to preferences;
 * getStoredToken reads it from there so MainActivity can upload it after sign-in.
 */
package com.dratavan.dratavan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Log.d("hello", "buddy");

        Map<String, String> data = remoteMessage.getData();

        String destination = data.get("to");

        // A message without a "to" value, one for another uid, or one that arrives while nobody is
        // signed in is dropped without any notification.
        if(user != null && destination != null && destination.equals(user.getUid())){

            NotificationManager notificationManager =
                    (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

            // Because the id is fixed, each new notification replaces the one still showing.
            int NOTIFICATION_ID = 1;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_HIGH;
                // This channel id must match the one passed to the builder below.
                NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_01", "New HIT Notifications", importance);
                notificationChannel.setDescription("Channel for sending new hits info");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "my_channel_id_01");

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Builds a back stack that ends in MainActivity, so tapping opens it;
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0.
            TaskStackBuilder stackBuilder = TaskStackBuilder.a(this);
            stackBuilder.a(notificationIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationManager.notify(NOTIFICATION_ID, builder.a(data.get("title"))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // set sound
                    .setStyle(new NotificationCompat.c().a(data.get("body")))
                    .a(resultPendingIntent)
                    .a(R.mipmap.ic_launcher) // Set the icon
                    .a(true)
                    .c(0xff2196f3)
                    .b(data.get("body"))
                    .b());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // When nobody is signed in, only the preference copy is saved, and MainActivity uploads it
        // after the next sign-in.
        if (user != null) {
            FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("user_details").child("token").setValue(token);
        }

        // The file name "_" and the key "fb" must stay the same as in getStoredToken.
        SharedPreferences prefs = getSharedPreferences("_", MODE_PRIVATE);
        prefs.edit().putString("fb", token).apply();
    }

    /**
     * Returns "empty" when onNewToken has not saved a token yet.
     */
    public static String getStoredToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("_", MODE_PRIVATE);
        return prefs.getString("fb", "empty");
    }
}
