// Stand-in for the Moloco SDK's client metric event: a name with string parameters.
package com.moloco.sdk.acm

class ClientMetricEvent(val name: String) {
    val params = linkedMapOf<String, String>()

    fun addParam(key: String, value: String): ClientMetricEvent = apply { params[key] = value }

    override fun toString() = "$name$params"
}
