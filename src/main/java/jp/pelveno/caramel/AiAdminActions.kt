/*
 * Builds the confirmation dialog shown before a user change runs, but only after checking that the
 * server's current user record (response "item") still matches what the request body expected. Any
 * mismatch or unknown value throws IllegalStateException with a short code such as "user_changed",
 * "role_changed" or "invalid_input". Role changes and lifecycle actions share the identity check
 * and the name/email details, then branch into their own checks and dialog text. The Japanese role
 * and status labels feed both the dialog text and the same-role comparison.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The two change names aiUserConfirmation tells apart.
 */
internal val AI_USER_CHANGES = setOf("set_user_role", "user_lifecycle")

internal fun aiUserConfirmation(
    start: AiSnapshot,
    name: String,
    body: JsonObject,
    response: JsonObject,
): AiAdminConfirmation {
    // Missing keys or non-primitive values throw rather than yield null.
    fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
    val person = response.getValue("item").jsonObject
    // The email is compared ignoring case, while the target id and role must match exactly.
    if (!person.text("email").equals(body.text("email"), ignoreCase = true) ||
        person.text("role_target_id") != body.text("target_id") ||
        person.text("role") != body.text("expected_role")
    ) error("user_changed")
    val currentRole = when (person.text("role")) {
        "admin" -> "管理者"
        "user" -> "利用者"
        else -> error("user_changed")
    }
    val currentStatus = person.text("status")
    val displayName = person.text("display_name").ifBlank { "（名前の登録なし）" }
    // Marks the record as the caller's own account, which adds self-impact warnings below.
    val self = person["account_id"] == JsonPrimitive(start.account)
    val details = "名前：$displayName\nメール：${person.text("email")}"
    return if (name == "set_user_role") {
        val nextRole = when (body.text("role")) {
            "admin" -> "管理者"
            "user" -> "利用者"
            else -> error("invalid_input")
        }
        // Asking for the role the user already has fails with "role_changed".
        if (nextRole == currentRole) error("role_changed")
        AiAdminConfirmation(
            "役割を変更しますか？",
            "$details\n\n現在：$currentRole\n変更後：$nextRole" +
                if (self && nextRole == "利用者") "\n\nあなたの管理者の操作が使えなくなります。" else "",
            "変更する",
        )
    } else {
        // The version and status must equal the expected ones, so a lifecycle change made since
        // the request was built is rejected.
        if (name != "user_lifecycle" ||
            person.text("lifecycle_version") != body.text("expected_version") ||
            currentStatus != body.text("expected_status")
        ) error("user_changed")
        val status = when (currentStatus) {
            "registered" -> "利用中"
            "pending" -> "本人確認待ち"
            "disabled" -> "利用停止中"
            else -> error("user_changed")
        }
        val action = body.text("action")
        // A delete is allowed from any status, a disable only from "registered", and an enable
        // only from "disabled"; for example, enabling a "pending" user fails.
        val allowed = action == "delete" ||
            action == "disable" && currentStatus == "registered" ||
            action == "enable" && currentStatus == "disabled"
        if (!allowed) error("user_changed")
        val (title, button, impact) = when (action) {
            "disable" -> Triple(
                "利用を停止しますか？",
                "停止する",
                "Caramelにログインできなくなります。ドライブの割当は残ります。",
            )
            "enable" -> Triple(
                "利用を再開しますか？",
                "再開する",
                "Caramelを再び使えるようにします。本人はログインし直してください。",
            )
            "delete" -> Triple(
                "登録を削除しますか？",
                "削除する",
                "Caramelの登録とドライブの割当を削除します。Xdriveの利用者とファイルは残ります。",
            )
            else -> error("invalid_input")
        }
        AiAdminConfirmation(
            title,
            "$details\n\n現在：$currentRole・$status\n\n$impact" +
                if (self && action != "enable") "\n\nあなたはログアウトします。" else "",
            button,
        )
    }
}
