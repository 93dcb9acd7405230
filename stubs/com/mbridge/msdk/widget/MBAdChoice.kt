// Stand-in for the Mintegral SDK's AdChoices badge, as the CloudX Mintegral adapter uses it: a small
// plain box, shown once a campaign is set.
package com.mbridge.msdk.widget

import android.content.Context
import android.graphics.Color
import android.view.View
import com.mbridge.msdk.out.Campaign

class MBAdChoice(context: Context) : View(context) {
    init {
        visibility = GONE
    }

    fun setCampaign(campaign: Campaign) {
        setBackgroundColor(Color.rgb(0x75, 0x75, 0x75))
        visibility = VISIBLE
    }
}
