/*
 * Checks FlurryManager's ad flow through FlurryAds and FlurryAgent: fetches succeed only after
 * init starts a session, and displayed ads are added to the manager's ad layout, child 0 of the
 * game layout. Results come from the recorded native calls and the layout's visibility and
 * children.
 */
package com.lorbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAds;
import com.lorbeza.freemium.flurry.FlurryManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FlurryManagerTest extends Host
{
	private FlurryManager flurry;
	private ViewGroup adLayout;

	@Before
	public void createManager()
	{
		flurry = new FlurryManager(activity);
		adLayout = (ViewGroup) gameLayout().getChildAt(0);
	}

	@Test
	public void adIsDisplayedInTheBottomLayoutAndRemoved()
	{
		flurry.init("API_KEY");
		flurry.showAd("SPACE", false, false);
		assertEquals(View.VISIBLE, adLayout.getVisibility());
		assertEquals(1, adLayout.getChildCount());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) adLayout.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		flurry.removeAd("SPACE");
		assertEquals(View.INVISIBLE, adLayout.getVisibility());
		assertEquals(0, adLayout.getChildCount());
		// removeAd should hide the layout with INVISIBLE, not GONE, and report the dismissal after
		// the display.
		assertEquals(Arrays.asList("onSpaceShouldDisplay()", "onSpaceDidDismiss()"), calls);
	}

	@Test
	public void cachedAdIsDisplayedInAShownLayout()
	{
		flurry.init("API_KEY");
		// Fetched while no listener is registered, the ad stays cached until showAd displays it.
		FlurryAds.setAdListener(null);
		flurry.showAd("CACHED_SPACE", false, false);
		FlurryAds.setAdListener(flurry);
		flurry.showAd("CACHED_SPACE", false, false);
		assertEquals(View.VISIBLE, adLayout.getVisibility());
		assertEquals(1, adLayout.getChildCount());
	}

	@Test
	public void adAfterInitWithAnEmptyKeyFails()
	{
		// init("") must not throw although an empty key starts no session, so the later fetch
		// fails.
		flurry.init("");
		flurry.showAd("SPACE", true, true);
		assertEquals(Arrays.asList("onSpaceDidFailToReceiveAd()"), calls);
		assertEquals(View.INVISIBLE, adLayout.getVisibility());
	}

	@Test
	public void userIdGoesOutAsTheAccountIdCookie()
	{
		flurry.init("API_KEY");
		flurry.setUserAccountID("player-7");
		flurry.showAd("COOKIE_SPACE", false, false);
		// The line exists only if init enabled Flurry logging; the account id must reach the fetch
		// as cookie accountId.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.endsWith("with cookies {accountId=player-7}")));
	}
}
