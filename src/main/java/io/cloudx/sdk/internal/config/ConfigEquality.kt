package io.cloudx.sdk.internal.config

import android.os.Bundle
import java.lang.reflect.Array
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Structural equality for config objects. Bundles, maps, lists and arrays are compared element by
 * element, classes under [SDK_PACKAGE_PREFIX] are compared field by field via reflection, and
 * everything else falls back to its own `equals`.
 */
internal object ConfigEquality {

    /** Two bundles are equal when they have the same keys and deep-equal values for each key. */
    private fun bundleEquals(a: Bundle, b: Bundle): Boolean {
        val keysA = a.keySet()
        if (keysA != b.keySet()) return false
        return keysA.all { key -> deepEquals(a.get(key), b.get(key)) }
    }

    /**
     * The reflective field scan runs once per class, and the concurrent map allows calls from any
     * thread.
     */
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

    /** Only classes whose name starts with this prefix are compared field by field. */
    private const val SDK_PACKAGE_PREFIX = "io.cloudx.sdk."

    /**
     * All non-static, non-synthetic fields declared on [type] and its superclasses (up to, not
     * including, `Object`), made accessible and cached per class.
     */
    private fun fieldsOf(type: Class<*>): List<Field> = fieldCache.getOrPut(type) {
        // Inheritance is walked up to Object so that fields declared in SDK superclasses are
        // included.
        generateSequence(type as Class<*>?) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun deepEquals(a: Any?, b: Any?): Boolean {
        if (a === b) return true
        if (a == null || b == null) return false

        if (a is Bundle && b is Bundle) return bundleEquals(a, b)
        if (a is Map<*, *> && b is Map<*, *>) {
            if (a.size != b.size) return false
            if (a.keys != b.keys) return false
            return a.keys.all { deepEquals(a[it], b[it]) }
        }
        if (a is List<*> && b is List<*>) {
            if (a.size != b.size) return false
            return a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is Set<*> && b is Set<*>) {
            // Set elements use their own equals and hashCode, not deepEquals, because matching
            // elements across two unordered sets would need hashing.
            return a == b
        }
        // Class identity is checked only after the collection branches, so a list and a map of
        // different implementations can still compare equal by content.
        if (a.javaClass != b.javaClass) return false
        if (a.javaClass.isArray) {
            val length = Array.getLength(a)
            if (length != Array.getLength(b)) return false
            return (0 until length).all { deepEquals(Array.get(a, it), Array.get(b, it)) }
        }
        // Enums and classes outside the SDK package use their own equals.
        val className = a.javaClass.name
        // Enums are excluded before the prefix check because SDK enums must compare by identity,
        // not by their fields.
        if (a is Enum<*> || !className.startsWith(SDK_PACKAGE_PREFIX)) return a == b
        // Fields of superclasses are compared too, so two SDK objects differing only in an
        // inherited field are unequal.
        return fieldsOf(a.javaClass).all { fld -> deepEquals(fld.get(a), fld.get(b)) }
    }

}
