package io.cloudx.sdk.internal.renderer.omid

import android.content.Context
import android.os.Looper
import com.iab.omid.library.cloudxio.Omid
import com.iab.omid.library.cloudxio.ScriptInjector
import com.iab.omid.library.cloudxio.adsession.Partner
import io.cloudx.sdk.internal.CXLogger

/**
 * Manages OMID SDK activation, JS injection, and partner lifecycle.
 *
 * Thread safety:
 * [activateIfNeeded] must be called on the **main (UI) thread**.
 * [injectOmidJsIntoHtml], [omidJavaScript], and [partner] are safe to call from any thread.
 */
internal class OmidManager(private val appContext: Context) {

    private val logger = CXLogger.forComponent("OmidManager")

    @Volatile private var cachedJs: String? = null
    @Volatile private var cachedPartner: Partner? = null

    /**
     * Prepares OMID for first ad use. Idempotent — safe to call every time.
     * Returns false without activating when called off the main thread.
     *
     * @return **true** if OMID is active and sessions can be created;
     * **false** if activation failed (caller should render without OMID — never crash).
     */
    fun activateIfNeeded(): Boolean {
        // Checked before the thread test so callers on any thread get true once activation has
        // happened; only the first activation needs the main thread.
        if (Omid.isActive()) return true

        if (Looper.myLooper() != Looper.getMainLooper()) {
            logger.e("[OMID] activateIfNeeded() called off main thread — cannot activate; skipping OMID")
            return false
        }

        return try {
            Omid.activate(appContext)
            // Activation can return without throwing yet leave OMID inactive, so the result comes
            // from a fresh isActive() check.
            val active = Omid.isActive()
            active
        } catch (e: Exception) {
            logger.e("[OMID] Activation threw unexpected exception", e)
            false
        }
    }

    /**
     * Injects the OMID JS into the given [html] string.
     *
     * If JS injection fails, returns the original HTML so loading is not blocked.
     */
    fun injectOmidJsIntoHtml(html: String): OmidHtml {
        // Any failure below still returns the caller's HTML unchanged with omidEligible=false, so
        // loading never depends on OMID.
        if (!activateIfNeeded()) {
            logger.w("[OMID] Activation failed; loading HTML without OMID JS")
            return OmidHtml(html, omidEligible = false)
        }

        val js = omidJavaScript()
        // An empty script is treated as missing; injecting nothing would wrongly mark the HTML as
        // OMID-eligible.
        if (js.isNullOrEmpty()) {
            logger.w("[OMID] JS resource missing; loading HTML without OMID JS")
            return OmidHtml(html, omidEligible = false)
        }

        return try {
            val injected = ScriptInjector.injectScriptContentIntoHtml(js, html)
            if (injected != null) OmidHtml(injected, true)
            else {
                logger.w("[OMID] ScriptInjector returned null; loading HTML without OMID JS")
                OmidHtml(html, omidEligible = false)
            }
        } catch (e: Exception) {
            logger.w("[OMID] Script injection failed; loading HTML without OMID JS", e)
            OmidHtml(html, omidEligible = false)
        }
    }

    /**
     * Returns the raw OMID JS asset content, loaded once and cached for the process lifetime.
     * Safe to call from any thread. Returns null if the asset is missing, empty or unreadable.
     */
    fun omidJavaScript(): String? {
        // Double-checked locking: the volatile read skips the lock once the asset is cached; the
        // second read inside the lock stops two threads from both reading the asset.
        cachedJs?.let { return it }
        synchronized(this) {
            cachedJs?.let { return it }
            return try {
                val js = appContext.assets.open("omsdk_v1.js").bufferedReader().use { it.readText() }
                // An empty or failed read is never cached, so every later call retries the asset
                // read under the lock.
                if (js.isNotEmpty()) {
                    cachedJs = js
                    js
                } else {
                    null
                }
            } catch (e: Exception) {
                logger.e("[OMID] Failed to load omsdk_v1.js from assets", e)
                null
            }
        }
    }

    /**
     * Returns the OMID [Partner] instance, created once and cached.
     * Safe to call from any thread.
     * Returns null if partner creation fails.
     */
    fun partner(): Partner? {
        cachedPartner?.let { return it }
        synchronized(this) {
            // A failed creation leaves the cache null, so the next call tries again instead of
            // keeping the failure.
            cachedPartner?.let { return it }
            return try {
                val p = Partner.createPartner(
                    "ExamplePartner",
                    "4.13.0",
                )
                cachedPartner = p
                p
            } catch (e: Exception) {
                logger.e("[OMID] Partner creation failed", e)
                null
            }
        }
    }

    /**
     * Only the application context is kept, so the singleton never holds an Activity; the context
     * passed on later calls is ignored.
     */
    companion object {
        @Volatile private var instance: OmidManager? = null
        fun instance(context: Context): OmidManager =
            instance ?: synchronized(OmidManager::class.java) {
                instance ?: OmidManager(context.applicationContext).also { instance = it }
            }
    }
}
