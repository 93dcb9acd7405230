package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.fullscreen.AdActivityTransition.LEFT_FOREGROUND
import io.cloudx.sdk.internal.ads.fullscreen.AdActivityTransition.NONE
import io.cloudx.sdk.internal.ads.fullscreen.AdActivityTransition.RETURNED_TO_FOREGROUND
import java.util.Collections
import java.util.WeakHashMap
import kotlin.reflect.KClass

/**
 * Tracks the ad's own activity through process-wide lifecycle events and reports
 * when it leaves or returns to the foreground.
 *
 * An activity other than [host] that is created after the ad was shown and then
 * resumed becomes the ad activity. Resuming any other unknown activity while the
 * ad activity is in the foreground is a departure; resuming the ad activity, or
 * another activity created since the show, is a return. Classes of activities
 * that belong to the app itself are learned along the way and never tracked.
 * A departure is not reported while [inMultiWindow] holds for the resumed activity.
 */
internal class AdActivityDeparture(
    /** The activity that showed the ad. */
    private val host: Any,
    private val inMultiWindow: (Any) -> Boolean = { false },
) {

    /**
     * Activities created since the ad was shown, held weakly so that finished
     * activities can be collected.
     */
    private val createdSinceShow: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

    /** Classes known to belong to the app itself; class-based so recreated instances match. */
    private val appClasses: MutableSet<KClass<*>> = mutableSetOf(host::class)

    /** Classes of tracked activities destroyed by a configuration change, awaiting recreation. */
    private val partnerRecreations: MutableSet<KClass<*>> = mutableSetOf()

    private var adActivity: Any? = null
    private var adActivityClass: KClass<*>? = null
    private var inForeground = false

    /**
     * The ad activity was destroyed without a configuration change: the next
     * resumed activity decides between a return and a departure.
     */
    private var adGone = false

    /** The ad activity was destroyed by a configuration change and is being recreated. */
    private var awaitingRecreation = false

    /** Records an activity created since the ad was shown. */
    fun onCreated(created: Any) {
        // Track new activities while nothing has been adopted yet or the ad is in
        // the foreground; a tracked activity recreating itself is tracked again
        // either way.
        val internalChurn = (adActivity == null && !adGone && !awaitingRecreation) || inForeground
        // Removed on every create, so a pending recreation is consumed by the first activity of
        // that class, whether or not it ends up tracked.
        val partnerRecreation = partnerRecreations.remove(created::class)
        if (created !== host && created::class !in appClasses &&
            (partnerRecreation || internalChurn)
        ) {
            createdSinceShow.add(created)
        }
        // A recreated instance of the ad activity's class becomes the ad activity again.
        if (awaitingRecreation && created !== host && created::class == adActivityClass) {
            adActivity = created
            awaitingRecreation = false
        }
    }

    /**
     * A tracked activity's configuration change is remembered for its recreation; an
     * unknown activity destroyed without finishing joins the app's set.
     */
    fun onDestroyed(
        destroyed: Any,
        isChangingConfigurations: Boolean,
        isFinishing: Boolean = false,
    ) {
        // Removal happens first so a finished tracked activity is never mistaken for an app
        // activity below.
        val wasOursSinceShow = createdSinceShow.remove(destroyed)
        if (wasOursSinceShow && isChangingConfigurations) partnerRecreations += destroyed::class

        // An untracked activity other than the ad activity that is destroyed without finishing
        // (for example by rotation) is taken as the app's own, so its recreated instances are
        // never tracked.
        if (!wasOursSinceShow && destroyed !== adActivity && !isFinishing) {
            appClasses += destroyed::class
        }
        // Only the ad activity's own destruction changes the foreground state; others just update
        // the sets above.
        if (destroyed !== adActivity) return

        adActivity = null
        if (isChangingConfigurations) {
            // The ad activity is being recreated: wait for the new instance.
            awaitingRecreation = true
        } else {
            // The ad activity is gone for good: the next resume decides the outcome.
            awaitingRecreation = false
            // adGone is never cleared, so from here on no new ad activity is adopted and onResumed
            // keeps taking the adGone branch.
            adGone = true
        }
    }

    /**
     * Reports the foreground transition, if any, this resume causes.
     */
    fun onResumed(resumed: Any): AdActivityTransition {
        // While the ad activity is being recreated, adActivity is null, so this branch must run
        // before the adoption path below or another activity could be adopted instead.
        if (awaitingRecreation) {
            // Only a new instance of the ad activity's class is adopted as the
            // recreated ad activity.
            if (resumed !== host && resumed::class == adActivityClass) {
                adActivity = resumed
                awaitingRecreation = false
                // Returns NONE if inForeground is still true, since a recreation without an
                // intervening departure is no transition.
                return returned()
            }
            // Other activities created since the show still count as a return.
            if (resumed in createdSinceShow) return returned()
            return left(resumed)
        }

        // Read once so the checks below compare against one value.
        val tracked = adActivity
        if (tracked == null) {
            if (adGone) {
                // The ad activity is gone: only activities created since the show
                // count as a return.
                return if (resumed in createdSinceShow) returned() else left(resumed)
            }
            // The first activity created since the show to resume, other than the
            // host, becomes the ad activity.
            if (resumed !== host && resumed in createdSinceShow) {
                adActivity = resumed
                adActivityClass = resumed::class
                inForeground = true
            }
            // Adoption sets inForeground directly, so the first resume of the ad activity reports
            // no transition.
            return NONE
        }

        val eligible = resumed === tracked || resumed in createdSinceShow
        if (!eligible) {
            // An unknown activity took the foreground; any one other than the host
            // is learned as the app's own.
            if (resumed !== host) appClasses += resumed::class
            return left(resumed)
        }

        return returned()
    }

    private fun left(resumed: Any): AdActivityTransition {
        // Departures are reported only once per foreground period; repeated unknown resumes give
        // NONE.
        if (!inForeground) return NONE
        // A resumed activity in multi-window mode does not count as leaving.
        if (inMultiWindow(resumed)) return NONE
        // Cleared only after the multi-window check, so a suppressed departure leaves the ad still
        // counted as in the foreground.
        inForeground = false
        return LEFT_FOREGROUND
    }

    private fun returned(): AdActivityTransition {
        // Paired with left: each RETURNED_TO_FOREGROUND follows exactly one LEFT_FOREGROUND,
        // except the one after the ad activity is destroyed and another activity created since the
        // show resumes.
        if (inForeground) return NONE
        inForeground = true
        return RETURNED_TO_FOREGROUND
    }
}
