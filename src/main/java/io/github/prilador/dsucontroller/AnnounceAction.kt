package io.github.prilador.dsucontroller

import io.github.prilador.dsucontroller.core.DsuServer

/**
 * Announces the server to a manager, reporting whether it succeeded.
 */
internal class AnnounceAction(
    private val server: DsuServer,
) : (ManagerEndpoint) -> Boolean {
    /**
     * Returns announce's result unchanged. The same server is used for every endpoint passed in.
     */
    override fun invoke(endpoint: ManagerEndpoint): Boolean {
        return announce(server, endpoint)
    }
}
