package io.cloudx.sdk.internal.renderer.vast.endcard

import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.bid.EndCardBackground
import io.cloudx.sdk.internal.bid.EndCardCloseConfig
import io.cloudx.sdk.internal.renderer.vast.VastAd
import io.cloudx.sdk.internal.renderer.vast.VastCompanion
import io.cloudx.sdk.internal.renderer.vast.VastTrackingEvent
import kotlin.math.abs

/**
 * Framework-free controller for the VAST end-card flow. It owns one ordered deck:
 * the best-fitting VAST companion first (when one is buildable), followed by the
 * renderable double end cards (DEC).
 *
 * This controller stays declarative: it picks the current card and builds the
 * card HTML; rendering and tracking side effects happen elsewhere.
 */
internal class VastEndCardController(
    vastAd: VastAd,
    decConfig: DoubleEndCardConfig?,
    screenWidthPx: Int,
    screenHeightPx: Int,
    serverCards: List<DoubleEndCardConfig> = emptyList(),
    private val videoFrameDataUrl: String? = null,
) {

    /**
     * One deck card. The `primaryResourceUrl` + `primaryResourceKind` pair, when
     * set, names the remote frame/script/image the companion card loads. Both are
     * `null` for cards whose content is inline HTML (an HTML companion or a DEC).
     *
     * `routesCreativeClick` is true for a companion with an HTML or iframe
     * resource; false for an image companion and for DEC cards.
     *
     * `skipUrls` holds the DEC's skip event URL; always empty for the companion
     * card.
     */
    data class EndCard(
        val html: String,
        val clickThroughUrl: String?,
        val clickTrackingUrls: List<String>,
        val creativeViewUrls: List<String>,
        val kind: String,
        val routesCreativeClick: Boolean,
        val skipUrls: List<String> = emptyList(),
        val primaryResourceUrl: String? = null,
        val primaryResourceKind: PrimaryResourceKind? = null,
        /**
         * The [DoubleEndCardConfig] this card renders from, when it is a DEC card;
         * [htmlForCard] re-renders it from here. `null` for a companion card.
         */
        val decConfig: DoubleEndCardConfig? = null,
        /** The card's close configuration, taken from its DEC config. */
        val closeConfig: EndCardCloseConfig? = null,
    )

    /** Kind of the companion's primary remote resource. */
    enum class PrimaryResourceKind { IMAGE, FRAME, SCRIPT }

    /** Ordered deck — companion first (when buildable), DEC cards after it. */
    val cards: List<EndCard>

    /** Card at [index], or `null` past the end of the deck. */
    fun cardAt(index: Int): EndCard? = cards.getOrNull(index)

    init {
        val deck = mutableListOf<EndCard>()

        val companion = selectCompanion(vastAd.companions, screenWidthPx, screenHeightPx)
        if (companion != null) {
            // Only HTML and iframe companions route the creative click. Static image and script
            // companions do not.
            val routesCreativeClick = companion.htmlResource != null || companion.iframeResourceUrl != null
            // Resolve the remote resource the companion card loads and its kind.
            // Inline HTML companions have none.
            val primaryResourceUrl: String?
            val primaryResourceKind: PrimaryResourceKind?
            when {
                // The order here is HTML, then iframe, then static. It matches companionHtml, so
                // the resource URL and kind describe the markup the card actually contains.
                companion.htmlResource != null -> {
                    primaryResourceUrl = null
                    primaryResourceKind = null
                }
                companion.iframeResourceUrl != null -> {
                    primaryResourceUrl = companion.iframeResourceUrl
                    primaryResourceKind = PrimaryResourceKind.FRAME
                }
                else -> {
                    // selectCompanion keeps only companions with at least one resource. With no
                    // HTML and no iframe resource, this URL is therefore non-null here.
                    primaryResourceUrl = companion.staticResourceUrl
                    // JavaScript static companions are loaded as scripts; every
                    // other static companion (including a missing MIME) is an image.
                    primaryResourceKind = if (companion.staticResourceMimeType.isJavaScriptCreative()) {
                        PrimaryResourceKind.SCRIPT
                    } else {
                        PrimaryResourceKind.IMAGE
                    }
                }
            }
            deck.add(
                EndCard(
                    html = companionHtml(companion),
                    clickThroughUrl = companion.clickThroughUrl,
                    clickTrackingUrls = companion.clickTrackingUrls,
                    creativeViewUrls = companion.trackingEvents[VastTrackingEvent.CREATIVE_VIEW] ?: emptyList(),
                    kind = KIND_COMPANION,
                    routesCreativeClick = routesCreativeClick,
                    primaryResourceUrl = primaryResourceUrl,
                    primaryResourceKind = primaryResourceKind,
                ),
            )
        }

        // Renderable server cards replace the single DEC config; when none are
        // renderable, fall back to the single config.
        for (dec in serverCards.filter { it.isRenderable() }.ifEmpty { listOfNotNull(decConfig) }.filter { it.isRenderable() }) {
            // The deck uses the server cards that are renderable. Only when none are renderable
            // does it use decConfig, and that config must be renderable too. For example, three
            // server cards with one renderable give one DEC card and ignore decConfig. With no
            // server cards and a null or unrenderable decConfig, no DEC cards are added.
            deck.add(
                EndCard(
                    html = decHtml(dec),
                    clickThroughUrl = dec.clickThrough,
                    clickTrackingUrls = listOfNotNull(dec.clickTracking),
                    creativeViewUrls = listOfNotNull(dec.impLink),
                    kind = KIND_DEC,
                    // A DEC's click-through is its own CTA destination, not the
                    // companion's, so it does not route the creative click.
                    routesCreativeClick = false,
                    skipUrls = listOfNotNull(dec.skipEvent),
                    decConfig = dec,
                    closeConfig = dec.close,
                ),
            )
        }

        // toList copies the deck, so cards cannot change after construction.
        cards = deck.toList()
    }

    /**
     * HTML for the card at [index], or `null` past the deck end.
     *
     * A DEC card is re-rendered from its stored [EndCard.decConfig] when a
     * [videoFrameDataUrl] backdrop or a [ctaMarkerUrl] is available; the CTA
     * href falls back to [DEC_CTA_URL]. Every other card returns its built HTML.
     */
    fun htmlForCard(index: Int, ctaMarkerUrl: String? = null): String? {
        // getOrNull also returns null for a negative index, so out-of-range indexes on either side
        // yield null.
        val card = cardAt(index) ?: return null
        return when {
            // The stored html is decHtml(dec) with no backdrop and the DEC_CTA_URL href, so
            // re-rendering is needed only when a frame or a marker URL adds something. A marker
            // URL on its own still renders without a backdrop when videoFrameDataUrl is null.
            card.decConfig != null && (videoFrameDataUrl != null || ctaMarkerUrl != null) ->
                decHtml(card.decConfig, videoFrameDataUrl, ctaMarkerUrl ?: DEC_CTA_URL)
            else -> card.html
        }
    }

    companion object {
        /**
         * These kind strings are the values stored in EndCard.kind. Index 0 is the companion only
         * when a companion was selected.
         */
        internal const val KIND_COMPANION = "companion"
        internal const val KIND_DEC = "dec"

        /** Inert placeholder href for a DEC card's CTA anchor. */
        internal const val DEC_CTA_URL = "https://end-card.example/end-card-cta"

        /**
         * Picks the companion with a usable resource whose area is closest to the
         * screen area; companions without a size sort last. Ties are broken by the
         * resource URL/markup.
         */
        fun selectCompanion(
            companions: List<VastCompanion>,
            screenWidthPx: Int,
            screenHeightPx: Int,
        ): VastCompanion? = companions
            .filter { it.staticResourceUrl != null || it.htmlResource != null || it.iframeResourceUrl != null }
            .minWithOrNull(
                compareBy<VastCompanion>(
                    { companion ->
                        if (companion.widthPx > 0 && companion.heightPx > 0) {
                            // Areas are multiplied as Long because an Int product can overflow.
                            // For example, a 300x250 companion on a 1920x1080 screen gives |75,000
                            // − 2,073,600| = 1,998,600.
                            abs(companion.widthPx.toLong() * companion.heightPx - screenWidthPx.toLong() * screenHeightPx)
                        } else {
                            // A companion with a zero or negative width or height is ranked after
                            // every sized one. It is still chosen when it is the only one with a
                            // resource.
                            Long.MAX_VALUE
                        }
                    },
                    { it.staticResourceUrl ?: it.htmlResource ?: it.iframeResourceUrl ?: "" },
                ),
            )

        /**
         * Minimal, dependency-free HTML for a VAST companion creative.
         * An HTMLResource is placed inline; an iframeResource is loaded in an
         * <iframe>; a JavaScript StaticResource runs in a sandboxed script iframe;
         * any other StaticResource is shown as an <img>.
         */
        fun companionHtml(companion: VastCompanion): String {
            // Exactly one branch applies. An HTML resource wins even when the companion also
            // carries an iframe or static resource.
            val body = when {
                companion.htmlResource != null -> wrapEndCardBody(companion.htmlResource)
                companion.iframeResourceUrl != null ->
                    wrapEndCardBody(
                        "<iframe src=\"${htmlEscape(companion.iframeResourceUrl)}\" " +
                            "frameborder=\"0\" scrolling=\"no\" " +
                            "style=\"border:0;margin:0;width:100%;height:100%;\"></iframe>",
                    )
                else -> {
                    // The URL is escaped once for the script tag's src. The whole script tag is
                    // then escaped again for the srcdoc attribute, which the parser decodes once.
                    // So "&" in the URL reaches the inner document as "&amp;".
                    val src = htmlEscape(companion.staticResourceUrl ?: "")
                    // Isolate JavaScript creatives in a script-only sandboxed iframe
                    // that reports its load result to the parent.
                    if (companion.staticResourceMimeType.isJavaScriptCreative()) {
                        // The iframe allows scripts but not same-origin access. It reports its
                        // load result only through postMessage with a cloudxPrimaryScript flag and
                        // a success flag.
                        wrapEndCardBody(
                            "<iframe sandbox=\"allow-scripts\" data-cloudx-primary-script " +
                                "srcdoc=\"${htmlEscape("<script src=\"$src\"\n" +
                                    "                    onload=\"parent.postMessage({cloudxPrimaryScript:true,success:true},'*')\"\n" +
                                    "                    onerror=\"parent.postMessage({cloudxPrimaryScript:true,success:false},'*')\"></script>")}\" " +
                                "frameborder=\"0\" scrolling=\"no\" " +
                                "style=\"border:0;margin:0;width:100%;height:100%;\"></iframe>",
                        )
                    } else {
                        // src is already escaped above, so it is interpolated as is. A null
                        // altText gives an empty alt.
                        wrapEndCardBody(
                            "<img src=\"${src}\" data-cloudx-primary alt=\"${htmlEscape(companion.altText ?: "")}\" " +
                                "style=\"max-width:100%;max-height:100%;object-fit:contain;\">",
                        )
                    }
                }
            }
            return body
        }

        /**
         * End-card HTML for a double end card: optional video-frame backdrop,
         * background, app icon, app name and CTA.
         * Every user-controlled string is escaped before interpolation.
         */
        fun decHtml(
            dec: DoubleEndCardConfig,
            // Captured last video frame as a data URL, shown behind a dark scrim.
            videoFrameDataUrl: String? = null,
            // The href of the CTA anchor.
            ctaMarkerUrl: String = DEC_CTA_URL,
        ): String {
            // A null icon URL yields an empty string, so the card is laid out without an icon gap.
            val iconHtml = dec.appIconUrl
                ?.let {
                    "<img src=\"${htmlEscape(it)}\" alt=\"\" " +
                        "style=\"width:112px;height:112px;border-radius:26px;object-fit:cover;\">"
                }
                .orEmpty()
            // A null appName omits the heading entirely rather than rendering an empty one.
            val nameHtml = dec.appName?.let { "<h1>${htmlEscape(it)}</h1>" }.orEmpty()
            // Use the server CTA text unless it is absent or blank; then fall back to
            // "GET" when there is a click-through.
            val ctaLabel = dec.ctaText?.takeIf { it.isNotBlank() }
                ?: if (dec.clickThrough != null) "GET" else null
            // An anchor is built only when there is a click-through. Its href is the marker URL,
            // not the click-through itself. A label without a click-through only comes from server
            // ctaText, and it renders as an inert div.
            val ctaHtml = ctaLabel
                ?.let { label ->
                    if (dec.clickThrough != null) {
                        "<a class=\"cta\" href=\"${htmlEscape(ctaMarkerUrl)}\">" +
                            "${htmlEscape(label)}</a>"
                    } else {
                        "<div class=\"cta\">${htmlEscape(label)}</div>"
                    }
                }
                .orEmpty()
            // An image background is an escaped img. An HTML background goes into a srcdoc iframe
            // with an empty sandbox, so scripts, forms and same-origin access are all off inside
            // it.
            val backgroundHtml = when (val background = dec.background) {
                is EndCardBackground.Image -> {
                    "<img class=\"dec-background\" aria-hidden=\"true\" src=\"${htmlEscape(background.url)}\" " +
                        "alt=\"\">"
                }
                is EndCardBackground.Html -> {
                    // HTML backgrounds render in a fully sandboxed srcdoc iframe
                    // under a default-deny Content-Security-Policy.
                    val document = "<!doctype html><html><head>" +
                        "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; " +
                        "img-src https: data:; style-src 'unsafe-inline' https:; font-src https: data:; " +
                        "base-uri 'none'; form-action 'none'\">" +
                        "<style>html,body{margin:0;width:100%;height:100%;" +
                        "overflow:hidden;background:transparent;}</style></head><body>" +
                        "${background.html}</body></html>"
                    "<iframe class=\"dec-background\" sandbox=\"\" tabindex=\"-1\" " +
                        "aria-hidden=\"true\" srcdoc=\"${htmlEscape(document)}\"></iframe>"
                }
                // With no background, the wrapper's black page background shows through.
                null -> ""
            }
            // The frame image and its 60% black scrim come first in the body. Both are fixed and
            // ignore pointer events, so they sit behind the card content.
            val videoFrameHtml = videoFrameDataUrl?.let {
                "<img class=\"dec-video-frame\" aria-hidden=\"true\" src=\"${htmlEscape(it)}\" " +
                    "alt=\"\"><div class=\"dec-video-scrim\"></div>"
            }.orEmpty()
            // The frame-src 'self' policy is added only for HTML backgrounds, because only they
            // nest a frame.
            return wrapEndCardBody(
                videoFrameHtml + backgroundHtml +
                    "<div class=\"dec\">${iconHtml}${nameHtml}${ctaHtml}</div>",
                extraCss =
                    ".dec-video-frame{position:fixed;inset:0;width:100%;height:100%;object-fit:contain;pointer-events:none;}\n" +
                    ".dec-video-scrim{position:fixed;inset:0;background:rgba(0,0,0,0.6);pointer-events:none;}\n" +
                    ".dec-background{position:fixed;inset:0;width:100%;height:100%;object-fit:cover;\n" +
                    "                border:0;pointer-events:none;}\n" +
                    ".dec{position:relative;display:flex;flex-direction:column;align-items:center;width:280px;\n" +
                    "     max-width:calc(100% - 32px);padding:24px 0;color:#fff;font-family:sans-serif;text-align:center;}\n" +
                    ".dec h1{font-size:28px;line-height:1.2;font-weight:bold;margin:16px 16px 0;\n" +
                    "        max-width:calc(100% - 32px);overflow:hidden;overflow-wrap:anywhere;display:-webkit-box;\n" +
                    "        -webkit-box-orient:vertical;-webkit-line-clamp:2;text-shadow:0 1px 4px rgba(0,0,0,0.5);}\n" +
                    ".cta{box-sizing:border-box;background:#007aff;color:#fff;border-radius:26px;margin-top:28px;text-decoration:none;\n" +
                    "     padding:0 36px;min-width:140px;max-width:100%;height:52px;display:flex;align-items:center;\n" +
                    "     justify-content:center;font-size:22px;font-weight:bold;overflow:hidden;}",
                // An HTML background is shown in a nested frame, which the page
                // policy must allow.
                extraHead = if (dec.background is EndCardBackground.Html) {
                    "<meta http-equiv=\"Content-Security-Policy\" content=\"frame-src 'self'\">"
                } else {
                    ""
                },
            )
        }

        /** Minimal, dependency-free HTML escape for text + attribute values. */
        fun htmlEscape(value: String): String = value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

        /**
         * This is a substring match that ignores case, so "application/javascript" and
         * "text/JavaScript" both count. A null MIME type is never JavaScript.
         */
        fun String?.isJavaScriptCreative(): Boolean = this?.contains("javascript", ignoreCase = true) == true

        /**
         * Wraps [body] in a minimal full-screen document on a black background,
         * centering its content. [extraHead] goes into <head>, [extraCss] into the
         * page style sheet.
         */
        fun wrapEndCardBody(body: String, extraCss: String = "", extraHead: String = ""): String = """
            <!doctype html>
            <html>
            <head>
            <meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
            $extraHead
            <style>
            html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}
            body{display:flex;align-items:center;justify-content:center;}
            $extraCss
            </style>
            </head>
            <body>$body</body>
            </html>
        """.trimIndent()
    }
}
