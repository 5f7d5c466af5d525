/*
 * Stand-in drives of the Caramel service (local runs and tests only): per drive a file tree with
 * real bytes, versions, trash, shares, folder access rules and activity events, plus favorites,
 * chunked uploads and the drive settings records, all in memory.
 */
package jp.pelveno.caramel.stub

import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Version(val number: Long, val bytes: ByteArray, val modified: Instant)

class Node(val id: String, var parent: Node?, var name: String, val folder: Boolean) {
    val children = mutableListOf<Node>()
    var bytes = ByteArray(0)
    var modified: Instant = Instant.now()
    var version = 1L
    val history = mutableListOf<Version>()
    fun path(): List<String> = parent?.let { it.path() + name } ?: emptyList()
    fun etag() = "\"$id-$version\""
    fun size(): Long = if (folder) 0 else bytes.size.toLong()
    fun walk(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }
}

class Trashed(val id: String, val node: Node, val parentId: String, val location: List<String>, val deleted: Long)
class Share(val id: Long, val type: Int, var recipient: String, var permissions: Int, var label: String, var password: String, var expiration: String, val url: String)
class Upload(val drive: Drive, val scopeId: String, val parentId: String, val name: String, val size: Long) {
    var data = java.io.ByteArrayOutputStream(); var next = 1
}

class Drive(val uid: String, private val state: StubState) {
    val root = Node("root-$uid", null, "", true)
    val trash = mutableListOf<Trashed>()
    val shares = mutableMapOf<String, MutableList<Share>>()
    val acl = mutableMapOf<String, List<JsonObject>>()
    var aclEnabled = false
    val events = mutableListOf<JsonObject>()
    var changes = 0L
    val quota = 1L shl 30

    fun find(id: String): Node = root.walk().firstOrNull { it.id == id } ?: fail(404, "file_unavailable")
    fun add(parent: Node, name: String, folder: Boolean, bytes: ByteArray = ByteArray(0)) =
        Node(state.next("f"), parent, name, folder).also { it.bytes = bytes; parent.children += it; changed("created", name) }

    fun changed(kind: String, name: String) {
        changes++
        events += obj("id" to (events.size + 1L), "kind" to kind, "name" to name.take(500), "occurred_at" to Instant.now().atOffset(ZoneOffset.UTC).toString())
    }

    fun used() = root.walk().sumOf { it.size() } + trash.sumOf { t -> t.node.walk().sumOf { it.size() } }
}

private val operations = listOf("list", "download", "create_file", "create_folder", "update", "rename", "move", "copy", "delete")

fun entry(node: Node, write: Boolean) = obj(
    "file_id" to node.id, "parent_id" to node.parent?.id, "path" to node.path(),
    "kind" to if (node.folder) "folder" else "file", "size" to node.size(),
    "modified_at" to node.modified.toString(), "etag" to node.etag(), "mime_type" to mime(node),
    "capabilities" to operations.map { op ->
        val applicable = when (op) {
            "list", "create_file", "create_folder" -> node.folder
            "download", "update" -> !node.folder
            else -> node.parent != null
        }
        val permitted = applicable && (op in setOf("list", "download") || write)
        obj("operation" to op, "permitted" to permitted, "supported" to true,
            "conditions" to if (!permitted) emptyList() else when (op) {
                "create_file", "create_folder" -> listOf("destination_absent")
                "update", "rename", "move", "delete" -> listOf("source_etag")
                "copy" -> listOf("source_etag", "destination_absent")
                else -> emptyList()
            },
            "reason" to if (!applicable) "not_applicable" else if (!permitted) "read_only" else "none")
    },
)

private fun mime(node: Node) = if (node.folder) "inode/directory" else when (node.name.substringAfterLast('.', "").lowercase()) {
    "txt", "md", "csv" -> "text/plain"; "html" -> "text/html"; "json" -> "application/json"; "pdf" -> "application/pdf"
    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "svg" -> "image/svg+xml"; "mp3" -> "audio/mpeg"; "mp4" -> "video/mp4"
    else -> "application/octet-stream"
}

