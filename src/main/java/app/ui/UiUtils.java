/*
 * Static helpers for the update notification channel and its builder, which share the "updates"
 * channel id, and for autosizing label text.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

// Вспомогательные создатели объектов для UI-кода.
public abstract class UiUtils {
    public static NotificationChannel createUpdatesChannel() {
        return new NotificationChannel("updates", "Обновления", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        return new Notification.Builder(context, "updates");
    }

    public static void setUniformAutoSize(TextView label) {
        // Autosizes between 9 and 12 sp in steps of 1. This needs API 26, so callers check the SDK
        // first.
        label.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
