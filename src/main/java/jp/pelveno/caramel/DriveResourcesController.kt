/*
 * Drives a trash-browsing panel on top of DriveResourcesApi. It loads paged trash listings, tracks
 * a selection, runs restore or delete batches and fetches storage usage, and exposes all of it
 * through one Compose state value. Network work runs on one daemon worker thread, and its results
 * reach state only through SwingUtilities.invokeLater. Two counters guard those results:
 * generation covers listing and batch jobs, and storageGeneration covers storage fetches. A posted
 * result is applied only while its counter still matches and the session and scope context are
 * unchanged. close shuts the worker down, so it must be the last call.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class DriveResourcesController(
    api: ApiClient,
    private val session: () -> LoginSession?,
    private val scope: () -> Scope?,
) : AutoCloseable {
    private val api = DriveResourcesApi(api)
    /**
     * With a single thread, listing, batch and storage tasks run one after another, so a storage
     * fetch queued behind a long batch waits for the batch to end.
     */
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "caramel-resources").apply { isDaemon = true } }
    /**
     * Kept so that dismiss can interrupt the running listing or batch task.
     */
    private var job: Future<*>? = null

    // Bumped whenever a new job starts; results of older jobs are discarded.
    @Volatile
    private var generation = 0
    /**
     * Written by stopBatch and read on the worker through the stop lambda passed to runTrashBatch,
     * hence volatile.
     */
    @Volatile
    private var stopRequested = false
    /**
     * When a fetch finishes with this set, it starts exactly one more, so several calls made
     * during a fetch collapse into a single follow-up.
     */
    private var storageRefreshPending = false
    private var storageJob: Future<*>? = null
    /**
     * Unlike generation, this is compared only inside invokeLater callbacks, never on the worker.
     */
    private var storageGeneration = 0

    var state by mutableStateOf(DriveResourcesState()); private set

    /**
     * Returns silently with no session, no context, or while busy. The block runs on the worker
     * with the captured context and token. On an exception, the state snapshot from before is
     * reused with an error and requiresReload set, so already listed items stay but paging stops.
     */
    private fun run(block: (AccessContext, String) -> DriveResourcesState) {
        val active = session() ?: return
        val context = scope()?.context ?: return
        if (state.busy) {
            return
        }
        val expected = ++generation
        val before = state
        state = state.copy(busy = true, error = null, notice = null)
        job = worker.submit {
            val result = try {
                block(context, active.idToken)
            } catch (error: Exception) {
                before.copy(error = resourceError(error), requiresReload = true)
            }
            SwingUtilities.invokeLater {
                if (expected == generation && session() != null && scope()?.context == context) {
                    // Storage fields and opened are taken from the current state, because they
                    // change independently while the job runs; every other field comes from the
                    // job's result.
                    state = result.copy(
                        storage = state.storage,
                        storageError = state.storageError,
                        storageBusy = state.storageBusy,
                        opened = state.opened,
                        busy = false,
                    )
                }
            }
        }
    }

    fun refreshStorage() {
        val active = session() ?: return
        val context = scope()?.context ?: return
        if (state.storageBusy) {
            storageRefreshPending = true
            return
        }
        storageRefreshPending = false
        val expected = ++storageGeneration
        state = state.copy(storageBusy = true)
        storageJob = worker.submit {
            // Any failure becomes null, which clears the usage and shows the fixed error text.
            val usage = runCatching { api.storage(context, active.idToken) }.getOrNull()
            SwingUtilities.invokeLater {
                if (expected == storageGeneration && session() != null && scope()?.context == context) {
                    state = state.copy(
                        storage = usage,
                        storageError = if (usage == null) "使用容量を取得できませんでした。" else null,
                        storageBusy = false,
                    )
                    if (storageRefreshPending) {
                        refreshStorage()
                    }
                }
            }
        }
    }

    /**
     * The existing listing is reused when a job is running or batch results are still shown;
     * otherwise the listing is reset and the first page is loaded.
     */
    fun open() {
        if (state.busy || state.results.isNotEmpty()) {
            state = state.copy(opened = true)
        } else {
            state = state.copy(opened = true, page = null, items = emptyList(), error = null, requiresReload = false)
            reload()
        }
    }

    /**
     * A null cursor requests the first page, which replaces items and clears the selection.
     */
    fun reload() = run { context, token ->
        val page = api.trash(context, token, null)
        state.copy(items = page.items, page = page, requiresReload = false, selected = emptySet())
    }

    fun more() {
        val page = state.page ?: return
        // Paging needs a loaded page with a next cursor and is refused after a failure marked
        // requiresReload.
        val cursor = page.next ?: return
        if (state.requiresReload) {
            return
        }
        run { context, token ->
            val next = api.trash(context, token, cursor)
            // The next page must keep the snapshot and total, must move the cursor forward, and
            // must repeat no listed id. For example, a page that returns an id already in items
            // throws ContractError, and run turns that into an error with requiresReload.
            if (next.snapshot != page.snapshot || next.total != page.total || next.next == cursor || next.items.any { item -> state.items.any { it.id == item.id } }) {
                throw ContractError()
            }
            state.copy(page = next, items = state.items + next.items)
        }
    }

    fun toggle(entry: TrashEntry) {
        // Only operable entries from the current listing can be toggled, and never while busy.
        if (!state.busy && entry.canOperate && entry in state.items) {
            state = state.copy(selected = if (entry.id in state.selected) state.selected - entry.id else state.selected + entry.id)
        }
    }

    fun clearSelection() {
        if (!state.busy) {
            state = state.copy(selected = emptySet())
        }
    }

    fun selectAll() {
        // This predicts the value run will assign to generation, so progress notices posted after
        // a newer job starts are ignored.
        val expected = generation + 1
        run { context, token ->
            val (page, items) = loadAllTrash(
                { cursor -> api.trash(context, token, cursor) },
                {
                    // Checking between pages lets cancel(true) or a change of scope stop a long
                    // full load.
                    if (Thread.currentThread().isInterrupted || scope()?.context != context) {
                        throw InterruptedException()
                    }
                },
                { loaded, total ->
                    SwingUtilities.invokeLater {
                        if (generation == expected && scope()?.context == context) {
                            state = state.copy(notice = "全件を読み込んでいます：$loaded / $total 件")
                        }
                    }
                },
            )
            // Only operable entries are selected. For example, 10 loaded items with 3 not operable
            // give 7 selected ids and a notice showing 7.
            state.copy(
                items = items,
                page = page,
                selected = items.filter { it.canOperate }.map { it.id }.toSet(),
                requiresReload = false,
                notice = "操作可能な全 ${items.count { it.canOperate }} 件を選択しました。",
            )
        }
    }

    fun change(entry: TrashEntry, action: String) {
        if (state.busy || entry !in state.items || !entry.canOperate) {
            return
        }
        // A single-entry action replaces the whole selection with that entry before it runs as a
        // batch.
        state = state.copy(selected = setOf(entry.id))
        changeSelected(action)
    }

    fun changeSelected(action: String) {
        val batch = state.items.filter { it.id in state.selected && it.canOperate }
        startBatch(batch, action)
    }

    fun resumeBatch() {
        val action = state.batchAction ?: return
        // Only WAITING rows run again. The earlier results are passed along so that publish merges
        // updates into the full list.
        startBatch(state.results.filter { it.status == TrashResultStatus.WAITING }.map { it.entry }, action, state.results)
    }

    private fun startBatch(batch: List<TrashEntry>, action: String, previous: List<TrashResult> = emptyList()) {
        // Batches require a write access mode and one of the two known actions.
        if (state.busy || batch.isEmpty() || action !in setOf("restore", "delete") || scope()?.accessMode != "write") {
            return
        }
        val active = session() ?: return
        val context = scope()?.context ?: return
        val expected = ++generation
        stopRequested = false

        // Aborts the batch once it has been superseded, signed out or moved to another context.
        fun check() {
            if (expected != generation || Thread.currentThread().isInterrupted || session() == null || scope()?.context != context) {
                throw InterruptedException()
            }
        }

        // Rows are merged into previous by entry id. For example, previous with A complete and B
        // waiting, plus a row with B complete, yields both complete, and both leave items and
        // selection.
        fun publish(rows: List<TrashResult>) {
            SwingUtilities.invokeLater {
                if (expected == generation && session() != null && scope()?.context == context) {
                    val updates = rows.associateBy { it.entry.id }
                    val now = if (previous.isEmpty()) rows else previous.map { updates[it.entry.id] ?: it }
                    val changedIds = now.filter { it.status == TrashResultStatus.COMPLETE }.map { it.entry.id }.toSet()
                    state = state.copy(
                        items = state.items.filterNot { it.id in changedIds },
                        selected = state.selected - changedIds,
                        results = now,
                    )
                }
            }
        }

        // changing marks the batch as running; finished entries are removed from items while it
        // runs, so a reload is required once it ends.
        state = state.copy(
            busy = true,
            error = null,
            notice = null,
            changing = true,
            batchAction = action,
            results = previous.ifEmpty { batch.map(::TrashResult) },
        )
        job = worker.submit {
            var terminalError: String? = null
            try {
                runTrashBatch(
                    batch,
                    action,
                    {
                        // Each full reload reads the session's current token instead of the
                        // captured one.
                        loadAllTrash(
                            { cursor ->
                                val current = session()?.idToken ?: throw InterruptedException()
                                api.trash(context, current, cursor)
                            },
                            ::check,
                        ).second
                    },
                    { entry, operation ->
                        check()
                        // The token is re-read before each change, so a session refreshed
                        // mid-batch is used.
                        val current = session()?.idToken ?: throw InterruptedException()
                        api.change(context, current, entry, operation)
                    },
                    ::check,
                    { stopRequested },
                    ::publish,
                )
            } catch (error: Exception) {
                terminalError = resourceError(error)
            }
            SwingUtilities.invokeLater {
                if (expected == generation && session() != null && scope()?.context == context) {
                    // invokeLater runs in order, so every earlier publish has already updated
                    // state.results by the time these counts are taken.
                    val complete = state.results.count { it.status == TrashResultStatus.COMPLETE }
                    val waiting = state.results.count { it.status == TrashResultStatus.WAITING }
                    val verify = state.results.count { it.status == TrashResultStatus.UNKNOWN }
                    val failed = state.results.count { it.status == TrashResultStatus.FAILED }
                    state = state.copy(
                        busy = false,
                        error = terminalError,
                        page = null,
                        requiresReload = true,
                        changing = false,
                        notice = "完了 $complete 件・失敗 $failed 件・要確認 $verify 件・未処理 $waiting 件",
                    )
                    // Restores and deletes change usage, so storage is fetched again.
                    refreshStorage()
                }
            }
        }
    }

    fun stopBatch() {
        // Only sets the flag; runTrashBatch decides when to honour it.
        stopRequested = true
        state = state.copy(notice = "実行中の項目を確認してから中断します。")
    }

    fun hide() {
        state = state.copy(opened = false)
    }

    fun dismiss() {
        // Invalidates callbacks from the running job and interrupts it; storage fields and
        // batchAction stay as they are.
        generation += 1
        job?.cancel(true)
        state = state.copy(
            opened = false,
            busy = false,
            page = null,
            items = emptyList(),
            error = null,
            notice = null,
            selected = emptySet(),
            changing = false,
            results = emptyList(),
        )
    }

    fun clear() {
        // Also invalidates storage work before resetting everything to defaults.
        storageGeneration += 1
        storageJob?.cancel(true)
        storageRefreshPending = false
        dismiss()
        state = DriveResourcesState()
    }

    override fun close() {
        clear()
        // After shutdown the worker rejects new tasks, so the controller cannot be reused.
        worker.shutdownNow()
    }
}
