/*
 * Keeps the system awake while at least one AI work item runs, through the Windows thread
 * execution state. accept treats "started" as a begin and any other phase as an end. The first
 * begin and the last end call SetThreadExecutionState on the single worker thread, so setting and
 * clearing affect the same thread. Off Windows, power is null and those calls do nothing.
 */
package jp.pelveno.caramel

import com.sun.jna.Native
import java.util.concurrent.Executors

class WindowsAiWork(
    private val notify: (AiWorkEvent) -> Unit = {},
) : AutoCloseable {

    private val active = LinkedHashSet<String>()

    // Recently finished ids, so late or repeated events for them are ignored.
    private val finished = LinkedHashSet<String>()
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-ai-power").apply { isDaemon = true }
    }
    private val power by lazy {
        if (System.getProperty("os.name").startsWith("Windows")) {
            Native.load("kernel32", AiKernelPower::class.java)
        } else null
    }

    @Synchronized
    fun accept(event: AiWorkEvent) {
        if (event.phase == "started") {
            // Ids that have already ended or are already active are ignored, so a repeated start
            // does not request anything twice.
            if (event.id in finished || !active.add(event.id)) return
            if (active.size == 1) {
                try {
                    // get() waits for the call, so a failed request throws here and the catch
                    // removes the id again.
                    worker.submit {
                        check(
                            power?.SetThreadExecutionState(
                                ES_CONTINUOUS or ES_SYSTEM_REQUIRED,
                            ) != 0,
                        ) { "AI処理の電源管理を開始できません。" }
                    }.get()
                } catch (error: Exception) {
                    active.remove(event.id)
                    throw error
                }
            }
            return
        }
        if (!active.remove(event.id) || !finished.add(event.id)) return
        // Keeps the 256 newest ids in insertion order, so adding the 257th evicts the oldest.
        while (finished.size > 256) finished.remove(finished.first())
        if (active.isEmpty()) worker.submit {
            power?.SetThreadExecutionState(ES_CONTINUOUS)
        }.get()
        // Cancelled work is never reported; other ends are reported only when the event asks for
        // it.
        if (event.phase != "cancelled" && event.notify) notify(event)
    }

    @Synchronized
    override fun close() {
        active.clear()
        worker.submit { power?.SetThreadExecutionState(ES_CONTINUOUS) }.get()
        worker.shutdown()
    }

    private companion object {
        const val ES_CONTINUOUS = Int.MIN_VALUE
        const val ES_SYSTEM_REQUIRED = 0x00000001
    }
}
