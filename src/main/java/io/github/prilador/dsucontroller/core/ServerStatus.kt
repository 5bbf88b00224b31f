/*
 * Holds an immutable snapshot of server state; defaults describe a stopped server with zero
 * counts.
 */
package io.github.prilador.dsucontroller.core

data class ServerStatus(
    val running: Boolean = false,
    val peers: Int = 0,
    val message: String = "Stopped",
    val received: Long = 0,
    val rejected: Long = 0,
    val sendFailures: Long = 0,
    val lastSendError: String? = null,
)
