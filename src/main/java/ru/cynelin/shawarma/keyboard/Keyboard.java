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
     * Detection relies only on Configuration.keyboard; a navigation device alone is no keyboard.
     */
    private boolean isHardwareKeyboardConnected(Context context){

        boolean result = false;

        Configuration configuration = context.getResources().getConfiguration();
        // Any hardware keyboard (full or 12-key) counts as a hardware keyboard
        if(configuration.keyboard == Configuration.KEYBOARD_QWERTY ||
                configuration.keyboard == Configuration.KEYBOARD_12KEY) result = true;

        Log.d(TAG,"isHardwareKeyboardConnected: " + result);
        return result;
    }

    public boolean isShowImeWithHardKeyboard(Context context){

        boolean result = false;

        // Short-circuit: without a hardware keyboard the secure setting is never read and the
        // result is true. With one, any setting value above zero counts as enabled; an unset
        // setting counts as zero.
        if(!isHardwareKeyboardConnected(context) || Settings.Secure.getInt(context.getContentResolver(),"show_ime_with_hard_keyboard", 0) > 0){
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
