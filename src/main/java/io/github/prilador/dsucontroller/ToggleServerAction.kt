/*
 * Binds the server, port, status and address state into a () -> Unit that calls toggleServer on
 * each invocation; status is a read-only State here, while addresses stays writable.
 */
package io.github.prilador.dsucontroller

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.prilador.dsucontroller.core.DsuServer
import io.github.prilador.dsucontroller.core.ServerStatus

/**
 * Starts or stops the DSU server.
 */
internal class ToggleServerAction(
    private val server: DsuServer,
    private val validPort: Int?,
    private val status: State<ServerStatus>,
    private val prefs: SharedPreferences,
    private val addressesProvider: () -> String,
    private val onStart: (Int) -> Unit,
    private val addresses: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // validPort, which may be null, is fixed at construction, so a changed port needs a new
        // instance of this action.
        toggleServer(server, validPort, status, prefs, addressesProvider, onStart, addresses)
    }
}
