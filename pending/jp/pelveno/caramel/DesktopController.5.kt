/*
 * Handles the admin actions of assigning and revoking a user's access, and switching the active
 * scope. Each admin action first checks the current screen state and needs a session token that
 * has not expired. It then sets adminBusy and runs its network calls on a single background
 * worker. The result, success or error, is handed to publishAdmin together with the generation
 * number read when the job was submitted. Switching scope tears down every per-scope resource,
 * builds a fresh ScreenState that keeps the profile, invitation and admin fields, and then loads
 * the root folder and favorites.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.mutableStateListOf
import java.util.concurrent.Executors
import java.util.concurrent.Future

class DesktopController(
    private val api: ApiClient,
    private val ai: PersonalAiController,
    private val cache: ListingCache,
) : AutoCloseable {
    private var session: LoginSession? = null
    private var rootFolder: FileEntry? = null
    private var pendingUpload: UploadBatch? = null
    /**
     * Read on the calling thread just before a job is submitted, and that value travels with the
     * job to publishAdmin. Volatile makes a write from any thread visible to the next read.
     */
    @Volatile private var adminGeneration = 0L
    /**
     * A single thread, so admin jobs run one at a time in submission order.
     */
    private val adminWorker = Executors.newSingleThreadExecutor()
    private var adminJob: Future<*>? = null
    private val uploadProgress = mutableStateListOf<UploadProgress>()

    fun assignAdminUser(
        email: String,
        connection: AdminConnection,
        targetUid: String,
        displayName: String,
        accessMode: String,
        scopeId: String? = null,
        onSaved: (String) -> Unit = {},
    ) {
        // An email missing from the loaded directory makes the call do nothing.
        val user = state.adminDirectory?.items?.firstOrNull { it.email == email } ?: return
        val accountId = user.accountId
        // Every failed check returns silently, without a message. The adminBusy check keeps a
        // second assignment from starting while one is in flight.
        if (
            state.profile?.role != "admin" || user.status !in setOf("registered", "pending") ||
            connection !in state.adminConnections || state.adminBusy ||
            targetUid.isBlank() || displayName.isBlank() || accessMode !in setOf("read", "write")
        ) return
        // expiresAt is in epoch seconds, so the current time is divided down to match. For
        // example, expiresAt 1000 at 1,000,500 ms gives 1000, which is not greater, so the user is
        // logged out.
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: run {
            logout(); return
        }
        val assignment = InvitationAssignment(
            connectionId = connection.connectionId,
            connectionGeneration = connection.connectionGeneration,
            targetUid = targetUid.trim(),
            displayName = displayName.trim(),
            accessMode = accessMode,
        )
        // Set before submitting, so a repeated call stops at the adminBusy guard.
        state = state.copy(adminBusy = true, adminMessage = null)
        val generation = adminGeneration
        adminJob = adminWorker.submit {
            try {
                // A pending user gets a preset assignment and no scope id back. A registered user
                // with no accountId throws ContractError, which ends in the generic failure
                // message.
                val assignedScopeId = if (user.status == "pending") {
                    api.setPendingAssignment(email, assignment, token)
                    null
                } else {
                    api.assign(
                        AssignmentRequest(
                            accountId ?: throw ContractError(),
                            connection.connectionId,
                            connection.connectionGeneration,
                            assignment.targetUid,
                            assignment.displayName,
                            accessMode,
                            scopeId,
                        ),
                        token,
                    ).context.scopeId
                }
                // Fetched after the write, so the directory shown reflects it.
                val refreshed = api.adminUsers(token)
                // If no scope id was returned, the user's only scope in the refreshed list is
                // used. Zero or several scopes give null and throw, which reports failure even
                // though the write already succeeded.
                val selectedScopeId = assignedScopeId
                    ?: refreshed.items.firstOrNull { it.email == email }
                        ?.scopes?.singleOrNull()?.scopeId
                    ?: throw ContractError()
                publishAdmin(generation) {
                    state = state.copy(
                        adminBusy = false,
                        adminDirectory = refreshed,
                        adminMessage = if (user.status == "pending") {
                            "割当を事前設定しました。本人確認後の初回ログインから利用できます。"
                        } else {
                            "割当を保存しました。利用者の画面で「割当を更新」を押すと反映されます。"
                        },
                    )
                    onSaved(selectedScopeId)
                    // Reloads the profile when the admin has just changed their own assignment.
                    if (accountId == state.profile?.accountId) checkProfile()
                }
            } catch (error: Exception) {
                publishAdmin(generation) {
                    state = state.copy(
                        adminBusy = false,
                        adminMessage = when ((error as? ApiError)?.code) {
                            "access_denied" -> "管理者権限を確認できません。再ログインしてください。"
                            "auth_required" -> "管理者権限を確認できません。再ログインしてください。"
                            "user_unavailable" -> "ユーザーはまだ登録されていないか、利用停止中です。"
                            "connect_required" -> "このXdrive IDの接続準備が完了していません。"
                            "assignment_exists" -> "同じXdrive IDの割当があります。既存の割当を選んで変更してください。"
                            "assignment_unavailable" -> "割当が変更されました。利用者一覧を更新してください。"
                            "invitation_unavailable" -> "招待の期限か状態が変わりました。招待IDと利用者一覧を確認してください。"
                            "invalid_input" -> "Xdrive UIDと表示名を確認してください。"
                            else -> "割当の結果を確認できません。「一覧を更新」で状態を確認してください。"
                        },
                    )
                }
            }
        }
    }

    fun revokeAdminAssignment(
        email: String,
        accountId: String?,
        scopeId: String,
        onRevoked: () -> Unit = {},
    ) {
        // The email and accountId must match one directory entry. A null accountId can match a
        // pending entry.
        if (
            state.profile?.role != "admin" || state.adminBusy ||
            state.adminDirectory?.items?.any { it.email == email && it.accountId == accountId } != true
        ) return
        val token = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: run {
            logout(); return
        }
        state = state.copy(adminBusy = true, adminMessage = null)
        val generation = adminGeneration
        adminJob = adminWorker.submit {
            try {
                // A pending user has no account, so the preset is cleared by passing null instead
                // of revoking a scope.
                if (accountId == null) api.setPendingAssignment(email, null, token)
                else api.revokeAssignment(accountId, scopeId, token)
                val refreshed = api.adminUsers(token)
                publishAdmin(generation) {
                    state = state.copy(
                        adminBusy = false,
                        adminDirectory = refreshed,
                        adminMessage = "割当を解除しました。",
                    )
                    onRevoked()
                    if (accountId == state.profile?.accountId) checkProfile()
                }
            } catch (error: Exception) {
                publishAdmin(generation) {
                    state = state.copy(
                        adminBusy = false,
                        adminMessage = "解除結果を確認できません。利用者一覧を更新してください。",
                    )
                }
            }
        }
    }

    fun selectScope(scope: Scope) {
        // Only scopes listed in the profile are accepted, and never while busy.
        if (state.busy || scope !in (state.profile?.scopes.orEmpty())) return
        // AI work, prefetch, requests, cache, preview, upload tracking and clipboard are all
        // cleared before the state is replaced, so nothing from the old scope carries over.
        ai.cancel()
        stopPrefetch()
        resetRequest(); resetFavoriteRequest()
        cache.clear()
        cancelPreview()
        uploadProgress.clear()
        pendingUpload = null
        rootFolder = null
        entryClipboard = null
        // Fields not passed here take ScreenState defaults, which resets all other per-scope
        // screen data.
        state = ScreenState(profile = state.profile, scope = scope, busy = false, status = "ドライブを開いています。", invitation = state.invitation, invitationBusy = state.invitationBusy, invitationMessage = state.invitationMessage, adminUser = state.adminUser, adminDirectory = state.adminDirectory, adminUserEmail = state.adminUserEmail, adminConnections = state.adminConnections, adminBusy = state.adminBusy, adminMessage = state.adminMessage)
        root(); reloadFavorites()
    }

}