fun StubState.driveOf(scope: ScopeRec): Drive = drives.getOrPut(scope.targetUid) {
    Drive(scope.targetUid, this).apply {
        val docs = add(root, "書類", true)
        add(docs, "議事録.txt", false, "第1回 打ち合わせ\n出席：花子、太郎\n".toByteArray()).apply {
            history += Version(1, "第1回 打ち合わせ\n".toByteArray(), Instant.now().minusSeconds(86_400)); version = 2
        }
        add(docs, "予算.csv", false, "項目,金額\n機材,120000\n".toByteArray())
        add(add(root, "写真", true), "README.md", false, "# 写真\n".toByteArray())
        add(root, "はじめに.txt", false, "Caramel stand-in drive ${scope.targetUid}\n".toByteArray())
        events.clear(); changes = 0
    }
}

private fun isName(name: String) = name.isNotBlank() && name.length <= 255 && name != "." && name != ".." &&
    name.none { it.code < 0x20 || it.code == 0x7F || it == '/' || it == '\\' }

private fun digest(text: String) = sha256(text)

/** Every /v1/files/…, /v1/favorites/… and /v1/activity call, routed by its path after /v1/. */
fun StubState.drive(call: Call, route: String): JsonObject {
    if (route == "files/upload/chunk") return chunk(call)
    val body = call.body
    val scope = scope(call)
    val drive = driveOf(scope)
    val write = scope.accessMode == "write"
    fun writable() { if (!write) fail(403, "access_denied") }
    fun node(idKey: String, pathKey: String = "path"): Node =
        drive.find(body.str(idKey)).also { if (it.path() != body.path(pathKey)) fail(409, "file_changed") }
    fun folder(idKey: String, pathKey: String) = node(idKey, pathKey).also { if (!it.folder) fail(409, "file_changed") }
    fun checkEtag(node: Node, key: String) { if (node.etag() != body.s(key)) fail(409, "file_changed") }
    fun name(key: String) = body.str(key).also { if (!isName(it)) fail(400, "invalid_input") }
    fun free(parent: Node, name: String, except: Node? = null) {
        if (parent.children.any { it.name == name && it !== except }) fail(409, "destination_exists")
    }
    fun once(answer: () -> JsonObject): JsonObject {
        val key = scope.scopeId + "/" + body.str("operation_id")
        val done = operationsDone[key] ?: answer().also { operationsDone[key] = it }
        return JsonObject(done + ("request_id" to JsonPrimitive(body.str("request_id"))))
    }
    fun listing(folder: Node, cursor: String?): JsonObject {
        val snapshot = "s${drive.changes}"
        body.s("snapshot_id")?.let { if (it != snapshot) fail(409, "file_changed") }
        val start = cursor?.let { c -> c.removePrefix("$snapshot:").toIntOrNull()?.takeIf { c.startsWith("$snapshot:") } ?: fail(409, "file_changed") } ?: 0
        val all = folder.children.sortedWith(compareBy({ !it.folder }, { it.name }))
        val page = all.drop(start).take(100)
        return call.echo("folder" to entry(folder, write), "entries" to page.map { entry(it, write) }, "snapshot_id" to snapshot,
            "next_cursor" to if (start + page.size < all.size) "$snapshot:${start + page.size}" else null)
    }
    fun favoriteList(): MutableList<String> = favorites.getOrPut(call.me.accountId + "/" + scope.scopeId) { mutableListOf() }
        .apply { removeIf { id -> drive.root.walk().none { it.id == id } } }
    fun favoritesAnswer() = call.echo("items" to favoriteList().map { id -> obj("folder_id" to id, "path" to drive.find(id).path()) })
    fun shareSnapshot(node: Node) = digest("share/${node.id}/" + drive.shares[node.id].orEmpty().joinToString { "${it.id}:${it.recipient}:${it.permissions}:${it.label}:${it.expiration}:${it.password}" })
    fun aclSnapshot(node: Node) = digest("acl/${node.id}/${drive.aclEnabled}/" + drive.acl[node.id].orEmpty().joinToString())
    fun trashToken(item: Trashed) = item.id + "." + digest(item.id + item.deleted).take(16)

    return when (route) {
        "files/root" -> listing(drive.root, null)
        "files/list", "files/prefetch" -> listing(folder("folder_id", "path"), body.s("cursor"))
        "files/resolve-link" -> {
            val url = body.str("url")
            if (!url.startsWith("https://")) fail(400, "invalid_share_link")
            // A link is looked up by its token: …/s/<token>, …/index.php/s/<token> and a trailing /
            // name the same link.
            val linkToken = { link: String -> link.trimEnd('/').substringAfterLast("/s/", "") }
            val key = linkToken(url).ifEmpty { fail(404, "share_unavailable") }
            val owner = drives.values.firstOrNull { d -> d.shares.values.any { list -> list.any { linkToken(it.url) == key } } } ?: fail(404, "share_unavailable")
            if (owner !== drive) fail(403, "share_not_accessible")
            val node = drive.shares.entries.first { e -> e.value.any { linkToken(it.url) == key } }.key.let(drive::find)
            if (!node.folder) fail(409, "share_not_folder")
            if (drive.shares.getValue(node.id).first { linkToken(it.url) == key }.password.isNotEmpty()) fail(403, "share_password_required")
            call.echo("folder" to entry(node, write))
        }
        "files/content" -> {
            val node = node("file_id")
            checkEtag(node, "etag")
            val offset = body.long("offset").toInt()
            val length = body.long("length").toInt()
            if (node.folder || body.long("size") != node.size() || offset < 0 || offset > node.bytes.size || length !in 1..(4 shl 20)) fail(400, "invalid_input")
            val data = node.bytes.copyOfRange(offset, minOf(node.bytes.size, offset + length))
            call.echo("file_id" to node.id, "path" to node.path(), "etag" to node.etag(), "size" to node.size(), "offset" to offset, "data_base64" to Base64.getEncoder().encodeToString(data))
        }
        "files/versions" -> {
            val node = node("file_id")
            if (node.folder) fail(400, "invalid_input")
            val versions = listOf(Version(node.version, node.bytes, node.modified)) + node.history.asReversed()
            call.echo("path" to node.path(), "file_id" to node.id, "versions" to versions.take(100).map {
                obj("version_id" to it.number.toString(), "size" to it.bytes.size, "modified_at" to it.modified.toString(), "etag" to "\"${node.id}-${it.number}\"")
            })
        }
        "files/create-folder" -> once {
            writable()
            val parent = folder("parent_id", "path")
            val name = name("name")
            free(parent, name)
            call.echo("entry" to entry(drive.add(parent, name, true), write))
        }
        "files/copy", "files/move" -> once {
            writable()
            val source = node("source_id")
            if (source.parent?.id != body.s("source_parent_id")) fail(409, "file_changed")
            checkEtag(source, "source_etag")
            val target = folder("destination_parent_id", "destination_parent_path")
            val name = name("destination_name")
            if (source.walk().any { it === target }) fail(400, "invalid_input")
            if (route == "files/copy") {
                free(target, name)
                fun copy(from: Node, into: Node, as_: String): Node = drive.add(into, as_, from.folder, from.bytes.copyOf()).also { c -> from.children.toList().forEach { copy(it, c, it.name) } }
                call.echo("entry" to entry(copy(source, target, name), write))
            } else {
                free(target, name, source)
                source.parent!!.children.remove(source)
                source.parent = target; source.name = name; source.version++; target.children += source
                drive.changed("changed", name)
                call.echo("entry" to entry(source, write))
            }
        }
        "files/delete" -> once {
            writable()
            val node = node("file_id")
            if (node.parent?.id != body.s("parent_id")) fail(409, "file_changed")
            checkEtag(node, "etag")
            if (node.folder && node.children.isNotEmpty() && !body.bool("confirm_descendants")) fail(400, "invalid_input")
            val answer = call.echo("entry" to entry(node, write))
            drive.trash += Trashed(next("t"), node, node.parent!!.id, node.path(), System.currentTimeMillis())
            node.parent!!.children.remove(node)
            drive.changed("deleted", node.name)
            answer
        }
        "files/upload/begin" -> {
            writable()
            val parent = folder("parent_id", "path")
            val name = name("name")
            val size = body.long("size")
            free(parent, name)
            if (size < 0 || drive.used() + size > drive.quota) fail(507, "insufficient_storage")
            val ticket = token(32)
            tickets[ticket] = Upload(drive, scope.scopeId, parent.id, name, size)
            call.echo("ticket" to ticket, "chunk_bytes" to (5 shl 20))
        }
        "files/upload/commit" -> once {
            val upload = tickets.remove(body.str("ticket"))?.takeIf { it.scopeId == scope.scopeId && it.drive === drive } ?: fail(409, "file_changed")
            if (upload.data.size().toLong() != upload.size) fail(400, "invalid_input")
            val parent = drive.find(upload.parentId)
            free(parent, upload.name)
            call.echo("entry" to entry(drive.add(parent, upload.name, false, upload.data.toByteArray()), write))
        }
        "files/storage" -> drive.used().let { call.echo("used" to it, "total" to drive.quota, "free" to maxOf(0, drive.quota - it)) }
        "files/trash/list" -> {
            val start = body.s("cursor")?.toIntOrNull() ?: 0
            val page = drive.trash.drop(start).take(100)
            call.echo("items" to page.map {
                obj("trash_id" to it.id, "name" to it.node.name, "original_location" to "/" + it.location.joinToString("/"),
                    "deleted_at" to (it.deleted / 1000).toString(), "item_token" to trashToken(it), "can_operate" to write)
            }, "snapshot" to digest("trash/" + drive.trash.joinToString { it.id }), "total" to drive.trash.size,
                "next_cursor" to if (start + page.size < drive.trash.size) (start + page.size).toString() else null)
        }
        "files/trash/change" -> once {
            writable()
            val item = drive.trash.firstOrNull { trashToken(it) == body.s("item_token") } ?: fail(409, "trash_changed")
            when (body.str("action")) {
                "restore" -> {
                    val parent = drive.root.walk().firstOrNull { it.id == item.parentId && it.folder } ?: fail(409, "restore_conflict")
                    if (parent.children.any { it.name == item.node.name }) fail(409, "restore_conflict")
                    item.node.parent = parent; parent.children += item.node
                    drive.changed("restored", item.node.name)
                }
                "delete" -> if (body.s("confirm_name") != item.node.name) fail(400, "invalid_input")
                else -> fail(400, "invalid_input")
            }
            drive.trash.remove(item)
            call.echo("changed" to true)
        }
        "favorites/list" -> favoritesAnswer()
        "favorites/set" -> {
            val folder = folder("folder_id", "path").also { if (it.parent == null) fail(400, "invalid_input") }
            val list = favoriteList()
            list.remove(folder.id)
            if (body.bool("saved")) { if (list.size >= 50) fail(409, "favorites_full"); list += folder.id }
            favoritesAnswer()
        }
        "files/sharing" -> {
            val node = node("file_id")
            call.echo("file_id" to node.id, "path" to node.path(), "snapshot" to shareSnapshot(node), "can_share" to write,
                "shares" to drive.shares[node.id].orEmpty().map {
                    obj("id" to it.id.toString(), "share_type" to it.type, "recipient" to it.recipient, "display_name" to displayName(it.type, it.recipient),
                        "permissions" to it.permissions, "label" to it.label, "url" to it.url, "password_protected" to it.password.isNotEmpty(),
                        "expiration" to it.expiration, "can_edit" to write)
                })
        }
        "files/sharing/change" -> {
            writable()
            val node = node("file_id")
            if (body.s("snapshot") != shareSnapshot(node)) fail(409, "sharing_changed")
            val list = drive.shares.getOrPut(node.id) { mutableListOf() }
            fun share() = body.s("share_id")?.let { id -> list.firstOrNull { it.id.toString() == id } } ?: fail(409, "sharing_changed")
            val permissions = body.s("permissions")?.toIntOrNull()?.also { if (it !in 1..31) fail(400, "share_rejected") }
            when (body.str("action")) {
                "create" -> {
                    val type = body.s("share_type")?.toIntOrNull() ?: fail(400, "invalid_input")
                    val recipient = body.s("recipient").orEmpty()
                    if (type !in setOf(0, 1, 3) || (type != 3 && recipient.isBlank())) fail(400, "share_rejected")
                    list += Share(next("").toLong(), type, recipient, permissions ?: 1, body.s("label").orEmpty(),
                        body.s("password").orEmpty(), body.s("expiration").orEmpty(), if (type == 3) "https://share.xdrive.jp/s/${token(12)}" else "")
                }
                "update" -> share().apply {
                    permissions?.let { this.permissions = it }
                    body.s("label")?.let { label = it }; body.s("password")?.let { password = it }; body.s("expiration")?.let { expiration = it }
                }
                "delete" -> list.remove(share())
                else -> fail(400, "invalid_input")
            }
            drive.changed("shared", node.name)
            call.echo("changed" to true)
        }
        "files/acl" -> {
            val node = node("file_id")
            val ancestors = generateSequence(node.parent) { it.parent }.toList()
            call.echo("file_id" to node.id, "path" to node.path(), "snapshot" to aclSnapshot(node), "group_folder_id" to "gf-${drive.uid}",
                "enabled" to drive.aclEnabled, "can_manage" to (write && drive.aclEnabled), "can_configure" to (write && call.me.role == "admin"),
                "rules" to drive.acl[node.id].orEmpty(), "inherited" to ancestors.flatMap { drive.acl[it.id].orEmpty() }.distinctBy { it.s("type") + "/" + it.s("id") })
        }
        "files/acl/set", "files/acl/enable" -> {
            writable()
            val node = node("file_id")
            if (body.s("snapshot") != aclSnapshot(node)) fail(409, "sharing_changed")
            if (route.endsWith("enable")) {
                if (call.me.role != "admin") fail(403, "access_denied")
                drive.aclEnabled = true
            } else {
                if (!drive.aclEnabled) fail(403, "access_denied")
                val given = (body["rules"] as? JsonArray)?.map { it.jsonObject } ?: listOf(body)
                val rules = given.map { r ->
                    val rule = obj("type" to r.str("type"), "id" to r.str("id"), "mask" to r.long("mask").toInt(), "permissions" to r.long("permissions").toInt(),
                        "display_name" to displayName(if (r.s("type") == "group") 1 else 0, r.str("id")))
                    if (r.s("type") !in setOf("user", "group") || r.long("mask") !in 0..31 || r.long("permissions") !in 0..31) fail(400, "invalid_input")
                    rule
                }
                val kept = if (body["rules"] != null) emptyList() else drive.acl[node.id].orEmpty().filter { old -> rules.none { it.s("type") == old.s("type") && it.s("id") == old.s("id") } }
                drive.acl[node.id] = kept + rules.filter { it.getValue("mask").jsonPrimitive.content != "0" }
            }
            call.echo("changed" to true)
        }
        "activity" -> {
            val since = body.s("since")?.toLongOrNull()
            val latest = drive.events.size.toLong()
            when {
                since == null -> call.echo("events" to emptyList<Any>(), "cursor" to latest, "more" to false, "enabled" to true, "reset" to false)
                since > latest -> call.echo("events" to emptyList<Any>(), "cursor" to latest, "more" to false, "enabled" to true, "reset" to true)
                else -> {
                    val page = drive.events.drop(since.toInt()).take(100)
                    call.echo("events" to page, "cursor" to since + page.size, "more" to (since + page.size < latest), "enabled" to true, "reset" to false)
                }
            }
        }
        else -> fail(404, "not_found")
    }
}

