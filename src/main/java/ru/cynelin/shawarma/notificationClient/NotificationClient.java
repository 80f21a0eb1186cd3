/*
 * Posts status notifications through one builder, one channel and one large icon that live in
 * static fields for the whole process. init sets up the manager and, on API 26 and later, a
 * high-importance channel; later calls do no further work. notify calls init first, then reuses
 * the shared builder. areNotificationsEnabled and setUp read the channel id from the static
 * channel, so on API 26 and later init must have run before them. A shared counter gives each
 * notification a new id.
 */
package ru.cynelin.shawarma.notificationClient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import ru.cynelin.shawarma.R;

public class NotificationClient {

    private final static String GROUP_START = "ru.cynelin.shawarma";
    private final static String TAG = "[NotificationClient]";
    /**
     * Advanced after each post, so a new notification does not replace an earlier one: the first
     * notify uses id 1, the next uses 2.
     */
    private static int notifyId = 1;
    private static NotificationManager m_notificationManager;
    private static NotificationChannel m_notificationChannel;
    private static Notification.Builder m_builder;
    private static Bitmap m_icon;

    public static boolean areNotificationsEnabled(Context context) {
        Log.i(TAG, "areNotificationsEnabled");
        boolean status = false;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.areNotificationsEnabled()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Log.i(TAG, "Checking channel importance...");
                // Reads the channel again from the manager because the user can lower its
                // importance in settings; any importance below high counts as disabled.
                NotificationChannel channel = notificationManager.getNotificationChannel(m_notificationChannel.getId());
                status = channel.getImportance() == NotificationManager.IMPORTANCE_HIGH;
            } else {
                status = true;
            }
        }
        Log.i(TAG, status ? "ENABLED" : "DISABLED");
        return status;
    }

    public static void setUp(Context context) {
        Log.i(TAG, "setUp");
        // The new-task flag lets a non-Activity context start the settings screen, which opens on
        // this app's own channel.
        context.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, m_notificationChannel.getId()));
    }

    public static void init(Context context) {
        try {
            Log.i(TAG, "init");
            // All setup runs only while the manager is unset; once it is assigned, later calls
            // skip the builder and icon checks as well.
            if (m_notificationManager == null) {
                Log.i(TAG, "init m_notificationManager");
                m_notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (m_builder == null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (m_notificationChannel == null) {
                            // The channel id is GROUP_START, and the same id is used by
                            // areNotificationsEnabled and setUp.
                            m_notificationChannel = new NotificationChannel(GROUP_START, "Уведомления Старт", NotificationManager.IMPORTANCE_HIGH);
                            m_notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                            m_notificationManager.createNotificationChannel(m_notificationChannel);
                        }

                        m_builder = new Notification.Builder(context, m_notificationChannel.getId());
                    } else {
                        m_builder = new Notification.Builder(context);
                    }
                }

                if (m_icon == null) {
                    m_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fiscal);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void notify(Context context, String title, String description, boolean isOk) {
        try {
            Log.i(TAG, "notify title: " + title + " message: " + description);
            init(context);
            // The shared builder is changed field by field on every call, so a setting made by an
            // earlier call, such as colorizing, stays on it unless it is set again here.
            m_builder
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(m_icon)
                .setContentTitle(title)
                .setContentText(description)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX);

            // Colorizing needs API 26 (O). isOk picks green, otherwise red.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                m_builder
                    .setColorized(true)
                    .setColor(isOk ? Color.GREEN : Color.RED);
            }

            // Posts with the current id, then advances the counter.
            m_notificationManager.notify(notifyId++, m_builder.build());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
