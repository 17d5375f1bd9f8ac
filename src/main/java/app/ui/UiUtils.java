/*
 * Static helpers for the update notification channel and its builder, which share the "updates"
 * channel id, and for autosizing label text.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

// Вспомогательные создатели объектов для UI-кода.
public abstract class UiUtils {
    public static void init() {}

    public static NotificationChannel createUpdatesChannel() {
        return new NotificationChannel("updates", "Обновления", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        return new Notification.Builder(context, "updates");
    }

    public static void setUniformAutoSize(TextView label) {
        // Autosizes between 9 and 12 in steps of 1; unit 2 is TypedValue.COMPLEX_UNIT_SP. This
        // needs API 26, so callers check the SDK first.
        label.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
    }
}
