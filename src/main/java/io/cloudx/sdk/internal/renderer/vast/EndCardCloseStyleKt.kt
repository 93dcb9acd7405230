/*
 * Builds a render-ready close-button style from the config. The hex colors are kept only when at
 * least one is set, both parse, both are fully opaque and their contrast ratio is at least 3;
 * otherwise fixed defaults apply. Sizes fall back to defaults and are capped.
 */
@file:JvmName("EndCardCloseStyleKt")

package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.bid.EndCardCloseConfig

private fun closeColor(value: String): Int? {
    val hex = value.removePrefix("#")
    if (hex.length != 6 && hex.length != 8) return null
    if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
    val raw = hex.toLongOrNull(16)?.takeIf { it >= 0 } ?: return null
    return if (hex.length == 6) {
        (0xFF000000L or raw).toInt()
    } else {
        // RRGGBBAA -> ARGB when the trailing byte looks like an opaque alpha and the leading one doesn't
        val a = raw and 0xFF
        val rgb = raw ushr 8
        // Eight digits are read as ARGB unless the last byte is at least 0xE0 and the first is
        // below it, so 112233FF becomes 0xFF112233, while FF0000FF stays as given.
        if (a < 0xE0 || (raw ushr 24) >= 0xE0) raw.toInt() else ((a shl 24) or rgb).toInt()
    }
}

private fun contrast(a: Int, b: Int): Double {
    fun lum(c: Int): Double {
        fun ch(shift: Int): Double {
            val v = ((c ushr shift) and 0xFF) / 255.0
            return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * ch(16) + 0.7152 * ch(8) + 0.0722 * ch(0)
    }
    val (hi, lo) = maxOf(lum(a), lum(b)) to minOf(lum(a), lum(b))
    // The ratio runs from 1 to 21; white on black gives 1.05 / 0.05 = 21.
    return (hi + 0.05) / (lo + 0.05)
}

internal fun EndCardCloseConfig.resolveStyle(): EndCardCloseStyle {
    val defaultFg = 0xFFFFFFFF.toInt()
    val defaultBg = 0xB3333333.toInt()

    val fgParsed = closeColor(foregroundColor ?: "#FFFFFF")
    val bgParsed = closeColor(backgroundColor ?: "#000000")
    val userSet = foregroundColor != null || backgroundColor != null
    val contrastOk = fgParsed != null && bgParsed != null &&
        (fgParsed ushr 24) == 0xFF && (bgParsed ushr 24) == 0xFF &&
        contrast(fgParsed, bgParsed) >= 3.0
    val fg = if (userSet && contrastOk) fgParsed!! else defaultFg
    val bg = if (userSet && contrastOk) bgParsed!! else defaultBg

    // A null or non-finite size falls back to 50 dp, and any larger value is capped at 50.
    val target = (controlSize?.takeIf { it.isFinite() }?.coerceAtMost(50f)) ?: 50f
    val icon = (iconSize.takeIf { it.isFinite() && it > 0 }?.coerceAtMost(20f)) ?: 18f

    return EndCardCloseStyle(targetDp = target, iconSp = icon, foreground = fg, background = bg)
}
