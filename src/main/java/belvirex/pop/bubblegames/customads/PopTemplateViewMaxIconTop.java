/*
 * Shows a Google Mobile Ads native ad in an inflated layout with a headline, icon, call-to-action
 * image, media area and a localized back button. onFinishInflate looks up the child views and
 * rescales the back button by the static btnSize percentage, so btnSize must be set before
 * inflation to take effect. setNativeAd copies the ad's assets into the views and registers each
 * asset view with the NativeAdView unless NativeAssetSkipMask says to skip it. It then calls
 * bindNativeAdAfterLayout, which attaches the ad only once the NativeAdView has a non-zero size.
 * destroyNativeAd releases the ad stored by setNativeAd.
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

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PopTemplateViewMaxIconTop extends FrameLayout {

    private NativeTemplateStyle styles;
    private int templateType;
    private NativeAdView nativeAdView;
    private NativeAd nativeAd;
    private TextView primaryView;
    public ImageView callToActionView;
    private ImageView iconView;
    private MediaView mediaView;
    private ImageView mediaImageView;
    private ImageView adChiceImage;
    public Button backBtn;
    public TextView delayText;
    public ConstraintLayout adsposlayout;
    public TextView backBtnText;
    public TextView installBtnText;
    public static boolean isCanClick = true;
    public static long delayTime = 5000;
    /**
     * These statics are shared by every instance; btnSize is a percentage read in onFinishInflate,
     * so changing it later does not resize a back button that is already inflated.
     */
    public static int btnSize = 100;

    public PopTemplateViewMaxIconTop(Context context) {
        super(context);
    }

    public PopTemplateViewMaxIconTop(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PopTemplateViewMaxIconTop(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context,attrs);
    }

    public PopTemplateViewMaxIconTop(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context,attrs);
    }
    /**
     * Matches only the language part of the default locale, so regional variants such as pt-BR
     * share the plain "pt" entry; any language not listed falls back to "Close".
     */
    private String GetBackBtnTextString(){
        String language = Locale.getDefault().getLanguage();
        Log.i("GetBackBtnTextString", language);
        switch (language) {
            case "fr": // French
                return "Fermer";
            case "de": // German
                return "Schließen";
            case "it": // Italian
                return "Chiudere";
            case "es": // Spanish
                return "Cerrar";
            case "pt": // Portuguese
                return "Fechar";
            case "ja": // Japanese
                return "閉じる";
            case "ko": // Korean
                return "닫기";
            case "zh": { // Chinese
                return "关闭";
            }
            case "ru": // Russian
                return "Закрыть";
            case "tr": // Turkish
                return "Kapat";
            case "pl": // Polish
                return "Zamknij";
            case "id": // Indonesian
                return "Tutup";
            case "th": // Thai
                return "ปิด";
            case "hi": // Hindi
                return "बंद करें";
            case "vi": // Vietnamese
                return "Đóng";
            default:
                return "Close";
        }
    }

    public void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.pop_native_view_max_icon_top, this);

    }

    /**
     * Scales the back button's current layout-parameter width and height by btnSize percent with
     * truncating integer division: 95 px at btnSize 150 gives 95*150/100 = 142 px, and btnSize 100
     * leaves both unchanged. It needs backBtn already looked up, and each call rescales the
     * current values, so repeated calls compound.
     */
    public void SetBackBtnSize() {
        // ====================== 动态设置Button大小 ======================
        // 1. 获取Button当前的布局参数
        ViewGroup.LayoutParams params = backBtn.getLayoutParams();

        // 2. 修改宽度和高度（单位：px）
        final int newHeight = params.height * btnSize / 100;
        final int newWidth = params.width * btnSize / 100;
        Log.i("SetBackBtnSize", "btnSize::" + btnSize + "|||" + newWidth + "||" + newHeight + "Old::" + params.width + "||" + params.height);
        // 3. 应用新的尺寸
        params.width = newWidth;
        params.height = newHeight;
        backBtn.setLayoutParams(params);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        nativeAdView = (NativeAdView) findViewById(R.id.pop_native_view_max_icon_top);
        primaryView = (TextView) findViewById(R.id.primary);
        callToActionView = (ImageView) findViewById(R.id.installbtn);
        installBtnText = (TextView) findViewById(R.id.btntext);
        iconView = (ImageView) findViewById(R.id.icon);
        NativeAdIconRoundHelper.apply(iconView);
        mediaView = (MediaView) findViewById(R.id.media_view);
        mediaImageView = (ImageView) findViewById(R.id.mediaimageView);
        backBtn = (Button) findViewById(R.id.backbtn2);
        backBtnText = (TextView) findViewById(R.id.btntext2);
        delayText = (TextView) findViewById(R.id.delayTime2);
        adChiceImage = (ImageView) findViewById(R.id.adchoice);
        adsposlayout = (ConstraintLayout) findViewById(R.id.adsposlayout);
        SetBackBtnSize();
    }

    /**
     * The back button label is refreshed from the current default locale on every call. Asset
     * views are filled and registered here before the ad is attached, because
     * nativeAdView.setNativeAd only runs inside bindNativeAdAfterLayout.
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
        MediaContent mediaContent = nativeAd.getMediaContent();
        final List<NativeAd.Image> images = nativeAd.getImages();
        backBtnText.setText(GetBackBtnTextString());

        Log.i("BSVP NativeCE", "store:" +store + " advertiser:" + advertiser + " headline:" + headline + " body:" + body + " cta:" + cta + " starRating:" +starRating + " images:" + images.size());

        // The skip set is loaded once per call and checked per asset key ("cta", "headline",
        // "icon", "media", "image"). A skipped asset is registered as null, but its text or
        // drawable is still shown.
        final Set<String> s = NativeAssetSkipMask.load();

        if (!NativeAssetSkipMask.shouldSkip(s, "cta")) {
            nativeAdView.setCallToActionView(callToActionView);
        } else {
            nativeAdView.setCallToActionView(null);
            Log.i("BSVP NativeCE", "SKIP register cta");
        }
        if (!NativeAssetSkipMask.shouldSkip(s, "headline")) {
            nativeAdView.setHeadlineView(primaryView);
        } else {
            nativeAdView.setHeadlineView(null);
            Log.i("BSVP NativeCE", "SKIP register headline");
        }
        // Headline and call-to-action text are set whatever the skip checks decided.
        primaryView.setText(headline);
        installBtnText.setText(cta);
        // These flags record whether media and icon were actually registered, and are passed on to
        // the bounds inspection after binding.
        boolean mediaRegistered = false;
        boolean iconRegistered = false;

        // A missing icon hides iconView with GONE, which removes its space from the layout, and
        // iconRegistered stays false.
        if(icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
            if (!NativeAssetSkipMask.shouldSkip(s, "icon")) {
                nativeAdView.setIconView(iconView);
                iconRegistered = true;
            } else {
                nativeAdView.setIconView(null);
                Log.i("BSVP NativeCE", "SKIP register icon");
            }
        }
        else {
            iconView.setVisibility(View.GONE);
        }

        // With media content the MediaView is shown and the image view is made INVISIBLE, which
        // keeps its space so the layout does not shift. Without media content the first image from
        // getImages is shown instead.
        if(mediaContent != null) {
            if (!NativeAssetSkipMask.shouldSkip(s, "media")) {
                nativeAdView.setMediaView(mediaView);
                mediaRegistered = true;
            } else {
                nativeAdView.setMediaView(null);
                Log.i("BSVP NativeCE", "SKIP register media");
            }
            mediaView.setVisibility(VISIBLE);
            mediaImageView.setVisibility(View.INVISIBLE);
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }
        else {
            if (!NativeAssetSkipMask.shouldSkip(s, "image")) {
                nativeAdView.setImageView(mediaImageView);
            } else {
                nativeAdView.setImageView(null);
                Log.i("BSVP NativeCE", "SKIP register image");
            }
            mediaView.setVisibility(View.INVISIBLE);
            mediaImageView.setVisibility(View.VISIBLE);
            // Only the first image is used, and an empty list leaves the image view blank. Any
            // exception while reading the drawable is logged and swallowed, so binding still
            // proceeds.
            try {
                if(!images.isEmpty()) {
                    if (images.size() > 0) {
                        mediaImageView.setImageDrawable(images.get(0).getDrawable());
                    }
                }
            }catch (Exception e){
                Log.e("BSVP NativeCE Error1", e.getMessage());
            }
        }
        Log.i("BSVP NativeCE", "nativeAdView.setNativeAd");
        // The bind may run now or only after a later layout pass, so ShowAnim can run before the
        // ad is attached.
        bindNativeAdAfterLayout(nativeAd, mediaRegistered, iconRegistered);
        ShowAnim();
    }

    private void ShowAnim() {
    }

    public void CallOnClick() {
        Log.i("BSVP NativeCE", "CallOnClick");
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }

    private void applyStyles() {
        invalidate();
        requestLayout();
    }

    // 销毁 NativeAd 资源
    public void destroyNativeAd() {
        // Requires a prior setNativeAd call, since nativeAd is only assigned there.
        nativeAd.destroy();
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    /**
     * Returns true only when the store text is non-empty and the advertiser is null or empty; an
     * ad with both, or with neither, gives false.
     */
    public boolean adHasOnlyStore(NativeAd nativeAd) {
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        boolean hasOnlyStore = !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
        return hasOnlyStore;
    }

    // Binds the ad only once the NativeAdView has a non-empty size
    private void bindNativeAdAfterLayout(final NativeAd nativeAd,
                                         final boolean mediaRegistered,
                                         final boolean iconRegistered) {
        // One Runnable serves both the immediate and the deferred path. It attaches the ad, then
        // passes each named view along with a flag saying whether it is expected to be registered.
        final Runnable bind = new Runnable() {
            @Override
            public void run() {
                nativeAdView.setNativeAd(nativeAd);
                NativeAdBoundsDebugger.inspect(
                        "max_icon_top",
                        nativeAdView,
                        new NativeAdBoundsDebugger.NamedView("CTA_installbtn", callToActionView, true),
                        new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                        new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, !mediaRegistered),
                        new NativeAdBoundsDebugger.NamedView("Icon", iconView, iconRegistered),
                        new NativeAdBoundsDebugger.NamedView("CTA_btntext", installBtnText, false)
                );
            }
        };
        // A view that is already laid out with positive width and height is bound synchronously,
        // and no listener is added.
        if (nativeAdView.isLaidOut() && nativeAdView.getWidth() > 0 && nativeAdView.getHeight() > 0) {
            bind.run();
            return;
        }
        // Otherwise the listener waits for the first layout pass with non-empty bounds and ignores
        // passes with zero width or height. It removes itself before binding, so the ad is
        // attached once.
        nativeAdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {
                if (right - left > 0 && bottom - top > 0) {
                    nativeAdView.removeOnLayoutChangeListener(this);
                    bind.run();
                }
            }
        });
    }
}
