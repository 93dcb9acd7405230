package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper

/**
 * Exposes the selector as a suspend function value; a null selection is passed through unchanged.
 */
internal class SelectCandidatesFunction(private val receiver: OrchestratorCandidateSelector) : suspend (List<OrchestratorAdCandidate<AdWrapper>>) -> OrchestratorCandidateSelector.Selection? {
    override suspend operator fun invoke(candidates: List<OrchestratorAdCandidate<AdWrapper>>): OrchestratorCandidateSelector.Selection? = receiver.select(candidates)
}
