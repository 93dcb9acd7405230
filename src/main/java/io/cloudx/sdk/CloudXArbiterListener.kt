package io.cloudx.sdk

/**
 * Receives the arbiter's single result for one [CloudX.arbiter] call.
 */
public fun interface CloudXArbiterListener {
    /**
     * Called once for each arbiter run, with either the winner or a no-winner result.
     */
    public fun onCompleted(result: CloudXArbiterResult)
}
