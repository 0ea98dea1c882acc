/*
 * Wraps the Facebook Audience Network SDK for a game activity and manages three ads: a banner, an
 * interstitial and a native ad. The prepare and load methods create SDK ad objects and set this
 * instance as their listener. The SDK callbacks then find which ad they concern by comparing the
 * reported Ad with the current fields by reference, and pass results to native code through
 * callback, nativeAdLoaded and nativeAdError. Status codes are sent as FACEBOOK_ADS_STATUS
 * ordinals. Alignment is read only in prepareBanner, so configure must run first for it to apply.
 */
package com.lorbeza.freemium.facebookads;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.lorbeza.gameengine.Application;
import com.lorbeza.gameengine.GameActivity;

public class FacebookAdsManager implements InterstitialAdListener
{
	public FacebookAdsManager(GameActivity activity)
	{
		m_activity = activity;

		m_container = new RelativeLayout(m_activity);

		// Created and attached once, then reused for every native ad. It stays GONE until
		// showNativeAd.
		m_nativeAdContainer = new RelativeLayout(m_activity);
		m_nativeAdContainer.setVisibility(View.GONE);
		m_activity.addView(m_nativeAdContainer);
	}

	public void configure(boolean alignBannerBottom, String testDevice)
	{
		// testDevice must be non-null. An empty string skips test-device registration.
		if (! testDevice.isEmpty())
		{
			AdSettings.addTestDevice(testDevice);
		}
		m_alignBannerBottom = alignBannerBottom;
	}

