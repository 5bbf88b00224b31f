package io.github.prilador.dsucontroller

import io.github.prilador.dsucontroller.core.PadButton
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Converts normalized control coordinates to pixels and back.
 *
 * Both axes share one uniform [unit], so X positions in the side strips (at or below 0.4
 * and at or above 0.6) keep the same scale as the Y axis. The X values between the two
 * strips form a compact middle lane that is stretched linearly to fill the remaining width.
 */
class ControlGeometry(
    val width: Float,
    val height: Float,
) {
    /**
     * The smaller ratio keeps a 1000 by 500 field in view; a 2000 by 800 view gives unit 1.6.
     */
    val unit: Float = minOf(width / 1000f, height / 500f)

    fun x(value: Float): Float = when {
        value <= 0.4f -> width * 0.16f + (value - 0.16f) * 1000f * unit
        value >= 0.6f -> width * 0.84f + (value - 0.84f) * 1000f * unit
        else -> {
            // These equal x(0.4) and x(0.6), since 0.24 of 1000 is 240, so the lane meets both
            // strips without a jump.
            val left = width * 0.16f + 240f * unit
            val right = width * 0.84f - 240f * unit
            left + ((value - 0.4f) / 0.2f) * (right - left)
        }
    }

    fun y(value: Float): Float = height * 0.5f + (value - 0.5f) * 500f * unit

    fun normalizedX(value: Float): Float = when {
        value <= x(0.4f) -> (value - width * 0.16f) / (1000f * unit) + 0.16f
        value >= x(0.6f) -> (value - width * 0.84f) / (1000f * unit) + 0.84f
        else -> 0.4f + ((value - x(0.4f)) / (x(0.6f) - x(0.4f))) * 0.2f
    }

    fun normalizedY(value: Float): Float = (value - height * 0.5f) / (500f * unit) + 0.5f
}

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
