/*
 * Shows a native ad in a layout without an icon, holding a headline, a call-to-action image with
 * its text, a media area and a back button. onFinishInflate looks up the children and rescales the
 * back button by the static btnSize percentage, so btnSize must be set before inflation to take
 * effect. setNativeAd registers the call-to-action, headline and one media view and fills their
 * content. It then attaches the ad and runs the bounds inspection straight away, without waiting
 * for layout.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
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

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

public class PopTemplateViewNormalNoIcon extends FrameLayout {

    private NativeTemplateStyle styles;
    private int templateType;
    private NativeAdView nativeAdView;
    private NativeAd nativeAd;
    public ImageView callToActionView;
    private MediaView mediaView;
    private ImageView mediaImageView;
    private TextView primaryView;
    private ImageView adChiceImage;
    public Button backBtn;
    public TextView delayText;
    public TextView installBtnText;
    public static boolean isCanClick = true;
    /**
     * Shared by every instance and read only in SetBackBtnSize, which runs during onFinishInflate.
     */
    public static int btnSize = 100;

    public PopTemplateViewNormalNoIcon(Context context) {
        super(context);
    }

    public PopTemplateViewNormalNoIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public PopTemplateViewNormalNoIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context,attrs);
    }

    public PopTemplateViewNormalNoIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView(context,attrs);
    }

    public void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.pop_native_view_max_no_icon, this);
    }

    /**
     * Scales width and height by btnSize percent with truncating integer division; for example 120
     * px at btnSize 75 gives 120*75/100 = 90 px. Each call rescales the current values, so
     * repeated calls compound.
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

        nativeAdView = (NativeAdView) findViewById(R.id.pop_native_view_max_no_icon);

        callToActionView = (ImageView) findViewById(R.id.installbtn);
        mediaView = (MediaView) findViewById(R.id.media_view);
        mediaImageView = (ImageView) findViewById(R.id.mediaimageView);
        primaryView = (TextView) findViewById(R.id.primary);

        backBtn = (Button) findViewById(R.id.backbtn2);
        delayText = (TextView) findViewById(R.id.delayTime2);
        installBtnText = (TextView) findViewById(R.id.btntext);
        adChiceImage = (ImageView) findViewById(R.id.adschoice);
        SetBackBtnSize();
    }

    /**
     * Unlike the icon-top template, every asset view is registered with no skip checks, and the ad
     * is attached synchronously at the end of this method.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;

        String headline = nativeAd.getHeadline();
        final List<NativeAd.Image> images = nativeAd.getImages();
        MediaContent mediaContent = nativeAd.getMediaContent();
        String cta = nativeAd.getCallToAction();

        Log.i("BSVP NativeCE 111 PopTemplateViewNormalNoIcon", "");
        nativeAdView.setCallToActionView(callToActionView);
        nativeAdView.setHeadlineView(primaryView);

        installBtnText.setText(cta);
        primaryView.setText(headline);
        // Media content decides which view shows: the MediaView, or the first image in an image
        // view. The hidden one is made INVISIBLE so its space stays reserved.
        if(mediaContent != null) {
            mediaView.setVisibility(View.VISIBLE);
            mediaImageView.setVisibility(View.INVISIBLE);
            nativeAdView.setMediaView(mediaView);
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }
        else {
            mediaView.setVisibility(View.INVISIBLE);
            mediaImageView.setVisibility(View.VISIBLE);
            nativeAdView.setImageView(mediaImageView);
            // An empty image list leaves the image view blank. Any exception while reading the
            // drawable is logged, so the ad is still attached below.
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
        Log.i("BSVP NativeCE 111 PopTemplateViewNormalNoIcon", "nativeAdView.setNativeAd");
        nativeAdView.setNativeAd(nativeAd);
        // Inspection runs right after setNativeAd in the same call, so it sees whatever bounds the
        // views have at that moment. The two media flags mirror which media view was registered.
        NativeAdBoundsDebugger.inspect(
                "max_no_icon",
                nativeAdView,
                new NativeAdBoundsDebugger.NamedView("CTA", callToActionView, true),
                new NativeAdBoundsDebugger.NamedView("Headline_primary", primaryView, true),
                new NativeAdBoundsDebugger.NamedView("MediaView", mediaView, mediaContent != null),
                new NativeAdBoundsDebugger.NamedView("MediaImage", mediaImageView, mediaContent == null)
        );
    }

    public void CallOnClick() {
        Log.i("BSVP NativeCE 111 PopTemplateViewNormalNoIcon", "CallOnClick");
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
        // Valid only after setNativeAd, which stores the ad.
        nativeAd.destroy();
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }
}
