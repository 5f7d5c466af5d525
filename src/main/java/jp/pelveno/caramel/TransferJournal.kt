/*
 * Journals transfer operations in SQLite, guarded by an exclusive lock on a sibling file so one
 * instance owns the database. The constructor locks, creates or checks the schema and marks
 * interrupted rows reconciling. Each public method runs through transaction, which serializes
 * callers and commits or rolls back as a unit, and each lookup goes through row's context check.
 * Rows enter queued via addPlan; claim, progress, verifying and complete advance them, while stop
 * and retry divert or resume them.
 */
package jp.pelveno.caramel

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

// True for a quoted, non-empty entity tag whose inner characters are visible and contain no quote.
internal fun strongEtag(value: String): Boolean =
    value.length >= 3 && value.first() == '"' && value.last() == '"' &&
        value.substring(1, value.lastIndex).all { it > ' ' && it != '\u007f' && it != '"' }

class TransferJournal(path: Path) : AutoCloseable {
    /**
     * Normalized absolute path, used in the JDBC URL and for the lock file: data/j.db run from
     * /srv gives /srv/data/j.db and /srv/data/j.db.kotlin.lock.
     */
    val path: Path = path.toAbsolutePath().normalize()
    /**
     * Stored in the database header on schema creation and required on every later open.
     */
    private val applicationId = 1129597770
    private val channel: FileChannel
    private val lock: FileLock

