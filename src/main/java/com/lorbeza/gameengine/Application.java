/*
 * Static helpers for add-ons: debug logging under one fixed tag, and handing tasks to the main
 * thread.
 */
package com.lorbeza.gameengine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The engine's helpers shared by the add-ons: logging and running work on the UI thread.
 */
public class Application
{
	private static final String TAG = "GameEngine";

	public static void trace(String message)
	{
		Log.d(TAG, message);
	}

	public static void trace(String format, Object... args)
	{
		Log.d(TAG, String.format(format, args));
	}

	public static void runInUiThread(Runnable task)
	{
		// Always queued, never run inline, even when called from the main thread.
		new Handler(Looper.getMainLooper()).post(task);
	}
}
