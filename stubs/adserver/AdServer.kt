// Stand-in for the library's ad server, which cannot be had here: its init/config endpoint, the
// auction, the arbiter, Nefta init, and the telemetry, event, metrics, crash, remote-log and
// ad-revenue endpoints, plus the VAST documents, media and images its ads point at. A small HTTP
// server on 127.0.0.1 (ephemeral port; an HTTPS side with a self-signed certificate for what the
// library fetches only over HTTPS) that answers from a settings file (settings.json beside this
// file is the plain default) and records every request it receives so a run or test can read them
// back. The library reaches it through CXDebugConfig.initServer = CXInitServer.Custom(configUrl);
// every other URL comes from the config it serves.
package adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings (JSON): `appKeys` (the keys it accepts), `account` {id, name, country}, `bidders` and
 * `mediators` (config entries, passed as given), `adUnits`, optional `configRateLimit`
 * {responses, retryAfterSeconds} and `config` (more top-level config keys, passed as given).
 * An ad unit: `id`, `name`, `format` (banner, mrec, interstitial, rewarded, appopen, native),
 * `size` ("WxH"; else the request's or the format's), `refreshRateMs`, `bidders` (network names or
 * {network, cpm, placementId, adUnitId}; default the library's own renderer, "cloudx"), `mediators`
 * (load-plan entries), `creative` (html, vast, vast-wrapper, vast-malformed), `cpm`, `videoSeconds`,
 * `skipAfterSeconds`; any other key is an ad-unit config key, passed as given.
 */
class AdServer(private val settingsFile: File = File(DEFAULT_SETTINGS)) : Closeable {

    /** One request as it arrived: path, raw query, headers (lower-case names) and the body as text. */
    data class Received(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String) {
        /** The value of one query parameter, decoded. */
        fun param(name: String): String? = query?.split('&')?.firstOrNull { it.substringBefore('=') == name }
            ?.substringAfter('=', "")?.let { URLDecoder.decode(it, "UTF-8") }
    }

    private val receivedList = CopyOnWriteArrayList<Received>()
    private val configCalls = AtomicInteger()
    private var http: HttpServer? = null
    private var https: HttpsServer? = null
    private var pool: ExecutorService? = null
    private lateinit var settings: JSONObject

    /** The trust store (PKCS12, password [TRUST_PASSWORD]) holding the certificate of the HTTPS side. */
    var trustStore: File? = null
        private set

    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(http) { "not started" }.address.port}"

    /** HTTPS side, for what the library fetches only over HTTPS (VAST wrapper targets, media, trackers). */
    val secureBaseUrl: String get() = "https://127.0.0.1:${checkNotNull(https) { "not started" }.address.port}"

    /** The init/config URL to give the library: CXDebugConfig.initServer = CXInitServer.Custom(configUrl). */
    val configUrl: String get() = "$baseUrl/config"

    /** Every request received so far, in order. */
    val received: List<Received> get() = receivedList.toList()

    /** The requests received on [path], e.g. "/auction" or eventPath("sdkImpressionEndpointURL"). */
    fun received(path: String): List<Received> = receivedList.filter { it.path == path }

    /** The body of the last auction request, or null before the first. */
    val lastBidRequest: JSONObject? get() = received(AUCTION).lastOrNull()?.let { JSONObject(it.body) }

    fun start(): AdServer {
        settings = JSONObject(settingsFile.readText())
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "adserver").apply { isDaemon = true } }
        pool = executor
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        http = HttpServer.create(loopback, 0).also { serve(it, executor) }
        https = HttpsServer.create(loopback, 0).also {
            it.httpsConfigurator = HttpsConfigurator(selfSignedContext())
            serve(it, executor)
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        https?.stop(0)
        pool?.shutdownNow()
        http = null
        https = null
        pool = null
    }

    override fun close() = stop()

    /**
     * Makes this JVM's default trust (which the library's HTTP clients use) accept the HTTPS side.
     * Call it before the library builds its clients.
     */
    fun trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", checkNotNull(trustStore) { "not started" }.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun serve(server: HttpServer, executor: ExecutorService) {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, "text/plain", e.toString().toByteArray())
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val raw = exchange.requestBody.readBytes()
        val bytes = if (headers["content-encoding"]?.contains("gzip") == true) GZIPInputStream(raw.inputStream()).readBytes() else raw
        val request = Received(exchange.requestMethod, path, query, headers, String(bytes, Charsets.UTF_8))
        receivedList += request

        val appKey = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val keyKnown = appKey != null && appKeys().contains(appKey)
        when {
            path == CONFIG -> if (keyKnown) config(exchange, appKey!!) else unauthorized(exchange)
            path == AUCTION -> if (keyKnown) auction(exchange, JSONObject(request.body)) else unauthorized(exchange)
            path == ARBITER -> if (keyKnown) arbiter(exchange, JSONObject(request.body)) else unauthorized(exchange)
            path == NEFTA_INIT -> nefta(exchange, JSONObject(request.body))
            path.startsWith("/events/") -> if (keyKnown) respond(exchange, 204) else unauthorized(exchange)
            path == VAST_INLINE -> respond(exchange, 200, "application/xml; charset=utf-8", vastInline(request).toByteArray())
            path == MEDIA -> respond(exchange, 200, "video/mp4", mp4((request.param("seconds") ?: "15").toInt()))
            path == ICON -> respond(exchange, 200, "image/png", png(64, 64, 0xF57C00))
            path == IMAGE -> respond(exchange, 200, "image/png", png(382, 200, 0x1565C0))
            path == TRACK || path == CLICK -> respond(exchange, 204)
            else -> respond(exchange, 404)
        }
    }

    private fun appKeys(): List<String> = settings.getJSONArray("appKeys").let { a -> List(a.length()) { a.getString(it) } }

    private fun adUnits(): List<JSONObject> = settings.getJSONArray("adUnits").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun unauthorized(exchange: HttpExchange) =
        respond(exchange, 401, "text/plain", "unknown app key".toByteArray())

    // ---- init/config ----

    private fun config(exchange: HttpExchange, appKey: String) {
        // "configRateLimit": {"responses": N, "retryAfterSeconds": S} answers the first N config
        // requests with 429 and Retry-After: S.
        settings.optJSONObject("configRateLimit")?.let { limit ->
            if (configCalls.getAndIncrement() < limit.optInt("responses", 0)) {
                exchange.responseHeaders.add("Retry-After", limit.optInt("retryAfterSeconds", 1).toString())
                return respond(exchange, 429)
            }
        }
        val account = settings.getJSONObject("account")
        val config = JSONObject().apply {
            put("accountID", account.getString("id"))
            put("accountName", account.getString("name"))
            account.optString("country").takeIf { it.isNotEmpty() }?.let { put("country", it) }
            put("configPayload", "${account.getString("id")}:$appKey")
            put("auctionEndpointURL", baseUrl + AUCTION)
            put("arbiterEndpointURL", baseUrl + ARBITER)
            put("neftaInitURL", baseUrl + NEFTA_INIT)
            for (key in EVENT_ENDPOINTS) put(key, baseUrl + eventPath(key))
            put("bidders", settings.optJSONArray("bidders") ?: JSONArray())
            settings.optJSONArray("mediators")?.let { put("mediators", it) }
            put("adUnits", JSONArray(adUnits().map(::configAdUnit)))
            // Any other config keys the run wants (telemetry configs, flags) are passed as given.
            settings.optJSONObject("config")?.let { extra -> extra.keys().forEach { put(it, extra.get(it)) } }
        }
        respondJson(exchange, config)
    }

    private fun configAdUnit(unit: JSONObject): JSONObject = JSONObject().apply {
        val id = unit.getString("id")
        put("id", id)
        put("name", unit.optString("name", id))
        put("type", CONFIG_TYPES.getValue(unit.getString("format")))
        if (unit.has("refreshRateMs")) put("bannerRefreshRateMs", unit.getInt("refreshRateMs"))
        // The ad unit's mediators, tried in one group, in the order given.
        unit.optJSONArray("mediators")?.let { mediators ->
            put("loadPlan", JSONObject().put("groups", JSONArray().put(JSONObject().put("mediators", mediators))))
        }
        // Other keys are config keys of the ad unit (bidResponseTimeoutMs, rewardAmount, ...).
        unit.keys().forEach { if (it !in SETTINGS_ONLY) put(it, unit.get(it)) }
    }

    // ---- auction ----

    private fun auction(exchange: HttpExchange, request: JSONObject) {
        val load = request.getJSONObject("load")
        val format = load.getString("format").replace("_", "")
        // No bid for an ad unit it does not serve, or one asked for in another format.
        val unit = adUnits().firstOrNull { it.getString("id") == load.getString("adUnitId") }
            ?.takeIf { it.getString("format") == format }
            ?: return respond(exchange, 204)
        val size = unit.optString("size").takeIf { it.contains('x') }?.split('x')?.map { it.trim().toInt() }
        val w = load.optInt("w", size?.get(0) ?: DEFAULT_SIZES.getValue(format).first)
        val h = load.optInt("h", size?.get(1) ?: DEFAULT_SIZES.getValue(format).second)

        val named = unit.optJSONArray("bidders") ?: JSONArray().put(CLOUDX)
        val bidders = List(named.length()) { i ->
            val entry = named.opt(i)
            if (entry is JSONObject) entry else JSONObject().put("network", entry.toString())
        }.sortedByDescending { it.optDouble("cpm", unit.optDouble("cpm", 1.0)) }
        if (bidders.isEmpty()) return respond(exchange, 204)

        val auctionId = request.getString("id")
        val seats = JSONArray()
        bidders.forEachIndexed { index, bidder ->
            val bid = bid(auctionId, index + 1, unit, format, w, h, bidder)
            seats.put(JSONObject().put("seat", bidder.getString("network")).put("bid", JSONArray().put(bid)))
        }
        respondJson(exchange, JSONObject().apply {
            put("id", auctionId)
            put("cur", "USD")
            put("seatbid", seats)
            put("ext", JSONObject().put("cloudx", JSONObject().put("auctionTelemetryPayload", "auction:$auctionId")))
        })
    }

    private fun bid(auctionId: String, rank: Int, unit: JSONObject, format: String, w: Int, h: Int, bidder: JSONObject): JSONObject {
        val network = bidder.getString("network")
        val cpm = bidder.optDouble("cpm", unit.optDouble("cpm", 1.0))
        val bidId = "$auctionId-$rank"
        val unitId = unit.getString("id")
        val cloudx = JSONObject().apply {
            put("adaptercode", network)
            put("rank", rank)
            put("revenue", cpm / 1000.0)
            put("bidTelemetryPayload", "bid:$bidId")
        }
        val bid = JSONObject().apply {
            put("id", bidId)
            put("impid", "1")
            put("price", cpm)
            put("crid", "cr-$unitId")
            put("w", w)
            put("h", h)
        }
        if (network == CLOUDX) {
            // The library's own renderer: MRAID HTML, VAST or native markup, by the ad unit.
            val creative = if (format == "native") "native" else unit.optString("creative", "html")
            val (crtype, mtype, adm) = when (creative) {
                "native" -> Triple("NATIVE", 4, nativeMarkup(bidId, unit))
                "vast" -> Triple("VAST", 2, vastInline(bidId, unit, w, h))
                "vast-wrapper" -> Triple("VAST", 2, vastWrapper(bidId, unit, w, h))
                // A VAST document cut short: its elements are never closed.
                "vast-malformed" -> Triple("VAST", 2, """<VAST version="4.0"><Ad id="$bidId"><InLine>""")
                else -> Triple("MRAID", 1, mraidPage(bidId, unit, format, w, h))
            }
            cloudx.put("render", JSONObject().put("provider", CLOUDX))
            bid.put("adm", adm).put("mtype", mtype)
            bid.put("ext", JSONObject().put("crtype", crtype).put("cloudx", cloudx))
        } else {
            // A network bid: the adapter hands the markup to its SDK and reads the placement from
            // the adapter extras.
            val placement = bidder.optString("placementId", "$network-$unitId")
            cloudx.put("adapter_extras", JSONObject().apply {
                put("placement_id", placement)
                put("ad_unit_id", bidder.optString("adUnitId", placement))
                put("cloudx_ad_unit_id", unitId)
                put("format", if (format == "appopen") "app_open" else format)
            })
            bid.put("adm", JSONObject().apply {
                put("network", network)
                put("bidId", bidId)
                put("placementId", placement)
                put("format", format)
                put("w", w)
                put("h", h)
                put("price", cpm)
                // A native bid carries the ad's texts and image URLs.
                if (format == "native") {
                    put("title", unit.optString("name", unitId)).put("body", "Native ad for ad unit $unitId").put("cta", "Open")
                    put("iconUrl", baseUrl + ICON).put("imageUrl", baseUrl + IMAGE)
                }
            }.toString())
            bid.put("ext", JSONObject().put("cloudx", cloudx))
        }
        return bid
    }

    private fun mraidPage(bidId: String, unit: JSONObject, format: String, w: Int, h: Int): String {
        val name = unit.optString("name", unit.getString("id"))
        val click = "$baseUrl$CLICK?bid=$bidId"
        return """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<script src="mraid.js"></script>
<style>html,body{margin:0;height:100%}#ad{box-sizing:border-box;width:100%;height:100%;max-width:${w}px;max-height:${h}px;margin:auto;display:flex;align-items:center;justify-content:center;background:#2E7D32;color:#FFFFFF;font:16px sans-serif;text-align:center}</style>
</head><body><div id="ad">$name<br>$format ${w}x$h</div>
<script>
function shown(){document.getElementById('ad').setAttribute('data-viewable', mraid.isViewable());}
document.getElementById('ad').onclick=function(){if(window.mraid){mraid.open('$click');}else{location.href='$click';}};
if(window.mraid){if(mraid.getState()==='loading'){mraid.addEventListener('ready',shown);}else{shown();}}
</script></body></html>"""
    }

    private fun nativeMarkup(bidId: String, unit: JSONObject): String {
        val name = unit.optString("name", unit.getString("id"))
        fun asset(id: Int, key: String, value: JSONObject) = JSONObject().put("id", id).put(key, value)
        val assets = JSONArray()
            .put(asset(1, "title", JSONObject().put("text", name)))
            .put(asset(2, "img", JSONObject().put("type", 1).put("url", baseUrl + ICON).put("w", 64).put("h", 64)))
            .put(asset(3, "img", JSONObject().put("type", 3).put("url", baseUrl + IMAGE).put("w", 382).put("h", 200)))
            .put(asset(4, "data", JSONObject().put("type", 2).put("value", "Native ad for ad unit ${unit.getString("id")}")))
            .put(asset(5, "data", JSONObject().put("type", 12).put("value", "Open")))
            .put(asset(6, "data", JSONObject().put("type", 1).put("value", settings.getJSONObject("account").getString("name"))))
        return JSONObject().put("native", JSONObject()
            .put("ver", "1.2")
            .put("assets", assets)
            .put("link", JSONObject().put("url", "$baseUrl$CLICK?bid=$bidId"))).toString()
    }

    // ---- VAST ----

    private fun vastInline(request: Received): String {
        val unit = adUnits().first { it.getString("id") == request.param("unit") }
        return vastInline(request.param("bid")!!, unit, request.param("w")!!.toInt(), request.param("h")!!.toInt())
    }

    private fun track(bidId: String, event: String) = "<![CDATA[$secureBaseUrl$TRACK?bid=$bidId&event=$event]]>"

    private fun vastInline(bidId: String, unit: JSONObject, w: Int, h: Int): String {
        val seconds = unit.optInt("videoSeconds", 15)
        val skip = if (unit.has("skipAfterSeconds")) " skipoffset=\"${hms(unit.getInt("skipAfterSeconds"))}\"" else ""
        val events = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute", "unmute", "pause", "resume", "skip", "closeLinear")
        return """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="4.0"><Ad id="$bidId"><InLine>
<AdSystem>adserver stand-in</AdSystem>
<AdTitle>${unit.optString("name", unit.getString("id"))}</AdTitle>
<Impression id="imp">${track(bidId, "impression")}</Impression>
<Error>${track(bidId, "error")}</Error>
<Creatives><Creative id="cr-${unit.getString("id")}"><Linear$skip>
<Duration>${hms(seconds)}</Duration>
<TrackingEvents>
${events.joinToString("\n") { "<Tracking event=\"$it\">${track(bidId, it)}</Tracking>" }}
</TrackingEvents>
<VideoClicks><ClickThrough><![CDATA[$secureBaseUrl$CLICK?bid=$bidId]]></ClickThrough><ClickTracking>${track(bidId, "click")}</ClickTracking></VideoClicks>
<MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="$w" height="$h" bitrate="500"><![CDATA[$secureBaseUrl$MEDIA?seconds=$seconds]]></MediaFile></MediaFiles>
</Linear></Creative></Creatives>
</InLine></Ad></VAST>"""
    }

    /** A wrapper whose VASTAdTagURI points back at this server for the inline document. */
    private fun vastWrapper(bidId: String, unit: JSONObject, w: Int, h: Int): String {
        val tag = "$secureBaseUrl$VAST_INLINE?unit=${unit.getString("id")}&bid=$bidId&w=$w&h=$h"
        return """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="4.0"><Ad id="$bidId-wrapper"><Wrapper>
<AdSystem>adserver stand-in</AdSystem>
<VASTAdTagURI><![CDATA[$tag]]></VASTAdTagURI>
<Impression id="wrapper-imp">${track(bidId, "wrapper-impression")}</Impression>
<Creatives><Creative><Linear><TrackingEvents>
<Tracking event="start">${track(bidId, "wrapper-start")}</Tracking>
</TrackingEvents></Linear></Creative></Creatives>
</Wrapper></Ad></VAST>"""
    }

    private fun hms(seconds: Int) = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

    // ---- arbiter and Nefta ----

    /** Picks the bid worth most per impression, as the bids' own price fields say; 204 when none is priced. */
    private fun arbiter(exchange: HttpExchange, request: JSONObject) {
        val bids = request.optJSONArray("bids") ?: JSONArray()
        val winner = List(bids.length()) { bids.getJSONObject(it) }
            .map { it to revenuePerImpression(it) }
            .filter { it.second.isFinite() }
            .maxByOrNull { it.second }
            ?.first
            ?: return respond(exchange, 204)
        respondJson(exchange, JSONObject().apply {
            put("platform", winner.getString("platform"))
            put("platformName", winner.optString("platformName", winner.getString("platform")))
            put("bidId", winner.getString("bidId"))
            put("extras", winner.optJSONObject("extras") ?: JSONObject())
        })
    }

    private fun revenuePerImpression(bid: JSONObject): Double = when (bid.getString("platform").uppercase()) {
        "CLOUDX", "LEVELPLAY" -> bid.optDouble("revenue")
        "CUSTOM" -> bid.optDouble("revenuePerImpressionUSD")
        "PUBMATIC" -> bid.optDouble("price") / 1000.0
        "ADMOB", "GAM" -> if (bid.has("manualRevenuePerImpressionUSD")) bid.optDouble("manualRevenuePerImpressionUSD")
            else bid.optDouble("lastRealizedEcpm") / 1000.0
        else -> Double.NaN
    }

    /** Keeps the Nefta user id the request carries, or issues one. */
    private fun nefta(exchange: HttpExchange, request: JSONObject) {
        val nuid = request.optString("nuid").ifBlank { UUID.randomUUID().toString() }
        respondJson(exchange, JSONObject().put("nuid", nuid))
    }

    // ---- responses and served files ----

    private fun respondJson(exchange: HttpExchange, json: JSONObject) =
        respond(exchange, 200, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun respond(exchange: HttpExchange, code: Int, type: String? = null, body: ByteArray? = null) {
        type?.let { exchange.responseHeaders.set("Content-Type", it) }
        if (body == null || code == 204) {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    /** An MP4 container (ftyp + moov with a movie header) of the given duration and no tracks. */
    private fun mp4(seconds: Int): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(24); writeBytes("ftyp"); writeBytes("isom"); writeInt(0x200); writeBytes("isom"); writeBytes("mp41")
            writeInt(116); writeBytes("moov")
            writeInt(108); writeBytes("mvhd")
            writeInt(0); writeInt(0); writeInt(0) // version and flags, creation, modification
            writeInt(1000); writeInt(seconds * 1000) // timescale, duration
            writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10)) // rate, volume, reserved
            for (v in intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)) writeInt(v) // unity matrix
            write(ByteArray(24)); writeInt(1) // pre-defined, next track id
        }
        return out.toByteArray()
    }

    /** A PNG of one solid colour. */
    private fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + w * 3).also { r ->
            for (x in 0 until w) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() }
        }
        val pixels = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size); val typed = type.toByteArray() + body; data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { b -> DataOutputStream(b).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /**
     * A self-signed certificate for 127.0.0.1 (made once per JVM with the JDK's keytool, so every
     * server in the JVM and every client that trusts it agree), and a trust store holding it.
     */
    private fun selfSignedContext(): SSLContext {
        // Locked on a JDK class, which every class loader (e.g. each Robolectric sandbox) shares.
        val keys = synchronized(KeyStore::class.java) {
            System.getProperty(KEYSTORE_PROPERTY)?.let(::File)?.takeIf { it.exists() } ?: makeKeys()
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, TRUST_PASSWORD.toCharArray()) } }
        trustStore = File(keys.parentFile, "adserver-trust.p12")
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, TRUST_PASSWORD.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun makeKeys(): File {
        val dir = java.nio.file.Files.createTempDirectory("adserver").toFile()
        Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
        val keys = File(dir, "adserver.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "adserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keys.path, "-storepass", TRUST_PASSWORD, "-keypass", TRUST_PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed: ${String(output)}" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, TRUST_PASSWORD.toCharArray()) } }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("adserver", keyStore.getCertificate("adserver"))
            File(dir, "adserver-trust.p12").outputStream().use { store(it, TRUST_PASSWORD.toCharArray()) }
        }
        System.setProperty(KEYSTORE_PROPERTY, keys.path)
        return keys
    }

    companion object {
        const val DEFAULT_SETTINGS = "stubs/adserver/settings.json"
        const val TRUST_PASSWORD = "adserver"
        private const val KEYSTORE_PROPERTY = "adserver.keystore"
        const val CONFIG = "/config"
        const val AUCTION = "/auction"
        const val ARBITER = "/arbiter"
        const val NEFTA_INIT = "/nefta/init"
        const val VAST_INLINE = "/vast/inline"
        const val MEDIA = "/media/video.mp4"
        const val ICON = "/assets/icon.png"
        const val IMAGE = "/assets/image.png"
        /** GET, with bid and event parameters: VAST impression and tracking pixels. */
        const val TRACK = "/track"
        /** GET, with a bid parameter: click-through target of every creative. */
        const val CLICK = "/click"
        private const val CLOUDX = "cloudx"

        /** The config keys of the event, metrics, crash and log endpoints it serves. */
        val EVENT_ENDPOINTS = listOf(
            "sdkInitEndpointURL", "sdkBidReqEndpointURL", "sdkLoadSuccessEndpointURL", "sdkLossEndpointURL",
            "sdkOrchestrationStartEndpointURL", "sdkMediatorAttemptEndpointURL", "sdkOrchestratorSelectionEndpointURL",
            "sdkImpressionEndpointURL", "sdkClickEndpointURL", "sdkRewardEndpointURL", "sdkAdRevenueEndpointURL",
            "sdkGamAuctionResultEndpointURL", "sdkErrorEndpointURL", "sdkMetricsEndpointURL", "sdkCrashEndpointURL",
            "sdkLogEndpointURL",
        )

        /** Path of the endpoint a config key names: "sdkAdRevenueEndpointURL" -> "/events/adrevenue". */
        fun eventPath(configKey: String): String =
            "/events/" + configKey.removePrefix("sdk").removeSuffix("EndpointURL").lowercase()

        private val CONFIG_TYPES = mapOf(
            "banner" to "BANNER", "mrec" to "MREC", "interstitial" to "INTERSTITIAL",
            "rewarded" to "REWARDED", "appopen" to "APP_OPEN", "native" to "NATIVE",
        )
        private val DEFAULT_SIZES = mapOf(
            "banner" to (320 to 50), "mrec" to (300 to 250), "interstitial" to (320 to 480),
            "rewarded" to (320 to 480), "appopen" to (320 to 480), "native" to (320 to 250),
        )
        /** Settings keys of an ad unit that the stand-in reads itself rather than passing into the config. */
        private val SETTINGS_ONLY = setOf(
            "id", "name", "format", "size", "refreshRateMs", "bidders", "mediators", "creative", "cpm",
            "videoSeconds", "skipAfterSeconds",
        )
    }
}
