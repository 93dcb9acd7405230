/*
 * Shows a native ad's media inside a NativeAdView, either as a MediaView or as a still image.
 * onFinishInflate looks up the child views. setNativeAd registers one of the two media views, then
 * attaches the ad. destroyNativeAd releases the ad afterward.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

public class PopTemplateViewNormal extends FrameLayout {

    private NativeTemplateStyle styles;
    private int templateType;
    private NativeAdView nativeAdView;
    private NativeAd nativeAd;
    private MediaView mediaView;
    private ImageView mediaImageView;
    private ImageView adChiceImage;
    public Button backBtn;
    public TextView delayText;

    public PopTemplateViewNormal(Context context) {
        super(context);
    }

    public PopTemplateViewNormal(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public PopTemplateViewNormal(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context,attrs);
    }

    public PopTemplateViewNormal(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView(context,attrs);
    }

    public void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.pop_native_view_normal, this);

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        nativeAdView = (NativeAdView) findViewById(R.id.pop_native_view_normal);
        mediaView = (MediaView) findViewById(R.id.media_view);
        mediaImageView = (ImageView) findViewById(R.id.mediaimageView);
        backBtn = (Button) findViewById(R.id.backbtn2);
        delayText = (TextView) findViewById(R.id.delayTime2);
        adChiceImage = (ImageView) findViewById(R.id.adchoice);
    }

    /**
     * Only the media area is registered with the NativeAdView; no headline, icon or call-to-action
     * view is set here. The chosen media view is registered before nativeAdView.setNativeAd, which
     * runs last.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;

        final List<NativeAd.Image> images = nativeAd.getImages();

        MediaContent mediaContent = nativeAd.getMediaContent();

        Log.i("BSVP NativeCE 111", "");

        // With media content the MediaView is shown and the image view is made INVISIBLE, which
        // keeps its layout space. Without it the first image, if any, is shown, and any exception
        // while loading that image is only logged, so the ad is still attached below.
        if(mediaContent != null) {
            mediaView.setVisibility(VISIBLE);
            mediaImageView.setVisibility(View.INVISIBLE);
            nativeAdView.setMediaView(mediaView);
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }
        else {
            mediaView.setVisibility(View.INVISIBLE);
            mediaImageView.setVisibility(View.VISIBLE);
            nativeAdView.setImageView(mediaImageView);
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
        Log.i("BSVP NativeCE 111", "nativeAdView.setNativeAd");
        nativeAdView.setNativeAd(nativeAd);
    }

    public void CallOnClick() {
        Log.i("BSVP NativeCE 111", "CallOnClick");
    }

    /**
     * Stores the style object, then only schedules a redraw and a relayout; no view property is
     * read from the style here.
     */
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
        // Requires setNativeAd to have run first, since nativeAd is only assigned there.
        nativeAd.destroy();
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }
}
