/*
 * Renders the Gamepad alone in MainActivity and drives it with synthetic multi-touch. Control
 * centres come from ControlGeometry built on the root node's size, so the tests hold on any screen
 * size. Callbacks record every state, selection and move, and the last recorded value is checked
 * after each gesture.
 */
package io.github.prilador.dsucontroller

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.PadButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamepadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val layout = LayoutPreset.STANDARD.layout(emptyList())
    private val states = mutableListOf<ControllerState>()
    private val moves = mutableListOf<Triple<String, Float, Float>>()
    private val selected = mutableListOf<String>()

    /**
     * Replaces the activity's content with the pad, then reads the laid-out root size to build the
     * geometry.
     */
    private fun show(editing: Boolean): ControlGeometry {
        // The pad alone, in place of the app's content.
        rule.runOnUiThread {
            rule.activity.setContent {
                Gamepad(
                    Modifier.fillMaxSize(), true, 0.1f, layout, Color.Cyan, editing, null,
                    onSelect = { selected += it }, onMove = { id, x, y -> moves += Triple(id, x, y) }, onState = { states += it },
                )
            }
        }
        val size = rule.onRoot().fetchSemanticsNode().size
        return ControlGeometry(size.width.toFloat(), size.height.toFloat())
    }

    private fun at(id: String, g: ControlGeometry) = center(layout.first { it.id == id }, g)

    /**
     * Three fingers at once: A, the D-pad nudged up and right, and the left stick dragged 40 px
     * right, which the test expects as UP plus RIGHT and a left stick value of 255.
     */
    @Test fun touchesReachOnStateAndReleaseToNeutral() {
        val g = show(editing = false)
        rule.onRoot().performTouchInput {
            down(0, at("A", g))
            down(1, at("Dpad", g) + Offset(10f, -10f))
            down(2, at("LS", g))
            moveTo(2, at("LS", g) + Offset(40f, 0f))
        }
        assertEquals(ControllerState(setOf(PadButton.A, PadButton.UP, PadButton.RIGHT), leftX = 255), states.last())
        // Lifting all fingers must leave a fully neutral state.
        rule.onRoot().performTouchInput { up(0); up(1); up(2) }
        assertEquals(ControllerState(), states.last())
    }

    /**
     * Dragging A 20 px left selects it once and moves its x with the finger, while y stays at the
     * expected 0.558.
     */
    @Test fun editorDragFollowsFingerWithinLayoutBounds() {
        val g = show(editing = true)
        val a = at("A", g)
        rule.onRoot().performTouchInput { down(a); moveBy(Offset(-20f, 0f)) }
        assertEquals(listOf("A"), selected)
        val (id, x, y) = moves.last()
        assertEquals("A", id)
        assertEquals(g.normalizedX(a.x - 20f), x, 0.001f)
        assertEquals(0.558f, y, 0.001f)
        // A drag far off screen is clamped to x 0.96 and y 0.92, and editing never emits a
        // non-neutral state.
        rule.onRoot().performTouchInput { moveBy(Offset(2000f, 2000f)); up() }
        assertEquals(Triple("A", 0.96f, 0.92f), moves.last())
        assertEquals(ControllerState(), states.last())
    }
}
