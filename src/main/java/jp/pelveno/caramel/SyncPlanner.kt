/*
 * Builds a sync plan for each path by comparing a local scan, a remote scan and a baseline of
 * previously matched versions. planSync first checks the context, scan completeness, roots,
 * baseline consistency and duplicate ids or paths, and any failure holds every path through
 * planSyncHeld. It then collects blocked names, moved or replaced entries and kind conflicts, and
 * holds any path under an affected prefix. Remaining paths go to decide, which compares each side
 * with the baseline, and a plan with too many deletions is held as a whole.
 */
package jp.pelveno.caramel

/**
 * Compares paths segment by segment, so a prefix sorts before its longer paths, e.g. [a] < [a, b]
 * < [b], keeping parents ahead of their children.
 */
private val syncPathOrder = Comparator<List<String>> { first, second ->
    val shared = minOf(first.size, second.size)
    for (index in 0 until shared) {
        val comparison = first[index].compareTo(second[index])
        if (comparison != 0) return@Comparator comparison
    }
    first.size.compareTo(second.size)
}

/**
 * A match needs a non-empty hash, so two entries that both lack a hash never count as equal.
 */
private fun sameContent(first: EntryVersion, second: EntryVersion): Boolean =
    first.kind == second.kind &&
        first.size == second.size &&
        !first.contentHash.isNullOrEmpty() &&
        first.contentHash == second.contentHash

/**
 * An entry counts as unchanged only if id, kind, path, size and a non-empty version token all
 * match, so a rename counts as a change.
 */
private fun sameVersion(first: EntryVersion, second: EntryVersion): Boolean =
    first.fileId == second.fileId &&
        first.kind == second.kind &&
        first.path == second.path &&
        first.size == second.size &&
        first.version.isNotEmpty() &&
        first.version == second.version

/**
 * Order matters: a kind mismatch beats everything, then an empty version on either side holds,
 * then the first-seen rules, then comparison with the baseline.
 */
private fun decide(previous: MatchedVersion?, local: EntryVersion?, remote: EntryVersion?): Pair<SyncAction, String> {
    if (local != null && remote != null && local.kind != remote.kind) return SyncAction.CONFLICT to "種類が異なる"
    if (local?.version?.isEmpty() == true || remote?.version?.isEmpty() == true) {
        return SyncAction.HOLD to "版が未確認"
    }
    if (previous == null) {
        return when {
            local == null -> SyncAction.DOWNLOAD to "初回の遠隔ファイル"
            remote == null -> SyncAction.UPLOAD to "初回のローカルファイル"
            // With no baseline, two folders are taken as equal whatever their hashes.
            sameContent(local, remote) || local.kind == "folder" && remote.kind == "folder" ->
                SyncAction.CONFIRM_EQUAL to "初回の一致候補"
            else -> SyncAction.CONFLICT to "初回の同名ファイル"
        }
    }
    // Reached when a path exists only in the baseline; the scans were checked as complete, so
    // absence on both sides is confirmed.
    if (local == null && remote == null) return SyncAction.CONFIRM_BOTH_ABSENT to "両側の完全な走査で不存在"
    val localUnchanged = local != null && sameVersion(previous.local, local)
    val remoteUnchanged = remote != null && sameVersion(previous.remote, remote)
    if (local == null) {
        return if (remoteUnchanged) SyncAction.CONFIRM_DELETE_REMOTE to "ローカル側の削除確認"
        else SyncAction.CONFLICT to "ローカル削除と遠隔更新"
    }
    if (remote == null) {
        return if (localUnchanged) SyncAction.CONFIRM_DELETE_LOCAL to "遠隔側の削除確認"
        else SyncAction.CONFLICT to "ローカル更新と遠隔削除"
    }
    if (localUnchanged && remoteUnchanged) return SyncAction.NONE to ""
    // For example, local still matches the baseline while the remote version token differs, so the
    // remote copy is downloaded.
    if (localUnchanged) return SyncAction.DOWNLOAD to "遠隔側だけの更新"
    if (remoteUnchanged) return SyncAction.UPLOAD to "ローカル側だけの更新"
    if (sameContent(local, remote)) return SyncAction.CONFIRM_EQUAL to "両側の内容一致候補"
    return SyncAction.CONFLICT to "両側の更新"
}

