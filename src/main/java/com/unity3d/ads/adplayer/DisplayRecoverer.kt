package com.unity3d.ads.adplayer

import android.content.Context
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import kotlinx.coroutines.CoroutineScope

fun displayRecovererFactory(
    sessionRepository: SessionRepository,
    focusRepository: FocusRepository,
    sendDiagnosticEvent: SendDiagnosticEvent,
    context: Context,
    orientationRepository: OrientationRepository,
): DisplayRecovererFactory =
    DisplayRecovererFactory { opportunityId: String, adObject: AdObject?, showOptions: AndroidShowOptions, scope: CoroutineScope ->
        if (!sessionRepository.getFeatureFlags().recoverFullscreenDisplayEnabled) {
            // Returns null when disabled, so callers must treat a missing recoverer as no
            // recovery.
            null
        } else {
            DisplayRecoverer(
                opportunityId = opportunityId,
                adObject = adObject,
                sessionRepository = sessionRepository,
                focusRepository = focusRepository,
                diagnosticLogger = sendDiagnosticEvent,
                context = context,
                orientationRepository = orientationRepository,
                showOptions = showOptions,
            ).also { it.start(scope) }
        }
    }
