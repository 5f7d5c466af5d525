/*
 * Reads and changes a file's sharing links and access rules through four POST routes of ApiClient.
 * Each call builds a request with a fresh random id, posts it, runs the raw reply through
 * verifyUniqueJsonKeys, decodes it and then checks that the reply echoes that request. Any
 * mismatch or out-of-range value throws ContractError, so no partly checked data is returned.
 * read, acl and search return the decoded value, while change returns nothing and succeeds only if
 * the server reports the change.
 */
package jp.pelveno.caramel

import java.net.URI
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

class SharingApi(private val api: ApiClient) {
    /**
     * A new UUID per call means a reply that echoes the id of an earlier request fails check.
     */
    private fun request(context: AccessContext, file: FileEntry) = VersionsRequest(
        requestId = UUID.randomUUID().toString(),
        context = context,
        path = file.path,
        fileId = file.fileId,
    )

    // Rejects a response that does not answer this exact request.
    private fun check(
        schema: Int,
        id: String,
        context: AccessContext,
        fileId: String,
        path: List<String>,
        request: VersionsRequest,
    ) {
        // Only schema version 1 is accepted, and path equality compares the whole list element by
        // element.
        if (schema != 1 ||
            id != request.requestId ||
            context != request.context ||
            fileId != request.fileId ||
            path != request.path
        ) {
            throw ContractError()
        }
    }

    fun read(context: AccessContext, file: FileEntry, token: String): SharingResponse {
        val request = request(context, file)
        val data = verifyUniqueJsonKeys(
            api.post("/v1/files/sharing", wireJson.encodeToString(request), token, maxResponse),
        )
        val value = wireJson.decodeFromString<SharingResponse>(data)
        check(value.schemaVersion, value.requestId, value.context, value.fileId, value.path, request)
        // The snapshot must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected, and at most 100 shares are allowed.
        if (!digest.matches(value.snapshot) || value.shares.size > shareLimit) throw ContractError()
        val ids = value.shares.map { it.id }
        // Duplicate ids are found by size: ids 5, 5 give a set of 1 against a list of 2.
        if (ids.toSet().size != ids.size) throw ContractError()
        for (share in value.shares) {
            // Ids are 1 to 20 digits, and permissions 0..31 fit in five bits.
            if (!idPattern.matches(share.id) ||
                share.shareType !in setOf(0, 1, 3) ||
                share.permissions !in 0..31
            ) {
                throw ContractError()
            }
            // Only type 3 may carry a link; for types 0 and 1 the url must be empty.
            if (share.shareType == 3) {
                val url = URI(share.url)
                if (url.scheme != "https" ||
                    !Regex("[a-z0-9-]+\\.xdrive\\.jp").matches(url.host ?: "") ||
                    url.port != -1 ||
                    url.userInfo != null ||
                    url.query != null ||
                    url.fragment != null ||
                    !Regex("/(index\\.php/)?s/[A-Za-z0-9_-]+").matches(url.path)
                ) {
                    throw ContractError()
                }
            } else if (share.url.isNotEmpty()) {
                throw ContractError()
            }
        }
        return value
    }

    fun acl(context: AccessContext, file: FileEntry, token: String): AclResponse {
        val request = request(context, file)
        val value = wireJson.decodeFromString<AclResponse>(
            verifyUniqueJsonKeys(
                api.post("/v1/files/acl", wireJson.encodeToString(request), token, maxResponse),
            ),
        )
        check(value.schemaVersion, value.requestId, value.context, value.fileId, value.path, request)
        if (!digest.matches(value.snapshot) || value.rules.size > ruleLimit || value.inherited.size > ruleLimit) {
            throw ContractError()
        }
        // Own and inherited rules are checked alike; uniqueness is by the type and id pair, so
        // user 7 and group 7 may both appear.
        for (rules in listOf(value.rules, value.inherited)) {
            if (rules.map { it.type to it.id }.toSet().size != rules.size)
                throw ContractError()
            if (rules.any {
                    it.type !in setOf("user", "group") ||
                        it.id.isBlank() ||
                        it.mask !in 0..31 ||
                        it.permissions !in 0..31
                }
            ) {
                throw ContractError()
            }
        }
        return value
    }

    fun search(
        context: AccessContext,
        file: FileEntry,
        token: String,
        search: String,
        acl: Boolean,
    ): List<ShareCandidate> {
        val request = request(context, file)
        // The body is the request object plus a search field, posted with the smaller response
        // limit.
        val value = wireJson.decodeFromString<CandidatesResponse>(
            verifyUniqueJsonKeys(
                api.post(
                    "/v1/files/${if (acl) "acl" else "sharing"}/search",
                    JsonObject(
                        wireJson.encodeToJsonElement(request).jsonObject +
                                ("search" to JsonPrimitive(search)),
                    ).toString(),
                    token,
                    smallResponse,
                ),
            ),
        )
        check(value.schemaVersion, value.requestId, value.context, value.fileId, value.path, request)
        if (value.candidates.size > candidateLimit || value.candidates.any {
                it.type !in setOf("user", "group") || it.id.isBlank() || it.displayName.isBlank()
            }
        ) {
            throw ContractError()
        }
        return value.candidates
    }

    fun change(
        context: AccessContext,
        file: FileEntry,
        token: String,
        fields: JsonObject,
        acl: Boolean,
        enable: Boolean = false,
    ) {
        val request = request(context, file)
        // In a map plus the right side wins, so a key in fields replaces the same request key, and
        // operation_id, added last, replaces any operation_id in fields.
        val body = JsonObject(
            wireJson.encodeToJsonElement(request).jsonObject + fields +
                    ("operation_id" to JsonPrimitive(UUID.randomUUID().toString())),
        )
        // enable takes precedence over acl when both are true.
        val route =
            if (enable) "acl/enable" else if (acl) "acl/set" else "sharing/change"
        val value = wireJson.decodeFromString<SharingChanged>(
            verifyUniqueJsonKeys(api.post("/v1/files/$route", body.toString(), token)),
        )
        // The reply is not checked for file id or path here; changed must be true.
        if (value.schemaVersion != 1 ||
            value.requestId != request.requestId ||
            value.context != context ||
            !value.changed
        ) {
            throw ContractError()
        }
    }

    private companion object {
        const val maxResponse = 1_048_576
        const val smallResponse = 262_144
        const val shareLimit = 100
        const val ruleLimit = 200
        const val candidateLimit = 200
        val digest = Regex("[a-f0-9]{64}")
        val idPattern = Regex("[0-9]{1,20}")
    }
}
