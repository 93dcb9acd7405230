package io.cloudx.sdk.internal.config

/**
 * The hot/cold partition of a config delta. [hotChanged] lists the changed field paths
 * that are hot; [coldChanged] lists the changed field paths that are cold.
 */
data class ConfigDiff(
    val hotChanged: List<String>,
    val coldChanged: List<String>,
) {
    /**
     * True only when neither hot nor cold paths changed.
     */
    val isEmpty: Boolean get() = hotChanged.isEmpty() && coldChanged.isEmpty()

    companion object {
        val EMPTY = ConfigDiff(hotChanged = emptyList(), coldChanged = emptyList())
    }
}
