/*
 * Tests DsuCodec on hand-built request and reply bytes. Requests come from dsuRequest, and withCrc
 * re-signs a changed copy, so each case isolates one kind of check: header fields, checksum,
 * length, body content, subscription matching and the layout of the data packet.
 */
package io.github.prilador.dsucontroller

import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.DsuCodec
import io.github.prilador.dsucontroller.core.DsuCodec.Request
import io.github.prilador.dsucontroller.core.PadButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DsuCodecTest {
    /**
     * Six ASCII bytes, the length of the MAC field that subscribe appends.
     */
    private val mac = "DSU001".encodeToByteArray()
    private val codec = DsuCodec(42, mac)
    /**
     * Builds a data request whose body is a flags byte, a slot byte and a six-byte MAC, all zero
     * by default.
     */
    private fun subscribe(flags: Int, slot: Int, mac: ByteArray = ByteArray(6)) =
        dsuRequest(DsuCodec.DATA_MESSAGE, byteArrayOf(flags.toByte(), slot.toByte()) + mac)

    /**
     * Bytes 3, 4 and 6 are each changed and the checksum recomputed, so these nulls come from
     * header checks rather than the checksum.
     */
    @Test fun decodeRefusesBadHeaders() {
        val version = dsuRequest(DsuCodec.VERSION_MESSAGE)
        assertEquals(Request.Version, codec.decode(version))
        assertNull(codec.decode(version.copyOf().also { it[3] = 'S'.code.toByte() }.withCrc()))
        assertNull(codec.decode(version.copyOf().also { it[4] = 0xe8.toByte() }.withCrc()))
        assertNull(codec.decode(version.copyOf().also { it[6] = 9 }.withCrc()))
        // A copy cut to 19 bytes is too short to hold a header and is refused.
        assertNull(codec.decode(version.copyOf(19)))
        // A changed byte without a recomputed checksum is refused, which shows the checksum is
        // checked.
        assertNull(codec.decode(version.copyOf().also { it[12] = 1 }))
        // Extra bytes after a valid request are ignored.
        assertEquals(Request.Version, codec.decode(version + ByteArray(3)))
    }

    @Test fun decodeChecksInfoAndSubscribeBodies() {
        // The body is a count of 2 followed by slots 0 and 3; the three cases below break the
        // count or a slot.
        assertEquals(Request.Info(listOf(0, 3)), codec.decode(dsuRequest(DsuCodec.INFO_MESSAGE, byteArrayOf(2, 0, 0, 0, 0, 3))))
        assertNull(codec.decode(dsuRequest(DsuCodec.INFO_MESSAGE, byteArrayOf(0, 0, 0, 0, 0))))
        assertNull(codec.decode(dsuRequest(DsuCodec.INFO_MESSAGE, byteArrayOf(5, 0, 0, 0, 0, 1, 2, 3))))
        assertNull(codec.decode(dsuRequest(DsuCodec.INFO_MESSAGE, byteArrayOf(1, 0, 0, 0, 4))))
        assertNull(codec.decode(subscribe(4, 0)))
        assertNull(codec.decode(subscribe(1, 4)))
        assertEquals(Request.Subscribe(2, 9, mac.toList()), codec.decode(subscribe(2, 9, mac)))
    }

    /**
     * Flags 0 matches any subscription; flags 1 depends on the slot, and flags 2 on the MAC
     * equalling the codec's own.
     */
    @Test fun matchesBySlotOrMac() {
        assertTrue(codec.matches(Request.Subscribe(0, 0, emptyList())))
        assertTrue(codec.matches(Request.Subscribe(1, 1, emptyList())))
        assertFalse(codec.matches(Request.Subscribe(1, 0, mac.toList())))
        assertTrue(codec.matches(Request.Subscribe(2, 0, mac.toList())))
        assertFalse(codec.matches(Request.Subscribe(2, 1, ByteArray(6).toList())))
    }

    /**
     * Pins the 100-byte data packet: the sequence number 5 at byte 32, button bits at 36..38, and
     * a value of 300 coming back as 255 at byte 40.
     */
    @Test fun dataCarriesButtonsAnalogAndSticks() {
        val data = codec.data(ControllerState(setOf(PadButton.LEFT, PadButton.R1, PadButton.HOME), 300, 0, 64, 128), 5)
        assertEquals(100, data.size)
        assertEquals(0x80, data[36].toInt() and 0xff)
        assertEquals(0x08, data[37].toInt() and 0xff)
        assertEquals(0x01, data[38].toInt() and 0xff)
        assertEquals(0xff, data[44].toInt() and 0xff)
        assertEquals(0xff, data[52].toInt() and 0xff)
        assertEquals(listOf(255, 0, 64, 128), (40..43).map { data[it].toInt() and 0xff })
        assertEquals(5, data[32].toInt())
    }
}
