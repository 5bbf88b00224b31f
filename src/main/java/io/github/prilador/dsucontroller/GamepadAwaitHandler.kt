/*
 * Turns each batch of pointer changes into one ControllerState, either by driving gamepad controls
 * or, while editing, by dragging them around the layout. On its first down event, each pointer
 * binds to at most one control id in owners. grabs keeps the touch's offset from that control's
 * centre, and origins keeps a floating stick's touch-down point. After every change in an event is
 * handled, the loop publishes origins to stickOrigins, stores the new state in snapshot and passes
 * it to the latest onState callback, so each event yields exactly one published state.
 */
package io.github.prilador.dsucontroller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.PadButton
import io.github.prilador.dsucontroller.core.StickMath

internal class GamepadAwaitHandler(
        private val owners: MutableMap<PointerId, String>,
        private val grabs: MutableMap<PointerId, Offset>,
        private val origins: MutableMap<String, Offset>,
        private val geometry: ControlGeometry,
        private val editing: Boolean,
        private val diagonals: Boolean,
        private val stickyDpad: Boolean,
        private val deadZone: Float,
        private val latestLayout: State<List<ControlPlacement>>,
        private val floatingSticks: Boolean,
        private val latestSelect: State<(String) -> Unit>,
        private val latestMove: State<(String, Float, Float) -> Unit>,
        private val stickOrigins: MutableState<Map<String, Offset>>,
        private val snapshot: MutableState<ControllerState>,
        private val latestOnState: State<(ControllerState) -> Unit>
) {
    /**
     * The loop has no exit of its own; it ends only when awaitPointerEvent throws, such as on
     * cancellation, which is why the caller resets state in a finally block.
     */
    suspend fun AwaitPointerEventScope.run() {
        while (true) {
            val event = awaitPointerEvent()
            // State is rebuilt from scratch for every event, so a stick no pointer owns reports
            // 128 on both axes and a lifted button drops out.
            val buttons = mutableSetOf<PadButton>()
            var leftX = 128
            var leftY = 128
            var rightX = 128
            var rightY = 128
            event.changes.forEach { pointer ->
                if (!pointer.pressed) {
                    // Releasing frees the control for the next touch and forgets a floating
                    // stick's anchor so it re-anchors on the next press.
                    owners.remove(pointer.id)?.let { id -> origins.remove(id) }
                    grabs.remove(pointer.id)
                    return@forEach
                }

                // Only the down transition claims a control, and only if no other handler consumed
                // it; owned controls are excluded so two fingers never share one, hidden ones
                // count only while editing, and overlapping hits go to the closest centre.
                if (!pointer.previousPressed && !pointer.isConsumed) {
                    // A new touch claims the nearest free control under it.
                    val found = latestLayout.value
                            .filter { control ->
                                (editing || control.visible) &&
                                        control.id !in owners.values &&
                                        hit(control, pointer.position, geometry)
                            }
                            .minByOrNull { control ->
                                (pointer.position - center(control, geometry)).getDistance()
                            }
                    if (found != null) {
                        owners[pointer.id] = found.id
                        // The grab offset lets an edit drag keep the finger where it first landed
                        // on the control instead of snapping the centre to it.
                        grabs[pointer.id] =
                                pointer.position - center(found, geometry)
                        if (editing) latestSelect.value(found.id)
                        else if (floatingSticks && found.id in setOf("LS", "RS")) {
                            // A floating stick centres on the touch-down point, so the first touch
                            // reads as zero deflection wherever it lands.
                            origins[found.id] = pointer.position
                        }
                    }
                }

                // Pointers that own nothing stop here and are never consumed.
                val id = owners[pointer.id] ?: return@forEach
                val control =
                        latestLayout.value.first { item -> item.id == id }
                val origin = origins[id] ?: center(control, geometry)
                val offset = pointer.position - origin

                if (editing) {
                    val grab = grabs[pointer.id] ?: Offset.Zero
                    val centerPosition = pointer.position - grab
                    // The new centre is clamped in geometry's normalized coordinates to 0.04–0.96
                    // across and 0.08–0.92 down, so a drag past the edge yields 0.96 or 0.92.
                    latestMove.value(
                            id,
                            geometry.normalizedX(centerPosition.x).coerceIn(0.04f, 0.96f),
                            geometry.normalizedY(centerPosition.y).coerceIn(0.08f, 0.92f)
                    )
                } else if (id == "Dpad") {
                    // The dpad radius is 66 units times the control scale; with unit 10 and scale
                    // 1.5 that is 990 pixels.
                    buttons +=
                            dpadButtons(
                                    offset.x,
                                    offset.y,
                                    geometry.unit *
                                            66f *
                                            control.scale,
                                    diagonals,
                                    stickyDpad
                            )
                } else if (id == "LS" || id == "RS") {
                    // Dividing by a radius of 43 units times scale gives deflection, with y
                    // negated because screen y grows downward; with unit 10 and scale 1, a finger
                    // 215 pixels right passes 0.5 to encode.
                    val radius = geometry.unit * 43f * control.scale
                    val encoded =
                            StickMath.encode(
                                    offset.x / radius,
                                    -offset.y / radius,
                                    deadZone
                            )
                    if (id == "LS") {
                        leftX = encoded.first
                        leftY = encoded.second
                    } else {
                        rightX = encoded.first
                        rightY = encoded.second
                    }
                } else {
                    // Held buttons use a slightly enlarged hit area.
                    val hitControl =
                            control.copy(
                                    scale = control.scale * 1.15f
                            )
                    // The button counts only while the finger stays inside, so sliding off
                    // releases it while ownership remains; an id missing from definitions adds
                    // nothing.
                    if (hit(hitControl, pointer.position, geometry)) {
                        definitions[id]?.button?.let(buttons::add)
                    }
                }
                pointer.consume()
            }

            // A copy is published so later changes to origins do not alter the map already held by
            // the state.
            stickOrigins.value = origins.toMap()
            // Editing always sends a neutral state, so dragging controls never produces input.
            val updated =
                    if (editing) ControllerState()
                    else
                            ControllerState(
                                    buttons,
                                    leftX,
                                    leftY,
                                    rightX,
                                    rightY
                            )
            snapshot.value = updated
            latestOnState.value(updated)
        }
    }
}