	public void prepareBanner(String bannerID)
	{
		//In case of this method is recalled, we remove all previous views from our container
		if (m_container.getChildCount() != 0)
		{
			// On a repeat call the container is detached here and attached again below, so the
			// same view is never added to the activity while it still has a parent.
			m_container.removeAllViews();
			m_activity.removeView(m_container);
			m_adView.destroy();
		}

		// Create an ad.
		m_adView = new AdView(m_activity, bannerID, AdSize.BANNER_320_50);

		// Set an ad listener.
		m_adView.setAdListener(this);

		// Get dp size in pixels
		Resources r = m_activity.getResources();
		// Converts the banner height from dp to pixels. For example, 50 dp at a density of 2.0
		// gives 100 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AdSize.BANNER_320_50.getHeight(), r.getDisplayMetrics());
		RelativeLayout.LayoutParams lay =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px);
		if(m_alignBannerBottom)
		{
			lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else
		{
			lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
        m_container.addView(m_adView, lay);
    	m_activity.addView(m_container);

		// Load the ad into the AdView.
		try
		{
			m_adView.loadAd();
		}
		catch(Exception e)
		{
			// A synchronous load failure is reported with the same status that onError sends for
			// asynchronous failures.
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_BANNER_ERROR.ordinal(), e.getMessage());
		}

		// The banner stays hidden after loading and appears only when showBanner is called.
		m_container.setVisibility(View.GONE);
	}
	public void showBanner()
	{
		if(m_container != null)
			m_container.setVisibility(View.VISIBLE);
	}
	public void hideBanner()
	{
		if(m_container != null)
		{
			Application.trace("FacebookAdsManager remove banner");
			m_container.setVisibility(View.GONE);

		}
	}
	public void prepareInterstitial(String interstitialId)
	{
		// Only the newest interstitial is kept, so callbacks for an older one match no field and
		// are ignored.
		if (m_interstitialAd != null)
		{
			m_interstitialAd.destroy();
		}
		// Instantiate an InterstitialAd object.
		m_interstitialAd = new InterstitialAd(m_activity, interstitialId);
		m_interstitialAd.setAdListener(this);
		try
		{
			m_interstitialAd.loadAd();
		}
		catch(Exception e)
		{
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_ERROR.ordinal(), e.getMessage());
		}
	}
	public void showInterstitial()
	{
		if(m_interstitialAd != null)
		{
			// show is posted to the UI thread, whatever thread calls this method.
			Application.runInUiThread(new Runnable() {
				public void run() {
					m_interstitialAd.show();
				}
			});
		}
	}
	public void loadNativeAd(String nativeId)
	{
		// Replaces any previous native ad, which is unregistered from the container and destroyed.
		if (m_nativeAd != null)
		{
			m_nativeAd.unregisterView();
			m_nativeAd.destroy();
		}
		m_nativeAd = new NativeAd(m_activity, nativeId);
		m_nativeAd.setAdListener(this);
		// Unlike the other loads, this call has no try block, so the native side hears of load
		// failures only through nativeAdError in onError.
		m_nativeAd.loadAd();
	}
	public void showNativeAd(int positionX,int positionY,int sizeX,int sizeY)
	{
		// Sizes and offsets are in pixels from the parent's top-left corner. For example, (10, 20,
		// 300, 250) gives a 300×250 box placed 10 px in and 20 px down.
		RelativeLayout.LayoutParams lay =  new RelativeLayout.LayoutParams(sizeX, sizeY);
		lay.topMargin = positionY;
		lay.leftMargin = positionX;
		m_nativeAdContainer.setLayoutParams(lay);
		m_nativeAdContainer.setVisibility(View.VISIBLE);
	}
	public void hideNativeAd()
	{
		m_nativeAdContainer.setVisibility(View.GONE);
	}


	@Override
	public void onError(Ad ad, AdError adError)
	{
		// Reference comparison decides the target; an ad replaced by a later prepare call matches
		// nothing.
		if(ad == m_adView)
		{
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_BANNER_ERROR.ordinal(), adError.getErrorMessage());
			Application.trace("FacebookAds Banner error : "+adError.getErrorMessage());
		}
		else if(ad == m_interstitialAd)
		{
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_ERROR.ordinal(), adError.getErrorMessage());
			Application.trace("FacebookAds Interstitial error : "+adError.getErrorMessage());
		}
		if(ad == m_nativeAd)
		{
			nativeAdError(adError.getErrorMessage());
			Application.trace("FacebookAds native error : "+adError.getErrorMessage());
		}

	}

	@Override
	public void onAdLoaded(Ad ad)
	{
		if(ad == m_adView)
		{
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_BANNER_LOADED.ordinal(), "");
		}
		else if(ad == m_interstitialAd)
		{
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_LOADED.ordinal(), "");
		}
		else if(ad == m_nativeAd)
		{
			// Null fields become "" or 0, so the native side never receives null. For example, an
			// ad without a star rating sends 0.0.
			Application.trace("FacebookAds native getAdCoverImage url : %s", m_nativeAd.getAdCoverImage() == null ? "" : m_nativeAd.getAdCoverImage().getUrl());
			Application.trace("FacebookAds native getAdIcon url : %s", m_nativeAd.getAdIcon() == null ? "" : m_nativeAd.getAdIcon().getUrl());
			nativeAdLoaded(m_nativeAd.getAdTitle() == null ? "" : m_nativeAd.getAdTitle()
					, m_nativeAd.getAdSocialContext() == null ? "" : m_nativeAd.getAdSocialContext()
					, m_nativeAd.getAdCallToAction() == null ? "" : m_nativeAd.getAdCallToAction()
					, m_nativeAd.getAdBody() == null ? "" : m_nativeAd.getAdBody()
					, m_nativeAd.getAdCoverImage() == null ? "" : m_nativeAd.getAdCoverImage().getUrl()
					, m_nativeAd.getAdCoverImage() == null ? 0  : m_nativeAd.getAdCoverImage().getHeight()
					, m_nativeAd.getAdCoverImage() == null ? 0  : m_nativeAd.getAdCoverImage().getWidth()
					, m_nativeAd.getAdIcon() == null ? "" : m_nativeAd.getAdIcon().getUrl()
					, m_nativeAd.getAdIcon() == null ? 0  : m_nativeAd.getAdIcon().getHeight()
					, m_nativeAd.getAdIcon() == null ? 0  : m_nativeAd.getAdIcon().getWidth()
					, m_nativeAd.getAdStarRating() == null ? 0  : m_nativeAd.getAdStarRating().getValue());
			// Registering the container makes taps on it count as interactions with this native
			// ad.
			m_nativeAd.registerViewForInteraction(m_nativeAdContainer);
		}
	}

	@Override
	public void onInterstitialDisplayed(Ad ad)
	{
		callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_DISPLAYED.ordinal(), "");
		Application.trace("FacebookAds Interstitial Displayed");
	}

	@Override
	public void onInterstitialDismissed(Ad ad)
	{
		callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_DISMISSED.ordinal(), "");
		Application.trace("FacebookAds Interstitial Dismissed");
	}

	@Override
	public void onAdClicked(Ad ad)
	{
		// This fires for any ad type, yet it always reports the interstitial-clicked status.
		callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_CLICKED.ordinal(), "");
		Application.trace("FacebookAds clicked");
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Teardown happens only if the garbage collector finalizes this object: the views are
		// detached and all three ad objects are destroyed.
		if (m_container != null)
		{
			m_activity.removeView(m_container);
			m_container.removeAllViews();
			m_container = null;
		}

		if (m_adView != null)
		{
			m_adView.destroy();
		}

		if (m_interstitialAd != null)
		{
			m_interstitialAd.destroy();
		}

		if (m_nativeAd != null)
		{
			m_nativeAd.destroy();
		}
		super.finalize();
	}

	/**
	 * The status argument is a FACEBOOK_ADS_STATUS ordinal, and errorMessage is "" on success.
	 */
	public native void callback(int status, String errorMessage);
	public native void nativeAdLoaded(String adTitle ,String adSocialContext , String adCallToAction,String adBody, String adCoverImageUrl , int adCoverImageHeight , int adCoverImageWidth ,String adIconUrl ,int adIconHeight , int adIconWidth,double starRating);
	public native void nativeAdError( String errorString);

	/**
	 * The native side reads these by position, so reordering changes meaning. BANNER_LOADED is 0,
	 * BANNER_ERROR is 1 and INTERTITIAL_ERROR is 6.
	 */
	enum FACEBOOK_ADS_STATUS
	{
		FACEBOOK_ADS_BANNER_LOADED,
		FACEBOOK_ADS_BANNER_ERROR,
		FACEBOOK_ADS_INTERTITIAL_LOADED,
		FACEBOOK_ADS_INTERTITIAL_DISPLAYED,
		FACEBOOK_ADS_INTERTITIAL_DISMISSED,
		FACEBOOK_ADS_INTERTITIAL_CLICKED,
		FACEBOOK_ADS_INTERTITIAL_ERROR

	}
	private GameActivity     m_activity;
    private RelativeLayout   m_container;
    private AdView 			  m_adView;
	private InterstitialAd	  m_interstitialAd;
	private boolean			  m_alignBannerBottom;
	private NativeAd		  m_nativeAd;
	private RelativeLayout    m_nativeAdContainer;



}
