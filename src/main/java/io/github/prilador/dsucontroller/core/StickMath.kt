package io.github.prilador.dsucontroller.core

import kotlin.math.hypot
import kotlin.math.roundToInt

object StickMath {
    fun encode(x: Float, y: Float, deadZone: Float): Pair<Int, Int> {
        // Keeps 1 - deadZone positive; other values throw.
        require(deadZone.isFinite() && deadZone in 0f..0.4f)
        if (!x.isFinite() || !y.isFinite()) return 128 to 128
        val length = hypot(x, y)
        // A zero length with a zero dead zone would divide by zero in encodeAxis.
        if (length <= deadZone || length == 0f) return 128 to 128
        // Rescale the magnitude so the dead zone edge maps to zero and full deflection to one
        val outputLength = (length.coerceAtMost(1f) - deadZone) / (1f - deadZone)
        return encodeAxis(length, outputLength, x) to encodeAxis(length, outputLength, y)
    }

    private fun encodeAxis(length: Float, outputLength: Float, value: Float): Int {
        val scaled = value / length * outputLength
        // Map -1..1 onto 0..255 with 128 as the center
        val unsigned = (if (scaled < 0) 128f else 127f) * scaled + 128f
        return unsigned.roundToInt().coerceIn(0, 255)
    }
}
