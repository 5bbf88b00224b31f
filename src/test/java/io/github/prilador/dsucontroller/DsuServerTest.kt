/*
 * Drives a real DsuServer over loopback UDP, with a second socket playing the PC. Scope and server
 * are started on Robolectric's main looper, which waitFor idles while polling the status. The
 * tests cover request replies, data streaming, counters, announcing, stopping, quick restarts and
 * a port that is already taken.
 */
package io.github.prilador.dsucontroller

import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.DsuCodec
import io.github.prilador.dsucontroller.core.DsuServer
import io.github.prilador.dsucontroller.core.PadButton
import io.github.prilador.dsucontroller.core.ServerStatus
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DsuServerTest {
    /**
     * Main.immediate runs serve at once inside start up to its first suspension, so the socket is
     * bound and running is set before start returns, as the assert after start relies on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val server = DsuServer(DsuCodec(42, "DSU001".encodeToByteArray()))
    /**
     * Binds port 0 to get a free port, then releases it for the server.
     */
    private val port = DatagramSocket(0).use { it.localPort }
    private val pc = DatagramSocket()

    @After fun close() {
        server.stop()
        pc.close()
        scope.cancel()
    }

    private fun send(bytes: ByteArray, from: DatagramSocket = pc) = from.send(DatagramPacket(bytes, bytes.size, InetSocketAddress("127.0.0.1", port)))
    private fun subscribe(from: DatagramSocket = pc) = send(dsuRequest(DsuCodec.DATA_MESSAGE, ByteArray(8)), from)

    /**
     * Polls for up to three seconds, running queued main-looper work between checks so coroutines
     * on Main progress; on timeout the check throws with the last status.
     */
    private fun waitFor(check: (ServerStatus) -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!check(server.status.value)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "status stayed ${server.status.value}" }
            Thread.sleep(5)
        }
    }

    @Test fun answersRequestsStreamsInputAndAnnounces() {
        server.start(scope, port)
        assertTrue(server.status.value.running)
        send(dsuRequest(DsuCodec.VERSION_MESSAGE))
        val version = pc.receivePacket()
        assertEquals(DsuCodec.VERSION_MESSAGE, version.getInt(16))
        assertEquals(1001.toShort(), version.getShort(20))
        // Asks for info on one slot: a count of 1, then slot 1.
        send(dsuRequest(DsuCodec.INFO_MESSAGE, byteArrayOf(1, 0, 0, 0, 1)))
        val info = pc.receivePacket()
        assertEquals(DsuCodec.INFO_MESSAGE, info.getInt(16))
        assertEquals(1.toByte(), info.get(20))
        server.input.set(ControllerState(setOf(PadButton.A), leftX = 255))
        // Eight zero bytes give flags 0, which matches any slot, so this socket becomes a
        // subscriber.
        subscribe()
        // The first packet may have been built just before the input was set; the next one has it.
        pc.receivePacket()
        val data = pc.receivePacket()
        assertEquals(DsuCodec.DATA_MESSAGE, data.getInt(16))
        assertEquals(0x40, data.get(37).toInt() and 0x40)
        assertEquals(255.toByte(), data.get(40))
        send("not a DSU packet at all".toByteArray())
        // Three requests were accepted (version, info and subscribe), and the plain text was
        // counted as rejected.
        waitFor { it.rejected == 1L && it.received == 3L && it.peers == 1 }
        DatagramSocket().use { manager ->
            assertTrue(announce(server, ManagerEndpoint("127.0.0.1", manager.localPort)))
            assertEquals(DsuCodec.VERSION_MESSAGE, manager.receivePacket().getInt(16))
            server.stop()
            assertFalse(announce(server, ManagerEndpoint("127.0.0.1", manager.localPort)))
        }
    }

    @Test fun stopRestartAndBusyPort() {
        server.start(scope, port)
        DatagramSocket().use { subscribe(it) }
        waitFor { it.peers == 1 }
        server.stop("Stopped by test")
        // Stop replaces the whole status, so counters and peers return to their defaults.
        assertEquals(ServerStatus(message = "Stopped by test"), server.status.value)
        // A second start waits for the first run to let go of the port.
        server.start(scope, port)
        // The second start takes a new token, so the first run returns without binding, and only
        // one socket holds the port.
        server.start(scope, port)
        waitFor { it.running }
        send(dsuRequest(DsuCodec.VERSION_MESSAGE))
        assertEquals(DsuCodec.VERSION_MESSAGE, pc.receivePacket().getInt(16))
        DatagramSocket(0).use { busy ->
            server.start(scope, busy.localPort)
            waitFor { !it.running && it.message.startsWith("Stopped: UDP port ${busy.localPort} unavailable") }
        }
    }
}
