package io.cloudx.sdk.internal.httpclient

import android.os.Build
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/**
 * Active device-wide DNS probe against cache pollution: resolve the hostname two ways — once via
 * the device's normal (possibly polluted) system resolver and once via [CacheBypassHostResolver]
 * (an off-cache lookup) — and compare the answers.
 *
 * "Healthy" is *not* just "they intersect". The probe also rejects system answers that failed, are
 * empty or are all-sinkhole (see [isDnsSinkhole]), and it bounds the system (cached) query with a
 * per-query budget: if that query doesn't answer within [systemBudgetMs] the verdict is
 * [ResolverVerdict.SUSPECT_SLOW].
 *
 * API-29-gated for parity with [CacheBypassHostResolver]: below API 29 the bypass path is absent, so
 * no verdict can be made and the probe returns [ResolverVerdict.UNKNOWN].
 */
internal class DnsHealthProbe(
    private val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    private val bypassResolver: HostResolver? = defaultBypassResolver(),
    private val systemBudgetMs: Long = SYSTEM_BUDGET_MS,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Computes a [ResolverVerdict] for [hostname] by resolving it both ways and comparing the
     * routable answers, then applying the health rules (failed / empty / sinkhole-only → suspect).
     */
    suspend fun probe(hostname: String): ResolverVerdict {
        // Pre-29: no bypass to compare against — we cannot distinguish poisoned from clean.
        val bypass = bypassResolver ?: return ResolverVerdict.UNKNOWN

        // Fire both concurrently; resolver failures become failed results, VM errors propagate.
        val systemDeferred = scope.async {
            // Each resolver runs in its own async block, so a throw from one never cancels the
            // other; the SupervisorJob keeps one failure from cancelling the scope.
            try {
                Result.success(systemResolver.resolve(hostname))
            } catch (e: VirtualMachineError) {
                // VirtualMachineError (for example OutOfMemoryError) is rethrown and surfaces from
                // await instead of becoming a failed result.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
        val bypassDeferred = scope.async {
            try {
                Result.success(bypass.resolve(hostname))
            } catch (e: VirtualMachineError) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        // The system budget is measured from when the system query was fired, and the race starts
        // now, so a system answer that lands after the budget loses even when the bypass is slower.
        val budget = scope.async { delay(systemBudgetMs) }
        // Bound the cached system query; a null selection means the budget ran out first.
        // Whichever of the system answer or the budget timer finishes first wins; a system answer
        // that arrives after the budget is never inspected.
        val systemInBudget = scope.async {
            select<Result<List<InetAddress>>?> {
                systemDeferred.onAwait { it }
                budget.onJoin { null }
            }
        }

        // Resolve the truth first (or fail → UNKNOWN; with no intersection baseline a suspect verdict
        // would be near-certainly false-positive, so do not invent one).
        val bypassAnswer = bypassDeferred.await().getOrNull()
        // A failed or empty bypass answer is never compared, so the still-running system query is
        // cancelled rather than left to finish in the shared scope.
        if (bypassAnswer.isNullOrEmpty()) {
            systemDeferred.cancel()
            budget.cancel()
            return ResolverVerdict.UNKNOWN
        }
        val truth = bypassAnswer.routableAnswers()

        val selected = systemInBudget.await()
        // Once the system query wins, the timer is cancelled so it does not keep running in the
        // scope for the rest of the budget.
        budget.cancel()
        val systemAnswer = selected ?: run {
            systemDeferred.cancel()
            return ResolverVerdict.SUSPECT_SLOW
        }

        // This check runs only after the bypass produced a non-empty answer, so here a system
        // failure means the system path is at fault, not the network.
        val systemSet = systemAnswer.getOrElse {
            // The system query failed while the bypass truth resolved fine → treat the resolver
            // as suspect rather than UNKNOWN.
            return ResolverVerdict.SUSPECT_FAILED
        }
        if (systemSet.isEmpty()) return ResolverVerdict.SUSPECT_FAILED

        // Health rules — applied whether or not the addresses happen to intersect:
        val systemRoutable = systemSet.routableAnswers()
        // Branch order matters: a sinkhole-only system answer is reported even when the bypass has
        // nothing routable to compare against.
        return when {
            // System answered, but every address is a sinkhole → classic poisoning.
            systemRoutable.isEmpty() -> ResolverVerdict.SUSPECT_SINKHOLE
            // Truth yielded nothing routable to compare against → cannot call disjoint.
            truth.isEmpty() -> ResolverVerdict.UNKNOWN
            // System answer shares a routable address with the bypass truth → genuinely healthy.
            systemRoutable.any { it in truth } -> ResolverVerdict.HEALTHY
            // System answered real-looking addresses, bypass answered real ones, but they don't agree —
            // the cache served a poisoned/unrelated answer → pollution.
            else -> ResolverVerdict.SUSPECT_DISJOINT
        }
    }

    /**
     * With systemBudgetMs at 1_500, a system answer arriving at 1.6 s gives SUSPECT_SLOW even if
     * it would have matched.
     */
    companion object {
        /** Default budget for the system (cached) query. */
        private const val SYSTEM_BUDGET_MS = 1_500L

        /**
         * Production bypass resolver. [CacheBypassHostResolver] is API 29+; below that there is no
         * off-cache lookup, so we return `null` and the probe short-circuits to
         * [ResolverVerdict.UNKNOWN].
         */
        fun defaultBypassResolver(): HostResolver? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // VERSION_CODES.Q is API 29, matching the gate on CacheBypassHostResolver.
                CacheBypassHostResolver()
            } else {
                null
            }
    }
}
