/*
 * Binds the server, the previous button sets and the address state into a () -> Unit that calls
 * goSettings on each invocation.
 */
package io.github.prilador.dsucontroller

import androidx.compose.runtime.MutableState
import io.github.prilador.dsucontroller.core.DsuServer
import io.github.prilador.dsucontroller.core.PadButton

/**
 * Navigates to the settings page.
 */
internal class GoSettingsAction(
    private val server: DsuServer,
    private val previousButtons: Array<Set<PadButton>>,
    private val addressesProvider: () -> String,
    private val addresses: MutableState<String>,
    private val page: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // previousButtons is passed as the same array reference, so goSettings sees, and can
        // change, the caller's array.
        goSettings(server, previousButtons, addressesProvider, addresses, page)
    }
}
