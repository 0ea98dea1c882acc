/*
 * Stand-in for the Flurry ad service, which no registry serves in this version and which is not
 * rebuilt here. A fetch succeeds only for a context with a started session; a displayed ad is a
 * plain coloured view, tagged with its space, in the given group.
 */
package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAds
{
	private static final int BANNER_HEIGHT_DP = 50;

	private static FlurryAdListener s_listener;
	private static Map<String, String> s_userCookies = new HashMap<String, String>();
	private static final Map<String, FlurryAdSize> s_readyAds = new HashMap<String, FlurryAdSize>();

	public static void setAdListener(FlurryAdListener listener)
	{
		s_listener = listener;
	}

	public static void setUserCookies(Map<String, String> cookies)
	{
		s_userCookies = new HashMap<String, String>(cookies);
	}

	public static boolean isAdReady(String adSpace)
	{
		return s_readyAds.containsKey(adSpace);
	}

	public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size)
	{
		FlurryAgent.log("Fetching ad for " + adSpace + " with cookies " + s_userCookies);
		if (! FlurryAgent.hasSession(context))
		{
			if (s_listener != null)
			{
				s_listener.spaceDidFailToReceiveAd(adSpace);
			}
			return;
		}
		// No ad is requested over the network and the cookies are only logged, unlike the Flurry
		// SDK, which fetches an ad. The listener therefore hears spaceDidReceiveAd before fetchAd
		// returns.
		s_readyAds.put(adSpace, size);
		if (s_listener != null)
		{
			s_listener.spaceDidReceiveAd(adSpace);
		}
	}

	public static void displayAd(Context context, String adSpace, ViewGroup viewGroup)
	{
		FlurryAdSize size = s_readyAds.get(adSpace);
		if (size == null)
		{
			if (s_listener != null)
			{
				s_listener.onRenderFailed(adSpace);
			}
			return;
		}
		FlurryAdType type = size == FlurryAdSize.FULLSCREEN ? FlurryAdType.TAKEOVER : FlurryAdType.BANNER;
		if (s_listener != null && ! s_listener.shouldDisplayAd(adSpace, type))
		{
			return;
		}
		s_readyAds.remove(adSpace);

		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		if (size == FlurryAdSize.BANNER_BOTTOM)
		{
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP, context.getResources().getDisplayMetrics());
		}
		View ad = new View(context);
		ad.setTag(adSpace);
		ad.setBackgroundColor(Color.rgb(255, 140, 0));
		viewGroup.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		if (s_listener != null)
		{
			s_listener.onRendered(adSpace);
		}
	}

	public static void removeAd(Context context, String adSpace, ViewGroup viewGroup)
	{
		View ad = viewGroup.findViewWithTag(adSpace);
		if (ad == null)
		{
			return;
		}
		viewGroup.removeView(ad);
		if (s_listener != null)
		{
			s_listener.onAdClosed(adSpace);
		}
	}
}
