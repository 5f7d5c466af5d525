/*
 * Accepts an upload response only when schema version 1, request id, context, parent, path, kind
 * and a non-blank file id all match, otherwise throws ContractError.
 */
package jp.pelveno.caramel

fun UploadedEntryResponse.checked(
    requestId: String,
    context: AccessContext,
    parent: FileEntry,
    name: String,
    kind: String
): FileEntry {
    if (schemaVersion != 1 || this.requestId != requestId || this.context != context ||
        entry.parentId != parent.fileId || entry.path != parent.path + name ||
        entry.kind != kind || entry.fileId.isBlank()
    ) throw ContractError()
    return entry
}
