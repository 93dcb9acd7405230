// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {
    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
}
