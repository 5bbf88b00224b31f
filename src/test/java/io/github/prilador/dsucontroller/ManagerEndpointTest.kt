/*
 * Tests how ManagerEndpoint reads a connection from a scanned QR URI or from typed fields, the
 * exact message each refusal gives, and its save, load and forget round trip in the "controller"
 * preferences. Every refusal is an IllegalArgumentException whose message is the text the user
 * sees.
 */
package io.github.prilador.dsucontroller

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerEndpointTest {
    private val pc = ManagerEndpoint("192.168.1.20", 26760)
    /**
     * Returns the exception's message, so each case checks the exact wording.
     */
    private fun refused(block: () -> Unit): String = assertThrows(IllegalArgumentException::class.java, block).message!!

    @Test fun readsQrAndTypedAddress() {
        assertEquals(pc, ManagerEndpoint.fromQr("dsu-controller://connect?=192.168.1.20&port=26760"))
        // The scheme matches regardless of case, surrounding spaces are trimmed, and the fields
        // may come in any order.
        assertEquals(pc, ManagerEndpoint.fromQr(" DSU-Controller://connect?port=26760&=192.168.1.20 "))
        assertEquals(pc, ManagerEndpoint.fromManual(" 192.168.1.20 ", "26760"))
    }

    @Test fun refusesWhatItCannotUse() {
        val unicast = "Use the PC's unicast LAN address, not loopback, multicast or an unspecified address."
        // Loopback and multicast addresses parse but are refused as not unicast.
        assertEquals(unicast, refused { ManagerEndpoint.fromManual("127.0.0.1", "26760") })
        assertEquals(unicast, refused { ManagerEndpoint.fromManual("224.0.0.1", "26760") })
        // Three octets, or an octet above 255, are rejected as malformed.
        assertEquals("Enter a valid PC IPv4 address.", refused { ManagerEndpoint.fromManual("192.168.1", "26760") })
        assertEquals("Enter a valid PC IPv4 address.", refused { ManagerEndpoint.fromManual("192.168.1.256", "26760") })
        assertEquals("Port must be between 1 and 65535.", refused { ManagerEndpoint.fromManual("192.168.1.20", "65536") })
        // A minus sign gives the decimal-number message, not the range message.
        assertEquals("Port must be a decimal number.", refused { ManagerEndpoint.fromManual("192.168.1.20", "-1") })
        val fields = "Unsupported or duplicate QR fields. Nothing was saved."
        // A repeated address field and an unknown extra field give the same refusal.
        assertEquals(fields, refused { ManagerEndpoint.fromQr("dsu-controller://connect?=192.168.1.20&=192.168.1.21&port=1") })
        assertEquals(fields, refused { ManagerEndpoint.fromQr("dsu-controller://connect?=192.168.1.20&port=1&slot=1") })
        // A field without "=" is rejected before any counting of fields.
        assertEquals("Invalid QR query fields.", refused { ManagerEndpoint.fromQr("dsu-controller://connect?=192.168.1.20&port") })
        assertEquals("QR must contain one IP and one port.", refused { ManagerEndpoint.fromQr("dsu-controller://connect?=192.168.1.20") })
        // A different scheme is refused even when the query is valid.
        assertEquals(
            "Expected a DSU Manager connection QR, not a layout QR or website.",
            refused { ManagerEndpoint.fromQr("https://connect?=192.168.1.20&port=26760") },
        )
        // QR input goes through the same unicast check as typed input.
        assertEquals(unicast, refused { ManagerEndpoint.fromQr("dsu-controller://connect?=127.0.0.1&port=26760") })
    }

    @Test fun savesLoadsAndForgets() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("controller", Context.MODE_PRIVATE)
        // With nothing saved, load returns null rather than a default endpoint.
        assertNull(ManagerEndpoint.load(prefs))
        pc.save(prefs)
        assertEquals(pc, ManagerEndpoint.load(prefs))
        pc.forget(prefs)
        assertNull(ManagerEndpoint.load(prefs))
    }
}
