/*
 * Base class for every test here: under Robolectric, shadows replace the add-ons' native methods
 * so each native call is appended as text to the static calls list. startGameActivity resets the
 * Facebook session and the recorded calls before building a GameActivity; tests then trigger work
 * and read results through awaitCall, which idles the main looper. answerLogin and answerDialog
 * play Facebook's pages by feeding a redirect into the WebView client of the dialog shown last.
 */
package com.lorbeza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.lorbeza.freemium.facebookads.FacebookAdsManager;
import com.lorbeza.freemium.flurry.FlurryManager;
import com.lorbeza.gameengine.GameActivity;
import com.lorbeza.gameengineaddons.FacebookWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the engine's host under Robolectric for the example and the tests: its native side, as
 * shadows of the add-ons' native methods that record each call, and the device and Facebook pages
 * around a new game activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lorbeza"}, shadows = {Host.ShadowFacebookAdsManager.class, Host.ShadowFlurryManager.class, Host.ShadowFacebookWrapper.class})
public abstract class Host
{
	/** Each native call as "name(arguments)", in order. */
	protected static final List<String> calls = new ArrayList<String>();
	// Index just past the call the last awaitCall returned, so each wait looks only at later
	// calls; clearCalls resets it.
	private static int awaited;

	protected GameActivity activity;

	static void record(String name, Object... args)
	{
		// deepToString gives "[a, b]" and the regex swaps only the outer brackets for parentheses:
		// record("f", 7, new String[] {"x"}) yields "f(7, [x])", and strings print unquoted.
		String call = name + Arrays.deepToString(args).replaceFirst("^\\[(.*)\\]$", "($1)");
		calls.add(call);
		System.out.println("native " + call);
	}

	/** A device without Play services that grants INTERNET, showing a new game activity. */
	@Before
	public void startGameActivity()
	{
		// A new process has no active session: the engine starts here.
		Session.setActiveSession(null);
		// Runs main-looper work left over from an earlier test before the shared calls list is
		// cleared, so none of it is recorded into this test.
		shadowOf(Looper.getMainLooper()).idle();
		clearCalls();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// setup() creates, starts, resumes and shows the activity, so onCreate's layout exists
		// before any test runs.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** The game activity's layout, which the add-ons attach their views to. */
	protected ViewGroup gameLayout()
	{
		// The content frame's first child is the RelativeLayout that GameActivity.onCreate set.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the Graph server on 127.0.0.1: each body names the path and query that it answers. */
	protected static HttpServer startGraphServer() throws IOException
	{
		// Port 0 lets the system pick a free port; callers read it back from getAddress().
		HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		graph.createContext("/", exchange -> {
			byte[] body = ("{\"path\":\"" + exchange.getRequestURI() + "\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		graph.start();
		return graph;
	}

	protected static void clearCalls()
	{
		calls.clear();
		awaited = 0;
	}

	/**
	 * Idles the main looper until a native call that starts with prefix arrives after the one that
	 * the previous wait returned, or 20 s pass; returns it, or null.
	 */
	protected static String awaitCall(String prefix) throws InterruptedException
	{
		// On timeout null comes back, which fails assertEquals and makes a caller's startsWith
		// throw NullPointerException.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			// Each round runs posted main-thread work, where native calls are often recorded, and
			// the 5 ms sleep gives background threads time.
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = awaited; i < calls.size(); i++)
			{
				if (calls.get(i).startsWith(prefix))
				{
					// Calls before the match are skipped too: after awaitCall("B") on [A, B], a
					// later awaitCall("A") finds nothing.
					awaited = i + 1;
					return calls.get(i);
				}
			}
			Thread.sleep(5);
		}
		return null;
	}

	/** Plays Facebook's page in the dialog shown last: its WebView receives the page's redirect. */
	protected static void answerDialog(String redirect)
	{
		// Idles first so the dialog that the call under test queued is showing before
		// getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Calling the client directly plays the page navigating to redirect; the final idle lets
		// posted results be recorded.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the user closing the dialog shown last. */
	protected static void cancelDialog()
	{
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
	}

	private static WebView findWebView(View view)
	{
		if (view instanceof WebView)
		{
			return (WebView) view;
		}
		// Depth-first in child order; a view that is not a group has nothing to search and yields
		// null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Runs the login activity that the game activity started last, answers its page with redirect
	 * (null: the user backs out) and hands its result back to the game activity.
	 */
	protected void answerLogin(String redirect)
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Pops the oldest unanswered startActivityForResult, so each answerLogin answers exactly
		// one login request.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		int resultCode = Activity.RESULT_CANCELED;
		Intent result = null;
		if (redirect != null)
		{
			ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
			shadowOf(login.get()).setCallingPackage(activity.getPackageName());
			login.setup();
			answerDialog(redirect);
			// The result the login page set is read back here and handed to the game activity
			// below.
			resultCode = shadowOf(login.get()).getResultCode();
			result = shadowOf(login.get()).getResultIntent();
		}
		// receiveResult looks up the request code the started intent was sent with, so the
		// callback registered for it runs.
		shadowOf(activity).receiveResult(started.intent, resultCode, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Implements(FacebookAdsManager.class)
	public static class ShadowFacebookAdsManager
	{
		@Implementation
		protected void callback(int status, String errorMessage)
		{
			record("callback", status, errorMessage);
		}

		@Implementation
		protected void nativeAdLoaded(String adTitle, String adSocialContext, String adCallToAction, String adBody, String adCoverImageUrl, int adCoverImageHeight, int adCoverImageWidth, String adIconUrl, int adIconHeight, int adIconWidth, double starRating)
		{
			record("nativeAdLoaded", adTitle, adSocialContext, adCallToAction, adBody, adCoverImageUrl, adCoverImageHeight, adCoverImageWidth, adIconUrl, adIconHeight, adIconWidth, starRating);
		}

		@Implementation
		protected void nativeAdError(String errorString)
		{
			record("nativeAdError", errorString);
		}
	}

	@Implements(FlurryManager.class)
	public static class ShadowFlurryManager
	{
		@Implementation
		protected static void onSpaceDidDismiss()
		{
			record("onSpaceDidDismiss");
		}

		@Implementation
		protected static void onSpaceDidFailToReceiveAd()
		{
			record("onSpaceDidFailToReceiveAd");
		}

		@Implementation
		protected static void onSpaceDidFailToRender()
		{
			record("onSpaceDidFailToRender");
		}

		@Implementation
		protected static void onSpaceShouldDisplay()
		{
			record("onSpaceShouldDisplay");
		}
	}

	@Implements(FacebookWrapper.class)
	public static class ShadowFacebookWrapper
	{
		@Implementation
		protected void onFacebookAuthorizeComplete(String token, String additionalParams)
		{
			record("onFacebookAuthorizeComplete", token, additionalParams);
		}

		@Implementation
		protected void onFacebookLogoutComplete()
		{
			record("onFacebookLogoutComplete");
		}

		@Implementation
		protected void onFacebookRequestComplete(int id, String additionalParams)
		{
			record("onFacebookRequestComplete", id, additionalParams);
		}

		@Implementation
		protected void onFacebookNewPermissionComplete(int id, String[] permissions)
		{
			record("onFacebookNewPermissionComplete", id, permissions);
		}

		/**
		 * A fixed value replaces the wrapper's own getFacebookVersion result in every test.
		 */
		@Implementation
		protected String getFacebookVersion()
		{
			return "/v2.2/";
		}
	}
}