/** Upload chunks come as raw bytes with the context, ticket and index in X-Caramel-* headers. */
private fun StubState.chunk(call: Call): JsonObject {
    val headers = call.exchange.requestHeaders
    val context = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(headers.getFirst("X-Caramel-Context")).jsonObject }.getOrElse { fail(400, "invalid_input") }
    val scope = scope(call, context)
    val index = headers.getFirst("X-Caramel-Chunk-Index")?.toIntOrNull() ?: fail(400, "invalid_input")
    val upload = tickets.remove(headers.getFirst("X-Caramel-Ticket").orEmpty())?.takeIf { it.scopeId == scope.scopeId } ?: fail(409, "file_changed")
    val total = upload.data.size() + call.raw.size
    if (index != upload.next || call.raw.isEmpty() || total > upload.size || (call.raw.size != 5 shl 20 && total.toLong() != upload.size)) fail(400, "invalid_input")
    upload.data.write(call.raw)
    upload.next++
    val ticket = token(32)
    tickets[ticket] = upload
    return obj("schema_version" to 1, "request_id" to headers.getFirst("X-Caramel-Request-Id"), "context" to context, "index" to index, "ticket" to ticket)
}

/** Share and rule recipients: the seeded accounts and two groups. */
private fun StubState.people() = users.filter { it.accountId != null }.map { Triple("user", it.accountId!!, it.displayName) } +
    listOf(Triple("group", "staff", "スタッフ"), Triple("group", "admin", "管理者"))

