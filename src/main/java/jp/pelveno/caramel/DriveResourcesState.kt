package jp.pelveno.caramel

// Storage usage + trash snapshot. Pure UI state.
data class DriveResourcesState(
    // Storage usage; null until loaded.
    val storage: StorageUsage? = null,
    val storageError: String? = null,
    val storageBusy: Boolean = false,
    // Whether the trash modal is open.
    val opened: Boolean = false,
    val busy: Boolean = false,
    // Most recently loaded trash page; null if not yet loaded.
    val page: TrashPage? = null,
    // Trash entries loaded so far.
    val items: List<TrashEntry> = emptyList(),
    val error: String? = null,
    val notice: String? = null,
    val requiresReload: Boolean = false,
    // Paths the user has checked for a bulk action.
    val selected: Set<String> = emptySet(),
    // True while a bulk change is in flight.
    val changing: Boolean = false,
    // Per-path outcome of the most recent bulk change.
    val results: List<TrashResult> = emptyList(),
    // Action of the most recent bulk run.
    val batchAction: String? = null,
)
