/*
 * Shows a full-screen native ad that the caller places in the static fields before starting the
 * activity. onCreate first saves curNativeAd into shownNativeAd. It then picks one of five
 * template layouts from the ad's icon, headline and store assets, an optional override file and a
 * random index, and wires the back button. Next it starts a countdown whose length depends on
 * isAppOpen and isRV, and plays any video. The back button and system back do nothing until the
 * countdown ends. finish and onDestroy report to mediationAdCallback and reset the static state so
 * the next show starts clean.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MuteThisAdListener;
import com.google.android.gms.ads.MuteThisAdReason;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

public class NativeActivity extends Activity {
    private static final String TAG_NATIVE = "BSVP IntitialCE Native";
    private static final String TAG_NATIVE_ACT = "BSVP InterstitialCE Native";
    /**
     * Filled by ShowContentView from the chosen template. backBtnText is set only by the icon-top
     * layout and stays null otherwise, which is why DelayEvent and onFinish check it.
     */
    private TextView delayTextView;
    private Button backBtn;
    private TextView backBtnText;
    private ImageView btnView;

    /**
     * Copied into each template's static isCanClick before its layout is set.
     */
    private static final boolean IS_CAN_CLICK_NATIVE_ADS = true;

    /**
     * Copied into each template's static btnSize.
     */
    private static final int BACK_BTN_SCALE_SIZE = 100;
    /**
     * Countdown lengths in seconds: 6 for interstitial and 15 for rewarded. App-open ads skip the
     * countdown via GetAdsTime.
     */
    private static final int AD_INTERSTITIAL_TIME_SECONDS = 6;
    private static final int AD_RV_TIME_SECONDS = 15;
    /**
     * Multiplier for the random layout index. Math.random() is in [0,1), so with 1 the product is
     * below 1 and casts to 0. Without an override, the first layout of each branch is used.
     */
    private static final int ADS_RANDOM_NUM_MAX = 1;

    /**
     * Shared static state that the caller sets before launching. It survives between activity
     * instances until finish or onDestroy clears it.
     */
    public static NativeActivityCallBack mediationAdCallback;
    public static NativeAd curNativeAd;
    public static boolean isAppOpen = false;
    public static boolean isRV = false;

    private CountDownTimer countDownTimer;
    /**
     * The ad this instance displays. onDestroy compares it with curNativeAd to tell whether the
     * statics still belong to this show.
     */
    private NativeAd shownNativeAd;
    /**
     * Becomes true only in the countdown's onFinish, including its catch branch. Until then, both
     * close paths return early.
     */
    private boolean isCanClosePanel=false;
    boolean isHasPlaySimulateClick=false;

    public static String adsId;
    public static boolean isSelfDestroy = false;

    @Override
    public void finish() {
        if (mediationAdCallback != null) {
            mediationAdCallback.onUserEarnedReward();
            mediationAdCallback.onAdClosed();
            mediationAdCallback = null;
        }
        super.finish();
    }

    /**
     * Returns the mediation adapter class name from the ad's response info. Returns null when
     * there is no current ad or no response info.
     */
    public String getMediationAdapterClassName() {
        String adapterClassNmae = null;
        if (curNativeAd != null) {
            ResponseInfo responseInfo = curNativeAd.getResponseInfo();
            if (responseInfo != null) {
                adapterClassNmae = responseInfo.getMediationAdapterClassName();
            }
        }
        return adapterClassNmae;
    }

    /**
     * Dereferences curNativeAd immediately, so a missing ad throws. onCreate catches that and
     * finishes.
     */
    private void ShowContentView() {
        String mediationAdname = getMediationAdapterClassName();
        boolean isIconNull = curNativeAd.getIcon() == null;
        boolean isNameNull = curNativeAd.getHeadline()==null;
        boolean isStoreNull = curNativeAd.getStore()==null;

        // Override read from the first line of a file: 0-2 force an icon layout and 3-4 a no-icon
        // layout. A missing file, empty line or non-integer (NumberFormatException is also caught)
        // leaves -1, which means normal selection.
        int forceLayout = -1;
        try {
            BufferedReader br = new BufferedReader(
                new FileReader("/data/local/tmp/force_native_layout.txt"));
            String line = br.readLine();
            br.close();
            if (line != null && !line.trim().isEmpty())
                forceLayout = Integer.parseInt(line.trim());
        } catch (Exception e) { /* no file = normal random */ }
        Log.i("NativeAvtivity CE Force", "forceLayout=" + forceLayout
            + " isIconNull=" + isIconNull + " isNameNull=" + isNameNull + " isStoreNull=" + isStoreNull);

        boolean noIcon;
        // Forced icon layouts ignore missing assets. Clearing the null flags here only changes
        // what is logged before.
        if (forceLayout == 0 || forceLayout == 1 || forceLayout == 2) {
            noIcon = false;
            isStoreNull = false;
            isNameNull = false;
        } else if (forceLayout == 3 || forceLayout == 4) {
            noIcon = true;
        } else {
            // Any missing asset switches to the no-icon layouts. Example: an ad with icon and
            // headline but no store gives noIcon = true.
            noIcon = isIconNull || isNameNull || isStoreNull;
        }
        if(!noIcon)
        {
            int nIndex;
            if (forceLayout == 0) nIndex = 0;
            else if (forceLayout == 1) nIndex = 1;
            else if (forceLayout == 2) nIndex = 2;
            else nIndex = (int)(Math.random() * RandomNum());

            if(nIndex==0)   //max
            {
                // The static template settings are set before setContentView. Being static, they
                // also stay in place for later instances.
                PopTemplateViewMax.btnSize = GeBackBtnScaleSize();
                PopTemplateViewMax.isCanClick = IsCanClick();
                Log.i("NativeAvtivity CE Max", "show activity_native_big_max,id is "+adsId);
                setContentView(R.layout.activity_native_big_max);
                PopTemplateViewMax template = findViewById(R.id.pop_template_max);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                template.setStyles(styles);
                template.setNativeAd(curNativeAd);
                // DelayEvent dereferences delayTextView and backBtn, so every layout branch must
                // assign both.
                delayTextView = template.delayText;
                backBtn = template.backBtn;
                btnView = template.callToActionView;
                btnView.setVisibility(View.VISIBLE);
            }
            else if(nIndex==1)   //frame
            {
                PopTemplateViewFrame.btnSize = GeBackBtnScaleSize();
                PopTemplateViewFrame.isCanClick = IsCanClick();
                Log.i("NativeAvtivity CE Max", "show activity_native_big_frame,id is "+adsId);
                setContentView(R.layout.activity_native_big_frame);
                PopTemplateViewFrame template = findViewById(R.id.pop_template_frame);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                template.setStyles(styles);
                template.setNativeAd(curNativeAd);
                delayTextView = template.delayText;
                backBtn = template.backBtn;
                btnView = template.callToActionView;
                btnView.setVisibility(View.VISIBLE);
            }
            else   //max icon top
            {
                PopTemplateViewMaxIconTop.btnSize = GeBackBtnScaleSize();
                PopTemplateViewMaxIconTop.isCanClick = IsCanClick();
                // Only the icon-top template receives the countdown length, in milliseconds.
                // Example: a rewarded ad gives 15 * 1000 = 15000.
                PopTemplateViewMaxIconTop.delayTime = GetAdsTime()*1000L;
                Log.i("NativeAvtivity CE Max", "show activity_native_big_max_icon_top,id is "+adsId);
                setContentView(R.layout.activity_native_big_max_icon_top);
                PopTemplateViewMaxIconTop template = findViewById(R.id.pop_template_max_icon_top);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                template.setStyles(styles);
                template.setNativeAd(curNativeAd);
                delayTextView = template.delayText;
                backBtn = template.backBtn;
                // Only the icon-top template has a separate back-button label.
                backBtnText = template.backBtnText;
                btnView = template.callToActionView;
                btnView.setVisibility(View.VISIBLE);
            }

        }
        else  //normal no icon
        {
            int nIndex;
            // Override 3 maps to the max no-icon layout and 4 to the frame no-icon layout.
            if (forceLayout == 3) nIndex = 0;
            else if (forceLayout == 4) nIndex = 1;
            else nIndex = (int)(Math.random() * RandomNum());

            if(nIndex==0)   //max
            {
                PopTemplateViewNormalNoIcon.btnSize = GeBackBtnScaleSize();
                PopTemplateViewNormalNoIcon.isCanClick = IsCanClick();
                Log.i("NativeAvtivity CE Normal", "show activity_native_big_max_no_icon,id is "+adsId);
                setContentView(R.layout.activity_native_big_max_no_icon);
                PopTemplateViewNormalNoIcon template = findViewById(R.id.pop_template_max_no_icon);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                template.setStyles(styles);
                template.setNativeAd(curNativeAd);
                delayTextView = template.delayText;
                backBtn = template.backBtn;
            }
            else //frame
            {
                PopTemplateViewFrameNoIcon.btnSize = GeBackBtnScaleSize();
                PopTemplateViewFrameNoIcon.isCanClick = IsCanClick();
                Log.i("NativeAvtivity CE Normal", "show activity_native_big_frame_no_icon,id is "+adsId);
                setContentView(R.layout.activity_native_big_frame_no_icon);
                PopTemplateViewFrameNoIcon template = findViewById(R.id.pop_template_frame_no_icon);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                template.setStyles(styles);
                template.setNativeAd(curNativeAd);
                delayTextView = template.delayText;
                backBtn = template.backBtn;
            }
        }
    }

    /**
     * Shared by the on-screen button and system back. Closing is ignored until the countdown has
     * finished.
     */
    private void BackBtnEvent() {
        if(!isCanClosePanel)return;
        Log.i(TAG_NATIVE_ACT, "Click BackBtn!");
        finish();
    }

    private void DelayEvent() {
        // Hides every close control and shows the counter for the whole countdown.
        if(backBtnText!=null)backBtnText.setVisibility(View.INVISIBLE);
        backBtn.setVisibility(View.INVISIBLE);
        delayTextView.setVisibility(View.VISIBLE);

        final int adsTime=GetAdsTime();
        delayTextView.setText(adsTime+"");
        // Runs adsTime seconds with one tick per second. For app-open ads adsTime is 0, and
        // CountDownTimer calls onFinish right away, so closing is enabled at once.
        countDownTimer=new CountDownTimer(adsTime*1000,1000) {
            @Override
            public void onTick(long millis) {
                // Integer division truncates. The first tick arrives with slightly under 15000 ms
                // left, so a 15-second countdown shows 14 right after the initial "15".
                int seconds = (int) (millis / 1000);
                if (seconds <= 0) {
                    delayTextView.setVisibility(View.INVISIBLE);
                } else{
                    // Rewarded ads show a localized sentence; other ads show the bare number.
                    if(isRV)delayTextView.setText(DelayTextLocalize(seconds));
                    else delayTextView.setText(seconds+"");
                }
                if(seconds<=1)
                {
                    if(!isHasPlaySimulateClick) {
                        isHasPlaySimulateClick = true;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Shows the close controls again and unlocks closing. The catch also sets the
                // flag, so a failure here cannot leave the user unable to close.
                try {
                    Log.i(TAG_NATIVE_ACT, "CountDownTimer onFinish!");
                    if(delayTextView!=null)delayTextView.setVisibility(View.INVISIBLE);
                    if(backBtn!=null)backBtn.setVisibility(View.VISIBLE);
                    if(backBtnText!=null)backBtnText.setVisibility(View.VISIBLE);
                    isCanClosePanel=true;
                } catch (Exception o) {
                    Log.i(TAG_NATIVE_ACT, o.getMessage());
                    isCanClosePanel=true;
                }
            }
        }.start();
    }

    /**
     * Chooses the phrase by the default locale's language code. Any code not listed falls back to
     * the English text.
     */
    private String DelayTextLocalize(int sec) {
        String languageCode = Locale.getDefault().getLanguage();
        switch (languageCode) {
            case "ru":
                return String.format("Награда будет через %s сек.", sec);
            case "de":
                return String.format("Prämie in %s Sekunden", sec);
            case "fr":
                return String.format("Récompense dans %s secondes", sec);
            case "es":
                return String.format("Recompensa en %s segundos", sec);
            case "it":
                return String.format("Ricompensa in %s secondi", sec);
            case "zh":
                return String.format("%s秒后可领取奖励", sec);
            case "ja":
                return String.format("%s秒後に報酬をゲット", sec);
            case "ko":
                return String.format("%s초 후 보상 지급", sec);
            case "pt":
                return String.format("Recompensa em %s segundos", sec);
            case "tr":
                return String.format("%s saniye içinde ödül", sec);
            case "hi":
                return String.format("%s सेकंड में इनाम", sec);
            case "pl":
                return String.format("Nagroda za %s sekund", sec);
            case "th":
                return String.format("รับรางวัลใน %s วินาที", sec);
            case "vi":
                return String.format("Nhận thưởng sau %s giây", sec);
            case "id":
                return String.format("Hadiah dalam %s detik", sec);
        }
        return String.format("Reward in %s seconds", sec);
    }

    private void hideNavigationBar() {
        // Immersive sticky mode hides the navigation and status bars. onResume reapplies it each
        // time the activity comes back to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so system back is blocked until BackBtnEvent allows
        // closing.
        Log.i(TAG_NATIVE_ACT, "NativeActivity onBackPressed!");
        BackBtnEvent();
    }

    /**
     * Cancels the timer so onTick and onFinish cannot touch views after teardown. Then it destroys
     * this instance's ad and, while the statics still describe that ad, resets the callback and
     * mode flags so they do not carry over to the next show.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer=null;
        }
        // A reference comparison. If a newer ad has replaced curNativeAd, the callback and flags
        // are left for that show. When both are null, the statics are still reset.
        if (curNativeAd == shownNativeAd) {
            if (mediationAdCallback != null) {
                mediationAdCallback.onAdClosed();
                mediationAdCallback = null;
            }
            curNativeAd = null;
            isAppOpen=false;
            isRV=false;
        }
        if(shownNativeAd != null)
        {
            shownNativeAd.destroy();
            shownNativeAd = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideNavigationBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved before anything can throw, so onDestroy can always match and destroy the ad this
        // instance owns.
        shownNativeAd = curNativeAd;

        Log.i(TAG_NATIVE_ACT, "Show native!");
        // Any failure during setup, such as a null ad or a missing template view, ends in finish.
        // finish still notifies the callback.
        try {
            hideNavigationBar();
            ShowContentView();

            Log.i(TAG_NATIVE_ACT, "Set backbtnEvent!");
            // Repeats the isCanClosePanel check that BackBtnEvent also makes.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isCanClosePanel)return;
                    Log.i(TAG_NATIVE_ACT, "back btn!");
                    BackBtnEvent();
                }
            });
            DelayEvent();
            // When the user mutes the ad, it is muted through muteThisAd with a reason object.
            curNativeAd.setMuteThisAdListener(new MuteThisAdListener() {
                @Override
                public void onAdMuted() {
                    curNativeAd.muteThisAd(new MuteThisAdReason() {
                        @NonNull
                        @Override
                        public String getDescription() {
                            return null;
                        }
                    });
                }
            });

            MediaContent mediaContent=curNativeAd.getMediaContent();
            // Video starts automatically. The lifecycle callbacks below only log and delegate to
            // the defaults.
            if(mediaContent!=null&&mediaContent.hasVideoContent()) {
                float mediaAspectRatio=mediaContent.getAspectRatio();
                float duration=mediaContent.getDuration();
                mediaContent.getVideoController().play();
                Log.i(TAG_NATIVE, "Has Video content! mediaAspectRatio:"+mediaAspectRatio+" duration:"+duration);
                mediaContent.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        Log.d(TAG_NATIVE, "Video Ended");
                        super.onVideoEnd();
                    }

                    @Override
                    public void onVideoMute(boolean isMuted) {
                        Log.d(TAG_NATIVE, "Video Muted");
                        super.onVideoMute(isMuted);
                    }

                    @Override
                    public void onVideoPause() {
                        Log.d(TAG_NATIVE, "Video onVideoPause");
                        super.onVideoPause();
                    }

                    @Override
                    public void onVideoPlay() {
                        Log.d(TAG_NATIVE, "Video Played");
                        super.onVideoPlay();
                    }

                    @Override
                    public void onVideoStart() {
                        Log.d(TAG_NATIVE, "Video Started");
                        super.onVideoStart();
                    }
                });
            }else Log.i(TAG_NATIVE, "Video is Null!");

            // Opened is reported only after layout, countdown and video setup have all succeeded.
            if (mediationAdCallback != null) mediationAdCallback.onAdOpened();
        } catch (Exception o) {
            Log.i(TAG_NATIVE, "show native fail!"+o.getMessage());
            finish();
        }
    }

    private int GeBackBtnScaleSize() {
        return BACK_BTN_SCALE_SIZE;
    }

    private boolean IsCanClick() {
        return IS_CAN_CLICK_NATIVE_ADS;
    }

    private int GetNativeInterstitialTimeLength() {
        return AD_INTERSTITIAL_TIME_SECONDS;
    }
    private int GetNativeRVTimeLength() {

        return AD_RV_TIME_SECONDS;
    }

    private int GetAdsTime() {
        // App-open takes precedence over rewarded: if both flags are true, the countdown is 0.
        if(isAppOpen)return 0;
        if(isRV)return GetNativeRVTimeLength();
        else return GetNativeInterstitialTimeLength();
    }

    private int RandomNum() {

        return ADS_RANDOM_NUM_MAX;
    }
}
