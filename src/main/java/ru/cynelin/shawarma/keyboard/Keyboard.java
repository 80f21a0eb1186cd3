package ru.cynelin.shawarma.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    private final String TAG = "Keyboard";

    /**
     * Detection relies only on Configuration.navigation; configuration.keyboard is never
     * consulted.
     */
    private boolean isHardwareKeyboardConnected(Context context){

        boolean result = false;

        Configuration configuration = context.getResources().getConfiguration();
        // Any hardware navigation device (d-pad, trackball, wheel) counts as a hardware keyboard
        if(configuration.navigation == Configuration.NAVIGATION_DPAD ||
                configuration.navigation == Configuration.NAVIGATION_TRACKBALL ||
                configuration.navigation == Configuration.NAVIGATION_WHEEL) result = true;

        Log.d(TAG,"isHardwareKeyboardConnected: " + result);
        return result;
    }

    public boolean isShowImeWithHardKeyboard(Context context){

        boolean result = false;

        // Short-circuit: without a hardware navigation device the secure setting is never read and
        // the result is true. With one, any setting value above zero counts as enabled.
        if(!isHardwareKeyboardConnected(context) || Integer.parseInt(Settings.Secure.getString(context.getContentResolver(),"show_ime_with_hard_keyboard")) > 0){
            result = true;
        }

        Log.d(TAG,"isShowImeWithHardKeyboard: " + result);
        return result;
    }


    public void enableShowingVirtualKeyboard(Context context){

        Log.d(TAG,"opening settings menu...");
        // Above N means API 25 and later open the hardware keyboard settings screen. API 24 and
        // earlier show the input method picker instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            context.startActivity(new Intent(Settings.ACTION_HARD_KEYBOARD_SETTINGS));
        } else {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
        }

    }
}
