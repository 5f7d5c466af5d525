/*
 * Holds one immutable snapshot of everything the screen shows: sign-in, the current folder listing
 * and its parent chain, favorites and recent folders, pending downloads, shared links, preview,
 * versions, invitations and admin data. Several of these groups pair a busy flag with a nullable
 * or empty message, so progress and feedback can change independently.
 */
package jp.pelveno.caramel

import java.net.URI

/**
 * As a data class, a change is made with copy(), which leaves the other fields as they were. The
 * defaults describe the signed-out start: empty lists, no busy flags set, and a message asking the
 * user to sign in with Google.
 */
data class ScreenState(
    val profile: Profile? = null,
    val scope: Scope? = null,
    val listing: Listing? = null,
    val parents: List<FileEntry> = emptyList(),
    val busy: Boolean = false,
    val message: String = "Googleでログインしてください。",
    val favorites: List<FavoriteFolder> = emptyList(),
    val recentFolders: List<FavoriteFolder> = emptyList(),
    val favoritesLoaded: Boolean = false,
    val favoritesBusy: Boolean = false,
    val favoritesMessage: String = "",
    val cached: Boolean = false,
    val authBusy: Boolean = false,
    val fileNotice: FileNotice? = null,
    val pendingDownloads: List<TransferRecord> = emptyList(),
    val pendingMessage: String? = null,
    val sharedLinkOpen: Boolean = false,
    val sharedLinkBusy: Boolean = false,
    val sharedLinkBrowserBusy: Boolean = false,
    val sharedLinkMessage: String? = null,
    val previewFileId: String? = null,
    val previewBusy: Boolean = false,
    val preview: PreviewResult? = null,
    val versionFileId: String? = null,
    val versionsBusy: Boolean = false,
    val versions: List<VersionInfo> = emptyList(),
    val versionsMessage: String? = null,
    val invitation: Invitation? = null,
    val invitationBusy: Boolean = false,
    val invitationMessage: String? = null,
    val adminUser: AdminUser? = null,
    val adminDirectory: AdminDirectory? = null,
    val adminUserEmail: String? = null,
    val adminConnections: List<AdminConnection> = emptyList(),
    val adminBusy: Boolean = false,
    val adminMessage: String? = null,
    val loginUri: URI? = null,
    val loginBrowserBusy: Boolean = false,
)
