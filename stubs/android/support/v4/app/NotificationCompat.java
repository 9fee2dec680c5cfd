// Stand-in for the support library's NotificationCompat: hands on to the framework's
// Notification.Builder and Notification.BigTextStyle, which build the real notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            this.builder = new Notification.Builder(context, channelId);
        }

        /** Content title. */
        public Builder a(CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        /** Content intent, sent when the notification is tapped. */
        public Builder a(PendingIntent intent) {
            this.builder.setContentIntent(intent);
            return this;
        }

        /** Small icon. */
        public Builder a(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        /** Auto-cancel. */
        public Builder a(boolean autoCancel) {
            this.builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Content text. */
        public Builder b(CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        /** Accent colour. */
        public Builder c(int color) {
            this.builder.setColor(color);
            return this;
        }

        public Builder setSound(Uri sound) {
            this.builder.setSound(sound);
            return this;
        }

        public Builder setStyle(c style) {
            this.builder.setStyle(style.style);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return this.builder.build();
        }
    }

    /** Big-text style. */
    public static class c {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Big text. */
        public c a(CharSequence text) {
            this.style.bigText(text);
            return this;
        }
    }
}