    init {
        Files.createDirectories(this.path.parent)
        // An exclusive tryLock needs a writable channel, hence WRITE.
        channel = FileChannel.open(Path.of("${this.path}.kotlin.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        try {
            lock = try {
                // A null result means another process holds the lock; OverlappingFileLockException
                // means this JVM already does.
                channel.tryLock() ?: throw TransferError("別のCaramelが転送台帳を使用しています。")
            } catch (_: OverlappingFileLockException) {
                channel.close()
                throw TransferError("別のCaramelが転送台帳を使用しています。")
            }
        } catch (error: Exception) {
            // Closes the channel on any locking failure, such as an I/O error, before rethrowing.
            channel.close()
            throw error
        }
        try {
            // Loading the SQLite JDBC driver lets DriverManager resolve the jdbc:sqlite: URL in
            // transaction.
            Class.forName("org.sqlite.JDBC")
            // Schema setup, the integrity check and the recovery update share one immediate
            // transaction and roll back together if any step throws.
            transaction { db ->
                val version = pragma(db, "user_version")
                val app = pragma(db, "application_id")
                val tables = db.createStatement().use { statement ->
                    statement.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table'")
                        .use { it.next(); it.getInt(1) }
                }
                // Only a blank file gets the schema; one with tables but application_id 0, for
                // example, falls to the format check and is refused.
                if (tables == 0 && version == 0 && app == 0) {
                    db.createStatement().use { statement ->
                        statement.executeUpdate(
                            "CREATE TABLE operations (id TEXT PRIMARY KEY, scope TEXT NOT NULL, " +
                                "resource TEXT NOT NULL, spec TEXT NOT NULL, parent TEXT, state TEXT NOT NULL, " +
                                "offset INTEGER NOT NULL, attempts INTEGER NOT NULL, " +
                                "cancel_requested INTEGER NOT NULL, result TEXT)"
                        )
                        // Serves claim's lookup of rows by resource and state.
                        statement.executeUpdate("CREATE INDEX active_operations ON operations(resource, state)")
                        statement.execute("PRAGMA application_id=$applicationId")
                        statement.execute("PRAGMA user_version=1")
                    }
                } else if (app != applicationId || version != 1) {
                    throw TransferError("転送台帳の形式を確認してください。")
                }
                db.createStatement().use { statement ->
                    statement.executeQuery("PRAGMA quick_check").use {
                        // quick_check returns a single row reading ok when the database is
                        // healthy.
                        if (!it.next() || it.getString(1) != "ok") throw TransferError("転送台帳を復旧する必要があります。")
                    }
                    // Operations interrupted mid-transfer must be reconciled before they can run again.
                    statement.executeUpdate("UPDATE operations SET state='reconciling' WHERE state IN ('transferring','verifying')")
                }
            }
        } catch (error: Throwable) {
            // The lock is held by now, so close releases it and the channel before the error
            // propagates.
            close()
            throw error
        }
    }

    @Synchronized
    override fun close() {
        // Synchronized like transaction, so close waits for a running call; isValid avoids a
        // second release.
        if (lock.isValid) lock.release()
        channel.close()
    }

    @Synchronized
    private fun <T> transaction(block: (Connection) -> T): T {
        // After close the lock is invalid, so every call fails here instead of reaching the
        // database.
        if (!lock.isValid) throw TransferError("転送台帳が閉じられています。")
        DriverManager.getConnection("jdbc:sqlite:$path").use { db ->
            db.createStatement().use { it.execute("BEGIN IMMEDIATE") }
            try {
                val result = block(db)
                db.createStatement().use { it.execute("COMMIT") }
                return result
            } catch (error: Throwable) {
                db.createStatement().use { it.execute("ROLLBACK") }
                throw error
            }
        }
    }

    private fun pragma(db: Connection, name: String): Int =
        db.createStatement().use { statement -> statement.executeQuery("PRAGMA $name").use { it.next(); it.getInt(1) } }

    /**
     * row compares this JSON as an exact string, so a context differing in any serialized field
     * cannot see the row.
     */
    private fun scope(context: AccessContext) = wireJson.encodeToString(AccessContext.serializer(), context)
    /**
     * Holds only the connection and scope IDs, so claim finds clashing rows across contexts that
     * share them.
     */
    private fun resource(context: AccessContext) =
        wireJson.encodeToString(ListSerializer(String.serializer()), listOf(context.connectionId, context.scopeId))

    private fun row(db: Connection, operationId: String, context: AccessContext): TransferRecord =
        db.prepareStatement("SELECT * FROM operations WHERE id=?").use {
            it.setString(1, operationId)
            it.executeQuery().use { result ->
                if (!result.next() || result.getString("scope") != scope(context)) {
                    throw TransferError("現在の本人・割当と転送依頼が一致しません。")
                }
                decode(result)
            }
        }

    private fun decode(row: ResultSet) = TransferRecord(
        spec = wireJson.decodeFromString(TransferSpec.serializer(), row.getString("spec")),
        status = TransferStatus.from(row.getString("state")),
        offset = row.getLong("offset"),
        attempts = row.getInt("attempts"),
        cancelRequested = row.getInt("cancel_requested") != 0,
        result = row.getString("result")?.let { wireJson.decodeFromString(TransferResult.serializer(), it) },
    )

    fun get(operationId: String, context: AccessContext) = transaction { db -> row(db, operationId, context) }

    /**
     * A row whose spec disagrees with its id or with the caller's context aborts the whole
     * listing; non-download rows are dropped only after that check.
     */
    fun pendingDownloads(context: AccessContext): List<TransferRecord> = transaction { db ->
        db.prepareStatement(
            "SELECT * FROM operations WHERE scope=? AND " +
                "state NOT IN ('completed','cancelled') ORDER BY id"
        ).use {
            it.setString(1, scope(context))
            it.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        val record = decode(rows)
                        if (
                            record.spec.operationId != rows.getString("id") ||
                            record.spec.context != context
                        ) throw TransferError("転送台帳の操作ID・本人・割当を確認してください。")
                        if (record.spec.operation == "download") add(record)
                    }
                }
            }
        }
    }

    /**
     * Everything is validated before the single insert transaction, so a rejected plan changes
     * nothing.
     */
    fun addPlan(specs: List<TransferSpec>, complete: Boolean) {
        if (!complete || specs.isEmpty()) throw TransferError("列挙が完了した転送計画が必要です。")
        val byId = LinkedHashMap<String, TransferSpec>()
        // byId catches repeated operation ids; paths catches specs whose portablePath values are
        // equal.
        val paths = LinkedHashSet<List<String>>()
        for (spec in specs) {
            val path = portablePath(spec.path)
            if (spec.operationId.isBlank() ||
                byId.putIfAbsent(spec.operationId, spec) != null ||
                !paths.add(path)
            ) throw TransferError("操作IDまたは保存名が重複しています。")
            // A create_folder must have size 0, and every spec must share the first spec's
            // context.
            if (spec.operation !in setOf("download", "upload", "create_folder") ||
                spec.size < 0 ||
                (spec.operation == "create_folder" && spec.size != 0L) ||
                spec.context != specs.first().context
            ) throw TransferError("転送計画を確認してください。")
            // A tag such as "abc" in quotes passes strongEtag; W/"abc" fails on its first
            // character and an empty quoted pair fails the length check.
            if (spec.operation == "download" &&
                (spec.stagingRoot == null ||
                    !Path.of(spec.stagingRoot).isAbsolute ||
                    !strongEtag(spec.sourceVersion))
            ) throw TransferError("取得元と一時領域を確認してください。")
            // Must already be normalized: /a/../b is refused because it normalizes to /b.
            if (spec.localDestination != null &&
                (spec.operation != "download" ||
                    !Path.of(spec.localDestination).isAbsolute ||
                    Path.of(spec.localDestination) != Path.of(spec.localDestination).normalize())
            ) throw TransferError("保存先を確認してください。")
        }
        transaction { db ->
            for (spec in specs) {
                if (spec.parentOperationId != null) {
                    // Taken from this plan first, so list order does not matter, otherwise from
                    // the journal under row's scope check.
                    val parent = byId[spec.parentOperationId]
                        ?: row(db, spec.parentOperationId, spec.context).spec
                    // A spec at [A, b.txt] needs a create_folder parent at [A] with the same
                    // context.
                    if (parent.operation != "create_folder" ||
                        parent.context != spec.context ||
                        parent.path != spec.path.dropLast(1)
                    ) throw TransferError("親フォルダーの操作が一致しません。")
                }
                val encoded = wireJson.encodeToString(TransferSpec.serializer(), spec)
                val existing = db.prepareStatement("SELECT spec FROM operations WHERE id=?").use {
                    it.setString(1, spec.operationId)
                    it.executeQuery().use { rows -> if (rows.next()) rows.getString(1) else null }
                }
                // An identical resubmission is skipped; a changed spec under a known id rolls back
                // the whole plan.
                if (existing != null) {
                    if (existing != encoded) throw TransferError("同じ操作IDの入力が変更されています。")
                    continue
                }
                // New rows start queued with zero offset, attempts and cancel flag, and no result.
                db.prepareStatement("INSERT INTO operations VALUES (?, ?, ?, ?, ?, 'queued', 0, 0, 0, NULL)").use {
                    it.setString(1, spec.operationId)
                    it.setString(2, scope(spec.context))
                    it.setString(3, resource(spec.context))
                    it.setString(4, encoded)
                    it.setString(5, spec.parentOperationId)
                    it.executeUpdate()
                }
            }
        }
    }

    /**
     * Moves a queued row to transferring after the global cap, path overlap and parent checks; any
     * failure rolls back and leaves it queued.
     */
    fun claim(operationId: String, context: AccessContext, confirmedParent: TransferResult?): TransferRecord =
        transaction { db ->
            val record = row(db, operationId, context)
            if (record.status != TransferStatus.QUEUED) throw TransferError("この転送は開始できる状態ではありません。")
            val active = db.createStatement().use {
                it.executeQuery("SELECT count(*) FROM operations WHERE state IN ('transferring','verifying')")
                    .use { result -> result.next(); result.getInt(1) }
            }
            // The cap counts active rows in every scope: with two transferring or verifying
            // anywhere, a third claim fails.
            if (active >= 2) throw TransferError("実行中の転送が完了するまで待ってください。")
            // Reconciling rows block overlapping claims while their upstream outcome is unknown;
            // the claimed row is queued, so it never matches itself.
            db.prepareStatement("SELECT * FROM operations WHERE resource=? AND " +
                "state IN ('transferring','verifying','reconciling')").use {
                it.setString(1, resource(context))
                it.executeQuery().use { others ->
                    val target = portablePath(record.spec.path)
                    while (others.next()) {
                        if (pathsOverlap(target, portablePath(decode(others).spec.path))) {
                            throw TransferError("同じ対象または親子の処理結果を確認中です。")
                        }
                    }
                }
            }
            // A child must pass exactly the completed parent's stored result; a spec without a
            // parent operation must pass a folder whose fileId is destinationParentId; either way
            // the path must be the spec path minus its last segment.
            if (record.spec.parentOperationId != null) {
                val parent = row(db, record.spec.parentOperationId, context)
                if (parent.status != TransferStatus.COMPLETED ||
                    confirmedParent == null ||
                    confirmedParent != parent.result ||
                    confirmedParent.path != record.spec.path.dropLast(1)
                ) throw TransferError("親の現在のID・場所を確認してください。")
            } else if (confirmedParent == null ||
                confirmedParent.kind != "folder" ||
                confirmedParent.fileId != record.spec.destinationParentId ||
                confirmedParent.path != record.spec.path.dropLast(1)
            ) throw TransferError("保存先の親の現在のID・場所を確認してください。")
            // attempts counts every claim, including those that follow a retry.
            update(db, "UPDATE operations SET state='transferring', attempts=attempts+1 WHERE id=?", operationId)
            row(db, operationId, context)
        }

    /**
     * The offset may stay or grow up to spec.size: with size 100 and 40 stored, 40 to 100 pass
     * while 39 or 101 fail. Returns the updated row count.
     */
    fun progress(operationId: String, context: AccessContext, offset: Long): Int =
        transaction { db ->
            val record = row(db, operationId, context)
            if (record.status != TransferStatus.TRANSFERRING ||
                offset > record.spec.size ||
                record.offset > offset
            ) throw TransferError("受信済み位置を確認してください。")
            db.prepareStatement("UPDATE operations SET offset=? WHERE id=?").use {
                it.setLong(1, offset); it.setString(2, operationId); it.executeUpdate()
            }
        }

    fun verifying(operationId: String, context: AccessContext) = transaction { db ->
        val record = row(db, operationId, context)
        // A create_folder of size 0 can reach verifying without any progress call.
        if (record.status != TransferStatus.TRANSFERRING || record.offset != record.spec.size) {
            throw TransferError("内容の転送が完了していません。")
        }
        update(db, "UPDATE operations SET state='verifying' WHERE id=?", operationId)
    }

    /**
     * Also accepts reconciling rows; the stored result JSON is what claim later compares a child's
     * confirmedParent against.
     */
    fun complete(operationId: String, context: AccessContext, result: TransferResult): Int = transaction { db ->
        val record = row(db, operationId, context)
        val expectedKind = if (record.spec.operation == "create_folder") "folder" else "file"
        val valid = record.status in setOf(TransferStatus.VERIFYING, TransferStatus.RECONCILING) &&
            result.path == record.spec.path &&
            result.size == record.spec.size &&
            result.kind == expectedKind &&
            result.fileId.isNotBlank() &&
            result.version.isNotBlank()
        if (!valid) throw TransferError("完了結果を照合できません。")
        db.prepareStatement("UPDATE operations SET state='completed', offset=?, result=? WHERE id=?").use {
            it.setLong(1, result.size)
            it.setString(2, wireJson.encodeToString(TransferResult.serializer(), result))
            it.setString(3, operationId)
            it.executeUpdate()
        }
    }

    fun stop(operationId: String, context: AccessContext, status: TransferStatus): Any = transaction { db ->
        val record = row(db, operationId, context)
        if (record.status in setOf(TransferStatus.COMPLETED, TransferStatus.CANCELLED)) return@transaction Unit
        // Anything that may already have reached the upstream side has to be reconciled first.
        val next = when (status) {
            // Cancelling from transferring, verifying or reconciling parks the row in reconciling;
            // from other open states it is cancelled at once.
            TransferStatus.CANCELLED -> if (record.status in setOf(
                    TransferStatus.TRANSFERRING,
                    TransferStatus.VERIFYING,
                    TransferStatus.RECONCILING,
                )
            ) {
                TransferStatus.RECONCILING
            } else {
                status
            }
            // These become reconciling only from verifying or reconciling: stop with FAILED on
            // transferring gives failed, but on verifying gives reconciling.
            TransferStatus.PAUSED,
            TransferStatus.AUTH_REQUIRED,
            TransferStatus.FAILED,
            TransferStatus.CONFLICT,
            TransferStatus.RECONCILING ->
                if (record.status in setOf(
                        TransferStatus.VERIFYING,
                        TransferStatus.RECONCILING,
                    )
                ) {
                    TransferStatus.RECONCILING
                } else {
                    status
                }
            else -> throw TransferError("停止の状態を確認してください。")
        }
        db.prepareStatement("UPDATE operations SET state=?, cancel_requested=? WHERE id=?").use {
            it.setString(1, next.value)
            // The cancel flag is sticky, so a later pause keeps it and retry honours it.
            it.setInt(2, if (status == TransferStatus.CANCELLED || record.cancelRequested) 1 else 0)
            it.setString(3, operationId)
            it.executeUpdate()
        }
        Unit
    }

    /**
     * Reconciling rows resume only on confirmation that upstream did not apply, and conflict rows
     * never resume; the row returns to queued, or to cancelled if a cancel was requested, leaving
     * offset and attempts as they were.
     */
    fun retry(operationId: String, context: AccessContext, confirmedNotApplied: Boolean = false): Int =
        transaction { db ->
            val record = row(db, operationId, context)
            if (record.status == TransferStatus.RECONCILING) {
                if (!confirmedNotApplied) throw TransferError("上流の操作結果を先に照合してください。")
            } else if (record.status !in setOf(TransferStatus.PAUSED, TransferStatus.AUTH_REQUIRED, TransferStatus.FAILED)) {
                throw TransferError("この転送は再開できません。")
            }
            db.prepareStatement("UPDATE operations SET state=? WHERE id=?").use {
                it.setString(1, if (record.cancelRequested) "cancelled" else "queued")
                it.setString(2, operationId)
                it.executeUpdate()
            }
        }

    private fun update(db: Connection, sql: String, operationId: String) {
        // Runs SQL whose only placeholder is the operation id.
        db.prepareStatement(sql).use { it.setString(1, operationId); it.executeUpdate() }
    }
}
