/*
 * Turns an OrchestratorCandidateSelector into a suspend function value by passing the candidate
 * list to its select method and returning its choice, which may be null.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper

internal class SelectCandidatesFunction(private val receiver: OrchestratorCandidateSelector<AdWrapper>) : suspend (List<OrchestratorAdCandidate<AdWrapper>>) -> OrchestratorAdCandidate<AdWrapper>? {
    override suspend operator fun invoke(candidates: List<OrchestratorAdCandidate<AdWrapper>>): OrchestratorAdCandidate<AdWrapper>? = receiver.select(candidates)
}
