// Stand-in for the support library's TaskStackBuilder: hands on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(Context context) {
        this.stack = android.app.TaskStackBuilder.create(context);
    }

    /** Creates a builder. */
    public static TaskStackBuilder a(Context context) {
        return new TaskStackBuilder(context);
    }

    /** Adds the intent with its parent stack. */
    public TaskStackBuilder a(Intent intent) {
        this.stack.addNextIntentWithParentStack(intent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return this.stack.getPendingIntent(requestCode, flags);
    }
}
