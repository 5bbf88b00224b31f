/*
 * Hosts the controller screen and runs a DsuServer whose lifetime follows the activity and the
 * default network. onCreate builds the server with a random id, records the current default
 * network and its listener addresses, registers a default-network callback, and hands
 * ControllerApp the server plus a start lambda. Network switches, IPv4 changes and pausing stop a
 * server that is running or starting, and losing focus clears the input state. The network
 * callbacks post to the UI thread, so observedNetwork and observedAddresses are only changed
 * there.
 */
package io.github.prilador.dsucontroller

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.DsuCodec
import io.github.prilador.dsucontroller.core.DsuServer
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; onDestroy cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Compose state, so ControllerApp recomposes whenever window focus changes.
     */
    private var inputFocused by mutableStateOf(false)
    private lateinit var server: DsuServer
    private lateinit var connectivity: ConnectivityManager
    private var observedNetwork: Network? = null
    private var observedAddresses: Set<String> = emptySet()
    private var callbackRegistered = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                // The first onAvailable usually reports the network already recorded in onCreate,
                // so nothing stops; a different network stops the server and clears the addresses
                // for the next link-properties callback.
                if (observedNetwork != network) {
                    stopWhenActive("Stopped: default network changed; restart on your trusted LAN")
                    observedAddresses = emptySet()
                }
                observedNetwork = network
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                if (network == observedNetwork) {
                    observedNetwork = null
                    observedAddresses = emptySet()
                    stopWhenActive("Stopped: network lost; reconnect to your LAN")
                }
            }
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            // Computed on the callback thread and compared only after posting to the UI thread,
            // where observedAddresses is kept.
            val addresses = linkProperties.linkAddresses.map { it.address }.listenerAddresses()
            runOnUiThread {
                if (network == observedNetwork) {
                    // Any difference stops the server, even a new address added beside the old
                    // one.
                    if (observedAddresses != addresses) stopWhenActive("Stopped: phone IPv4 changed; restart with the new address")
                    observedAddresses = addresses
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("controller", MODE_PRIVATE)
        server = DsuServer(DsuCodec(SecureRandom().nextInt(), "DSU001".encodeToByteArray()))
        connectivity = getSystemService(ConnectivityManager::class.java)
        observedNetwork = connectivity.activeNetwork
        observedAddresses = observedNetwork?.let { network ->
            connectivity.getLinkProperties(network)?.linkAddresses?.map { it.address }?.listenerAddresses()
        } ?: emptySet()
        // callbackRegistered records this so onDestroy only unregisters a callback that was
        // registered.
        connectivity.registerDefaultNetworkCallback(networkCallback)
        callbackRegistered = true
        setContent {
            ControllerApp(
                prefs = prefs,
                server = server,
                window = window,
                addresses = ::lanAddresses,
                inputFocused = inputFocused,
                start = { port -> server.start(scope, port) },
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Passed to ControllerApp as inputFocused.
        inputFocused = hasFocus
        // Release all inputs when the window loses focus
        if (!hasFocus && this::server.isInitialized) server.input.set(ControllerState())
    }

    override fun onPause() {
        if (this::server.isInitialized) stopWhenActive("Stopped: app backgrounded or screen locked; restart in Settings")
        super.onPause()
    }

    override fun onDestroy() {
        if (this::server.isInitialized) server.stop()
        if (callbackRegistered) connectivity.unregisterNetworkCallback(networkCallback)
        scope.cancel()
        super.onDestroy()
    }

    private fun stopWhenActive(reason: String) {
        val status = server.status.value
        // A starting server counts only when its message equals this exact text.
        if (status.running || status.message == "Starting\u2026") server.stop(reason)
    }

    fun lanAddresses(): String = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            .mapNotNull { it.hostAddress }
            .distinct().joinToString(" / ").ifEmpty { "No LAN IPv4 address detected" }
    } catch (_: Throwable) { "Unable to list LAN addresses" }
}
