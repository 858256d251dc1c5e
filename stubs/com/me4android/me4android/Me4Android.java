/*
 * Resources load through this class, ignoring cls; properties come from System.
 */
package com.me4android.me4android;

import java.io.InputStream;

/**
 * Stand-in for the Me4Android runtime (the Android host that runs MIDlets, not served): only the
 * two members the game calls. Callers pass String.class, whose loader can't see the game's
 * resources, so resources are looked up on the game's own class path.
 */
public class Me4Android {
	public static InputStream getResourceAsStream(Class cls, String name) {
		return Me4Android.class.getResourceAsStream(name);
	}

	public static String getProperty(String key) {
		return System.getProperty(key);
	}
}
