package io.github.prilador.dsucontroller.core

/** 눌린 버튼과 두 아날로그 스틱 위치를 묶은 컨트롤러 상태입니다. */
data class ControllerState(
    val buttons: Set<PadButton> = emptySet(),
    val leftX: Int = 128,
    val leftY: Int = 128,
    val rightX: Int = 128,
    val rightY: Int = 128,
)
