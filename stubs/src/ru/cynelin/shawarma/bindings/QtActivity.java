package ru.cynelin.shawarma.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's activity, which in the real app loads the Qt application (its screens and
 * model) and hands Android's activity callbacks to it. Here it is a plain Activity: the Qt
 * application is the host of this code and is not rebuilt.
 */
public class QtActivity extends Activity {
}
