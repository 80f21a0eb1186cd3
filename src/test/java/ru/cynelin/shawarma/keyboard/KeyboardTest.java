/*
 * Checks Keyboard.isShowImeWithHardKeyboard against the device configuration and the secure
 * setting show_ime_with_hard_keyboard, and checks that enableShowingVirtualKeyboard opens the
 * hardware keyboard settings. Without a hardware keyboard the answer is true whatever the setting
 * says, including when a d-pad navigation device is present; with a qwerty keyboard it follows the
 * setting.
 */
package ru.cynelin.shawarma.keyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    /**
     * Secure setting key written directly by the tests to control what Keyboard reads.
     */
    private static final String SETTING = "show_ime_with_hard_keyboard";

    @Test
    public void withoutNavigationDeviceShowsImeAndOpensSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The setting is 0, yet the result is true, because the default configuration reports no
        // hardware keyboard.
        Settings.Secure.putInt(activity.getContentResolver(), SETTING, 0);
        Keyboard keyboard = new Keyboard();
        assertTrue(keyboard.isShowImeWithHardKeyboard(activity));

        keyboard.enableShowingVirtualKeyboard(activity);
        // The shadow records the settings intent instead of launching it, so its action can be
        // checked.
        assertEquals(Settings.ACTION_HARD_KEYBOARD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "dpad")
    public void navigationDeviceIsNoKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putInt(activity.getContentResolver(), SETTING, 0);
        assertTrue(new Keyboard().isShowImeWithHardKeyboard(activity));
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void withHardwareKeyboardFollowsSecureSetting() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Keyboard keyboard = new Keyboard();
        assertFalse(keyboard.isShowImeWithHardKeyboard(activity)); // never written
        Settings.Secure.putInt(activity.getContentResolver(), SETTING, 0);
        assertFalse(keyboard.isShowImeWithHardKeyboard(activity));
        Settings.Secure.putInt(activity.getContentResolver(), SETTING, 1);
        assertTrue(keyboard.isShowImeWithHardKeyboard(activity));
    }
}
