/*
 * Tests three pieces under Robolectric. The first is the capability set gathered from the real
 * classpath and context. The second is how several checkers' results are merged into one list. The
 * third is the flag that the task-removal service raises when the app's task is removed during a
 * show, and how that flag is consumed.
 */
package com.unity3d.ads

import android.content.Intent
import com.unity3d.ads.adplayer.AdTaskRemovalDetectionService
import com.unity3d.ads.core.domain.capability.AndroidGatherQuickCapabilities
import com.unity3d.ads.core.domain.capability.CapabilitiesChecker
import com.unity3d.ads.core.domain.capability.ClassPresenceCapabilitiesChecker
import example.OtherSdkJobs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android.Capability

@RunWith(RobolectricTestRunner::class)
class UnityPiecesTest {

    @Test
    fun capabilitySetFollowsTheClassPath() {
        // Gathers with the same class-presence and WorkManager checkers that the example job uses,
        // against the test application.
        val caps = OtherSdkJobs.gatherCapabilities(RuntimeEnvironment.getApplication()).capabilitiesList
        assertTrue(caps.containsAll(listOf(Capability.CAPABILITY_OKHTTP3, Capability.CAPABILITY_WORK_MANAGER)))
        // No Cronet here, and the startup provider is not declared in the manifest.
        assertFalse(caps.contains(Capability.CAPABILITY_CRONET))
        assertFalse(caps.contains(Capability.CAPABILITY_ANDROIDX_STARTUP_PROVIDER))
    }

    @Test
    fun checkersAreMergedInOrderWithoutRepeats() {
        // The predicate recognises only the OkHttp client class, so this checker contributes
        // CAPABILITY_OKHTTP3 alone.
        val present = ClassPresenceCapabilitiesChecker { it == "okhttp3.OkHttpClient" }
        val again = CapabilitiesChecker { listOf(Capability.CAPABILITY_OKHTTP3, Capability.CAPABILITY_OMID) }
        // Merging [OKHTTP3] with [OKHTTP3, OMID] keeps first-seen order and drops the repeat,
        // giving [OKHTTP3, OMID].
        assertEquals(
            listOf(Capability.CAPABILITY_OKHTTP3, Capability.CAPABILITY_OMID),
            AndroidGatherQuickCapabilities(listOf(present, again)).invoke().capabilitiesList,
        )
    }

    @Test
    fun taskRemovalDuringShowIsReportedOnce() {
        val controller = Robolectric.buildService(AdTaskRemovalDetectionService::class.java).create()
        // A removal flagged before the show starts must not carry over into it.
        AdTaskRemovalDetectionService.markTaskRemoved()
        controller.startCommand(0, 1) // a new show re-arms
        assertFalse(AdTaskRemovalDetectionService.consumeTaskRemoved())

        // onTaskRemoved sets the flag; consumeTaskRemoved returns true once and clears the flag,
        // so the next read is false.
        controller.get().onTaskRemoved(Intent())
        assertTrue(AdTaskRemovalDetectionService.consumeTaskRemoved())
        assertFalse(AdTaskRemovalDetectionService.consumeTaskRemoved())
    }
}
