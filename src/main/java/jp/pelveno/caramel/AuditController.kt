/*
 * Drives an audit-log screen for the current owner by sending "access", "list" and "export" calls
 * through request on a single daemon worker thread, then handing each result to ui. Every change
 * goes through publish, which stores the new AuditState and reports it to changed. An epoch
 * counter and an owner check drop responses that were superseded or that arrive after the owner
 * switched. synchronize must set person first, because run does nothing while person is null.
 */
package jp.pelveno.caramel

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.serialization.json.*

class AuditController(private val owner: () -> AuditOwner?, private val request: (AuditOwner, String, JsonObject) -> JsonObject, private val ui: (() -> Unit) -> Unit, private val changed: (AuditState) -> Unit) : AutoCloseable {
  var state = AuditState()
    private set
  private var person: AuditOwner? = null
  // Raised by run, dismiss and reset; a response is applied only while its captured value still
  // equals this.
  private var epoch = 0L
  private var job: Future<*>? = null
  private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "caramel-audit").apply { isDaemon = true } }

  private fun publish(value: AuditState) {
    state = value
    changed(value)
  }

  // Skips when the owner is unchanged unless forced; otherwise clears all state, then loads the
  // access flags, with enabled false if missing.
  fun synchronize(force: Boolean = false) {
    val current = owner()
    if (!force && current == person) return
    reset()
    person = current
    if (current != null) run("access", JsonObject(emptyMap())) { output ->
      val enabled = output["enabled"]?.jsonPrimitive?.boolean ?: false
      val actions = (output["actions"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
      publish(state.copy(enabled = enabled, busy = false, actions = actions))
    }
  }

  fun open() { if (state.enabled && !state.busy) { publish(state.copy(opened = true)); apply() } }
  fun dismiss() { ++epoch; job?.cancel(true); publish(state.copy(opened = false, busy = false, rows = emptyList(), cursor = null, detail = null, message = "")) }
  // Changes only the draft filters; keys outside AUDIT_FIELDS and values over 255 characters are
  // dropped without notice.
  fun edit(key: String, value: String) { if (!state.busy && key in AUDIT_FIELDS && value.length <= 255) publish(state.copy(filters = state.filters + (key to value))) }
  fun resetFilters() { if (!state.busy) { publish(state.copy(filters = emptyMap())); apply() } }
  fun detail(row: JsonObject?) { publish(state.copy(detail = row)) }

  private fun payload(values: Map<String, String>, cursor: String? = null) = buildJsonObject {
    // Blank values are omitted; start_date and end_date are read as local date-times with a space
    // allowed before the time, then sent as instants in the system zone, and a bad date throws.
    values.filterValues(String::isNotBlank).forEach { (key, value) -> put(key, if (key in setOf("start_date", "end_date")) LocalDateTime.parse(value.trim().replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toString() else value.trim()) }
    cursor?.let { put("cursor", it) }
  }

  fun apply() {
    if (!state.enabled || state.busy) return
    // A date that fails to parse only sets the message and returns before rows or busy change.
    val body = runCatching { payload(state.filters) }.getOrElse { publish(state.copy(message = "日時は 年-月-日T時:分 の形式で入力してください。")); return }
    // applied freezes the criteria so more() keeps paging with them even after the draft filters
    // are edited.
    publish(state.copy(applied = state.filters, rows = emptyList(), cursor = null, detail = null))
    load(body, append = false)
  }
  fun more() { if (!state.busy && state.cursor != null) load(payload(state.applied, state.cursor), append = true) }
  private fun load(body: JsonObject, append: Boolean) = run("list", body) { output ->
    val rows = output.getValue("items").jsonArray.map { it.jsonObject }
    val next = output["next_cursor"]?.jsonPrimitive?.contentOrNull
    // An empty page that still has a next cursor gets a hint instead of a blank list.
    publish(state.copy(busy = false, rows = if (append) state.rows + rows else rows, cursor = next, message = if (rows.isEmpty() && next != null) "この範囲に一致する記録はありません。続きを読み込めます。" else ""))
  }
  fun export(save: (AuditOwner, String, String) -> Unit) {
    if (!state.enabled || state.busy) return
    // The owner is captured here so save receives the owner the export was requested for.
    val snapshot = person ?: return
    // Exports use the applied filters and quietly do nothing if they no longer parse.
    val body = runCatching { payload(state.applied) }.getOrNull() ?: return
    run("export", body) { output ->
      publish(state.copy(busy = false, message = if (output["truncated"]?.jsonPrimitive?.boolean == true) "CSVは上限まで出力しました。期間を絞って残りを出力してください。" else "CSVを取得しました。保存先を選んでください。"))
      save(snapshot, output.auditText("filename"), output.auditText("csv"))
    }
  }

  fun owns(value: AuditOwner): Boolean = value == person && value == owner()
  fun notice(text: String) { publish(state.copy(message = text)) }

  private fun run(route: String, body: JsonObject, success: (JsonObject) -> Unit) {
    val current = person ?: return
    // If the owner changed since synchronize, state is cleared instead of sending the request.
    if (current != owner()) return reset()
    // Responses from an older request or another owner are ignored.
    val mine = ++epoch
    publish(state.copy(busy = true, message = ""))
    // The future is kept so that dismiss and reset can cancel it and interrupt the request.
    job = worker.submit {
      try { val output = request(current, "/v1/system/audit/$route", body); ui { if (mine == epoch && owns(current)) success(output) } }
      catch (e: Exception) { ui { if (mine == epoch && owns(current)) publish(state.copy(busy = false, message = "監査ログを取得できませんでした。通信と権限を確認して、もう一度お試しください。")) } }
    }
  }
  fun reset() { ++epoch; job?.cancel(true); person = null; publish(AuditState()) }
  // After this the worker accepts no more tasks, so the controller should not be reused.
  override fun close() { reset(); worker.shutdownNow() }
}
