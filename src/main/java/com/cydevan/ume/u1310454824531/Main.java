/*
 * Declares an empty entry class that inherits everything from Me4Android.
 */
package com.cydevan.ume.u1310454824531;

import com.me4android.me4android.Me4Android;

public class Main extends Me4Android
{
}
