/*
 * Each entry gives its button byte as an offset past 16, its bit, and an optional pressure byte
 * that DsuCodec.data sets to 0xff; OPTIONS, R3, L3, SHARE and HOME have no pressure byte.
 */
package io.github.prilador.dsucontroller.core

/** DSU 데이터 패킷의 버튼 비트(뱅크·마스크)와 아날로그 압력 바이트 위치입니다. */
enum class PadButton(val bank: Int, val mask: Int, val analogOffset: Int? = null) {
    LEFT(0, 0x80, 24),
    DOWN(0, 0x40, 25),
    RIGHT(0, 0x20, 26),
    UP(0, 0x10, 27),
    OPTIONS(0, 0x08),
    R3(0, 0x04),
    L3(0, 0x02),
    SHARE(0, 0x01),
    Y(1, 0x10, 31),
    B(1, 0x20, 30),
    A(1, 0x40, 29),
    X(1, 0x80, 28),
    R1(1, 0x08, 32),
    L1(1, 0x04, 33),
    R2(1, 0x02, 34),
    L2(1, 0x01, 35),
    HOME(2, 0x01),
}
