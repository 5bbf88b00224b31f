/*
 * Tests the pure input rules: StickMath.encode turns a float deflection into a byte-range axis
 * pair with dead zone, rescaling and clamping; dpadButtons maps a touch offset to direction
 * buttons; and ControlGeometry converts normalized positions to pixels and back.
 */
package io.github.prilador.dsucontroller

import io.github.prilador.dsucontroller.core.PadButton.DOWN
import io.github.prilador.dsucontroller.core.PadButton.LEFT
import io.github.prilador.dsucontroller.core.PadButton.RIGHT
import io.github.prilador.dsucontroller.core.PadButton.UP
import io.github.prilador.dsucontroller.core.StickMath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PadRulesTest {
    @Test fun stickMathDeadZoneRescaleAndClamp() {
        // Both axes inside the 0.1 dead zone give the centre value 128.
        assertEquals(128 to 128, StickMath.encode(0.05f, 0.05f, 0.1f))
        // 0.55 is halfway from the 0.1 dead zone to full deflection, (0.55 − 0.1) / 0.9 = 0.5, and
        // encodes as 192.
        assertEquals(192 to 128, StickMath.encode(0.55f, 0f, 0.1f))
        // Inputs past ±1 clamp to 0 and 255.
        assertEquals(0 to 255, StickMath.encode(-3f, 0f, 0f).first to StickMath.encode(0f, 2f, 0f).second)
        // A NaN on one axis gives centre on both axes, even with y at 1.
        assertEquals(128 to 128, StickMath.encode(Float.NaN, 1f, 0.1f))
        assertEquals(128 to 128, StickMath.encode(0f, 0f, 0f))
        // A dead zone of 0.5 is rejected.
        assertThrows(IllegalArgumentException::class.java) { StickMath.encode(1f, 0f, 0.5f) }
    }

    @Test fun dpadDeadZoneRangeAndDirections() {
        assertEquals(emptySet<Any>(), dpadButtons(1f, 1f, 10f, diagonals = true, sticky = false))
        // An offset of 14, past the third argument 10, gives nothing unless sticky is set; with
        // sticky it keeps RIGHT.
        assertEquals(emptySet<Any>(), dpadButtons(14f, 0f, 10f, diagonals = true, sticky = false))
        assertEquals(setOf(RIGHT), dpadButtons(14f, 0f, 10f, diagonals = true, sticky = true))
        assertEquals(setOf(UP, LEFT), dpadButtons(-6f, -6f, 10f, diagonals = true, sticky = false))
        // A y of 3 against an x of 10 is too small to add a diagonal.
        assertEquals(setOf(RIGHT), dpadButtons(10f, 3f, 10f, diagonals = true, sticky = false))
        // Without diagonals, equal magnitudes pick the vertical axis, while −7 against 6 picks the
        // horizontal.
        assertEquals(setOf(DOWN), dpadButtons(6f, 6f, 10f, diagonals = false, sticky = false))
        assertEquals(setOf(LEFT), dpadButtons(-7f, 6f, 10f, diagonals = false, sticky = false))
    }

    @Test fun geometryRoundTripsAcrossStripsAndLane() {
        val g = ControlGeometry(2000f, 800f)
        assertEquals(1.6f, g.unit)
        for (value in listOf(0.1f, 0.4f, 0.5f, 0.6f, 0.9f)) assertEquals(value, g.normalizedX(g.x(value)), 0.0001f)
        assertEquals(0.3f, g.normalizedY(g.y(0.3f)), 0.0001f)
        // 0.5 maps to the middle of the 2000 px width.
        assertEquals(1000f, g.x(0.5f))
        // 0.1 maps to 320 − 0.06 · 1600 = 224 px.
        assertEquals(320f - 0.06f * 1600f, g.x(0.1f), 0.01f)
    }
}
