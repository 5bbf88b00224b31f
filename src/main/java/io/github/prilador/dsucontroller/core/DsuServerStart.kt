package io.github.prilador.dsucontroller.core

import kotlinx.coroutines.Job

/** 이전 서버 작업이 끝나길 기다린 뒤 주어진 포트와 토큰으로 서버를 돌립니다. */
internal suspend fun startServe(
    previous: Job?,
    server: DsuServer,
    port: Int,
    token: Int,
) {
    // Waiting here means two serve calls never overlap; a null previous starts at once.
    previous?.join()
    server.serve(port, token)
}
