package io.cloudx.sdk

/**
 * Defines the layout and view bindings for a CloudX native ad instance.
 *
 * Values are view IDs provided by the receiver and may be omitted if the corresponding view
 * should not be bound. Use with [CloudXNativeAdView].
 *
 * Construct using the nested [Builder] to provide the layout resource id and view id bindings.
 */
class CloudXNativeAdViewBinder private constructor(
    val layoutResourceId: Int,
    val titleTextViewId: Int,
    val bodyTextViewId: Int,
    val callToActionButtonId: Int,
    val iconImageViewId: Int,
    val mediaContentViewGroupId: Int,
    val optionsContentViewGroupId: Int,
    val advertiserTextViewId: Int,
    val starRatingContentViewGroupId: Int
) {

    /**
     * Builder for [CloudXNativeAdViewBinder].
     *
     * Provide the layout resource id via the constructor and bind view ids using the setters.
     * Only non-zero ids need to be specified; others are treated as absent in the built binder.
     *
     * Example:
     * ```
     * val binder = CloudXNativeAdViewBinder.Builder(R.layout.my_native_layout)
     *     .setTitleTextViewId(R.id.ad_title)
     *     .setBodyTextViewId(R.id.ad_body)
     *     .setCallToActionButtonId(R.id.ad_cta)
     *     .setIconImageViewId(R.id.ad_icon)
     *     .setMediaContentViewGroupId(R.id.ad_media)
     *     .setOptionsContentViewGroupId(R.id.ad_options)
     *     .setAdvertiserTextViewId(R.id.ad_advertiser)
     *     .setStarRatingContentViewGroupId(R.id.ad_rating)
     *     .build()
     * ```
     */
    class Builder(private val layoutResourceId: Int) {

        /**
         * Zero is the "not bound" sentinel that CloudXNativeAdView checks before looking up a
         * view.
         */
        private var titleTextViewId: Int = 0

        private var bodyTextViewId: Int = 0

        private var callToActionButtonId: Int = 0

        private var iconImageViewId: Int = 0

        private var mediaContentViewGroupId: Int = 0

        private var optionsContentViewGroupId: Int = 0

        private var advertiserTextViewId: Int = 0

        private var starRatingContentViewGroupId: Int = 0

        /**
         * Each setter returns this builder so calls can be chained; setting an id twice keeps the
         * last value.
         */
        fun setAdvertiserTextViewId(id: Int): Builder = apply { this.advertiserTextViewId = id }

        fun setBodyTextViewId(id: Int): Builder = apply { this.bodyTextViewId = id }

        fun setCallToActionButtonId(id: Int): Builder = apply { this.callToActionButtonId = id }

        fun setIconImageViewId(id: Int): Builder = apply { this.iconImageViewId = id }

        fun setMediaContentViewGroupId(id: Int): Builder = apply { this.mediaContentViewGroupId = id }

        fun setOptionsContentViewGroupId(id: Int): Builder = apply { this.optionsContentViewGroupId = id }

        fun setStarRatingContentViewGroupId(id: Int): Builder = apply { this.starRatingContentViewGroupId = id }

        fun setTitleTextViewId(id: Int): Builder = apply { this.titleTextViewId = id }

        /**
         * The builder is not reset after build, so the same builder can produce several identical
         * binders.
         */
        fun build(): CloudXNativeAdViewBinder = CloudXNativeAdViewBinder(
            layoutResourceId,
            titleTextViewId, bodyTextViewId, callToActionButtonId, iconImageViewId, mediaContentViewGroupId, optionsContentViewGroupId,
            advertiserTextViewId, starRatingContentViewGroupId
        )
    }
}