private fun StubState.displayName(type: Int, id: String) =
    people().firstOrNull { it.second == id && (it.first == "group") == (type == 1) }?.third ?: id.ifBlank { "リンク" }

/** /v1/settings/search, /v1/files/sharing/search and /v1/files/acl/search. */
fun StubState.candidates(call: Call): JsonObject {
    scope(call)
    val query = call.body.s("search") ?: call.body.s("query").orEmpty()
    val found = people().filter { it.second.contains(query, true) || it.third.contains(query, true) }
        .map { obj("type" to it.first, "id" to it.second, "display_name" to it.third) }
    return if (call.body.s("file_id") != null) call.echo("file_id" to call.body.str("file_id"), "path" to call.body.path(), "candidates" to found)
    else call.echo("candidates" to found)
}

// ── drive settings: fields, records and details per drive and section ──

class SettingsSection(val fields: MutableMap<String, String>, val admin: Boolean) {
    val records = mutableListOf<MutableMap<String, String>>()
    val details = mutableMapOf<String, String>()
    var version = 0L
    var password = "password"
}


private fun seedSection(section: String) = when (section) {
    "profile" -> SettingsSection(linkedMapOf("displayname" to "", "email" to "", "phone" to "", "address" to ""), false)
    "security" -> SettingsSection(linkedMapOf(), false).apply { details += mapOf("totp_state" to "0", "backup_total" to "0", "backup_used" to "0") }
    "activity" -> SettingsSection(linkedMapOf("notify_email" to "true", "frequency" to "daily"), false)
    "sharing" -> SettingsSection(linkedMapOf("allow_links" to "true", "link_password" to "false", "default_expire_days" to "7"), true)
    "password_policy" -> SettingsSection(linkedMapOf("min_length" to "10", "require_numbers" to "true"), true)
    "theme" -> SettingsSection(linkedMapOf("name" to "Caramel", "color" to "#C8702A"), true)
    "activity_defaults" -> SettingsSection(linkedMapOf("notify_email" to "true", "frequency" to "weekly"), true)
    "tags" -> SettingsSection(linkedMapOf(), true).apply { records += mutableMapOf("id" to "1", "name" to "重要") }
    "groupfolders" -> SettingsSection(linkedMapOf(), true).apply {
        records += mutableMapOf("id" to "1", "name" to "共有資料", "quota" to "-1", "acl" to "0", "size" to "0", "groups" to "{\"staff\":31}", "manage" to "[]")
    }
    "impersonate" -> SettingsSection(linkedMapOf("allowed_groups" to "admin"), true)
    else -> fail(400, "invalid_input")
}

