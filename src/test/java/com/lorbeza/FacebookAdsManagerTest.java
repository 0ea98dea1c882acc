/*
 * Drives FacebookAdsManager inside Host's fresh GameActivity and reads its native callbacks from
 * the recorded calls. Each test checks the status number reported first, then where the manager's
 * views sit in the game layout and how show and hide switch their visibility.
 */
package com.lorbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorbeza.freemium.facebookads.FacebookAdsManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Offline every ad load fails, which is the outcome that reaches native code here. */
@Config(qualifiers = "xhdpi")
public class FacebookAdsManagerTest extends Host
{
	private FacebookAdsManager ads;

	@Before
	public void createManager()
	{
		ads = new FacebookAdsManager(activity);
	}

	@Test
	public void bannerIsFiftyDpAtTheBottomAndHiddenUntilShown() throws Exception
	{
		ads.configure(true, "");
		ads.prepareBanner("BANNER");
		assertTrue(awaitCall("callback").startsWith("callback(1, "));

		// Child 0 is the native ad container, as the last test reads it, so the banner's wrapper
		// is child 1.
		View banner = gameLayout().getChildAt(1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((ViewGroup) banner).getChildAt(0).getLayoutParams();
		// 100 px is 50 dp at xhdpi, the density this class's @Config sets: 50 × 2.
		assertEquals(100, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(View.GONE, banner.getVisibility());
		ads.showBanner();
		assertEquals(View.VISIBLE, banner.getVisibility());
		ads.hideBanner();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void secondBannerAtTheTopReplacesTheFirst() throws Exception
	{
		// false puts the banner at the top, as the ALIGN_PARENT_TOP check shows; true in the first
		// test put it at the bottom.
		ads.configure(false, "TEST_DEVICE");
		ads.prepareBanner("FIRST");
		ads.prepareBanner("SECOND");

		// Still two children: the second banner reuses the wrapper at index 1, which holds only
		// the newest ad view.
		assertEquals(2, gameLayout().getChildCount());
		ViewGroup banner = (ViewGroup) gameLayout().getChildAt(1);
		assertEquals(1, banner.getChildCount());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getChildAt(0).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
	}

	@Test
	public void interstitialStatusesCrossAsTheirNumbers() throws Exception
	{
		ads.prepareInterstitial("INTERSTITIAL");
		assertTrue(awaitCall("callback").startsWith("callback(6, "));

		// Listener methods called directly with null ads; each should send a fixed status with an
		// empty message: 3 displayed, 4 dismissed, 5 clicked.
		ads.onInterstitialDisplayed(null);
		ads.onInterstitialDismissed(null);
		ads.onAdClicked(null);
		assertEquals(Arrays.asList("callback(3, )", "callback(4, )", "callback(5, )"), calls.subList(1, 4));
	}

	@Test
	public void nativeAdErrorAndContainerPlacement() throws Exception
	{
		ads.loadNativeAd("NATIVE");
		assertTrue(awaitCall("native").startsWith("nativeAdError("));

		View container = gameLayout().getChildAt(0);
		ads.showNativeAd(10, 20, 300, 250);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		// The four arguments become left margin, top margin, width and height, unscaled.
		assertEquals(Arrays.asList(10, 20, 300, 250), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		assertEquals(View.VISIBLE, container.getVisibility());
		ads.hideNativeAd();
		assertEquals(View.GONE, container.getVisibility());
	}
}
