/*
 * Sends a neutral ControllerState through the latest state callback when the effect is disposed,
 * so no input stays held.
 */
package io.github.prilador.dsucontroller

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import io.github.prilador.dsucontroller.core.ControllerState

internal class GamepadDisposeResult(private val latestOnState: State<(ControllerState) -> Unit>) :
        DisposableEffectResult {
    override fun dispose() {
        latestOnState.value(ControllerState())
    }
}
