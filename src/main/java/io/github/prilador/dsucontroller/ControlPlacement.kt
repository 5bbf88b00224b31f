package io.github.prilador.dsucontroller

/**
 * One user-editable control position in normalized layout space, with a [scale]
 * factor. Set [visible] to false to hide the control.
 */
data class ControlPlacement(
    val id: String,
    val x: Float,
    val y: Float,
    val scale: Float = 1f,
    val visible: Boolean = true,
)
