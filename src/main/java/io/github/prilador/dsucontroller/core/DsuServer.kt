package io.github.prilador.dsucontroller.core

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DSU UDP 서버입니다. 요청에 답하고, 구독한 PC마다 현재 입력을 일정한 간격으로 보냅니다.
 *
 * Each start gets a new token; a run whose token is no longer current ends and no longer
 * writes the status.
 */
class DsuServer(private val codec: DsuCodec) {
    private val mutableStatus = MutableStateFlow(ServerStatus())
    val status: StateFlow<ServerStatus> = mutableStatus
    val input = AtomicReference(ControllerState())
    private val token = AtomicInteger()
    private var job: Job? = null
    @Volatile private var socket: DatagramSocket? = null
    /** Subscriber address to the time of its last renewal. */
    private val subscribers = ConcurrentHashMap<SocketAddress, Long>()

    fun start(scope: CoroutineScope, port: Int) {
        val previous = job
        val run = end()
        mutableStatus.value = ServerStatus(message = "Starting\u2026")
        job = scope.launch { startServe(previous, this@DsuServer, port, run) }
    }

    fun stop(reason: String = ServerStatus().message) {
        end()
        mutableStatus.value = ServerStatus(message = reason)
    }

    /**
     * Ends the current run: a new token, its socket closed. The job is left to finish by itself,
     * so the next start's join waits until the old run has let go of the port.
     */
    private fun end(): Int {
        val next = token.incrementAndGet()
        socket?.close()
        socket = null
        subscribers.clear()
        return next
    }

    private fun update(run: Int, change: (ServerStatus) -> ServerStatus) = synchronized(this) {
        if (run == token.get()) mutableStatus.value = change(mutableStatus.value)
    }

    suspend fun serve(port: Int, token: Int) {
        if (token != this.token.get()) return
        // Bound before the first suspension, so the socket is open when start returns.
        val udp = try {
            DatagramSocket(port)
        } catch (e: Exception) {
            update(token) { ServerStatus(message = "Stopped: UDP port $port unavailable (${e.message})") }
            return
        }
        socket = udp
        update(token) { ServerStatus(running = true, message = "Listening on UDP port $port") }
        // A failed send is counted and remembered; the run goes on.
        fun send(bytes: ByteArray, address: SocketAddress) = try {
            udp.send(DatagramPacket(bytes, bytes.size, address))
        } catch (e: Exception) {
            update(token) { it.copy(sendFailures = it.sendFailures + 1, lastSendError = e.message ?: e.javaClass.simpleName) }
        }
        try {
            withContext(Dispatchers.IO) {
                launch {
                    var sequence = 0
                    while (isActive && !udp.isClosed) {
                        val now = System.currentTimeMillis()
                        subscribers.entries.removeIf { now - it.value > 5000 }
                        if (subscribers.isNotEmpty()) {
                            val packet = codec.data(input.get(), sequence++)
                            subscribers.keys.forEach { address -> send(packet, address) }
                        }
                        update(token) { if (it.running) it.copy(peers = subscribers.size) else it }
                        delay(10)
                    }
                }
                val buffer = ByteArray(1024)
                while (isActive) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        udp.receive(packet)
                    } catch (e: Exception) {
                        // Closed by stop or a newer start, or failed on its own.
                        update(token) { ServerStatus(message = "Stopped: ${e.message}") }
                        break
                    }
                    val request = codec.decode(packet.data.copyOf(packet.length))
                    update(token) { if (request == null) it.copy(rejected = it.rejected + 1) else it.copy(received = it.received + 1) }
                    val replies = when (request) {
                        DsuCodec.Request.Version -> listOf(codec.version())
                        is DsuCodec.Request.Info -> request.slots.map(codec::info)
                        is DsuCodec.Request.Subscribe -> {
                            if (codec.matches(request)) subscribers[packet.socketAddress] = System.currentTimeMillis()
                            emptyList()
                        }
                        null -> emptyList()
                    }
                    replies.forEach { reply -> send(reply, packet.socketAddress) }
                }
                // Ends the sender loop too.
                udp.close()
            }
        } finally {
            udp.close()
        }
    }

    /** Sends the version packet from the listening socket; false without an open socket. */
    internal fun sendVersion(address: SocketAddress): Boolean {
        val udp = socket ?: return false
        val packet = codec.version()
        return runCatching { udp.send(DatagramPacket(packet, packet.size, address)) }.isSuccess
    }
}
