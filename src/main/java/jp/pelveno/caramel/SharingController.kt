/*
 * Holds the sharing panel's state for one file as Compose state, with reads, searches and changes
 * run one at a time on a single daemon worker thread. open binds the file and the scope's current
 * access context, then reloads. Each operation marks the state busy, runs off the UI thread, and
 * posts its result back through SwingUtilities.invokeLater. There a generation counter, the bound
 * context and the session identity decide whether the result still applies. dismiss resets
 * everything, and close also stops the worker.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SharingController(
    api: ApiClient,
    private val session: () -> LoginSession?,
    private val scope: () -> Scope?,
) : AutoCloseable {
    private val api = SharingApi(api)
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "caramel-sharing").apply { isDaemon = true } }
    /**
     * Bumped by each run and each dismiss. A posted result applies only if no later bump happened.
     */
    private var generation = 0L
    private var job: Future<*>? = null
    private var context: AccessContext? = null
    var state by mutableStateOf(SharingState())
        private set

    fun open(file: FileEntry) {
        dismiss()
        val current = scope()?.context ?: return
        context = current
        state = SharingState(file = file)
        reload()
    }

    private fun run(block: (AccessContext, FileEntry, String) -> SharingState) {
        val file = state.file ?: return
        val activeContext = context ?: return
        val activeSession = session() ?: return
        val current = scope()?.context ?: return
        // Any missing file, context or session, a scope context that moved since open, or an
        // operation already in flight makes the call a silent no-op.
        if (current != activeContext || state.busy) return
        val operationGeneration = ++generation
        val previous = state
        state = previous.copy(busy = true, error = null, notice = null, candidates = emptyList())
        job = worker.submit {
            val next = try {
                block(activeContext, file, activeSession.idToken)
            } catch (error: Exception) {
                // A failure restores the pre-call state with an error message, so the previously
                // loaded data stays visible.
                previous.copy(busy = false, candidates = emptyList(), error = sharingError(error), notice = null)
            }
            SwingUtilities.invokeLater {
                // Results from a superseded operation, scope or session are dropped.
                if (generation == operationGeneration && scope()?.context == activeContext && session() === activeSession) {
                    state = next.copy(busy = false)
                }
            }
        }
    }

    fun load(context: AccessContext, file: FileEntry, token: String): SharingState {
        val sharing = api.read(context, file, token)
        var aclError: String? = null
        // ACL data is fetched only for folders. Its failure is kept in aclError without failing
        // the load, while a failing read propagates to run's catch.
        val acl = if (file.isFolder) {
            try {
                api.acl(context, file, token)
            } catch (e: Exception) {
                aclError = sharingError(e)
                null
            }
        } else {
            null
        }
        return SharingState(file = file, sharing = sharing, acl = acl, aclError = aclError)
    }

    fun reload() = run(::load)

    fun search(query: String, acl: Boolean) {
        val previous = state
        // The state is captured before run sets busy, so the result keeps the earlier sharing data
        // and only replaces candidates.
        run { context, file, token -> previous.copy(candidates = api.search(context, file, token, query, acl), error = null) }
    }

    fun clearCandidates() { state = state.copy(candidates = emptyList()) }

    fun change(fields: JsonObject, acl: Boolean = false) {
        // Changes are ignored unless the scope's access mode is "write".
        if (scope()?.accessMode != "write") return
        run { context, file, token ->
            api.change(context, file, token, fields, acl)
            // The file is reloaded after saving, so the state shows what the server now holds.
            load(context, file, token).copy(notice = "変更を保存しました。")
        }
    }

    fun enableAcl() {
        // Needs loaded ACL data that reports canConfigure. Its snapshot is sent back unchanged.
        val snapshot = state.acl?.takeIf { it.canConfigure }?.snapshot ?: return
        if (scope()?.accessMode != "write") return
        run { context, file, token ->
            api.change(context, file, token, buildJsonObject { put("snapshot", snapshot) }, true, true)
            load(context, file, token).copy(notice = "詳細権限を有効にしました。")
        }
    }

    fun dismiss() {
        // Invalidates any pending result before cancelling, so a late callback cannot overwrite
        // the reset state.
        generation++
        job?.cancel(true)
        job = null
        context = null
        state = SharingState()
    }

    override fun close() {
        dismiss()
        // After shutdownNow the worker rejects further submissions.
        worker.shutdownNow()
    }
}
