package io.github.prilador.dsucontroller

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
