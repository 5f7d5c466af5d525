/*
 * Polls each drive scope of the logged-in account for new activity and turns it into
 * notifications. A daemon worker thread only posts poll onto the Swing thread, which owns busy and
 * status. The network reads then run back on the worker, which alone touches cursors. reset and
 * close bump generation, and each stage compares it with the value poll captured, so work from an
 * older session is dropped.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class DriveNotifications(
    private val api: ApiClient,
    private val session: () -> LoginSession?,
    private val options: () -> DesktopOptions,
) : AutoCloseable {
    private val activity = ActivityApi(api)
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "caramel-notifications").apply { isDaemon = true }
    }
    /**
     * Per-scope resume cursor; a missing entry means the next read only sets a baseline.
     */
    private val cursors = linkedMapOf<AccessContext, Long>()
    @Volatile private var generation = 0L
    @Volatile private var closed = false
    private var busy = false

    var status by mutableStateOf("ログインすると通知を受信します。")
        private set

    var deliver: (String, String) -> Unit = { _, _ -> }

    init {
        // The first poll comes after 2 seconds, then 30 seconds after each posting; busy stops a
        // posted poll from overlapping one still running.
        worker.scheduleWithFixedDelay({ SwingUtilities.invokeLater(::poll) }, 2, 30, TimeUnit.SECONDS)
    }

    fun reset() {
        if (closed) return
        generation += 1
        // Cleared on the worker so it never races a running poll's cursor updates.
        worker.execute { cursors.clear() }
        status = "ログインすると通知を受信します。"
    }

    fun poll() {
        if (busy || closed) return
        if (!options().notifications) {
            reset()
            status = "通知は停止中です。"
            return
        }
        val active = session() ?: return
        if (active.expiresAt <= System.currentTimeMillis() / 1000) {
            status = "認証の更新を待っています。"
            return
        }
        val expected = generation
        busy = true
        status = "変更を確認しています…"
        worker.execute {
            var result = "変更を確認しました。"
            try {
                val me = api.me(active.idToken)
                if (me.accountId != active.profile.accountId) throw ContractError()
                // Returning here still runs finally, which clears busy but leaves status alone
                // because generation moved on.
                if (generation != expected) return@execute
                cursors.keys.retainAll(me.scopes.map { it.context }.toSet())
                val deliveries = arrayListOf<Pair<Scope, List<DriveEvent>>>()
                val issues = arrayListOf<String>()
                for (scope in me.scopes) {
                    if (generation != expected) break
                    val events = arrayListOf<DriveEvent>()
                    try {
                        var pages = 0
                        do {
                            val current = cursors[scope.context]
                            val page = activity.read(scope.context, current, active.idToken)
                            // A stale page is dropped before its cursor is stored.
                            if (generation != expected) break
                            cursors[scope.context] = page.cursor
                            // The first read only establishes a cursor; its events are not reported.
                            if (current != null && !page.reset) events += page.events
                            if (!page.enabled) issues += "${scope.displayName}：Xdriveの個人通知設定が無効です。"
                            if (page.reset) issues += "${scope.displayName}：古い履歴の期限が切れたため、現在から再開しました。"
                            pages += 1
                        } while (page.more && pages < 5)
                    } catch (error: Exception) {
                        // These codes drop the cursor so the scope restarts from a baseline, and
                        // discard events already read; other failures keep both.
                        if ((error as? ApiError)?.code in setOf("access_denied", "scope_changed", "auth_required")) {
                            cursors.remove(scope.context)
                            events.clear()
                        }
                        issues += "${scope.displayName}：接続を確認できません。次回再試行します。"
                    }
                    deliveries += scope to events
                }
                result = issues.joinToString("\n").ifBlank { "${me.scopes.size}個のドライブを確認しました。" }
                SwingUtilities.invokeLater {
                    if (generation != expected) return@invokeLater
                    val current = session()
                    // Rechecked on the Swing thread since the session or option may have changed
                    // while the worker ran.
                    if (current?.profile?.accountId != active.profile.accountId || !options().notifications) return@invokeLater
                    for ((scope, events) in deliveries) {
                        notificationText(events, options())?.let { body ->
                            deliver("Caramel · ${scope.displayName}", body)
                        }
                    }
                }
            } catch (_: Exception) {
                result = "接続を確認できません。30秒後に再試行します。"
            } finally {
                val finalResult = result
                SwingUtilities.invokeLater {
                    busy = false
                    if (generation == expected) status = finalResult
                }
            }
        }
    }

    override fun close() {
        closed = true
        generation += 1
        // shutdownNow interrupts a running poll, and the bumped generation keeps any late result
        // from being applied.
        worker.shutdownNow()
    }
}

/**
 * Returns null when no event has a kind enabled in options; e.g. events labelled A, A, B give "A
 * 2件、B 1件".
 */
fun notificationText(events: List<DriveEvent>, options: DesktopOptions): String? {
    val visible = events.filter { it.kind in options.kinds }
    if (visible.isEmpty()) return null
    // getValue throws for a kind missing from notificationKinds.
    val counts = visible.groupingBy { notificationKinds.getValue(it.kind) }.eachCount()
    val summary = counts.entries.joinToString("、") { "${it.key} ${it.value}件" }
    // The name, capped at 120 characters, is added only for one visible event with a non-blank
    // name and showNames on.
    return if (!options.showNames || visible.size != 1 || visible[0].name.isBlank()) summary
    else "$summary\n${visible[0].name.take(120)}"
}
