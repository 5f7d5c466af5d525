/*
 * Keeps AI conversation sessions in memory, keyed by account and session id, behind one monitor,
 * and list returns summaries newest first.
 */
package jp.pelveno.caramel

class MemoryAiConversationStore : AiConversationStore {
    private val rows = LinkedHashMap<Pair<String, String>, AiSession>()
    @Synchronized override fun list(account: String) = rows.filterKeys { it.first == account }.values.sortedByDescending { it.updatedAt }.map { AiSessionSummary(it.id, it.title, it.updatedAt) }
    @Synchronized override fun load(account: String, id: String) = rows[account to id]
    @Synchronized override fun save(account: String, session: AiSession): AiSession {
        val current = rows[account to session.id]
        // A new session must arrive with revision 0. Saving revision 3 over a stored 3 stores 4,
        // while a stale 2 fails.
        check((current?.revision ?: 0L) == session.revision) { "別の画面で会話が更新されています。別の会話として保存してください。" }
        val saved = session.copy(revision = session.revision + 1)
        rows[account to saved.id] = saved
        return saved
    }
    @Synchronized override fun delete(account: String, id: String) { rows.remove(account to id) }
}
