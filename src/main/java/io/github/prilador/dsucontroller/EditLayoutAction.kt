/*
 * Packages the layout-editing call as a no-argument function object, usable wherever a () -> Unit
 * handler is expected.
 */
package io.github.prilador.dsucontroller

import androidx.compose.runtime.MutableState
import io.github.prilador.dsucontroller.core.DsuServer

/**
 * Opens the layout editor.
 */
internal class EditLayoutAction(
    private val server: DsuServer,
    private val preset: MutableState<LayoutPreset>,
    private val custom: MutableState<List<ControlPlacement>>,
    private val draft: MutableState<List<ControlPlacement>>,
    private val selected: MutableState<String>,
    private val page: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are passed, not their values, so editLayout sees their
        // current contents at each call.
        editLayout(server, preset, custom, draft, selected, page)
    }
}
