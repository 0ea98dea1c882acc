/*
 * Drives FacebookWrapper through login, new permissions, Graph requests and dialogs, answering
 * Facebook's pages with Host's helpers and reading each result from the recorded native calls.
 * Every test starts with no active session; logIn opens one with token TOKEN, which the dialog and
 * permission tests need.
 */
package com.lorbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.lorbeza.gameengineaddons.FacebookWrapper;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FacebookWrapperTest extends Host
{
	/**
	 * The login page's success redirect; its fragment carries the token and lifetime the session
	 * opens with.
	 */
	private static final String LOGIN_PAGE_ANSWER = "fbconnect://success#access_token=TOKEN&expires_in=3600";

	private FacebookWrapper facebook;

	@Before
	public void createWrapper()
	{
		facebook = new FacebookWrapper("100000000000000", activity);
	}

	private void logIn() throws Exception
	{
		facebook.login(new String[] {"public_profile"});
		answerLogin(LOGIN_PAGE_ANSWER);
		assertEquals("onFacebookAuthorizeComplete(TOKEN, OPENED)", awaitCall("onFacebookAuthorizeComplete"));
	}

	@Test
	public void loginOpensWithTheTokenAndLogoutCloses() throws Exception
	{
		logIn();
		facebook.logout();
		assertEquals("onFacebookLogoutComplete()", awaitCall("onFacebookLogoutComplete"));
	}

	@Test
	public void cancelledLogin() throws Exception
	{
		facebook.login(new String[] {"public_profile"});
		// null makes answerLogin hand back RESULT_CANCELED without loading the page, so the token
		// arrives empty.
		answerLogin(null);
		assertEquals("onFacebookAuthorizeComplete(, CANCELED)", awaitCall("onFacebookAuthorizeComplete"));
	}

	@Test
	public void loginWithAnOpenSessionChecksTheTokenAndLogsInAgainWhenItFails() throws Exception
	{
		logIn();
		// With a session already open, login first reports a logout, as the token check can't
		// reach Facebook here, then waits on a new login page.
		facebook.login(new String[] {"public_profile"});
		assertEquals("onFacebookLogoutComplete()", awaitCall("onFacebookLogoutComplete"));
		answerLogin("fbconnect://success#access_token=NEW_TOKEN&expires_in=3600");
		assertEquals("onFacebookAuthorizeComplete(NEW_TOKEN, OPENED)", awaitCall("onFacebookAuthorizeComplete"));
	}

	@Test
	public void newPermissionsResultReachesItsIdOnce() throws Exception
	{
		logIn();
		facebook.newPermissions(7, new String[] {"user_friends"}, true);
		answerLogin(LOGIN_PAGE_ANSWER);
		// Permissions are read from the session, not listed, because offline it keeps its old
		// permissions.
		assertEquals("onFacebookNewPermissionComplete(7, " + Session.getActiveSession().getPermissions() + ")", awaitCall("onFacebookNewPermissionComplete"));

		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
		// One log only: the first delivery logged it, and the replayed code 7 result must not.
		assertEquals(1, ShadowLog.getLogsForTag("GameEngine").stream().filter(log -> log.msg.equals("onActivityResult with requestCode: 7")).count());
	}

	@Test
	public void graphRequestGivesTheBodyOrABraceWhenItFails() throws Exception
	{
		HttpServer graph = startGraphServer();
		String url = "http://127.0.0.1:" + graph.getAddress().getPort() + "/me?fields=name";
		facebook.executeRequest(2, url);
		assertEquals("onFacebookRequestComplete(2, {\"path\":\"/me?fields=name\"})", awaitCall("onFacebookRequestComplete"));

		graph.stop(0);
		facebook.executeRequest(3, url);
		// With the server stopped the request fails, and id 3 comes back with a lone brace.
		assertEquals("onFacebookRequestComplete(3, {)", awaitCall("onFacebookRequestComplete"));
	}

	@Test
	public void dialogsWithoutAnOpenSessionGiveABrace() throws Exception
	{
		facebook.publishStreamDialog(1, new Bundle());
		facebook.appRequests(2, new Bundle());
		// Waiting for id 2 is enough; the list check then requires both results, in call order.
		awaitCall("onFacebookRequestComplete(2");
		assertEquals(Arrays.asList("onFacebookRequestComplete(1, })", "onFacebookRequestComplete(2, })"), calls);
	}

	@Test
	public void feedDialogGivesThePostIdOrABraceWhenCancelled() throws Exception
	{
		logIn();
		facebook.publishStreamDialog(5, new Bundle());
		answerDialog("fbconnect://success?post_id=100_200");
		assertEquals("onFacebookRequestComplete(5, 100_200)", awaitCall("onFacebookRequestComplete"));

		facebook.publishStreamDialog(6, new Bundle());
		answerDialog("fbconnect://success");
		// A success redirect without post_id is treated like a cancel.
		assertEquals("onFacebookRequestComplete(6, })", awaitCall("onFacebookRequestComplete"));
	}

	@Test
	public void requestsDialogGivesTheRequestIdOrTheCancelError() throws Exception
	{
		logIn();
		facebook.appRequests(8, new Bundle());
		answerDialog("fbconnect://success?request=777&to%5B0%5D=42");
		assertEquals("onFacebookRequestComplete(8, 777)", awaitCall("onFacebookRequestComplete"));

		facebook.appRequests(9, new Bundle());
		cancelDialog();
		// Closing the dialog gives this error JSON instead of the brace a feed dialog gives.
		assertEquals("onFacebookRequestComplete(9, {\"error\":{\"code\":111111}})", awaitCall("onFacebookRequestComplete"));
	}
}
