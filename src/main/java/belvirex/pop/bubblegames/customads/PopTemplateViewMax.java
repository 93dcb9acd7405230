/*
 * Shows a Google Mobile Ads native ad in a large template with a headline, a secondary store or
 * advertiser line, a star rating, an icon, a call-to-action and a media area. Once the view has
 * inflated from XML, onFinishInflate looks up the child views, rounds the icon through
 * NativeAdIconRoundHelper and scales the back button. setNativeAd fills the text and sets
 * visibility. It then registers each asset view unless NativeAssetSkipMask marks that asset as
 * skipped, and it tracks whether the store, icon and media views were registered.
 * bindNativeAdAfterLayout hands the ad to the NativeAdView. If the view has no size yet, it waits
 * until the view has been laid out with a non-zero size.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Set;

public class PopTemplateViewMax extends FrameLayout {
    private int templateType;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private TextView primaryView;
    private TextView secondaryView;

    public static boolean isCanClick = true;

    private TextView ratingStar;
    private ImageView ratingImage6;
    private ImageView ratingImage7;
    private TextView ratingText5;
    public ImageView callToActionView;

    public TextView installBtnText;

    private MediaView mediaView;
    private ImageView mediaImageView;
    private ImageView iconView;

    public Button backBtn;
    public TextView delayText;
    /**
     * Percentage for the back button size, used by SetBackBtnSize. It is a separate static from
     * the one in the no-icon template and is shared by every instance of this class.
     */
    public static int btnSize = 100;

    private ConstraintLayout background;
    private NativeTemplateStyle styles;

    //adchoice显示
    private ImageView adChiceImage;

    public void CallOnClick(){

        Log.i("BSVP NativeCE","CallOnClick");
    }

    /**
     * Scales the back button's existing layout params by btnSize percent with truncating integer
     * math, so at 50 a 45 px width becomes 22. Each call starts from the current size, so a second
     * call compounds the scale.
     */
    public void SetBackBtnSize(){

        ViewGroup.LayoutParams layoutParams = backBtn.getLayoutParams();
        int iH = layoutParams.height*btnSize/100;
        int iW = layoutParams.width*btnSize/100;
        Log.i("SetBackBtnSize","btnSize::"+btnSize+"|||"+iW+"||"+iH+"Old::"+layoutParams.width+"||"+layoutParams.height);
        layoutParams.width=iW;
        layoutParams.height=iH;

        // Re-applying the params makes the new size take effect on the next layout.
        backBtn.setLayoutParams(layoutParams);

    }
    public void destroyNativeAd() {
        nativeAd.destroy();
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public PopTemplateViewMax(Context context) {
        super(context);
    }

    public PopTemplateViewMax(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PopTemplateViewMax(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public PopTemplateViewMax(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public void initView(Context context, AttributeSet attributeSet) {

        // Attaching to this frame puts the layout's children directly under it, so onFinishInflate
        // can find them.
        LayoutInflater.from(context).inflate(R.layout.pop_native_view_max, this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        nativeAdView = this.findViewById(R.id.pop_native_view_normal);
        primaryView = findViewById(R.id.primary);
        secondaryView = findViewById(R.id.secondary2);

        callToActionView = findViewById(R.id.installbtn);
        installBtnText = findViewById(R.id.btntext);
        iconView = this.findViewById(R.id.icon);
        // The rounding is set up once, on the view itself, before any ad drawable is put into it.
        NativeAdIconRoundHelper.apply(iconView);

        mediaView = findViewById(R.id.media_view);
        mediaImageView = findViewById(R.id.mediaimageView);

        ratingStar = findViewById(R.id.startNum);
        ratingImage6 = findViewById(R.id.imageView6);
        ratingImage7 = findViewById(R.id.imageView7);
        ratingText5 = findViewById(R.id.textView5);

        backBtn =findViewById(R.id.backbtn2);
        delayText =findViewById(R.id.delayTime2);

        adChiceImage= findViewById(R.id.adchoice);
        // Runs after the lookups because it needs backBtn.
        SetBackBtnSize();

    }

    /**
     * 判断当前广告是否是只有商店，没有广告主
     */
    public boolean adHasOnlyStore(NativeAd nativeAd) {
        // TextUtils.isEmpty treats null and "" alike. So this is true only when there is a
        // non-empty store and a null or empty advertiser; a null store gives false.
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    /**
     * Stores the ad for destroyNativeAd, fills every asset view, and registers the allowed ones
     * before handing off to bindNativeAdAfterLayout.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;

        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        NativeAd.Image icon = nativeAd.getIcon();
        List<NativeAd.Image> adImages = nativeAd.getImages();
        MediaContent mediacontent = nativeAd.getMediaContent();

        Log.i("BSVP NativeCE","store:"+store+" advertiser:"+advertiser+ " headline:"+headline+" body:"+body+" cta:"+cta+" starRating:"+starRating+" images:"+adImages.size());

        // The skip set is loaded once and reused for every asset check in this call.
        Set<String> skipAssets = NativeAssetSkipMask.load();

        if (!NativeAssetSkipMask.shouldSkip(skipAssets, "cta")) {
            nativeAdView.setCallToActionView(callToActionView);
        } else {
            // A skipped asset is explicitly set to null rather than left alone, so no view stays
            // registered for it on this NativeAdView.
            nativeAdView.setCallToActionView(null);
            Log.i("BSVP NativeCE", "SKIP register cta");
        }

        if (!NativeAssetSkipMask.shouldSkip(skipAssets, "headline")) {
            nativeAdView.setHeadlineView(primaryView);
        } else {
            nativeAdView.setHeadlineView(null);
            Log.i("BSVP NativeCE", "SKIP register headline");
        }

        // A null, zero or negative rating counts as no rating. For example, 0.0 hides the whole
        // rating row and also the icon.
        boolean hasStarRating = starRating != null && starRating > 0;
        // These flags record what was really registered and are passed on only for the bounds
        // inspection.
        boolean storeRegistered = false;
        boolean adHasOnlyStore = adHasOnlyStore(nativeAd);

        // Picks the secondary line. If there is a store and no advertiser, it shows the store.
        // Otherwise a non-empty advertiser is shown, so an ad with both shows the advertiser. With
        // neither, the line is blanked and nothing is registered.
        if (adHasOnlyStore) {
            secondaryView.setText(store);
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "store")) {
                nativeAdView.setStoreView(secondaryView);
                storeRegistered = true;
            } else {
                nativeAdView.setStoreView(null);
                Log.i("BSVP NativeCE", "SKIP register store");
            }
        } else if (!TextUtils.isEmpty(advertiser)) {
            secondaryView.setText(advertiser);
            // The advertiser case checks the same "store" skip key, so one mask entry controls
            // registration of the secondary line for both cases.
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "store")) {
                nativeAdView.setAdvertiserView(secondaryView);
                storeRegistered = true;
            } else {
                nativeAdView.setAdvertiserView(null);
                Log.i("BSVP NativeCE", "SKIP register store/advertiser");
            }
        } else {
            // Blanking clears any text the view held before, since it is not set anywhere else
            // here.
            secondaryView.setText("");
        }

        primaryView.setText(headline);

        installBtnText.setText(cta);



        if (hasStarRating) {
            ratingStar.setVisibility(VISIBLE);
            ratingImage6.setVisibility(VISIBLE);
            ratingImage7.setVisibility(VISIBLE);
            // ratingText5 stays GONE in both branches, so only the number and the two images show
            // a rating.
            ratingText5.setVisibility(GONE);
            // 格式化评分为一位小数
            DecimalFormat df = new DecimalFormat("0.0");
            ratingStar.setText(df.format(starRating));
        } else {
            ratingStar.setVisibility(GONE);
            ratingImage6.setVisibility(GONE);
            ratingImage7.setVisibility(GONE);
            ratingText5.setVisibility(GONE);
        }

        boolean iconRegistered = false;
        // The icon is shown only when there is both a rating and an icon; an icon without a rating
        // is hidden and not registered.
        if (hasStarRating && icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable( icon.getDrawable());
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "icon")) {
                nativeAdView.setIconView(iconView);
                iconRegistered = true;
            } else {
                nativeAdView.setIconView(null);
                Log.i("BSVP NativeCE", "SKIP register icon");
            }
        } else {
            iconView.setVisibility(GONE);
        }

        boolean mediaRegistered = false;
        if (mediacontent!=null) {
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "media")) {
                nativeAdView.setMediaView(mediaView);
                mediaRegistered = true;
            } else {
                nativeAdView.setMediaView(null);
                Log.i("BSVP NativeCE", "SKIP register media");
                }
            // The MediaView is shown and given the content even when its registration was skipped.
            mediaView.setVisibility(VISIBLE);
            mediaImageView.setVisibility(INVISIBLE);
            mediaView.setMediaContent(nativeAd.getMediaContent());
        } else {
            // mediaRegistered stays false on this path, so the inspection expects the image view
            // to be registered here.
            if (!NativeAssetSkipMask.shouldSkip(skipAssets, "image")) {
                nativeAdView.setImageView(mediaImageView);
            } else {
                nativeAdView.setImageView(null);
                Log.i("BSVP NativeCE", "SKIP register image");
            }
            mediaView.setVisibility(INVISIBLE);
            mediaImageView.setVisibility(VISIBLE);
            // Only the first image is used. A failure while getting or setting its drawable is
            // logged, and the image view is left as it was.
            try{
                if (!adImages.isEmpty() && adImages.size() > 0) {
                    mediaImageView.setImageDrawable(adImages.get(0).getDrawable());
                }
            }catch (Exception e){
                Log.e("BSVP NativeCE Error1",e.getMessage());
            }
        }

        Log.i("BSVP NativeCE","nativeAdView.setNativeAd");
        // Binding is deferred so the SDK receives the ad only once the ad view has a size.
        bindNativeAdAfterLayout(
                nativeAd,
                storeRegistered,
                mediaRegistered,
                iconRegistered
        );
    }

    /**
     * The three flags are used only for the bounds inspection. They do not change what gets bound.
     */
    private void bindNativeAdAfterLayout(
            NativeAd ad,
            boolean storeRegistered,
            boolean mediaRegistered,
            boolean iconRegistered) {
        // Wrapping the bind in one Runnable lets the same work run either right away or later from
        // the layout listener.
        final Runnable bindRunnable = new Runnable() {
            @Override
            public void run() {
                nativeAdView.setNativeAd(ad);
                NativeAdBoundsDebugger.inspect(
                        "max",
                        nativeAdView,
                        new NativeAdBoundsDebugger.NamedView("CTA_installbtn", callToActionView, true),
                        new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                        new NativeAdBoundsDebugger.NamedView("Store_secondary", secondaryView, storeRegistered),
                        new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, !mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("Icon", iconView, iconRegistered),
                        new NativeAdBoundsDebugger.NamedView("CTA_btntext", installBtnText, false),
                        new NativeAdBoundsDebugger.NamedView("StarText", ratingStar, false)
                );
            }
        };

        // This is the fast path. If the view has already been laid out with a positive width and
        // height, the bind happens synchronously and no listener is added.
        if (nativeAdView.isLaidOut() && nativeAdView.getWidth() > 0 && nativeAdView.getHeight() > 0) {
            bindRunnable.run();
            return;
        }

        // Bind only once the ad view has a non-empty size
        nativeAdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom) {
                // A layout pass that gives zero or negative width or height, for example left 0
                // and right 0, is ignored, and the listener stays attached for the next pass.
                if (right - left <= 0 || bottom - top <= 0) {
                    return;
                }
                // The listener is removed before binding, so a later relayout does not bind the ad
                // again.
                nativeAdView.removeOnLayoutChangeListener(this);
                bindRunnable.run();
            }
        });
    }

    /**
     * Stores the style and then only asks for a redraw and relayout.
     */
    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }

    private void applyStyles() {
        invalidate();
        requestLayout();
    }
}
