/*
 * Stand-in for the Flurry analytics agent, which no registry serves in this version: it keeps the
 * sessions that onStartSession starts and logs through android.util.Log. It sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public final class FlurryAgent
{
	private static final Map<Context, String> s_sessions = new WeakHashMap<Context, String>();
	private static boolean s_logEnabled;
	private static int s_logLevel = Log.WARN;

	public static void setLogEnabled(boolean enabled)
	{
		s_logEnabled = enabled;
	}

	public static void setLogLevel(int level)
	{
		s_logLevel = level;
	}

	/**
	 * Starts a session for the context with that api key. A null or empty key is refused.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		if (apiKey == null || apiKey.isEmpty())
		{
			throw new IllegalArgumentException("Api key not specified");
		}
		s_sessions.put(context, apiKey);
		log("Session started with api key " + apiKey);
	}

	static boolean hasSession(Context context)
	{
		return s_sessions.containsKey(context);
	}

	static void log(String message)
	{
		if (s_logEnabled)
		{
			Log.println(s_logLevel, "FlurryAgent", message);
		}
	}
}