private fun kind(key: String, value: String) = when {
    value == "true" || value == "false" -> "toggle"
    key == "color" -> "color"
    key == "frequency" -> "frequency"
    value.toLongOrNull() != null -> "number"
    else -> "text"
}

private fun StubState.section(call: Call): Triple<ScopeRec, SettingsSection, Boolean> {
    val scope = scope(call)
    val name = call.body.str("section")
    val section = settingsStore.getOrPut("${scope.targetUid}/$name") { seedSection(name) }
    return Triple(scope, section, scope.accessMode == "write" && (!section.admin || call.me.role == "admin"))
}

fun StubState.settings(call: Call): JsonObject {
    val (scope, section, writable) = section(call)
    val name = call.body.str("section")
    return call.echo(
        "section" to name, "target_uid" to scope.targetUid, "is_admin" to (call.me.role == "admin"), "writable" to writable,
        "security_ready" to true, "snapshot" to sha256("$name/${scope.targetUid}/${section.version}"),
        "fields" to section.fields.map { (key, value) ->
            obj("key" to key, "label" to key, "value" to value, "kind" to kind(key, value),
                "choices" to if (key == "frequency") listOf("never", "hourly", "daily", "weekly") else emptyList(), "editable" to writable, "help" to "")
        },
        "records" to section.records, "details" to section.details,
    )
}