/** 入力集合を変えず、入力順にも依存しない同期判断表を作る。 */
fun planSync(baseline: SyncBaseline, local: Scan, remote: Scan): SyncPlan {
    val localPaths = local.entries.map(EntryVersion::path)
    val remotePaths = remote.entries.map(EntryVersion::path)
    val basePaths = baseline.entries.flatMap { listOf(it.local.path, it.remote.path) }
    // The sorted set drops duplicate paths, so each path, baseline paths included, gets exactly
    // one decision.
    val allPaths = (localPaths + remotePaths + basePaths).toSortedSet(syncPathOrder).toList()
    if (baseline.context != local.context || baseline.context != remote.context) {
        return planSyncHeld(baseline, allPaths, "本人または割当の世代が変わった")
    }
    if (!local.complete || !remote.complete || !local.rootPresent || !remote.rootPresent ||
        local.rootId != baseline.localRootId || remote.rootId != baseline.remoteRootId
    ) return planSyncHeld(baseline, allPaths, "走査未完了またはルートが変わった")
    // The baseline is later looked up by local path only, so entries whose two sides differ would
    // be misread.
    if (baseline.entries.any { it.local.path != it.remote.path }) {
        return planSyncHeld(baseline, allPaths, "前回の対応表を確認する必要がある")
    }

    val previousLocal = baseline.entries.map(MatchedVersion::local)
    val previousRemote = baseline.entries.map(MatchedVersion::remote)
    val idGroups = listOf(local.entries, remote.entries, previousLocal, previousRemote).map { entries ->
        entries.map(EntryVersion::fileId)
    }
    val pathGroups = listOf(local.entries, remote.entries, previousLocal, previousRemote).map { entries ->
        entries.map(EntryVersion::path)
    }
    // Each of the four lists is checked on its own; the same id or path across lists is expected.
    if (idGroups.any { it.toSet().size != it.size } || pathGroups.any { it.toSet().size != it.size }) {
        return planSyncHeld(baseline, allPaths, "識別子またはパスが重複した")
    }

    val localByPath = local.entries.associateBy(EntryVersion::path)
    val remoteByPath = remote.entries.associateBy(EntryVersion::path)
    val previous = baseline.entries.associateBy { it.local.path }
    val blocked = mutableSetOf<List<String>>()
    // 変換できない名前は例外そのものを単独のキーにして、他と衝突させない
    listOf(local.entries, remote.entries).forEach { side ->
        side.groupBy { entry ->
            try {
                portablePath(entry.path)
            } catch (e: IllegalArgumentException) {
                blocked += entry.path
                return@groupBy e
            }
        }.forEach { (_, entries) ->
            if (entries.size > 1) blocked += entries.map(EntryVersion::path)
        }
    }
    // Grouping the paths from both sides and the baseline together also blocks names from
    // different sources that map to one portable path.
    allPaths.groupBy { path ->
        try {
            portablePath(path)
        } catch (e: IllegalArgumentException) {
            blocked += path
            return@groupBy e
        }
    }.forEach { (_, paths) ->
        if (paths.size > 1) blocked += paths
    }

    val moved = mutableSetOf<List<String>>()
    val kindConflicts = localByPath.keys.intersect(remoteByPath.keys).filterTo(mutableSetOf()) { path ->
        localByPath.getValue(path).kind != remoteByPath.getValue(path).kind
    }
    // On each side, an id found at a new path marks both its old and new paths, and a folder path
    // now held by a different id marks the old path.
    listOf(previousLocal to local.entries, previousRemote to remote.entries).forEach { (before, after) ->
        val afterById = after.associateBy(EntryVersion::fileId)
        val afterByPath = after.associateBy(EntryVersion::path)
        before.forEach { old ->
            afterById[old.fileId]?.let { changed ->
                if (old.path != changed.path) moved.addAll(listOf(old.path, changed.path))
            }
            afterByPath[old.path]?.takeIf { old.kind == "folder" && it.fileId != old.fileId }
                ?.let { moved += old.path }
        }
    }

    val decisions = allPaths.map { path ->
        val ancestorReason = (1..path.size).firstNotNullOfOrNull { size ->
            val ancestor = path.take(size)
            when {
                ancestor != path && ancestor in kindConflicts -> "親の種類の競合を解決する必要がある"
                ancestor in blocked -> "保存名の衝突または非対応名"
                ancestor in moved -> "名前変更・親移動の確認と再走査が必要"
                else -> null
            }
        }
        if (ancestorReason != null) {
            return@map SyncDecision(path, SyncAction.HOLD, ancestorReason)
        }
        val (action, reason) = decide(previous[path], localByPath[path], remoteByPath[path])
        SyncDecision(path, action, reason)
    }
    val deletionActions = setOf(
        SyncAction.CONFIRM_DELETE_LOCAL,
        SyncAction.CONFIRM_DELETE_REMOTE,
        SyncAction.CONFIRM_BOTH_ABSENT,
    )
    val deletionCount = decisions.count { it.action in deletionActions }
    // Holds on 100 deletions, or on a fifth of the baseline: 2 deletions over 10 entries gives
    // 0.2, which holds; an empty baseline skips the division.
    if (deletionCount >= 100 || previous.isNotEmpty() && deletionCount.toDouble() / previous.size >= 0.2) {
        return planSyncHeld(baseline, allPaths, "大量削除の確認が必要")
    }
    return SyncPlan(baseline.context, decisions)
}

/**
 * Every path gets HOLD with the same reason, which is also stored on the plan itself.
 */
private fun planSyncHeld(
    baseline: SyncBaseline,
    allPaths: List<List<String>>,
    reason: String,
) = SyncPlan(baseline.context, allPaths.map { SyncDecision(it, SyncAction.HOLD, reason) }, reason)
