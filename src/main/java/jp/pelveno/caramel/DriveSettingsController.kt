/*
 * Drives a settings screen whose Compose state is replaced as a whole after each request: public
 * actions check their preconditions and pass a block to run, which marks the state busy and
 * executes the block on a single daemon worker thread. The result is posted back through
 * SwingUtilities.invokeLater and applied only if the generation, scope context and session are
 * unchanged, so dismiss or a newer request discards stale results. openSection must capture an
 * access context before any request can run, and close stops the worker.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class DriveSettingsController(
	api: ApiClient,
	private val session: () -> LoginSession?,
	private val scope: () -> Scope?
) : AutoCloseable {
	private val files = api
	private val driveSettings = DriveSettingsApi(api)
	private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "caramel-drive-settings").apply { isDaemon = true } }
	var state by mutableStateOf(DriveSettingsState())
		private set
	/**
	 * Incremented by every request and every dismiss; a worker result is applied only while it
	 * still matches.
	 */
	private var generation = 0L
	private var job: Future<*>? = null
	/**
	 * Set by openSection; run refuses to start when it is null or no longer equals the scope's
	 * current context.
	 */
	private var context: AccessContext? = null

	fun open() = openSection("profile")

	fun openSection(section: String) {
		if (section !in driveSettingsSections) return
		dismiss()
		context = scope()?.context ?: return
		state = DriveSettingsState(opened = true, section = section)
		reload()
	}

	fun select(section: String) {
		if (section !in driveSettingsSections || state.busy) return
		state = DriveSettingsState(opened = true, section = section)
		reload()
	}

	fun reload() {
		val section = state.section
		run { context, token ->
			DriveSettingsState(
				opened = true,
				section = section,
				page = driveSettings.read(context, section, token)
			)
		}
	}

	fun search(query: String, itemId: String = "") {
		if (state.busy) return
		// Candidates are cleared before previous is captured, so a failed search leaves the list
		// empty.
		state = state.copy(candidates = emptyList())
		val previous = state
		// With reloadOnFailure false, a failed search keeps the existing requiresReload flag
		// instead of forcing a reload.
		run(reloadOnFailure = false) { context, token ->
			previous.copy(candidates = driveSettings.search(context, previous.section, token, query, itemId), error = null)
		}
	}

	fun change(action: String, values: Map<String, String> = emptyMap(), itemId: String = "", secrets: Map<String, String> = emptyMap()) {
		val page = state.page ?: return
		// A change needs a writable page, write access mode, and no pending reload.
		if (!page.writable || scope()?.accessMode != "write" || state.requiresReload) return
		run { context, token ->
			val result = driveSettings.change(page, token, action, values, itemId, secrets)
			// A failed re-read does not fail the change: the old page is kept, and requiresReload
			// blocks further changes until reload succeeds.
			val refreshed = try { driveSettings.read(context, page.section, token) } catch (e: Exception) { null }
			DriveSettingsState(
				opened = true,
				section = page.section,
				page = refreshed ?: page,
				secrets = result,
				requiresReload = refreshed == null,
				error = if (refreshed == null) "保存後の状態を取得できません。再読込してください。" else null,
				notice = if (action == "totp_begin") "認証アプリへキーを登録し、6桁のコードで確認してください。" else "変更を保存しました。"
			)
		}
	}

	fun clearSecrets() {
		state = state.copy(secrets = emptyMap())
	}

	fun browseImages(folder: FileEntry? = null, next: Boolean = false) {
		val previous = state
		run { context, token ->
			val listing = folder?.let { files.list(context, it, token, if (next) previous.imageListing?.nextCursor else null, if (next) previous.imageListing?.snapshotId else null) } ?: files.root(context, token)
			previous.copy(error = null, imageListing = if (next && previous.imageListing != null) listing.copy(entries = previous.imageListing.entries + listing.entries) else listing, imageBytes = null)
		}
	}

	fun loadImage(file: FileEntry) {
		val previous = state
		run { context, token ->
			val preview = loadPreview(file) { offset, length -> files.content(context, file, offset, length, token) }
			if (preview !is PreviewResult.ImageFile) throw IllegalArgumentException("画像を取得できません。")
			previous.copy(error = null, imageBytes = preview.png)
		}
	}

	fun clearImage() {
		state = state.copy(imageListing = null, imageBytes = null)
	}

	private fun run(reloadOnFailure: Boolean = true, block: (AccessContext, String) -> DriveSettingsState) {
		val expected = context ?: return
		val active = session() ?: return
		if (!state.opened || state.busy || scope()?.context != expected) return
		val expectedGeneration = ++generation
		val previous = state
		state = previous.copy(busy = true, notice = null, error = null)
		job = worker.submit {
			val next = try { block(expected, active.idToken) } catch (error: Exception) {
				// Rejected input keeps the secrets so the form can be corrected and does not force
				// a reload; other errors clear the secrets and, unless reloadOnFailure is false,
				// require a reload.
				val keepForm = (error as? ApiError)?.code in setOf("invalid_input", "settings_rejected")
				previous.copy(busy = false, secrets = if (keepForm) previous.secrets else emptyMap(), error = settingsError(error), notice = null, requiresReload = if (reloadOnFailure) !keepForm else previous.requiresReload)
			}
			// Drop results from superseded requests or a changed context/session
			SwingUtilities.invokeLater { if (expectedGeneration == generation && scope()?.context == expected && session() === active) state = next.copy(busy = false) }
		}
	}

	fun dismiss() {
		// cancel(true) interrupts a running block, and any result it still posts is dropped
		// because generation has moved on.
		generation++
		job?.cancel(true)
		job = null
		context = null
		state = DriveSettingsState()
	}

	override fun close() {
		dismiss()
		worker.shutdownNow()
	}
}
