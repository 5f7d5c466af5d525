package jp.pelveno.caramel

/** Selected file's sharing/ACL state. */
data class SharingState(
    val file: FileEntry? = null,
    /** A sharing action is in flight. */
    val busy: Boolean = false,
    /** The sharing record fetched for [file] (null = none / check failed). */
    val sharing: SharingResponse? = null,
    /** ACL grants fetched for [file] (null = missing / forbidden / not yet loaded). */
    val acl: AclResponse? = null,
    /** Candidates for grants. */
    val candidates: List<ShareCandidate> = emptyList(),
    val error: String? = null,
    /** Error from the separate ACL fetch, kept apart from [error]. */
    val aclError: String? = null,
    /** Success message of the last action. */
    val notice: String? = null,
)