fun StubState.settingsChange(call: Call): JsonObject {
    val (scope, section, writable) = section(call)
    val body = call.body
    if (body.s("snapshot") != sha256("${body.str("section")}/${scope.targetUid}/${section.version}")) fail(409, "settings_changed")
    if (!writable) fail(403, "access_denied")
    val values = body.part("values").mapValues { it.value.jsonPrimitive.content }
    val secrets = body.part("secrets").mapValues { it.value.jsonPrimitive.content }
    val item = body.s("item_id").orEmpty()
    fun record() = section.records.firstOrNull { it["id"] == item } ?: fail(409, "settings_changed")
    fun current() { if (secrets["current_password"] != section.password) fail(403, "access_denied") }
    var returned = emptyMap<String, String>()
    when (body.str("action")) {
        "save" -> if (item.isEmpty()) {
            if (!section.fields.keys.containsAll(values.keys)) fail(400, "invalid_input")
            section.fields += values
        } else record() += values.filterKeys { it != "id" }
        "create" -> section.records += ((if (body.str("section") == "groupfolders") mapOf("quota" to "-1", "acl" to "0", "size" to "0", "groups" to "{}", "manage" to "[]") else emptyMap()) + values + ("id" to next(""))).toMutableMap()
        "delete" -> record().let { if ((values["confirm_name"] ?: values["name"]) != it["name"]) fail(400, "invalid_input"); section.records.remove(it) }
        "image_upload" -> section.details["image_" + (values["key"] ?: fail(400, "invalid_input"))] = "custom"
        "image_reset" -> section.details.remove("image_" + values["key"])
        "password" -> { current(); val next = secrets["new_password"].orEmpty(); if (next.length < 10) fail(400, "settings_rejected"); section.password = next }
        "totp_begin" -> { current(); section.details["totp_state"] = "1"; returned = mapOf("totp_secret" to token(10).uppercase().filter { it in 'A'..'Z' || it in '2'..'7' }.padEnd(16, 'A')) }
        "totp_enable" -> { current(); if (secrets["code"]?.matches(Regex("[0-9]{6}")) != true) fail(400, "settings_rejected"); section.details["totp_state"] = "2" }
        "totp_disable" -> { current(); section.details["totp_state"] = "0" }
        "backup_codes" -> {
            current()
            returned = mapOf("backup_codes" to List(10) { (random.nextInt(90_000_000) + 10_000_000).toString() }.joinToString("\n"))
            section.details += mapOf("backup_total" to "10", "backup_used" to "0")
        }
        "group_set", "group_add", "group_remove" -> record().let { record ->
            val groups = kotlinx.serialization.json.Json.parseToJsonElement(record["groups"] ?: "{}").jsonObject.toMutableMap()
            val group = values["group"] ?: values["id"] ?: fail(400, "invalid_input")
            if (body.str("action") == "group_remove") groups.remove(group) else groups[group] = JsonPrimitive(values["permissions"]?.toIntOrNull() ?: fail(400, "invalid_input"))
            record["groups"] = JsonObject(groups).toString()
        }
        "manager_set" -> record().let { record ->
            val managers = kotlinx.serialization.json.Json.parseToJsonElement(record["manage"] ?: "[]").let { it as JsonArray }
                .filterNot { it.jsonObject.s("type") == values["type"] && it.jsonObject.s("id") == values["id"] }
            record["manage"] = JsonArray(managers + if (values["enabled"] == "1") listOf(obj("type" to values["type"], "id" to values["id"], "displayname" to values["id"])) else emptyList()).toString()
        }
        else -> fail(400, "invalid_input")
    }
    section.version++
    return call.echo("changed" to true, "secrets" to returned)
}
