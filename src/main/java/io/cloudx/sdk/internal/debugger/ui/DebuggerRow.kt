package io.cloudx.sdk.internal.debugger.ui

/**
 * One row in a debugger list.
 *
 *  - [Section]: ALL-CAPS header.
 *  - [Detail]: key/value or tappable row. [onClick] is the row's tap action and
 *    also decides whether the row is enabled (see [isEnabled]).
 *  - [Centered]: whole-list inset caption.
 */
internal sealed class DebuggerRow {
    data class Section(val title: String) : DebuggerRow()
    /**
     * Only title is required; every other field defaults to empty, neutral or no action.
     */
    data class Detail(
        val title: String,
        val value: String? = null,
        val subtitle: String? = null,
        val tone: Tone = Tone.Neutral,
        val status: Status? = null,
        val valueEmphasis: Boolean = false,
        val selectableValue: String? = null,
        val onClick: (() -> Unit)? = null,
    ) : DebuggerRow()
    data class Centered(val text: String) : DebuggerRow()

    /** The value/status of a row. */
    enum class Status { Ok, Warning, Error }

    /** The subtitle's tone. */
    enum class Tone { Neutral, Error }

    /** A row is enabled exactly when it is a [Detail] carrying an [onClick]. */
    val isEnabled: Boolean get() = (this as? Detail)?.onClick != null
}
