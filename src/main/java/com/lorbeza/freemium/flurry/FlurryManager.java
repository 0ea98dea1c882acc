package com.lorbeza.freemium.flurry;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.lorbeza.gameengine.Application;
import com.lorbeza.gameengine.GameActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the Flurry agent and ads. Every ad space is displayed in one layout pinned to the bottom
 * of the activity.
 */
public class FlurryManager implements FlurryAdListener
{
	private GameActivity m_activity;
	private String m_apiKey;
	private RelativeLayout m_adLayout = null;

	public FlurryManager(GameActivity activity)
	{
		Application.trace("FlurryManager.<init>()");

		m_activity = activity;

		// Create the Flurry RelativeLayout
		m_adLayout = new RelativeLayout(m_activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        m_adLayout.setLayoutParams(lp);
		m_activity.addView(m_adLayout);

		// INVISIBLE keeps the layout measured but not drawn. It becomes visible when an ad is
		// displayed.
		m_adLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Init flurry manager with the api key !
	 */
	public void init(String apiKey)
	{
		Application.trace("FlurryManager - init( " + apiKey + " )");
		m_apiKey = apiKey;
		// Failures are only logged. m_apiKey is stored even if the session did not start.
		try
		{
			// The listener is registered here, so ad callbacks reach this object only after init.
			FlurryAds.setAdListener(this);
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogLevel(Log.VERBOSE);
			FlurryAgent.onStartSession(m_activity, m_apiKey);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Application.trace("FlurryManager - init Exception : " + e.getMessage());
		}
	}

	/**
	 * Set the user account ID that will be passed to flurry
	 */
	public void setUserAccountID(String userAccountID)
	{
		Application.trace("FlurryManager - setUserAccountID( " + userAccountID + " )");
		Map<String, String> uCookies = new HashMap<String, String>();
		// Only the "accountId" key is sent.
		uCookies.put("accountId", userAccountID);
		FlurryAds.setUserCookies(uCookies);
	}

	/**
	 * Displays the ad if it is ready, otherwise fetches it
	 */
	public void showAd(String adSpace, boolean isInterstitial, boolean fullScreen)
	{
		if(FlurryAds.isAdReady(adSpace))
		{
			Application.trace("FlurryManager - displayAd( " + adSpace + " )");
			m_adLayout.setVisibility(View.VISIBLE);
			FlurryAds.displayAd(m_activity, adSpace, m_adLayout);
		}
		else
		{
			Application.trace("FlurryManager - showAd( " + adSpace + " )");
			// A fetched ad is displayed later by spaceDidReceiveAd rather than here. fullScreen
			// selects FULLSCREEN, otherwise BANNER_BOTTOM.
			FlurryAds.fetchAd(m_activity, adSpace, m_adLayout, (fullScreen ? FlurryAdSize.FULLSCREEN : FlurryAdSize.BANNER_BOTTOM));
		}
	}

	/**
	 * Clean the ad and hide the ad layout
	 */
	public void removeAd(String adSpace)
	{
		Application.trace("FlurryManager - removeAd( " + adSpace + " )");
		FlurryAds.removeAd(m_activity, adSpace, m_adLayout);
		// Hidden after removal so the empty layout draws nothing.
		m_adLayout.setVisibility(View.INVISIBLE);
	}

	// Called when an ad is available. You can display the ad either immediately
	// by making a call to FlurryAds.displayAd() or in the callback
	// spaceDidReceiveAd().
	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType type)
	{
		Application.trace("FlurryManager - shouldDisplayAd( " + adSpace + ", " + type + " )");
		try
		{
			// Native notification failures are logged and do not propagate into the SDK callback.
			FlurryManager.onSpaceShouldDisplay();
		}
		catch(Exception e)
		{
			Application.trace("FlurryManager - shouldDisplayAd Exception : " + e.getMessage());
		}
		// Always true, so every available ad is allowed to display.
		return true;
	}

	// Called when the ad is closed.
	@Override
	public void onAdClosed(String adSpace) {
		Application.trace("FlurryManager - onAdClosed( " + adSpace + " )");
		try
		{
			FlurryManager.onSpaceDidDismiss();
		}
		catch(Exception e)
		{
			Application.trace("FlurryManager - onAdClosed Exception : " + e.getMessage());
		}
	}

	// Called when the ad is close due to an application event.
	@Override
	public void onApplicationExit(String adSpace)
	{
		Application.trace("FlurryManager - onApplicationExit( " + adSpace + " )");
	}

	@Override
	public void onRendered(String adSpace)
	{
		Application.trace("FlurryManager - onRendered( " + adSpace + " )");
	}

	// Called when the ad has failed to rendered
	@Override
	public void onRenderFailed(String adSpace)
	{
		Application.trace("FlurryManager - onRenderFailed( " + adSpace + " )");
		try
		{
			FlurryManager.onSpaceDidFailToRender();
		}
		catch(Exception e)
		{
			Application.trace("FlurryManager - onRenderFailed Exception : " + e.getMessage());
		}
	}

	// Called when the ad has been received.
	@Override
	public void spaceDidReceiveAd(String adSpace)
	{
		Application.trace("FlurryManager - spaceDidReceiveAd( " + adSpace + " )");

		// Made visible before displayAd so the ad renders into a shown layout.
		m_adLayout.setVisibility(View.VISIBLE);
		FlurryAds.displayAd(m_activity, adSpace, m_adLayout);
	}

	// Called when the ad could not be received.
	@Override
	public void spaceDidFailToReceiveAd(String adSpace)
	{
		Application.trace("FlurryManager - spaceDidFailToReceiveAd( " + adSpace + " )");
		try
		{
			FlurryManager.onSpaceDidFailToReceiveAd();
		}
		catch(Exception e)
		{
			Application.trace("FlurryManager - spaceDidFailToReceiveAd Exception : " + e.getMessage());
		}
	}

	// Callback when a click action has occurred.
	@Override
	public void onAdClicked(String adSpace)
	{
		Application.trace("FlurryManager - onAdClicked( " + adSpace + " )");
	}

	@Override
	public void onAdOpened(String adSpace)
	{
		Application.trace("FlurryManager - onAdOpened( " + adSpace + " )");
	}

	@Override
	public void onVideoCompleted(String adSpace)
	{
		Application.trace("FlurryManager - onVideoCompleted( " + adSpace + " )");
	}

    /**
     * Implemented in native code. These take no arguments, so the native side is not told which ad
     * space raised the event.
     */
    public static final native void onSpaceDidCollapse();

    public static final native void onSpaceDidDismiss();

    public static final native void onSpaceDidFailToReceiveAd();

    public static final native void onSpaceDidFailToRender();

    public static final native void onSpaceShouldDisplay();

    public static final native void onSpaceWillExpand();
}
