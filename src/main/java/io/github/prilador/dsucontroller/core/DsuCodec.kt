/*
 * Parses DSUC client packets into Request values and builds DSUS replies. decode checks the magic,
 * version, declared length and CRC32 before dispatching on the message type at offset 16. Every
 * reply passes through frame, which writes the 20-byte header and then the CRC. Only slot 1
 * carries the MAC and device fields.
 */
package io.github.prilador.dsucontroller.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * DSU 패킷 읽기·만들기만 맡습니다.
 *
 * 모든 숫자는 DSU 규격대로 “작은 끝(little-endian)”으로 적습니다.
 * 실제 네트워크 전송이나 제어조작은 모르며, 바이트만 받아
 * 이해한 요청을 만들고, 상태를 바이트로 조립해 돌려줍니다. 이 코덱은 1번 슬롯만 연결된 것으로 알립니다.
 */
class DsuCodec(private val serverId: Int, private val mac: ByteArray) {
    init {
        // Exactly six bytes are required because identity copies the MAC into payload bytes 4 to
        // 9, and matches compares it as a six-byte list.
        require(mac.size == 6)
    }

    sealed interface Request {
        data object Version : Request

        data class Info(val slots: List<Int>) : Request

        data class Subscribe(val flags: Int, val slot: Int, val mac: List<Byte>) : Request
    }

    fun decode(bytes: ByteArray): Request? {
        if (bytes.size !in 20..1024 || !bytes.copyOfRange(0, 4).contentEquals("DSUC".toByteArray())) return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getShort(4).toInt() and 0xffff != VERSION) return null
        // 헤더의 길이 값은 16바이트 머리 뒤의 본문 길이입니다.
        val size = b.getShort(6).toInt() and 0xffff
        // The length counts the 4-byte message type, so a bare version request is 16 + 4 = 20
        // bytes; bytes past size + 16 are ignored.
        if (size + 16 !in 20..bytes.size) return null
        val packet = bytes.copyOf(size + 16)
        // The CRC is computed with its own field at bytes 8 to 11 zeroed, the same way frame
        // computes it.
        packet.fill(0, 8, 12)
        val crc = CRC32().apply { update(packet) }
        if (crc.value.toInt() != b.getInt(8)) return null
        return when (b.getInt(16)) {
            VERSION_MESSAGE -> if (size == 4) Request.Version else null
            INFO_MESSAGE -> {
                if (size < 9) return null
                val count = b.getInt(20)
                // The body holds the type, the count and the slot bytes, so a count of 2 needs a
                // size of at least 10, and the cap of 12 allows at most four slots.
                if (count !in 1..4 || size < count + 8 || size > 12) return null
                val slots = (0 until count).map { b.get(24 + it).toInt() and 0xff }
                if (slots.all { it in 0..3 }) Request.Info(slots) else null
            }
            DATA_MESSAGE -> {
                if (size != 12) return null
                val flags = b.get(20).toInt() and 0xff
                val slot = b.get(21).toInt() and 0xff
                if (flags > 3 || flags and 1 != 0 && slot > 3) return null
                Request.Subscribe(flags, slot, bytes.copyOfRange(22, 28).toList())
            }
            else -> null
        }
    }

    /** 수신한 구독 요청이 이 서버의 슬롯이나 MAC에 해당하는지 확인합니다. */
    fun matches(request: Request.Subscribe): Boolean = request.flags == 0 ||
        request.flags and 1 != 0 && request.slot == SLOT ||
        request.flags and 2 != 0 && request.mac == mac.toList()

    /** DSUS 프로토콜 버전 응답을 만듭니다. */
    fun version(): ByteArray =
        frame(VERSION_MESSAGE, ByteBuffer.allocate(2).little().putShort(VERSION.toShort()).array())

    /** 손잡이 1개만 연결됨을 표시하는 정보 응답입니다. */
    fun info(slot: Int): ByteArray {
        require(slot in 0..3)
        return frame(INFO_MESSAGE, ByteArray(12).also { identity(it, slot) })
    }

    /** 입력 상태를 데이터 패킷으로 부호화합니다. */
    fun data(state: ControllerState, sequence: Int): ByteArray {
        // Offsets here are relative to the 80-byte body; frame adds the 20-byte header, giving a
        // 100-byte packet.
        val payload = ByteArray(80).also { p ->
            identity(p, SLOT)
            p[11] = 1
            ByteBuffer.wrap(p).little().putInt(12, sequence)
            ByteBuffer.wrap(p).little()
                .putLong(48, System.currentTimeMillis() * 1000L)
            // Buttons in one bank are ORed together: A plus X gives byte 17 = 0xC0 and sets
            // pressure bytes 29 and 28 to 0xff.
            state.buttons.forEach { button ->
                p[16 + button.bank] = (p[16 + button.bank].toInt() or button.mask).toByte()
                button.analogOffset?.let { p[it] = 0xff.toByte() }
            }
            // Sticks go to bytes 20 to 23 in the order left X, left Y, right X, right Y, clamped
            // so that 300 becomes 255.
            listOf(state.leftX, state.leftY, state.rightX, state.rightY).forEachIndexed { index, value ->
                p[20 + index] = value.coerceIn(0, 255).toByte()
            }
        }
        return frame(DATA_MESSAGE, payload)
    }

    private fun identity(p: ByteArray, slot: Int) {
        p[0] = slot.toByte()
        // Any other slot gets only its number, and bytes 1 to 11 stay zero.
        if (slot != SLOT) return
        p[1] = 2
        p[2] = 2
        p[3] = 1
        mac.copyInto(p, 4)
        p[10] = 5
    }

    private fun frame(type: Int, payload: ByteArray): ByteArray {
        val b = ByteBuffer.allocate(payload.size + 20).little()
        b.put("DSUS".toByteArray()).putShort(VERSION.toShort()).putShort((payload.size + 4).toShort())
            .putInt(0).putInt(serverId).putInt(type).put(payload)
        // The CRC covers the whole packet while bytes 8 to 11 still hold zero, then overwrites
        // them.
        val crc = CRC32().apply { update(b.array()) }
        b.putInt(8, crc.value.toInt())
        return b.array()
    }

    companion object {
        const val VERSION = 1001
        const val VERSION_MESSAGE = 0x00100000
        const val INFO_MESSAGE = 0x00100001
        const val DATA_MESSAGE = 0x00100002
        const val SLOT = 1

        private fun ByteBuffer.little(): ByteBuffer = order(ByteOrder.LITTLE_ENDIAN)
    }
}
