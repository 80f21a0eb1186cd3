/*
 * Tests NotificationClient's static helpers against Robolectric's notification manager. init must
 * create a single high-importance channel even when called twice, and notify must post
 * notifications whose title, text, colour and icons can be read back. areNotificationsEnabled must
 * turn false when notifications are switched off or the channel is lowered, and setUp is checked
 * through the settings intent it starts. The constructor nulls the class's cached static fields by
 * reflection, so each test starts from the state of a fresh process.
 */
package ru.cynelin.shawarma.notificationClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Comparator;

import ru.cynelin.shawarma.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationClientTest {

    /**
     * Channel id the tests expect NotificationClient to register and to pass to the channel
     * settings screen.
     */
    private static final String CHANNEL = "ru.cynelin.shawarma";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager shadow = shadowOf(manager);

    /**
     * JUnit builds a new instance for every test, so this reset runs before each one.
     */
    public NotificationClientTest() {
        // Statics outlive a test: start as a new process.
        for (String field : new String[] {"m_notificationManager", "m_notificationChannel", "m_builder", "m_icon"}) {
            ReflectionHelpers.setStaticField(NotificationClient.class, field, null);
        }
    }

    // The system copies a notification when it is posted: read it at once.
    private int post(String text, boolean isOk, int color) {
        NotificationClient.notify(activity, "Чек", text, isOk);
        // The newest post is taken as the active notification with the highest id, which relies on
        // each notify using a larger id than the one before.
        StatusBarNotification last = Arrays.stream(shadow.getActiveNotifications())
                .max(Comparator.comparingInt(StatusBarNotification::getId)).get();
        Notification n = last.getNotification();
        assertEquals("Чек", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // isOk picks the colour: true gives green and false gives red, as the calls below assert.
        assertEquals(color, n.color);
        assertEquals(R.drawable.logo, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        return last.getId();
    }

    @Test
    public void postsColouredNotificationsOnOneHighChannel() {
        NotificationClient.init(activity);
        // The second init must not add a channel, so the count stays at 1.
        NotificationClient.init(activity);
        assertEquals(1, shadow.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(CHANNEL).getImportance());
        // The two posts must get different ids, so the second one sits beside the first instead of
        // replacing it.
        assertNotEquals(post("Оплачено", true, Color.GREEN), post("Ошибка ККТ", false, Color.RED));

        assertTrue(NotificationClient.areNotificationsEnabled(activity));
        NotificationClient.setUp(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void disabledOnceNotificationsOffOrChannelLowered() {
        NotificationClient.init(activity);
        shadow.setNotificationsEnabled(false);
        assertFalse(NotificationClient.areNotificationsEnabled(activity));
        shadow.setNotificationsEnabled(true);
        // Registering the same channel id at low importance makes the check fail even though app
        // notifications are on, so the check also looks at channel importance.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "user", NotificationManager.IMPORTANCE_LOW));
        assertFalse(NotificationClient.areNotificationsEnabled(activity));
    }
}
