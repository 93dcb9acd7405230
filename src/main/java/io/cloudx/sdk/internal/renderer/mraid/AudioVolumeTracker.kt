package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Tracks audio volume changes on Android
 * 
 * Monitors volume changes via ContentObserver and reports the music stream volume
 * percentage to the callback.
 */
internal class AudioVolumeTracker(
    private val context: Context,
    private val mainHandler: Handler,
    private val onVolumeChanged: (volumePercentage: Float) -> Unit
) {
    
    private val logger = CXLogger.forComponent("AudioVolumeTracker")
    
    private val audioManager: AudioManager = 
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    
    private var isObserving = false
    
    companion object {
        // Minimum time between two reported volume changes.
        private const val COALESCE_INTERVAL_MS = 100L
    }
    
    /**
     * Runs on mainHandler, so every change notification and the callback happen on that handler's
     * thread.
     */
    private val volumeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            reportVolumeIfChanged()
        }
    }
    
    // Last percentage passed to the callback; -1 means nothing reported yet.
    private var lastReportedVolume = -1f
    // Wall-clock time of the last reported change.
    private var lastReportTimeMs = 0L
    
    /**
     * Start tracking volume changes
     */
    fun start() {
        if (isObserving) return
        
        isObserving = true
        // Resetting here makes the first reading after each start reach the callback even if the
        // volume is unchanged since the last session.
        lastReportedVolume = -1f
        lastReportTimeMs = 0L
        
        // Observe system settings changes (includes volume)
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver
        )
        
        // Report initial volume
        reportVolumeIfChanged()
        
        logger.d("Audio volume tracking started")
    }
    
    /**
     * Stop tracking volume changes
     */
    fun stop() {
        if (!isObserving) return
        
        isObserving = false
        // Only reached once per start, because the flag guards against unregistering an observer
        // that was never registered.
        context.contentResolver.unregisterContentObserver(volumeObserver)
        
        logger.d("Audio volume tracking stopped")
    }
    
    /**
     * Check if volume has changed and report to callback.
     * Changes arriving within COALESCE_INTERVAL_MS of the last report are dropped, and a value
     * equal to the last reported one is never reported again.
     */
    private fun reportVolumeIfChanged() {
        val now = System.currentTimeMillis()
        // A report inside the interval is dropped outright and not retried, so a final change
        // landing within 100 ms of the previous report stays unreported until the next settings
        // change.
        if (now - lastReportTimeMs < COALESCE_INTERVAL_MS) {
            return
        }
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A zero maximum would divide to NaN or infinity, so nothing is reported for such a
        // stream.
        if (maxVolume == 0) return
        // Example: volume 7 of a maximum of 15 gives about 46.67 percent.
        val volumePercentage = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume.toFloat()) * 100f
        if (volumePercentage != lastReportedVolume) {
            lastReportedVolume = volumePercentage
            lastReportTimeMs = now
            onVolumeChanged(volumePercentage)
        }
    }
}
