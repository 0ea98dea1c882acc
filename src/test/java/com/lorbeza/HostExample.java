/*
 * Runs all jobs in one test on one FacebookAdsManager, FlurryManager and FacebookWrapper, so later
 * jobs rely on earlier state such as the open session and the shown banner. job prints a heading
 * and clears the recorded calls, so each awaitCall scans only that job's calls. Nothing is
 * asserted: the printed calls, Flurry log lines and layouts are the result.
 */
package com.lorbeza;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorbeza.freemium.facebookads.FacebookAdsManager;
import com.lorbeza.freemium.flurry.FlurryManager;
import com.lorbeza.gameengine.R;
import com.lorbeza.gameengineaddons.FacebookWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The project's start: plays the engine, which creates the add-ons with its GameActivity, calls
 * each job and prints every native call it receives ("native ..."). Facebook's pages and Graph
 * server are played here too; Flurry is the stand-in in stubs/.
 */
public class HostExample extends Host
{
	@Test
	public void run() throws Exception
	{
		job("banner ad, at the bottom, then a second one at the top");
		FacebookAdsManager ads = new FacebookAdsManager(activity);
		ads.configure(true, "");
		ads.prepareBanner("BANNER_PLACEMENT_BOTTOM");
		// Waits for the load's status callback so the banner view exists before showBanner.
		awaitCall("callback");
		ads.showBanner();
		printLayout();
		ads.hideBanner();
		// false and a test device id make the next banner go to the top, replacing the bottom one
		// in the same wrapper.
		ads.configure(false, "EXAMPLE_TEST_DEVICE");
		ads.prepareBanner("BANNER_PLACEMENT_TOP");
		awaitCall("callback");
		ads.showBanner();
		printLayout();

		job("interstitial ad");
		ads.prepareInterstitial("INTERSTITIAL_PLACEMENT");
		// The prefix names status 6, so only that status ends the wait.
		awaitCall("callback(6");

		job("native ad");
		ads.loadNativeAd("NATIVE_PLACEMENT");
		// The prefix matches both nativeAdLoaded and nativeAdError.
		awaitCall("nativeAd");
		ads.showNativeAd(10, 20, 300, 250);
		printLayout();
		ads.hideNativeAd();

		job("Flurry: an ad before a session, then a session, a user id and two ads");
		FlurryManager flurry = new FlurryManager(activity);
		// An empty key starts no session, so this ad fails; the second init starts the session the
		// later ads need.
		flurry.init("");
		flurry.showAd("SPACE_BEFORE_SESSION", false, false);
		flurry.init("EXAMPLE_FLURRY_KEY");
		flurry.setUserAccountID("player-42");
		flurry.showAd("SPACE_BANNER", false, false);
		printLayout();
		flurry.removeAd("SPACE_BANNER");
		flurry.showAd("SPACE_TAKEOVER", true, true);
		flurry.removeAd("SPACE_TAKEOVER");
		// FlurryAgent logs through android.util.Log under that tag, which ShadowLog keeps for
		// printing.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
		{
			System.out.println("Flurry: " + item.msg);
		}

		job("feed dialog without an open session");
		FacebookWrapper facebook = new FacebookWrapper(activity.getString(R.string.facebook_app_id), activity);
		facebook.publishStreamDialog(1, feedParams());
		// With no open session the wrapper answers with a lone brace.
		awaitCall("onFacebookRequestComplete");

		job("Facebook login, cancelled, then opened");
		facebook.login(new String[] {"public_profile", "email"});
		// null cancels: the game activity gets RESULT_CANCELED without the page being shown.
		answerLogin(null);
		awaitCall("onFacebookAuthorizeComplete");
		facebook.login(new String[] {"public_profile", "email"});
		answerLogin("fbconnect://success#access_token=EXAMPLE_TOKEN&expires_in=3600");
		awaitCall("onFacebookAuthorizeComplete");

		job("new permissions (Facebook can't confirm the new token offline: the session keeps its permissions)");
		facebook.newPermissions(7, new String[] {"user_friends", "user_birthday"}, true);
		answerLogin("fbconnect://success#access_token=EXAMPLE_TOKEN_2&expires_in=3600");
		awaitCall("onFacebookNewPermissionComplete");

		job("Graph requests to a local server, then to it once it has stopped");
		HttpServer graph = startGraphServer();
		String server = "http://127.0.0.1:" + graph.getAddress().getPort();
		facebook.executeRequest(2, server + "/me?fields=name");
		facebook.executeRequest(3, server + "/me/friends");
		// Waits for id 3 alone; id 2's result is printed whenever it is recorded.
		awaitCall("onFacebookRequestComplete(3");
		graph.stop(0);
		facebook.executeRequest(4, server + "/me");
		awaitCall("onFacebookRequestComplete(4");

		job("feed dialog");
		facebook.publishStreamDialog(5, feedParams());
		answerDialog("fbconnect://success?post_id=100_200");

		job("app requests dialog, sent, then cancelled");
		Bundle requestParams = new Bundle();
		requestParams.putString("message", "Come and play");
		facebook.appRequests(6, requestParams);
		answerDialog("fbconnect://success?request=777&to%5B0%5D=42&to%5B1%5D=43");
		facebook.appRequests(8, requestParams);
		cancelDialog();
		awaitCall("onFacebookRequestComplete(8");

		job("login with an open session: the token check can't reach Facebook, so it logs out and in again");
		facebook.login(new String[] {"public_profile"});
		// The logout comes first; the fresh login page still has to be answered below.
		awaitCall("onFacebookLogoutComplete");
		answerLogin("fbconnect://success#access_token=EXAMPLE_TOKEN_3&expires_in=3600");
		awaitCall("onFacebookAuthorizeComplete");

		job("logout");
		facebook.logout();
		awaitCall("onFacebookLogoutComplete");
	}

	private static void job(String title)
	{
		System.out.println("== " + title);
		clearCalls();
	}

	private static Bundle feedParams()
	{
		Bundle params = new Bundle();
		params.putString("name", "New high score");
		params.putString("link", "https://example.com/game");
		params.putString("description", "Reached level 12");
		return params;
	}

	/** Prints each view that the add-ons attached to the game activity's layout, with its children. */
	private void printLayout()
	{
		// Every child of the game layout is cast to ViewGroup, as the add-ons attach container
		// views.
		ViewGroup root = gameLayout();
		for (int i = 0; i < root.getChildCount(); i++)
		{
			ViewGroup container = (ViewGroup) root.getChildAt(i);
			StringBuilder line = new StringBuilder("layout: " + describe(container));
			for (int j = 0; j < container.getChildCount(); j++)
			{
				line.append(" holds ").append(describe(container.getChildAt(j)));
			}
			System.out.println(line);
		}
	}

	private static String describe(View view)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// isShown needs this view and all its ancestors visible, so an ad inside a hidden
		// container prints hidden.
		String text = view.getClass().getSimpleName() + "[" + (view.isShown() ? "shown" : "hidden") + ", " + params.width + "x" + params.height;
		if (params instanceof RelativeLayout.LayoutParams)
		{
			RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) params;
			int[] rules = relative.getRules();
			// A rule is set when its entry is nonzero, RelativeLayout.TRUE for parent alignment;
			// other rules are not printed.
			text += " at (" + relative.leftMargin + ", " + relative.topMargin + ")" + (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 ? " bottom" : "") + (rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 ? " top" : "");
		}
		return text + "]";
	}
}
