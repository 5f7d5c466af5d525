package jp.pelveno.caramel

/**
 * Every operation is scoped by account; an id is looked up within that account only.
 */
interface AiConversationStore {
    fun list(account: String): List<AiSessionSummary>
    /**
     * Returns null when no session has that id.
     */
    fun load(account: String, id: String): AiSession?
    fun save(account: String, session: AiSession): AiSession
    fun delete(account: String, id: String)

    // Whether images are kept apart from their conversation. False by default.
    val separateArtifacts: Boolean get() = false

    // Lets a store swap an image's payload for a reference to where that image is kept.
    // Returns [image] unchanged by default.
    fun artifact(account: String, id: String, image: AiImage): AiImage = image
}
