/*
 * Runs a background loop that, every five seconds, offers this device to a relay channel as ready,
 * polls for an image job, and then decrypts the input, generates locally, and uploads the sealed
 * result in chunks. Every relay message goes through call, which first checks that the snapshot
 * still matches the one taken at the start of the tick. A second scheduler sends heartbeats for
 * the running job and cancels generation once the job stops running.
 */
package jp.pelveno.caramel

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class AiImageReceiver(
    private val snapshot: () -> AiSnapshot?,
    private val ai: PersonalAiController,
    private val exchange: (AiSnapshot, JsonObject) -> JsonObject,
) : AutoCloseable {
    private val worker = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "caramel-image-relay").apply { isDaemon = true }
    }
    /**
     * Last account seen; a different account on a later tick gets a new channel id and key pair.
     */
    private var owner: String? = null
    private var channel = UUID.randomUUID().toString()
    private var crypto = AiImageCrypto()
    private var announced = false

    init {
        // runCatching keeps one failing tick from cancelling later runs of the fixed-delay
        // schedule.
        worker.scheduleWithFixedDelay({ runCatching(::tick) }, 2, 5, TimeUnit.SECONDS)
    }

    private fun tick() {
        val start = snapshot() ?: run { owner = null; return }
        if (owner != start.account) {
            owner = start.account; channel = UUID.randomUUID().toString()
            crypto = AiImageCrypto(); announced = false
        }
        // While unavailable, a ready announcement already sent is withdrawn once, and nothing is
        // polled.
        if (!ai.state.connected || ai.state.busy || ai.state.welcome) {
            if (announced) { announce(start, false); announced = false }
            return
        }
        announce(start, true)
        announced = true
        val job = call(start, "poll")
        // A poll reply without job_id means there is no job this tick.
        val id = job["job_id"]?.jsonPrimitive?.content ?: return
        val heartbeat = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "caramel-image-lease").apply { isDaemon = true }
        }
        val revoked = AtomicBoolean(false); val finished = AtomicBoolean(false)
        // Keeps the job lease alive; cancels local generation once the job is no longer running.
        heartbeat.scheduleWithFixedDelay({
            if (!finished.get()) runCatching {
                announce(start, false)
                // Each beat re-announces as not ready; any error or a status other than "running"
                // marks the job revoked and cancels local generation.
                check(call(start, "status", id).getValue("status").jsonPrimitive.content == "running")
            }.onFailure { if (!finished.get()) { revoked.set(true); ai.cancelRemote() } }
        }, 2, 5, TimeUnit.SECONDS)
        try {
            try {
                // A missing or zero input_count means the input is inline; otherwise 1 to 90
                // chunks are joined, capped at 23,000,000 characters.
                val count = job["input_count"]?.jsonPrimitive?.int ?: 0
                require(count in 0..90)
                val sealed = if (count == 0) job.getValue("input").jsonPrimitive.content else buildString {
                    for (index in 0 until count) {
                        val next = call(start, "read_input_chunk", id, buildJsonObject { put("index", index) })
                            .getValue("data").jsonPrimitive.content
                        require(next.isNotEmpty() && length + next.length <= 23_000_000)
                        append(next)
                    }
                }
                val request = readImageRelayRequest(crypto.open(sealed, id))
                ai.generateForRemote(request.first, { call(start, "progress", id, buildJsonObject { put("stage", "generating") }) }, request.second) { png ->
                    check(start)
                    check(!revoked.get())
                    val output = crypto.seal(png, job.getValue("key").jsonPrimitive.content, id)
                    // 256 KiB pieces with at most 90 chunks limit the sealed output to 23,592,960
                    // characters.
                    val chunks = output.chunked(256 * 1024)
                    require(chunks.size <= 90)
                    call(start, "progress", id, buildJsonObject { put("stage", "transferring") })
                    chunks.forEachIndexed { index, data ->
                        check(!revoked.get())
                        call(start, "chunk", id, buildJsonObject { put("index", index); put("data", data) })
                    }
                    // Set before complete so that a heartbeat failure after the last chunk neither
                    // revokes nor cancels.
                    finished.set(true)
                    call(start, "complete", id, buildJsonObject { put("count", chunks.size) })
                }
            } catch (failure: Exception) {
                // Ordinary failures are reported as fail, and errors while reporting are ignored.
                runCatching { call(start, "fail", id) }
            }
        } catch (thrown: Throwable) {
            heartbeat.shutdownNow()
            runCatching { announce(start, false) }
            throw thrown
        }
        heartbeat.shutdownNow()
        runCatching { announce(start, false) }
    }

    override fun close() { worker.shutdownNow() }
    /**
     * Throws IllegalStateException if the thread is interrupted or the account, epoch or context
     * changed since the tick began.
     */
    private fun check(start: AiSnapshot) = check(!Thread.currentThread().isInterrupted && snapshot().let { it != null && it.account == start.account && it.epoch == start.epoch && it.context == start.context }) { "本人またはドライブが変更されました。" }
    private fun call(start: AiSnapshot, op: String, id: String = "", values: JsonObject = JsonObject(emptyMap())): JsonObject {
        check(start)
        return exchange(start, buildJsonObject {
            put("operation", op); put("channel_id", channel)
            // job_id is added only when non-empty; the extra values are copied last, so they can
            // overwrite the base keys.
            if (id.isNotEmpty()) put("job_id", id); values.forEach { (k, v) -> put(k, v) }
        })
    }

    private fun announce(start: AiSnapshot, ready: Boolean) = call(start, "announce", values = buildJsonObject { put("key", crypto.publicKey); put("ready", ready) })
}
