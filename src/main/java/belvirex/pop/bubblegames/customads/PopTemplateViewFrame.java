/*
 * Shows a native ad in an inflated layout with an icon, headline, CTA, media area and a back
 * button. The constructors that take attributes inflate pop_native_view_frame into this frame.
 * onFinishInflate, which the framework calls when this view is itself inflated from XML, looks up
 * the child views, rounds the icon and scales the back button. setNativeAd then fills those views,
 * registers them with the NativeAdView and binds the ad last. The child fields are null until
 * onFinishInflate has run, and the static btnSize is read at that moment.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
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

/**
 * Framed native ad template with an icon: the icon-layout sibling of PopTemplateViewFrameNoIcon.
 * The layout is inflated into this frame and the child views are looked up in onFinishInflate, so
 * they exist only after inflation.
 */
public class PopTemplateViewFrame extends FrameLayout {
    private int templateType;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private TextView primaryView;

    public static boolean isCanClick = true;
    
    public ImageView callToActionView;

    public TextView installBtnText;

    private MediaView mediaView;
    private ImageView mediaImageView;
    private ImageView iconView;

    public Button backBtn;
    public TextView delayText;
    /**
     * Percent applied to the back button's layout size in onFinishInflate; it is static, so it is
     * shared by every instance and must be set before they inflate.
     */
    public static int btnSize = 100;

    private ConstraintLayout background;
    private NativeTemplateStyle styles;

    //adchoice显示
    private ImageView adChiceImage;
    public void CallOnClick(){

        Log.i("BSVP NativeCE","CallOnClick");
    }

    public void SetBackBtnSize(){

        ViewGroup.LayoutParams layoutParams = backBtn.getLayoutParams();
        // Integer scaling truncates: a 45 px height at btnSize 150 becomes 67 px.
        int iH = layoutParams.height*btnSize/100;
        int iW = layoutParams.width*btnSize/100;
        Log.i("SetBackBtnSize","btnSize::"+btnSize+"|||"+iW+"||"+iH+"Old::"+layoutParams.width+"||"+layoutParams.height);
        layoutParams.width=iW;
        layoutParams.height=iH;

        backBtn.setLayoutParams(layoutParams);

    }
    public void destroyNativeAd() {
        nativeAd.destroy();
    }

    /**
     * Returns the view found in onFinishInflate; null before that.
     */
    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    /**
     * Unlike the other constructors, this one does not inflate the layout.
     */
    public PopTemplateViewFrame(Context context) {
        super(context);
    }

    public PopTemplateViewFrame(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PopTemplateViewFrame(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public PopTemplateViewFrame(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public void initView(Context context, AttributeSet attributeSet) {

        // Attached to this frame, so the layout's views become children and can be found with
        // findViewById.
        LayoutInflater.from(context).inflate(R.layout.pop_native_view_frame, this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        nativeAdView = this.findViewById(R.id.pop_native_view_frame);
        primaryView = findViewById(R.id.primary);

        callToActionView = findViewById(R.id.installbtn);
        installBtnText = findViewById(R.id.btntext);
        iconView = findViewById(R.id.icon);
        // The rounding is installed once here, so any icon set later is clipped.
        NativeAdIconRoundHelper.apply(iconView);

        mediaView = findViewById(R.id.media_view);
        mediaImageView = findViewById(R.id.mediaimageView);

        backBtn =findViewById(R.id.backbtn2);
        delayText =findViewById(R.id.delayTime2);

        adChiceImage= findViewById(R.id.adchoice);
        // Runs on each inflation, so btnSize at that moment decides the button size.
        SetBackBtnSize();

    }

    public void setNativeAd(NativeAd nativeAd) {
        // The ad is kept so that destroyNativeAd can release it.
        this.nativeAd = nativeAd;

        nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String cta = nativeAd.getCallToAction();
        NativeAd.Image icon = nativeAd.getIcon();
        List<NativeAd.Image> adImages = nativeAd.getImages();
        MediaContent mediacontent = nativeAd.getMediaContent();

        Log.i("BSVP NativeCE"," advertiser:"+advertiser+" headline:"+headline+ " cta:"+cta+" images:"+adImages.size());

        // The CTA image view is registered as the asset, while the ad's text goes to the separate
        // installBtnText view.
        nativeAdView.setCallToActionView(callToActionView);

        nativeAdView.setHeadlineView(primaryView);
        primaryView.setText(headline);

        installBtnText.setText(cta);

        // The icon is registered only when the ad has one; otherwise its view is hidden.
        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
            nativeAdView.setIconView(iconView);
        } else {
            iconView.setVisibility(GONE);
        }

        // Media content decides which view is registered: the MediaView showing the content, or
        // the plain ImageView showing the first image. The other view is set INVISIBLE, so it
        // keeps its space in the layout.
        if (mediacontent!=null) {
            nativeAdView.setMediaView(mediaView);
            mediaView.setVisibility(VISIBLE);
            mediaImageView.setVisibility(INVISIBLE);
            mediaView.setMediaContent(nativeAd.getMediaContent());
        } else {
            nativeAdView.setImageView(mediaImageView);
            mediaView.setVisibility(INVISIBLE);
            mediaImageView.setVisibility(VISIBLE);
            // A failure while reading the first image is logged and leaves the image view without
            // a picture.
            try{
                if (!adImages.isEmpty() && adImages.size() > 0) {
                    mediaImageView.setImageDrawable(adImages.get(0).getDrawable());
                }
            }catch (Exception e){
                Log.e("BSVP NativeCE Error1",e.getMessage());
            }
        }
        Log.i("BSVP NativeCE","nativeAdView.setNativeAd");
        // Binding comes last, after every asset view has been registered.
        nativeAdView.setNativeAd(nativeAd);

        NativeAdBoundsDebugger.inspect(
                "frame",
                nativeAdView,
                new NativeAdBoundsDebugger.NamedView("CTA", callToActionView, true),
                new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                new NativeAdBoundsDebugger.NamedView("Icon", iconView, icon != null),
                new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediacontent != null),
                new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, mediacontent == null));
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        // The style is applied only by invalidating the view and requesting a new layout pass.
        applyStyles();
    }

    private void applyStyles() {
        invalidate();
        requestLayout();
    }
}
