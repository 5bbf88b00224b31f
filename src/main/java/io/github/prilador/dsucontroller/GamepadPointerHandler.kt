/*
 * Runs one gamepad pointer-input session. It publishes a neutral state at once when neither
 * enabled nor editing, and it does nothing until the surface has a nonzero size. Otherwise it
 * builds geometry and fresh ownership maps, then runs GamepadAwaitHandler's loop inside
 * awaitPointerEventScope. However that loop ends, the finally block clears stick origins and
 * publishes a neutral state, so nothing stays held after cancellation or restart.
 */
package io.github.prilador.dsucontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import io.github.prilador.dsucontroller.core.ControllerState

internal class GamepadPointerHandler(
        private val enabled: Boolean,
        private val editing: Boolean,
        private val snapshot: MutableState<ControllerState>,
        private val latestOnState: State<(ControllerState) -> Unit>,
        private val dimensions: MutableState<IntSize>,
        private val diagonals: Boolean,
        private val stickyDpad: Boolean,
        private val deadZone: Float,
        private val latestLayout: State<List<ControlPlacement>>,
        private val floatingSticks: Boolean,
        private val latestSelect: State<(String) -> Unit>,
        private val latestMove: State<(String, Float, Float) -> Unit>,
        private val stickOrigins: MutableState<Map<String, Offset>>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!enabled && !editing) {
            val releasedState = ControllerState()
            snapshot.value = releasedState
            latestOnState.value(releasedState)
            return
        }
        val bounds = dimensions.value
        // With a zero width or height there is no geometry to hit-test against, so it returns
        // without listening or publishing anything.
        if (bounds.width == 0 || bounds.height == 0) return

        // Dimensions are read once, so this session keeps its geometry until the handler is
        // invoked again.
        val geometry = ControlGeometry(bounds.width.toFloat(), bounds.height.toFloat())
        // The maps are created per invocation, so a restarted session never inherits ownership,
        // grab offsets or anchors from an earlier one.
        val owners = mutableMapOf<PointerId, String>()
        val grabs = mutableMapOf<PointerId, Offset>()
        val origins = mutableMapOf<String, Offset>()
        try {
            awaitPointerEventScope {
                with(GamepadAwaitHandler(
                        owners,
                        grabs,
                        origins,
                        geometry,
                        editing,
                        diagonals,
                        stickyDpad,
                        deadZone,
                        latestLayout,
                        floatingSticks,
                        latestSelect,
                        latestMove,
                        stickOrigins,
                        snapshot,
                        latestOnState
                )) { run() }
            }
        } finally {
            stickOrigins.value = emptyMap()
            val releasedState = ControllerState()
            // snapshot is set before the callback runs, the same order the event loop uses.
            snapshot.value = releasedState
            latestOnState.value(releasedState)
        }
    }
}
