/*
 * Runs a feedback form's lifecycle: drafting, attaching an image, submitting, and polling delivery
 * status through injected callbacks. Every state change goes through publish, which stores an
 * immutable FeedbackState snapshot and notifies changed. Image loading, send and read run on one
 * daemon worker thread. Their results come back through ui and apply only if the epoch is
 * unchanged and the current sender's account still matches the draft's. While busy is set, edits,
 * open, dismiss and new jobs are refused. completed reports true after a confirmed "sent", and
 * false when an unsent draft is dismissed.
 */
package jp.pelveno.caramel

import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FeedbackController(
    private val sender: () -> FeedbackSender?,
    private val send: (JsonObject) -> JsonObject,
    private val read: (String?) -> JsonObject,
    private val ui: (() -> Unit) -> Unit,
    private val changed: (FeedbackState) -> Unit,
    private val completed: (JsonObject, Boolean) -> Unit = { _, _ -> },
) : AutoCloseable {

    // Volatile so threads other than the publishing one read the latest snapshot; only publish
    // assigns it.
    @Volatile
    var state = FeedbackState()
        private set
    // Bumped on every background job so results of stale jobs are ignored.
    private var epoch = 0L
    private var job: Future<*>? = null
    // A single-thread executor runs jobs one at a time in submission order; the daemon flag keeps
    // it from holding the JVM open.
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "caramel-feedback").apply { isDaemon = true }
    }

    private fun publish(value: FeedbackState) {
        state = value
        changed(value)
    }

    // Returns silently without a sender. The argument check runs before the busy check, so bad
    // arguments throw even while busy.
    fun open(content: String = "", category: String = "inquiry") {
        val current = sender() ?: return
        require(category in FEEDBACK_CATEGORIES && content.length <= 5000)
        if (state.busy) return
        // A different account or an already-sent draft starts from a blank state. This way a new
        // draft never inherits another account's text.
        if (state.sender?.account != current.account || state.status == "sent") {
            publish(FeedbackState(sender = current))
        }
        publish(
            state.copy(
                opened = true,
                sender = current,
                category = if (state.content.isBlank()) category else state.category,
                content = if (state.content.isBlank()) content else state.content,
            )
        )
    }

    fun dismiss() {
        if (state.busy) return
        // Only unsent drafts are reported, with their current request id and status; the content
        // stays for the next open.
        if (state.status != "sent") {
            completed(
                buildJsonObject {
                    put("request_id", state.requestId)
                    put("delivery_status", state.status)
                },
                false,
            )
        }
        publish(
            if (state.status == "sent") FeedbackState(sender = sender())
            else state.copy(opened = false)
        )
    }

    private fun edit(transform: (FeedbackState) -> FeedbackState) {
        if (state.busy) return
        val next = transform(state)
        // Any edit gets a fresh request id and returns to draft. A changed draft is therefore
        // never sent under an id used by an earlier attempt.
        publish(next.copy(requestId = UUID.randomUUID().toString(), status = "draft", message = ""))
    }

    fun content(value: String) {
        // Text over 5000 characters is ignored silently, whereas open and category throw on bad
        // input.
        if (value.length <= 5000) edit { it.copy(content = value) }
    }

    fun category(value: String) {
        require(value in FEEDBACK_CATEGORIES)
        edit { it.copy(category = value) }
    }

    fun attach(image: FeedbackImage) {
        require(image.bytes.size <= FEEDBACK_IMAGE_LIMIT)
        edit { it.copy(image = image) }
    }

    fun removeImage() = edit { it.copy(image = null) }

    fun attachmentError(message: String) {
        if (!state.busy) publish(state.copy(message = message))
    }

    fun loadImage(load: () -> FeedbackImage) {
        if (state.busy || !state.opened) return
        // Only the draft's sender is read later, to compare accounts.
        val draft = state
        epoch += 1
        val expected = epoch
        publish(state.copy(busy = true, message = "画像を読み込んでいます。"))
        job = worker.submit {
            try {
                val image = load()
                ui {
                    if (expected == epoch && sender()?.account == draft.sender?.account) {
                        // Success behaves like an edit: new request id, draft status and cleared
                        // message. A failure keeps the previous image.
                        publish(state.copy(busy = false, image = image, requestId = UUID.randomUUID().toString(), status = "draft", message = ""))
                    }
                }
            } catch (e: Exception) {
                ui {
                    if (expected == epoch && sender()?.account == draft.sender?.account) {
                        publish(state.copy(busy = false, message = e.message ?: "画像を読み込めませんでした。もう一度選んでください。"))
                    }
                }
            }
        }
    }

    fun submit() {
        // Sent and expired drafts cannot be resubmitted. Unknown, sending and not_found retries
        // keep the same request id.
        if (state.busy || state.content.isBlank() || state.status in setOf("sent", "expired")) return
        // A failed draft gets a new id first; draft is read afterwards, so the payload carries
        // that new id.
        if (state.status == "failed") publish(state.copy(requestId = UUID.randomUUID().toString()))
        val draft = state
        val person = sender() ?: return
        // An account switch since the draft was opened stops the send without changing state.
        if (person.account != draft.sender?.account) return
        val payload = buildJsonObject {
            put("request_id", draft.requestId)
            put("category", draft.category)
            put("content", draft.content)
            draft.image?.let { image ->
                put(
                    "image",
                    buildJsonObject {
                        put("name", image.name)
                        put("mime", image.mime)
                        put("base64", Base64.getEncoder().encodeToString(image.bytes))
                    },
                )
            }
        }
        run(draft) { send(payload) }
    }

    fun checkStatus() {
        val draft = state
        // Polls by the draft's request id; "expired" and "failed" drafts may still be polled.
        if (!draft.busy && draft.status != "sent") run(draft) { read(draft.requestId) }
    }

    // Each job bumps epoch, so any earlier job's pending result is discarded by the guard below.
    private fun run(draft: FeedbackState, operation: () -> JsonObject) {
        epoch += 1
        val expected = epoch
        publish(state.copy(busy = true, message = "送信を確認しています。"))
        job = worker.submit {
            try {
                val result = operation()
                // A reply whose request_id differs from the draft's throws here. Like a missing or
                // unknown delivery_status, it is caught below and becomes "unknown".
                check(result["request_id"] == JsonPrimitive(draft.requestId))
                val status = result.getValue("delivery_status").jsonPrimitive.content
                require(status in setOf("sent", "failed", "unknown", "sending", "expired", "not_found"))
                ui {
                    if (expected == epoch && sender()?.account == draft.sender?.account) {
                        val message = when (status) {
                            "sent" -> "送信しました。ありがとうございます。"
                            "sending" -> "送信の確認中です。少し待ってから送信状況を確認してください。"
                            "failed" -> "送信できませんでした。内容を残しています。もう一度送信できます。"
                            "expired" -> "送信結果を確認できません。システム管理者へ確認してください。"
                            "not_found" -> "送信の記録が見つかりません。同じ内容で再試行できます。"
                            else -> "送信結果を確認できません。同じ内容で再試行できます。"
                        }
                        publish(state.copy(busy = false, status = status, message = message))
                        // Only a confirmed "sent" reports completion, including the category.
                        if (status == "sent") {
                            completed(
                                buildJsonObject {
                                    put("request_id", draft.requestId)
                                    put("delivery_status", status)
                                    put("category", draft.category)
                                },
                                true,
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                ui {
                    // The draft content is kept so the user can check status or retry.
                    if (expected == epoch && sender()?.account == draft.sender?.account) {
                        publish(state.copy(busy = false, status = "unknown", message = "送信結果を確認できません。内容を残しています。送信状況を確認してください。"))
                    }
                }
            }
        }
    }

    fun reset() {
        // Bumping epoch discards callbacks still queued even if cancellation does not stop the
        // running job. The state becomes blank with no sender.
        epoch += 1
        job?.cancel(true)
        publish(FeedbackState())
    }
    override fun close() {
        reset()
        worker.shutdownNow()
    }
}
