package io.github.prilador.dsucontroller

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** The PC's side of DSU in the tests: a client request with its header and CRC. */
fun dsuRequest(type: Int, body: ByteArray = ByteArray(0)): ByteArray {
    val b = ByteBuffer.allocate(20 + body.size).order(ByteOrder.LITTLE_ENDIAN)
    b.put("DSUC".toByteArray()).putShort(1001).putShort((4 + body.size).toShort()).putInt(0).putInt(7).putInt(type).put(body)
    return b.array().withCrc()
}

/** The same packet with its CRC field written anew over the declared length. */
fun ByteArray.withCrc(): ByteArray {
    val b = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    val length = minOf(size, 16 + (b.getShort(6).toInt() and 0xffff))
    b.putInt(8, 0).putInt(8, CRC32().apply { update(this@withCrc, 0, length) }.value.toInt())
    return this
}

/** Waits (2 s at most) for a packet and returns it. */
fun DatagramSocket.receivePacket(): ByteBuffer {
    soTimeout = 2000
    val packet = DatagramPacket(ByteArray(1024), 1024)
    receive(packet)
    return ByteBuffer.wrap(packet.data, 0, packet.length).order(ByteOrder.LITTLE_ENDIAN)
}
