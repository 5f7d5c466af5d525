/*
 * Publishes a downloaded file from its staging location to a user-chosen destination, and can
 * later finish or re-check a publish that was interrupted. Both entry points read the operation's
 * record from the journal and check that the destination and every parent directory are plain,
 * with no links. They then compare the staged content and create a hard link from the destination
 * to the staged file. The journal is marked complete only after the link is confirmed, and the
 * staged name is deleted last. Throughout, the caller's current() check and the journal record are
 * re-read so that a concurrent change aborts the operation.
 */
package jp.pelveno.caramel

import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

internal fun publishStagedDownload(
    journal: TransferJournal,
    operationId: String,
    context: AccessContext,
    file: FileEntry,
    content: (offset: Long, length: Int) -> ByteArray,
    current: () -> Boolean,
): Path {
    // This record is the snapshot that later checks compare against. If the journal holds a
    // different record at any re-check, publishing stops.
    val record = journal.get(operationId, context)
    val destination = record.spec.localDestination?.let(Path::of)
        ?: throw TransferError("保存先を選んでください。")
    destination.parent ?: throw TransferError("保存先を確認してください。")
    // The path test passes only for paths that are already absolute and normalized. For example,
    // "dl/a.txt" turns into "/home/u/dl/a.txt" and is rejected.
    if (record.status !in setOf(TransferStatus.VERIFYING, TransferStatus.RECONCILING) ||
        record.cancelRequested ||
        destination != destination.toAbsolutePath().normalize() ||
        record.spec.operation != "download" ||
        !current()
    )
        throw TransferError("現在の本人・取得対象・保存先を確認してください。")
    checkDestinationName(destination)
    val parent = destination.parent
    checkDestinationDirectories(parent)
    val part = stagedPartPath(record.spec)
    // Files.createLink cannot create a hard link across file stores, so both paths must share one.
    if (Files.getFileStore(part) != Files.getFileStore(parent))
        throw TransferError("一時領域と同じドライブの保存先を選んでください。")
    if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
        throw TransferError("同じ名前のファイルがあります。別の名前を選んでください。")
    // The content comparison can be slow. For that reason, identity, interruption and the journal
    // record are checked again right after it.
    if (compareStagedDownload(journal, operationId, context, file, content, current) != StagedContentCondition.MATCHED_AT_OBSERVATION)
        throw TransferError("取得した内容を照合できません。保存は行っていません。")
    if (!current() || Thread.currentThread().isInterrupted || journal.get(operationId, context) != record) {
        throw TransferError("現在の本人・取得対象を確認してください。")
    }
    // The parent directories are re-walked just before linking, because they could have been
    // replaced by links during the comparison.
    checkDestinationDirectories(parent)
    val before = Files.readAttributes(part, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    if (!before.isRegularFile || before.isSymbolicLink || before.isOther || before.size() != record.spec.size)
        throw TransferError("取得した内容を確認できません。")
    // A hard link publishes the staged file without ever overwriting an existing destination.
    try {
        // If the destination appeared after the earlier exists check, the link attempt fails
        // without touching that file.
        Files.createLink(destination, part)
    } catch (_: FileAlreadyExistsException) {
        throw TransferError("同じ名前のファイルがあります。別の名前を選んでください。")
    }
    // If these checks fail, the new link is left in place and the journal is not completed.
    val published = Files.readAttributes(destination, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    if (!current() ||
        !published.isRegularFile || published.isSymbolicLink || published.isOther ||
        published.size() != record.spec.size || !Files.isSameFile(part, destination) ||
        journal.get(operationId, context) != record
    ) {
        throw TransferError("保存結果の確認が必要です。保存先を変更せず確認してください。")
    }
    // The journal is completed before the staged name is deleted. A later delete failure therefore
    // reports an error even though the save is already recorded.
    journal.complete(
        operationId,
        context,
        TransferResult(file.fileId, file.path, "file", file.size, file.etag, true),
    )
    try {
        Files.delete(part)
    } catch (_: IOException) {
        throw TransferError("保存は完了しました。一時ファイルの整理を確認してください。")
    }
    return destination
}

/**
 * Handles a record left in RECONCILING. If the destination is missing, it repeats the publish. If
 * the destination exists, it completes the record only when that file is still the staged file.
 */
internal fun reconcileStagedDownload(
    journal: TransferJournal,
    operationId: String,
    context: AccessContext,
    file: FileEntry,
    content: (offset: Long, length: Int) -> ByteArray,
    current: () -> Boolean,
): Path {
    val record = journal.get(operationId, context)
    if (record.status != TransferStatus.RECONCILING || record.cancelRequested || !current())
        throw TransferError("この保存記録は再確認できません。")
    val destinationPath = record.spec.localDestination ?: throw TransferError("保存先を確認してください。")
    val destination = Path.of(destinationPath)
    val parent = destination.parent ?: throw TransferError("保存先を確認してください。")
    if (!destination.isAbsolute || destination != destination.normalize())
        throw TransferError("保存先を確認してください。")
    checkDestinationName(destination)
    checkDestinationDirectories(parent)
    val part = stagedPartPath(record.spec)
    if (Files.getFileStore(part) != Files.getFileStore(parent))
        throw TransferError("一時領域と保存先のドライブが一致しません。")
    // Nothing was linked yet, so the publish step can simply be repeated.
    if (!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
        return publishStagedDownload(journal, operationId, context, file, content, current)
    }
    // An existing destination is accepted only if it is the same file as the staged part and has
    // the expected size.
    val before = Files.readAttributes(destination, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    if (!before.isRegularFile || before.isSymbolicLink || before.isOther ||
        before.size() != record.spec.size || !Files.isSameFile(part, destination)
    ) {
        throw TransferError("保存先に別のファイルがあります。変更せず確認してください。")
    }
    if (compareStagedDownload(journal, operationId, context, file, content, current) != StagedContentCondition.MATCHED_AT_OBSERVATION)
        throw TransferError("取得した内容を照合できません。保存先を変更せず確認してください。")
    // The attributes are read again and compared field by field with the earlier ones. This
    // detects the destination being replaced or modified while the comparison ran.
    val after = Files.readAttributes(destination, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    if (!current() || Thread.currentThread().isInterrupted ||
        !after.isRegularFile || after.isSymbolicLink || after.isOther ||
        before.size() != after.size() || before.fileKey() != after.fileKey() ||
        before.creationTime() != after.creationTime() ||
        before.lastModifiedTime() != after.lastModifiedTime() ||
        !Files.isSameFile(part, destination) || journal.get(operationId, context) != record
    ) {
        throw TransferError("保存結果の確認が必要です。保存先を変更せず確認してください。")
    }
    journal.complete(operationId, context, TransferResult(file.fileId, file.path, "file", file.size, file.etag, true))
    try {
        Files.delete(part)
    } catch (_: IOException) {
        throw TransferError("保存は完了しました。一時ファイルの整理を確認してください。")
    }
    return destination
}

/**
 * Runs without a journal record, checking a proposed destination against the staging root before
 * any download is staged.
 */
internal fun validateNewDownloadDestination(stagingRoot: Path, destination: Path) {
    val parent = destination.parent ?: throw TransferError("保存先を確認してください。")
    if (!destination.isAbsolute || destination != destination.normalize())
        throw TransferError("保存先を確認してください。")
    checkDestinationName(destination)
    checkDestinationDirectories(parent)
    if (Files.getFileStore(stagingRoot) != Files.getFileStore(parent))
        throw TransferError("一時領域と同じドライブの保存先を選んでください。")
    if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
        throw TransferError("同じ名前のファイルがあります。別の名前を選んでください。")
}

// Walks every ancestor from the root and rejects anything that is not a plain directory.
private fun checkDestinationDirectories(directory: Path) {
    // A relative path has no root, so it is rejected here.
    var current = directory.root ?: throw TransferError("保存先を確認してください。")
    directory.forEach { part ->
        current = current.resolve(part)
        // NOFOLLOW_LINKS makes a symbolic-link ancestor report itself instead of its target. A
        // missing ancestor makes readAttributes throw an IOException instead of a TransferError.
        val attributes = Files.readAttributes(current, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (!attributes.isDirectory || attributes.isSymbolicLink || attributes.isOther)
            throw TransferError("リンクを含む保存先は選べません。")
    }
}

private fun checkDestinationName(destination: Path) {
    try {
        // Only the final name element is checked, as a one-element list. An
        // IllegalArgumentException message from portablePath is shown as the error text.
        portablePath(listOf(destination.fileName.toString()))
    } catch (error: IllegalArgumentException) {
        throw TransferError(error.message ?: "保存名を確認してください。")
    }
}
