/*
 * Loads and shows a Google Mobile Ads rewarded ad and relays its lifecycle to an
 * InterstitialListener_Admob. loadAd runs on the UI thread, optionally attaches a user-segment
 * bundle as AdMob network extras, and stores the loaded ad in rewardedAd before calling
 * onAdLoaded. show() attaches full-screen and paid-event callbacks and shows the ad on the UI
 * thread. Dismissal, show failure and a thrown exception all clear rewardedAd, so a fresh loadAd
 * is needed before the next show. The getters read mediation details from the current ad's
 * response info and return "" or null when no ad is held.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class Rewardad_Admob
{
	private Activity activity;
	private InterstitialListener_Admob callback;
	/**
	 * Non-null from a successful load until the ad is dismissed, fails to show, or destroy() runs;
	 * show() and every getter depend on it.
	 */
	private RewardedAd rewardedAd;

	private String adUnitId;

	public Rewardad_Admob(Activity activity, InterstitialListener_Admob callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Only drops the ad reference, on the UI thread; the listener stays set. Requires a non-null
	 * activity.
	 */
	public void destroy()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.i("curRewardedAdAd", "destroy111");

				if (rewardedAd != null)
					rewardedAd = null;
				Log.i("curRewardedAdAd", "destroy222");
			}
		});
	}

	public String getAdSourceId()
	{
		if (rewardedAd != null && rewardedAd.getResponseInfo() != null)
		{
			Log.i("Rewardad_Admob", "getAdSourceId");
			AdapterResponseInfo responseInfo = rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceId();
			}
		}
		return "";
	}
	
	public String getAdSourceInstanceId()
	{
		if (rewardedAd != null && rewardedAd.getResponseInfo() != null)
		{
			Log.i("Rewardad_Admob", "getAdSourceInstanceId");
			AdapterResponseInfo responseInfo = rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceInstanceId();
			}
		}
		return "";
	}
	
	public String getAdSourceInstanceName()
	{
		if (rewardedAd != null && rewardedAd.getResponseInfo() != null)
		{
			Log.i("Rewardad_Admob", "getAdSourceInstanceName");
			AdapterResponseInfo responseInfo = rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceInstanceName();
			}
		}
		return "";
	}

	public String getAdSourceName()
	{
		if (rewardedAd != null && rewardedAd.getResponseInfo() != null)
		{
			Log.i("Rewardad_Admob", "getAdSourceName");
			AdapterResponseInfo responseInfo = rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceName();
			}
		}
		return "";
	}

	/**
	 * Returns the response id of the loaded ad rather than the stored unit id; null when no ad is
	 * held.
	 */
	public String getAdUnitId()
	{
		if (rewardedAd != null && rewardedAd.getResponseInfo() != null)
		{
			return rewardedAd.getResponseInfo().getResponseId();
		}
		return null;
	}

	public String getMediationAdapterClassName()
    {
    	Log.i("curRewardedAdAd", "getMediationAdapterClassName1111");
        if (rewardedAd != null && rewardedAd.getResponseInfo() != null)
        {
        	Log.i("curRewardedAdAd", "getMediationAdapterClassName2222");
            return rewardedAd.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }
	
	/**
	 * Returns "" without an ad; otherwise the extras value for the key, which is null when the key
	 * is absent.
	 */
	public String getMediationValueByKey(String key)
	{
		if (rewardedAd != null && rewardedAd.getResponseInfo() != null) 
		{
			Log.i("Rewardad_Admob", "getMediationValueByKey::" + key);
			return rewardedAd.getResponseInfo().getResponseExtras().getString(key);
		}
		return "";
	}
	
	/**
	 * Returns true unconditionally, so show() judges readiness by rewardedAd alone.
	 */
	public boolean isAdAvailable()
	{
		return true;
	}
	/**
	 * For example, bundleKey "seg", userGroupKey "grp" and userGroupValue "A" send extras shaped
	 * {seg: {grp: "A"}}; an empty or null value in any of the three sends a plain request.
	 */
	public void loadAd(final String adUnitId, final String bundleKey, final String userGroupKey,final String userGroupValue)
	{
		this.adUnitId = adUnitId;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e("curRewardedAdAd Data", "RewardedAd:adUnitId" + adUnitId + "  bundleKey:" + bundleKey + "  userGroupKey:" + userGroupKey + " userGroupValue:" + userGroupValue);

				AdRequest adRequest = null;

				// User segment extras are only attached when all keys and the value are present
				if (bundleKey == null || bundleKey.length() == 0 || userGroupKey == null || userGroupKey.length() == 0 || userGroupValue == null || userGroupValue.length() == 0)
				{
					adRequest = new AdRequest.Builder().build();
				}
				else
				{
					// The outer bundle maps bundleKey to an inner bundle holding the single
					// userGroupKey/userGroupValue pair.
					Bundle bundle = new Bundle();

					// Defines the Bundle for User Segment results
					Bundle sbundle = new Bundle();
					sbundle.putString(userGroupKey, userGroupValue);
					bundle.putBundle(bundleKey, sbundle);
					adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();

				}

				// A failure is ignored while an earlier ad is still held, so that ad stays
				// showable.
				RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback()
				{
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
					{

						Log.e("curRewardedAdAd", "Load Fail!" + "::rewardedAd is Null::" + (rewardedAd == null ? "True" : "False"));
						if (rewardedAd != null)
							return;
						rewardedAd = null;
						callback.onAdFailedToLoad(loadAdError);
					}

					@Override
					public void onAdLoaded(@NonNull RewardedAd ad)
					{
						Log.e("curRewardedAdAd", "Load Success!");
						if (ad == null)
							Log.i("curRewardedAdAd", "Load Success but ad is Null");
						// The new ad replaces any earlier one before onAdLoaded is reported.
						rewardedAd = ad;
						callback.onAdLoaded();
					}
				});
			}
		});
	}

	public void show()
	{
		// Readiness is checked here, but rewardedAd is checked again inside the UI-thread task
		// because it may be cleared in between, for example by destroy().
		if (activity != null && rewardedAd != null)
		{
			Log.d("curRewardedAdAd", "ad unit id " + rewardedAd);
			if (!isAdAvailable())
			{
				Log.e("curRewardedAdAd", "ad is no AdAvailable!!");
				callback.onAdFailedToShow(new AdError(0, "ad is no AdAvailable", ""));
				return;
			}
			this.activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (rewardedAd != null)
					{
						Log.e("curRewardedAdAd", "Show Success!");
						// Callbacks are attached before show() is called so that no lifecycle or
						// paid event is missed.
						rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback()
						{
							@Override
							public void onAdDismissedFullScreenContent()
							{
								// Clearing on dismissal means a later show() reports "ad is Null"
								// until another load succeeds.
								rewardedAd = null;
								callback.onAdClosed();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError)
							{
								rewardedAd = null;
								callback.onAdFailedToShow(adError);
							}

							@Override
							public void onAdShowedFullScreenContent()
							{
								callback.onAdOpened();
							}
						});

						rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
							@Override
							public void onPaidEvent(@NonNull AdValue value)
							{
								if (callback != null)
								{
									callback.onPaidEvent(value.getPrecisionType(), value.getValueMicros(), value.getCurrencyCode());
								}
							}
						});

						// An exception thrown by show() is reported as a show failure with code 0,
						// and the ad is dropped.
						try
						{

							// The reward reaches the game as onUserEarnedReward, before the close.
							rewardedAd.show(activity, new OnUserEarnedRewardListener()
							{
								@Override
								public void onUserEarnedReward(@NonNull RewardItem rewardItem)
								{
									callback.onUserEarnedReward();
								}
							});
						}
						catch (Exception e)
						{
							Log.e("curRewardedAdAd", "RV show Fail:" + e.getMessage());
							rewardedAd = null;
							callback.onAdFailedToShow(new AdError(0, "RV show Fail", ""));
						}
					}
				}
			});
		}
		else
		{
			// Both causes clear rewardedAd and report code 0, told apart only by the message.
			if (activity == null)
			{
				Log.e("curRewardedAdAd", "activity is Null!!");
				rewardedAd = null;
				callback.onAdFailedToShow(new AdError(0, "activity is Null", ""));
			}
			else
			{
				Log.e("curRewardedAdAd", "ad is Null!!");
				rewardedAd = null;
				callback.onAdFailedToShow(new AdError(0, "ad is Null", ""));
			}
		}
	}
}
