/*
 * Binds the server, port, preferences and address state into a () -> Boolean that returns
 * ensureServer's result on each call.
 */
package io.github.prilador.dsucontroller

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import io.github.prilador.dsucontroller.core.DsuServer

/**
 * Makes sure the server is running, reporting whether it is.
 */
internal class EnsureServerAction(
    private val server: DsuServer,
    private val validPort: Int?,
    private val prefs: SharedPreferences,
    private val addressesProvider: () -> String,
    private val onStart: (Int) -> Unit,
    private val addresses: MutableState<String>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // validPort, which may be null, is fixed when this object is built, so a later port change
        // is only seen through a new instance.
        return ensureServer(server, validPort, prefs, addressesProvider, onStart, addresses)
    }
}
