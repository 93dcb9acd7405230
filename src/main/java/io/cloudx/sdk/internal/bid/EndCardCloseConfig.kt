/*
 * Holds the end card close control's settings; by default it shows with no delay and no padding,
 * as a 50-unit control at the top right.
 */
package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

data class EndCardCloseConfig(
    val delay: Duration = Duration.ZERO,
    val padding: Float = 0f,
    val controlSize: Float = 50f,
    val iconSize: Float = 0f,
    val horizontalAlignment: String = "right",
    val verticalAlignment: String = "top",
    val foregroundColor: String? = null,
    val backgroundColor: String? = null,
)
