/*
 * Relays an image generation job through the injected exchange function, which takes one JSON
 * request and returns one JSON reply. generate discovers a channel and key, seals the serialized
 * prompt and references with AiImageCrypto, and submits them inline or in chunks. It then polls
 * status until it can read the result back in chunks, open it and check it as PNG. cancel only
 * sets a volatile flag that generate reads between calls. imageRelayRequest and
 * readImageRelayRequest write and parse the same binary layout.
 */
package jp.pelveno.caramel

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AiImageRelay(private val exchange: (JsonObject) -> JsonObject) {
    @Volatile private var cancelled = false
    /**
     * Empty id or channel leaves the key out of the request, so discover and status send no
     * channel_id and discover sends no job_id.
     */
    private fun call(op: String, id: String = "", channel: String = "", values: JsonObject = JsonObject(emptyMap())) = exchange(
        buildJsonObject {
            put("operation", op)
            if (id.isNotEmpty()) put("job_id", id)
            if (channel.isNotEmpty()) put("channel_id", channel)
            values.forEach { (key, value) -> put(key, value) }
        }
    )

    fun generate(prompt: String, check: () -> Unit, progress: (String) -> Unit, references: List<AiReferenceImage> = emptyList()): ByteArray {
        // Resetting here means a cancel() that arrives before this line is lost for this run.
        cancelled = false
        check()
        val crypto = AiImageCrypto()
        val discovered = call("discover")
        val channel = discovered.getValue("channel_id").jsonPrimitive.content
        val id = UUID.randomUUID().toString()
        val envelope = crypto.seal(imageRelayRequest(prompt, references), discovered.getValue("key").jsonPrimitive.content, id)
        // Envelopes over 40,000 chars go as 256 KiB pieces, at most 90, and shorter ones go inline
        // with count 0; a 100,000 char envelope gives one piece, so data is sent empty with count
        // 1.
        val input = if (envelope.length > 40_000) envelope.chunked(256 * 1024).also { require(it.size <= 90) } else emptyList()
        call("submit", id, channel, buildJsonObject {
            put("key", crypto.publicKey)
            put("data", if (input.isEmpty()) envelope else "")
            put("count", input.size)
        })
        // Stays false until the PNG check and the last check() pass, so a failure at any earlier
        // point makes the catch block send cancel.
        var completed = false
        try {
            input.forEachIndexed { index, part ->
                check()
                check(!cancelled)
                call("input_chunk", id, channel, buildJsonObject {
                    put("index", index)
                    put("data", part)
                })
                progress("画像の依頼を送信しています（${index + 1}/${input.size}）")
            }
            // Sent only after chunked input, telling the relay that every numbered piece is
            // present.
            if (input.isNotEmpty()) call("input_ready", id, channel)

            // nanoTime is monotonic, so wall clock changes don't move the deadline; with 1.5 s
            // sleeps this allows at most about 600 polls.
            val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(15)
            while (System.nanoTime() < deadline) {
                check()
                // error throws IllegalStateException, which reaches the catch below and sends
                // cancel for the job.
                if (cancelled || Thread.currentThread().isInterrupted) error("画像生成を中断しました。")
                val status = call("status", id)
                when (val state = status.getValue("status").jsonPrimitive.content) {
                    "pending", "running" -> progress(
                        when (status["stage"]?.jsonPrimitive?.content) {
                            "generating" -> "本人のWindowsで画像を生成しています"
                            "transferring" -> "生成画像を転送しています"
                            else -> "本人のWindowsへの接続を待っています"
                        },
                    )
                    "complete" -> {
                        val count = status.getValue("count").jsonPrimitive.int
                        require(count in 1..90)
                        var textLength = 0
                        val text = buildString {
                            repeat(count) { index ->
                                check()
                                check(!cancelled)
                                val chunk = call("read_chunk", id, values = buildJsonObject { put("index", index) })
                                    .getValue("data").jsonPrimitive.content
                                // 90 chunks of 262,144 chars could reach 23,592,960, so the
                                // 23,000,000 running total is the tighter limit.
                                require(chunk.isNotEmpty() && chunk.length <= 256 * 1024 && textLength + chunk.length <= 23_000_000)
                                textLength += chunk.length
                                append(chunk)
                                progress("画像を受信しています（${index + 1}/$count）")
                            }
                        }
                        return checkedAiPng(crypto.open(text, id)).also {
                            check()
                            completed = true
                        }
                    }
                    else -> error("Windowsの画像生成を完了できませんでした。接続と利用上限を確認してください。")
                }
                Thread.sleep(1_500)
            }
            error("画像生成の時間上限に達しました。自動では再生成しません。")
        } catch (error: Throwable) {
            // Ask the relay to cancel the job unless it completed; failures of the cancel call are ignored.
            if (!completed) runCatching { call("cancel", id) }
            throw error
        }
    }

    /**
     * Takes effect only at generate's next check of the flag; a call or sleep already in progress
     * runs to its end.
     */
    fun cancel() {
        cancelled = true
    }
}

/**
 * Layout: prompt byte length and UTF-8 bytes, reference count, then for each reference a writeUTF
 * name, byte size and raw bytes, all ints big-endian.
 */
fun imageRelayRequest(prompt: String, references: List<AiReferenceImage>): ByteArray {
    require(prompt.isNotBlank() && prompt.length <= 16_000 && references.size <= 8)
    require(references.sumOf { it.bytes.size } <= 16 * 1024 * 1024)
    return ByteArrayOutputStream().use { output ->
        DataOutputStream(output).use { data ->
            val text = prompt.toByteArray(Charsets.UTF_8)
            data.writeInt(text.size)
            data.write(text)
            data.writeInt(references.size)
            references.forEach { reference ->
                data.writeUTF(reference.name.take(200))
                data.writeInt(reference.bytes.size)
                data.write(reference.bytes)
            }
        }
        output.toByteArray()
    }
}

fun readImageRelayRequest(bytes: ByteArray): Pair<String, List<AiReferenceImage>> =
    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        val textLength = input.readInt()
        // A prompt of 16,000 chars can need up to 64,000 UTF-8 bytes at four bytes per char.
        require(textLength in 1..64_000)
        val text = ByteArray(textLength).also(input::readFully).toString(Charsets.UTF_8)
        require(text.isNotBlank() && text.length <= 16_000)
        val count = input.readInt()
        require(count in 0..8)
        var referenceBytes = 0
        val references = List(count) {
            val name = input.readUTF().also { require(it.length <= 200) }
            // Rejects a size under 12 bytes before allocating the array.
            val size = input.readInt().also { require(it in 12..16 * 1024 * 1024) }
            referenceBytes += size
            // The running total is checked per reference, so an oversized list fails before the
            // later arrays are allocated.
            require(referenceBytes <= 16 * 1024 * 1024)
            aiReferenceImage(name, ByteArray(size).also(input::readFully))
        }
        // Any trailing byte after the last reference makes the whole request invalid.
        require(input.read() == -1)
        text to references
    }
