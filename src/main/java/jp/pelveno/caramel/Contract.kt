/*
 * Validates data arriving over the wire before the rest of the program uses it. Raw bytes go
 * through strict UTF-8 decoding and a duplicate-key JSON scan, then through wireJson decoding.
 * Each decoded type then has a checked() extension that enforces its limits, formats and
 * cross-field rules. Responses are also matched against the request that produced them. Every
 * failure, whatever its cause, becomes ContractError, and on success the checks return the value,
 * or the part of it the caller needs, so they can be chained.
 */
package jp.pelveno.caramel

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.StreamReadFeature
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Keeps kotlinx.serialization's rejection of unknown keys, so a payload with an extra field fails
 * to decode instead of having it silently dropped.
 */
val wireJson = Json { ignoreUnknownKeys = false }

/** Google's credentials file and token replies carry keys this program does not read. */
val credentialsJson = Json { ignoreUnknownKeys = true }
val googleJson = Json { ignoreUnknownKeys = true }

/**
 * Because the decoder uses REPORT rather than replacement, a malformed sequence such as a lone
 * 0xFF byte fails the whole decode instead of turning into U+FFFD.
 */
fun decodeUtf8Strict(bytes: ByteArray): String = try {
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (_: Exception) {
    throw ContractError()
}

/**
 * Returns the payload unchanged so it can be chained before wireJson decoding; syntax errors and
 * duplicate keys both surface as ContractError.
 */
fun verifyUniqueJsonKeys(payload: String): String {
    try {
        strictJsonFactory.createParser(payload).use { parser ->
            while (parser.nextToken() != null) {
                // Reading every token lets the parser reject duplicate keys.
            }
        }
    } catch (_: Exception) {
        throw ContractError()
    }
    return payload
}

fun Invitation.checked(): Invitation {
    // matches() needs the whole string to fit, so ids are 1 to 128 ASCII letters, digits,
    // underscores or hyphens.
    val safe = Regex("[A-Za-z0-9_-]{1,128}")
    if (!invitationId.matches(safe) || !deliveryKey.matches(safe) || expiresAt <= 0L) throw ContractError()
    if (deliveryStatus !in setOf("pending", "sending", "unknown", "sent", "failed", "cancelled")) throw ContractError()
    return this
}

fun AdminUser.checked(): AdminUser {
    val safe = Regex("[A-Za-z0-9_-]{1,128}")
    if (status !in setOf("registered", "disabled", "pending", "unknown")) throw ContractError()
    // Only registered or disabled users carry an account id.
    if ((status in setOf("registered", "disabled")) != (accountId != null)) throw ContractError()
    if (accountId != null && !accountId.matches(safe)) throw ContractError()
    if (scopes.size > 100) throw ContractError()
    // Every scope must belong to this same account and use one of the two known access modes.
    if (!scopes.all { it.context.accountId == accountId && it.accessMode in setOf("read", "write") }) {
        throw ContractError()
    }
    if (status in setOf("pending", "unknown") && (displayName != null || scopes.isNotEmpty())) throw ContractError()
    return this
}

/**
 * With requireRoles false, role fields are checked only when role or roleTargetId is present. For
 * example, role "admin" with a null roleTargetId fails, because the safe-call result is not true.
 * Unlike AdminUser.checked, the status "unknown" is rejected here, and emails must be unique by
 * exact, case-sensitive comparison.
 */
fun AdminDirectory.checked(requireRoles: Boolean = false): AdminDirectory {
    val safe = Regex("[A-Za-z0-9_-]{1,128}")
    if (items.size > 1000) throw ContractError()
    if (items.map { it.email }.toSet().size != items.size) throw ContractError()
    if (!items.all { user ->
            user.email.contains('@') &&
                user.status in setOf("registered", "disabled", "pending") &&
                (user.accountId == null) == (user.status == "pending") &&
                (user.accountId == null || user.accountId.matches(safe)) &&
                (!(requireRoles || user.role != null || user.roleTargetId != null) ||
                    (user.role in setOf("user", "admin") &&
                        user.roleTargetId?.matches(safe) == true &&
                        (user.accountId == null || user.roleTargetId == user.accountId))) &&
                (user.lifecycleVersion == null || user.lifecycleVersion.matches(Regex("[a-f0-9]{64}"))) &&
                user.scopes.size <= 5000 &&
                user.scopes.all { scope ->
                    scope.scopeId.matches(safe) && scope.connectionId.matches(safe) &&
                        scope.connectionGeneration.matches(safe) &&
                        scope.targetUid.isNotBlank() && scope.displayName.isNotBlank() &&
                        scope.accessMode in setOf("read", "write")
                }
        }
    ) {
        throw ContractError()
    }
    return this
}

/**
 * STRICT_DUPLICATE_DETECTION makes the parser throw when a key repeats within the same object.
 */
private val strictJsonFactory = JsonFactory.builder()
    .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
    .build()

/**
 * Any role other than the two known ones, including null, maps to the last label.
 */
fun roleLabel(role: String?): String = when (role) {
    "admin" -> "管理者"
    "user" -> "利用者"
    else -> "未確認"
}

/**
 * Allows at most 20 connections, with unique connection ids.
 */
fun AdminConnections.checked(): AdminConnections {
    val safe = Regex("[A-Za-z0-9_-]{1,128}")
    if (items.size > 20) throw ContractError()
    if (items.map { it.connectionId }.toSet().size != items.size) throw ContractError()
    if (!items.all { it.connectionId.matches(safe) && it.connectionGeneration.matches(safe) }) throw ContractError()
    return this
}

/**
 * Returns only the folder entry. A root folder, with an empty path, must have no parentId, and any
 * deeper folder must have one: path ["a"] with a null parentId fails.
 */
fun SharedLocationResponse.checked(request: SharedLocationRequest): FileEntry {
    if (schemaVersion != 1 || requestId != request.requestId || context != request.context) throw ContractError()
    if (folder.kind != "folder") throw ContractError()
    if (!folder.checkedEntry()) throw ContractError()
    if (folder.path.isEmpty() != (folder.parentId == null)) throw ContractError()
    return folder
}

fun Profile.checked(): Profile {
    if (accountId.isBlank() || scopes.size > 100 || role !in setOf("admin", "user")) throw ContractError()
    // Duplicate scope ids fail even if the scopes differ in other fields.
    if (scopes.map { it.context.scopeId }.toSet().size != scopes.size) throw ContractError()
    val safe = Regex("[A-Za-z0-9_-]{1,128}")
    val accessModes = setOf("read", "write")
    if (!scopes.all {
            it.context.accountId == accountId && it.accessMode in accessModes &&
                listOf(it.context.accountId, it.context.connectionId, it.context.scopeId, it.context.connectionGeneration, it.context.assignmentGeneration).all { value -> value.matches(safe) }
        }
    ) {
        throw ContractError()
    }
    return this
}

/**
 * With no parent the listing must be the root; otherwise its folder must match the parent's fileId
 * and path.
 */
fun Listing.checked(request: RootRequest, parent: FileEntry? = null): Listing {
    if (schemaVersion != 1 || requestId != request.requestId || context != request.context ||
        snapshotId.isBlank() || entries.size > 100
    ) throw ContractError()
    if (folder.kind != "folder") throw ContractError()
    if (!folder.checkedEntry()) throw ContractError()
    if (parent == null && (folder.path.isNotEmpty() || folder.parentId != null)) throw ContractError()
    if (parent != null && (folder.fileId != parent.fileId || folder.path != parent.path)) throw ContractError()
    if (entries.map { it.fileId }.toSet().size != entries.size) throw ContractError()
    if (entries.map { it.path }.toSet().size != entries.size) throw ContractError()
    // Each entry must be a direct child. For folder path ["a"], an entry needs a path such as
    // ["a","b"] and a parentId equal to the folder's fileId.
    if (!entries.all {
            it.parentId == folder.fileId &&
                it.path.dropLast(1) == folder.path &&
                it.path.size == folder.path.size + 1 &&
                it.fileId != folder.fileId
        }) throw ContractError()
    if (!entries.all { it.checkedEntry() }) throw ContractError()
    // A cursor may only come with a non-empty page, and it is limited to 4096 characters.
    if (nextCursor != null && (nextCursor.isBlank() || nextCursor.length > 4096 || entries.isEmpty())) {
        throw ContractError()
    }
    return this
}

fun Listing.checked(request: ListRequest, parent: FileEntry? = null): Listing {
    // The root overload compares only fileId and path against the parent, so this built entry's
    // other fields are not read.
    val expectedParent = parent ?: FileEntry(request.folderId, null, request.path, "folder", 0, "", "", "inode/directory", emptyList())
    checked(RootRequest(request.requestId, request.context), expectedParent)
    if (request.snapshotId != null && snapshotId != request.snapshotId) throw ContractError()
    // A response that returns the cursor it was asked with is rejected, so paging always moves to
    // a different cursor.
    if (request.cursor != null && nextCursor == request.cursor) throw ContractError()
    return this
}

fun Favorites.checked(request: RootRequest): Favorites {
    if (schemaVersion != 1 || requestId != request.requestId || context != request.context || items.size > 50) {
        throw ContractError()
    }
    // Folder ids must be unique; each path needs 1 to 64 parts, each passing isSafePathPart.
    if (items.map { it.folderId }.toSet().size != items.size) throw ContractError()
    if (!items.all { item ->
            item.folderId.isSafeFileId() && item.path.isNotEmpty() &&
                item.path.size <= 64 && item.path.all { it.isSafePathPart() }
        }
    ) {
        throw ContractError()
    }
    return this
}

/**
 * 5592408 is the Base64 length of the 4 MiB maximum: ceil(4194304 / 3) * 4. An offset equal to
 * size is accepted only for an empty file.
 */
fun ContentResponse.checked(request: ContentRequest): ByteArray {
    if (schemaVersion != 1 || requestId != request.requestId || context != request.context ||
        fileId != request.fileId || path != request.path ||
        etag != request.etag || size != request.size || offset != request.offset ||
        request.length !in 1..(4 * 1024 * 1024) ||
        offset !in 0L..request.size ||
        (request.size > 0L && request.offset == request.size) ||
        dataBase64.length > 5592408
    ) {
        throw ContractError()
    }
    val bytes = try {
        Base64.getDecoder().decode(dataBase64)
    } catch (_: IllegalArgumentException) {
        throw ContractError()
    }
    // Re-encoding rejects any encoding that is not in canonical form. The byte count must equal
    // min(length, size - offset), so size 10, offset 8 and length 4 expect exactly 2 bytes.
    if (Base64.getEncoder().encodeToString(bytes) != dataBase64 ||
        bytes.size.toLong() != minOf(request.length.toLong(), request.size - request.offset)
    ) {
        throw ContractError()
    }
    return bytes
}

fun VersionsResponse.checked(request: VersionsRequest): List<VersionInfo> {
    // Version ids must be unique strings of 1 to 20 digits, and etags must be 3 to 512 characters.
    if (schemaVersion != 1 || requestId != request.requestId ||
        context != request.context || path != request.path || fileId != request.fileId ||
        versions.size > 100 ||
        versions.map { it.versionId }.toSet().size != versions.size ||
        !versions.all {
            it.versionId.length in 1..20 && it.versionId.all(Char::isDigit) &&
                it.size >= 0 && it.modifiedAt.length in 1..64 && it.etag.length in 3..512
        }
    ) {
        throw ContractError()
    }
    return versions
}

/**
 * Length counts UTF-16 units; C0 control characters and DEL are refused.
 */
private fun String.isSafeFileId(): Boolean =
    isNotBlank() && length <= 255 && none { it.code < 0x20 || it.code == 0x7F }

/**
 * Also refuses "." and "..", and any part that contains a forward slash or backslash.
 */
fun String.isSafePathPart(): Boolean =
    isSafeFileId() && this != "." && this != ".." && !contains('/') && !contains('\\')

private fun FileEntry.checkedEntry(): Boolean {
    val operations = setOf("list", "download", "create_file", "create_folder", "update", "rename", "move", "copy", "delete")
    val reasons = setOf("none", "read_only", "permission", "unverified", "unsupported", "not_applicable")
    val conditions = setOf("source_etag", "destination_absent", "destination_etag", "parent_identity", "subtree_version")
    if (!fileId.isSafeFileId() || (parentId != null && !parentId.isSafeFileId()) ||
        path.size > 64 || !path.all { it.isSafePathPart() } ||
        kind !in setOf("file", "folder") || size < 0 ||
        modifiedAt.length > 64 || etag.length > 512 || mimeType.length !in 1..128
    ) return false
    // Nine capabilities whose operation set equals all nine operations means each operation
    // appears exactly once.
    if (capabilities.size != 9 || capabilities.map { it.operation }.toSet() != operations) return false
    // Reason "none" is required exactly when the operation is both permitted and supported. For
    // example, permitted and supported with reason "read_only" fails, and supported false with
    // reason "unsupported" passes.
    return capabilities.all {
        it.reason in reasons && it.conditions.size == it.conditions.toSet().size &&
            it.conditions.all { condition -> condition in conditions } &&
            ((it.permitted && it.supported) == (it.reason == "none"))
    }
}
