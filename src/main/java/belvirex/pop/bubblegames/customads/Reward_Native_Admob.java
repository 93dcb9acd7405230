/*
 * Loads one native ad through the Google Mobile Ads AdLoader and presents it as a rewarded
 * placement by handing it to NativeActivity through static fields. loadAd stores the unit id and
 * builds a loader whose native listener keeps the ad in curNativeAd, reads a load value from the
 * response extras, attaches a paid-event listener and reports onAdLoaded, while the AdListener
 * reports failures and opens. show(isRV) is meant to follow a successful load: on the UI thread it
 * fills NativeActivity's static fields and starts that activity, whose callback relays reward,
 * open and close to the listener. The getters read mediation details from the current ad's
 * response info, falling back to empty or null strings, and destroy() releases the ad and drops
 * the listener so later load and paid events are discarded.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class Reward_Native_Admob
{
	/**
	 * Host activity, used both as the loader context and to start NativeActivity; when null,
	 * show(isRV) takes its failure path.
	 */
	private Activity activity;
	private InterstitialListener_Admob callback;
	/**
	 * Ad from the last successful load; non-null means show(isRV) can proceed, and every getter
	 * reads its response info. Each successful load overwrites it.
	 */
	private NativeAd curNativeAd;
	/**
	 * Set by loadAd and passed on as NativeActivity.adsId when the ad is shown.
	 */
	private String adUnitId;

	/**
	 * String form of the value NativeAdLoadValueHelper reads from the response extras; null until
	 * a load parses it, and left unchanged when parsing throws.
	 */
	private String loadValue;

	public Reward_Native_Admob(Activity activity, InterstitialListener_Admob callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * After this, onNativeAdLoaded sees a null callback and destroys any ad that still arrives
	 * instead of keeping it.
	 */
	public void destroy()
	{
		if (curNativeAd != null)
		{
			curNativeAd.destroy();
			curNativeAd = null;
		}
		callback = null;
	}

	private void ShowNativeAd(final Context context, final boolean isRV)
	{
		Log.i("NativeAds_Admob RV", "ShowNativeAd111");
		if (activity == null)
		{
			Log.e("NativeAds_Admob RV", "ShowNativeAd: activity null");
			return;
		}
		// The static hand-off and startActivity run on the main thread, so show may be called from
		// another thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.i("NativeAds_Admob RV", "ShowNativeAd222 (main)");
                // All NativeActivity fields are set before the Intent is started, so they are
                // already in place when the activity is launched.
                NativeActivity.curNativeAd = curNativeAd;
                // Each relay checks callback at the moment the event fires, so events arriving
                // after destroy() are dropped.
                NativeActivity.mediationAdCallback = new NativeActivityCallBack() {
	    			
	    			@Override
	    			public void onUserEarnedReward() {
	    				if (callback != null)
		        			callback.onUserEarnedReward();
	    				
	    			}
	    			
	    			@Override
	    			public void onAdOpened() {
	    				if (callback != null)
	    	    			callback.onAdOpened();
	    			}
	    			
	    			@Override
	    			public void onAdClosed() {
	    				if (callback != null)
	        				callback.onAdClosed();
	    				
	    			}
	    		};
	    		NativeActivity.adsId = adUnitId;
	    		NativeActivity.isAppOpen = false;
	    		NativeActivity.isRV = isRV;
	    		NativeActivity.isSelfDestroy = true;
	    		Log.i("NativeAds_Admob RV", "ShowNativeAd333");
    			Intent intent = new Intent(activity, NativeActivity.class);
    			activity.startActivity(intent);
    			Log.i("NativeAds_Admob RV", "ShowNativeAd444");
    			
			}
	    });
		
	}

	/**
	 * This getter and the three below return "" when there is no ad, no response info, or no
	 * loaded adapter response info.
	 */
	public String getAdSourceId()
	{
		if (curNativeAd != null && curNativeAd.getResponseInfo() != null)
		{
			Log.i("Reward_Native_Admob", "getAdSourceId");
			AdapterResponseInfo responseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceId();
			}
		}
		return "";
	}
	
	public String getAdSourceInstanceId()
	{
		if (curNativeAd != null && curNativeAd.getResponseInfo() != null)
		{
			Log.i("Reward_Native_Admob", "getAdSourceInstanceId");
			AdapterResponseInfo responseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceInstanceId();
			}
		}
		return "";
	}
	
	public String getAdSourceInstanceName()
	{
		if (curNativeAd != null && curNativeAd.getResponseInfo() != null)
		{
			Log.i("Reward_Native_Admob", "getAdSourceInstanceName");
			AdapterResponseInfo responseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceInstanceName();
			}
		}
		return "";
	}
	
	public String getAdSourceName()
	{
		if (curNativeAd != null && curNativeAd.getResponseInfo() != null)
		{
			Log.i("Reward_Native_Admob", "getAdSourceName");
			AdapterResponseInfo responseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
			if (responseInfo != null)
			{
				return responseInfo.getAdSourceName();
			}
		}
		return "";
	}

	/**
	 * Returns the response id of the loaded ad, not the adUnitId field; null when nothing is
	 * loaded.
	 */
	public String getAdUnitId()
	{
		if (curNativeAd != null && curNativeAd.getResponseInfo() != null)
		{
			return curNativeAd.getResponseInfo().getResponseId();
		}
		return null;
	}

	public String getMediationAdapterClassName()
	{
		Log.i("NativeAds_Admob RV", "getMediationAdapterClassName1111");
		if (curNativeAd != null && curNativeAd.getResponseInfo() != null)
		{
			Log.i("NativeAds_Admob RV", "getMediationAdapterClassName2222");
			return curNativeAd.getResponseInfo().getMediationAdapterClassName();
		}
		return null;
	}
	
	public String getMediationLoadValue()
    {
        return loadValue;
    }
	
	/**
	 * Returns "" when no ad is loaded; otherwise whatever the extras Bundle holds for the key,
	 * which is null when the key is absent.
	 */
	public String getMediationValueByKey(String key)
	{
		if (curNativeAd != null && curNativeAd.getResponseInfo() != null) 
		{
			Log.i("Reward_Native_Admob", "getMediationValueByKey::" + key);
			return curNativeAd.getResponseInfo().getResponseExtras().getString(key);
		}
		return "";
	}

	public void loadAd(String adUnitId)
	{
		loadAd(adUnitId, null, null);
	}
	
	public void show()
	{
		show(true);
	}

	/**
	 * The load is asynchronous: this method returns at once, and the result arrives later through
	 * the native-ad listener or the AdListener built here.
	 */
	public void loadAd(String adUnitId, String customTargetingKey, String customTargetingValue)
	{
		Log.i("NativeAds_Admob RV", "Native rv start loadad：：" + adUnitId);
		
		this.adUnitId = adUnitId;
		 AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener()
		    {

		        @Override
		        public void onNativeAdLoaded(@NonNull NativeAd ad)
		        {
		            // With no listener left, nobody will show this ad, so it is destroyed at once
		            // and curNativeAd keeps its previous value.
		            if (callback == null)
		            {
		            	Log.i("NativeAds_Admob RV", "callback is null.");
		                if (ad != null)
		                    ad.destroy();
		                return;
		            }

		            if (ad == null) // 失敗
		            {
		                	Log.i("NativeAds_Admob RV", "loadAd Native fail！== nativeAd is null.");
		                	callback.onAdFailedToLoad(new AdError(1, "nativeAd is Null", ""));
		            }
		            else
		            {
		                	// Stored before the extras are parsed, so a parse failure below still
		                	// leaves the ad showable and onAdLoaded still fires.
		                	curNativeAd = ad;
		                	
		                	// Any exception here, including a null response info, is only logged;
		                	// loadValue then keeps its earlier value.
		                	try
		                	{
		                		Bundle responseExtra = ad.getResponseInfo().getResponseExtras();
		                		
		                		// 列印回傳的 ResponseExtras
		    					if (responseExtra != null)
		    					{
		    					    for (String key : responseExtra.keySet())
		    					    {
		    					        Log.i("NativeAds_Admob", "ResponseExtras[" + key + "]=" + responseExtra.get(key));
		    					    }
		    					    
		    					    Log.i("NativeAds_Admob", "ResponseExtras.toString=" + responseExtra);
		    					}
		    					else
		    					{	
		    					    Log.i("NativeAds_Admob", "ResponseExtras=null");
		    					}
		                		
		    					// Whatever the helper returns, String.valueOf stores its string
		    					// form, so a null object becomes the text "null".
		    					loadValue =  String.valueOf(NativeAdLoadValueHelper.getLoadValueFromExtras(responseExtra));
		                		Log.i("NativeAds_Admob", "loadAd Native loadValue::" + loadValue);
		                	}
		                	catch (Exception e)
		                	{
		                		Log.e("NativeAds_Admob", "loadAd Native loadValue::" + loadValue);
		                	}
		                	
		                	// Paid events are routed only to the callback present when the event
		                	// arrives. This listener checks it for null, so an event after destroy() is dropped.
		                	curNativeAd.setOnPaidEventListener(new OnPaidEventListener() {
		    					@Override
		    					public void onPaidEvent(@NonNull AdValue value)
		    					{
		    						if (callback != null)
		    							callback.onPaidEvent(value.getPrecisionType(), value.getValueMicros(), value.getCurrencyCode());
		    					}
		    				});
		                	
		                	Log.i("NativeAds_Admob RV", "loadAd Native success");
		                	
		                	callback.onAdLoaded();
		            	}
		        	}
		        	
		    });

		
		 // Video assets start muted, and the AdChoices icon is placed in the top-left corner.
		 VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);
        
		 AdLoader adLoader = builder.withAdListener(new AdListener()
		    {
		        @Override
		        public void onAdFailedToLoad(@NonNull LoadAdError adError)
		        {
		        	// An ad is already loaded; ignore the failure
		        	if(curNativeAd != null)
		        	{
		        		return;
		        	}
		        	
		            // With no ad held, the LoadAdError is passed on as a plain AdError carrying
		            // the same code, message and domain.
		            Log.i("NativeAds_Admob RV", "Native onAdFailedToLoad " + adError.getMessage());

		            curNativeAd = null;
		            if (callback != null)
		                callback.onAdFailedToLoad(new AdError(adError.getCode(), adError.getMessage(), adError.getDomain()));
		        }

		        @Override
		        public void onAdOpened()
		        {
		        	Log.i("NativeAds_Admob RV", "Native onAdOpened");
		        	if (callback != null)
		        		callback.onAdOpened();
		        }
		    }).build();
		
		 AdRequest.Builder builder2 = new AdRequest.Builder();
		 // Targeting is added only when both key and value are non-null; for example, key "k" with
		 // a null value sends an untargeted request.
		 if (customTargetingKey != null && customTargetingValue != null)
		 {
			 builder2.addCustomTargeting(customTargetingKey, customTargetingValue);
		 }
		 adLoader.loadAd(builder2.build());
	}

	/**
	 * isRV is forwarded unchanged to NativeActivity.isRV. Without an activity or a loaded ad, the
	 * listener receives, in order, onAdFailedToShow with code 0, then onUserEarnedReward, then
	 * onAdClosed.
	 */
	public void show(boolean isRV)
	{
		if (activity != null && curNativeAd != null)
		{
			Log.d("NativeAds_Admob RV", "ad unit id " + (curNativeAd != null));
			ShowNativeAd(activity, isRV);
		}
		else
		{
			if (activity == null)
			{
				Log.e("NativeAds_Admob RV", "activity is Null!!");
				callback.onAdFailedToShow(new AdError(0, "activity is Null", ""));
			}
			else
			{
				Log.e("NativeAds_Admob RV", "curNativeAd is Null!!");
				callback.onAdFailedToShow(new AdError(0, "ad is Null", ""));
			}
			callback.onUserEarnedReward();
			callback.onAdClosed();
		}
	}
}
