@file:JvmName("ControlGeometryKt")

package io.github.prilador.dsucontroller

import io.github.prilador.dsucontroller.core.PadButton
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Picks the D-pad buttons pressed by a touch at offset ([x], [y]) from the pad's center.
 *
 * Touches farther than 1.35 radii on either axis (unless [sticky]) or inside the
 * 0.2-radius dead zone press nothing. Without [diagonals] only the dominant axis is
 * pressed; with them, each axis is pressed when it lies within 67.5 degrees of the touch
 * direction (tan 22.5 = 0.41421357), so corners press two neighbouring directions.
 */
internal fun dpadButtons(
    x: Float,
    y: Float,
    radius: Float,
    diagonals: Boolean,
    sticky: Boolean,
): Set<PadButton> {
    if (!sticky && maxOf(abs(x), abs(y)) > radius * 1.35f) return emptySet()
    if (hypot(x, y) < radius * 0.20f) return emptySet()
    // When both axes are equal, the vertical button is pressed.
    if (!diagonals) {
        return setOf(
            if (abs(x) > abs(y)) if (x < 0f) PadButton.LEFT else PadButton.RIGHT
            else if (y < 0f) PadButton.UP else PadButton.DOWN,
        )
    }
    return buildSet {
        // An exact diagonal, where abs(x) equals abs(y), passes both tests and presses two
        // buttons; a touch at (10, 3) passes only this one, since 3 is under 4.14.
        if (abs(x) > abs(y) * 0.41421357f) add(if (x < 0f) PadButton.LEFT else PadButton.RIGHT)
        if (abs(y) > abs(x) * 0.41421357f) add(if (y < 0f) PadButton.UP else PadButton.DOWN)
    }
}
