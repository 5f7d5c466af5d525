package jp.pelveno.caramel

fun uploadAiPng(
    image: AiImage,
    check: () -> Unit,
    progress: (String) -> Unit,
    begin: () -> Pair<String, Int>,
    chunk: (String, Int, ByteArray) -> String,
    commit: (String) -> Unit,
) {
    // Only PNG content is structurally checked; other types are only size-bounded.
    if (image.mime == "image/png") checkedAiPng(image.png) else require(image.png.size in 0..16 * 1024 * 1024)
    check()
    val (firstTicket, chunkSize) = begin()
    require(chunkSize in 1..5 * 1024 * 1024)
    var ticket = firstTicket
    var offset = 0
    var index = 1
    while (offset < image.png.size) {
        check()
        val next = minOf(offset + chunkSize, image.png.size)
        // Each chunk call returns the ticket for the next one; chunk numbers start at 1.
        ticket = chunk(ticket, index++, image.png.copyOfRange(offset, next))
        offset = next
        // An empty file skips this loop, so there is never a division by zero.
        progress("ファイルを保存しています（${offset * 100L / image.png.size}%）")
    }
    check()
    progress("保存結果を確認しています")
    try {
        // A failed commit leaves the saved state unknown.
        commit(ticket)
    } catch (e: Exception) {
        // The cause is dropped, so callers see only this fixed message.
        throw IllegalStateException("outcome_unknown")
    }
    check()
}
