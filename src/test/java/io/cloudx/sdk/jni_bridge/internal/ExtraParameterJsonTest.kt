/*
 * Checks ExtraParameterJson.decode, which reads the "value" field of a JSON object: nested objects
 * become maps and arrays become lists, integers and decimals keep their kinds, and JSON null
 * decodes to Value(null), which is distinct from Invalid.
 */
package io.cloudx.sdk.jni_bridge.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtraParameterJsonTest {

    @Test
    fun decodesNestedValuesAndKeepsExplicitNull() {
        val decoded = ExtraParameterJson.decode("""{"value":{"a":[1,"x",true,null],"b":{"c":2.5}}}""")
        assertEquals(
            ExtraParameterJson.Result.Value(mapOf("a" to listOf(1, "x", true, null), "b" to mapOf("c" to 2.5))),
            decoded
        )
        assertEquals(ExtraParameterJson.Result.Value(null), ExtraParameterJson.decode("""{"value":null}"""))
    }

    @Test
    fun missingValueOrBrokenJsonIsInvalid() {
        // A missing "value" or broken JSON gives the single shared Invalid object, so assertSame
        // holds.
        assertSame(ExtraParameterJson.Result.Invalid, ExtraParameterJson.decode("""{"other":1}"""))
        assertSame(ExtraParameterJson.Result.Invalid, ExtraParameterJson.decode("""{"value":"""))
    }
}
