/*
 * Robolectric shadow standing in for the system's per-user notification calls that Robolectric
 * 4.18.1 leaves out: notifyAsUser and cancelAsUser post and cancel as notify and cancel do.
 */
package standin;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class ShadowUserNotifications extends ShadowNotificationManager {

    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        notify(tag, id, notification);
    }

    @Implementation
    protected void cancelAsUser(String tag, int id, UserHandle user) {
        cancel(tag, id);
    }
}
