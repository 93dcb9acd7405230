/*
 * A service that records, in one process-wide flag, that the user removed the app's task, so a
 * later check can tell a swipe-away from other ways a display was destroyed. Starting the service
 * clears the flag through onStartCommand. onTaskRemoved sets the flag and stops the service.
 * Callers read and clear the flag in one step with consumeTaskRemoved.
 */
package com.unity3d.ads.adplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.atomic.AtomicBoolean

class AdTaskRemovalDetectionService : Service() {

    companion object {
        /**
         * Shared by every caller. It stays true from markTaskRemoved until the next arm or
         * consumeTaskRemoved.
         */
        private val taskRemovedDuringShow = AtomicBoolean(false)

        // Failures to start the service are swallowed.
        fun start(context: Context) {
            kotlin.runCatching {
                context.startService(Intent(context, AdTaskRemovalDetectionService::class.java))
            }
        }

        // Failures to stop the service are swallowed.
        fun stop(context: Context) {
            kotlin.runCatching {
                context.stopService(Intent(context, AdTaskRemovalDetectionService::class.java))
            }
        }

        fun arm() {
            taskRemovedDuringShow.set(false)
        }

        fun consumeTaskRemoved(): Boolean {
            // Reading and clearing happen atomically, so one removal is reported to only one
            // caller.
            return taskRemovedDuringShow.getAndSet(false)
        }

        fun markTaskRemoved() {
            taskRemovedDuringShow.set(true)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        arm()
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        markTaskRemoved()
        stopSelf()
    }
}
