/*
 * Runs an administrator's actions (invitation lookup and renewal, user lookup, directory loading,
 * role and lifecycle changes) on a dedicated admin worker thread so the caller never waits on the
 * network. Each public method checks the admin role and the busy flags, marks state busy, and
 * submits one Runnable. Every outcome, success or failure, is handed to publishAdmin together with
 * the adminGeneration value read before submission, and that update clears the busy flag. The role
 * and lifecycle methods also snapshot the session and drop their results if a different session
 * object is current by the time they finish.
 */
package jp.pelveno.caramel

import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class DesktopController(private val authService: AuthService) : AutoCloseable {
    private val api = ApiClient(
        baseUrl = EntryConfig.apiBaseUrl,
        originHeader = EntryConfig.apiOriginHeader,
    )
    private val owner = AutoCloseable {}
    /**
     * Every worker is a single-thread daemon executor: tasks on one worker run one at a time in
     * submit order, and the daemon threads do not keep the JVM alive on exit.
     */
    private val ioWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-io").apply { isDaemon = true }
    }
    private val authOperationWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-auth-operation").apply { isDaemon = true }
    }
    private val authOperationGeneration = AuthOperationGeneration()
    /**
     * All admin requests share this one thread, and adminJob keeps only the Future of the latest
     * submission.
     */
    private val adminWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-admin").apply { isDaemon = true }
    }
    private val controllerLifetime = ControllerLifetime()
    private var ioJob: Future<*>? = null
    private var authOperationJob: Future<*>? = null
    private var authEventJob: Future<*>? = null
    private var adminJob: Future<*>? = null
    private var authSubscription: AuthEventSubscription? = null
    private var loadingId = 0L
    private var loadingAnimationSignal: (() -> Unit)? = null
    private var loadingClockOffsetSeconds: Long? = null
    private var session: LoginSession? = null
    private var pkceSession: PkceLoginSession? = null
    private var lastInteractionAtMillis = System.currentTimeMillis()
    private var timerScheduled = false
    /**
     * 60,000 ms, which is one minute.
     */
    private val idleCheckMillis = 60_000L

    /**
     * Volatile, so a value written on one thread is seen by reads on others. Each method copies it
     * into current before submitting and passes that copy with every update it publishes.
     */
    @Volatile private var adminGeneration = 0L

    fun recoverInvitation(email: String, renew: Boolean = false) {
        if (state.profile?.role != "admin" || state.invitationBusy) return
        // expiresAt is in seconds and is compared with the current time in whole seconds. For
        // example, with expiresAt 1000 and a clock of 999,500 ms (999 s), the token is used. An
        // expired or missing session makes this method return silently.
        val idToken = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: return
        // The previous lookup and banner are cleared first, so no stale invitation shows while the
        // new request runs.
        state = state.copy(invitationLookup = null, invitationBusy = true, invitationBanner = null)
        val current = adminGeneration
        adminJob = adminWorker.submit(Runnable {
            try {
                val lookup = api.lookupInvitation(email, idToken)
                // Renewing takes two calls, and it needs the invitationId from the lookup. If
                // either call fails, the flow goes to the same catch and shows the same banner.
                val result = if (renew) api.renewInvitation(lookup.invitationId, idToken) else lookup
                publishAdmin(current) {
                    state = state.copy(invitationLookup = result, invitationBusy = false, invitationBanner = null)
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    state = state.copy(invitationBusy = false, invitationBanner = "招待を確認できませんでした。初回ログイン済み・取消・接続状態を確認してください。")
                }
            }
        })
    }

    fun clearInvitation() {
        // Does nothing while an invitation request is running.
        if (!state.invitationBusy)
            state = state.copy(invitationLookup = null, invitationBanner = null)
    }

    fun lookupAdminUser(email: String) {
        // Also blocked while an invitation request runs, so user lookups and invitation work never
        // overlap.
        if (state.profile?.role != "admin" || state.adminBusy || state.invitationBusy) return
        // Unlike recoverInvitation, a missing or expired session here leads to logout.
        val idToken = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: return logout()
        val normalized = email.trim().lowercase()
        state = state.copy(adminLookup = null, adminLookupEmail = null, adminBusy = true, adminBanner = null)
        val current = adminGeneration
        adminJob = adminWorker.submit(Runnable {
            try {
                val user = api.lookupUser(normalized, idToken)
                // Connections are fetched only for registered users; any other status gets an
                // empty list.
                val connections = if (user.status == "registered") api.adminConnections(idToken).items else emptyList()
                publishAdmin(current) {
                    state = state.copy(adminLookup = user, adminLookupEmail = normalized, adminConnections = connections, adminBusy = false)
                }
            } catch (failure: Exception) {
                publishAdmin(current) {
                    // Only ApiError codes select a specific message. Any other exception falls
                    // through to the generic retry message.
                    val message = when ((failure as? ApiError)?.code) {
                        "auth_required", "access_denied" -> "管理者権限を確認できません。再ログインしてください。"
                        "invalid_input" -> "メールアドレスを確認してください。"
                        else -> "ユーザーを確認できませんでした。再試行してください。"
                    }
                    state = state.copy(adminBusy = false, adminBanner = message)
                }
            }
        })
    }

    fun loadAdminDirectory() {
        if (state.profile?.role != "admin" || state.adminBusy) return
        val idToken = session?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.idToken ?: return logout()
        state = state.copy(adminBusy = true, adminBanner = null)
        val current = adminGeneration
        adminJob = adminWorker.submit(Runnable {
            try {
                val directory = api.adminUsers(idToken)
                // The two requests run one after another. If either fails, the old directory and
                // connections stay and only the banner changes.
                val connections = api.adminConnections(idToken).items
                publishAdmin(current) { state = state.copy(adminDirectory = directory, adminConnections = connections, adminBusy = false) }
            } catch (error: Exception) {
                publishAdmin(current) { state = state.copy(adminBusy = false, adminBanner = "利用者一覧を取得できませんでした。更新してください。") }
            }
        })
    }

    fun changeAdminUserRole(user: AdminDirectoryUser, role: String) {
        // The session snapshot supplies the token without an expiry check, and it is compared by
        // identity later to detect a session switch.
        val previous = session ?: return
        // The role must be "user" or "admin" and must differ from the current one. roleTargetId
        // must be set, and the user must still be in the loaded directory.
        if (state.profile?.role != "admin" || state.adminBusy || role !in setOf("user", "admin") || role == user.role || user.roleTargetId == null || user !in state.adminDirectory?.items.orEmpty()) return
        val current = adminGeneration
        state = state.copy(adminBusy = true, adminBanner = null)
        adminJob = adminWorker.submit(Runnable {
            // Records whether setUserRole succeeded, so the catch can tell a saved change from an
            // unknown result.
            var saved = false
            try {
                api.setUserRole(user, role, previous.idToken); saved = true
                val profile = api.me(previous.idToken)
                // A different account means the session no longer belongs to the caller. The
                // thrown error reaches the catch with saved already true, so the "saved, please
                // refresh" banner is shown.
                if (profile.accountId != previous.profile.accountId) throw ApiError("auth_required")
                // If the caller removed their own admin role, the directory is dropped and the
                // connections are emptied in the update below.
                val directory = if (profile.role == "admin") api.adminUsers(previous.idToken) else null
                publishAdmin(current) {
                    if (session !== previous) return@publishAdmin
                    // Keeps the snapshot's tokens and expiry but replaces the profile with the
                    // freshly fetched one.
                    session = LoginSession(previous.idToken, previous.refreshToken, previous.expiresAt, profile)
                    state = state.copy(profile = profile, adminDirectory = directory, adminConnections = if (profile.role == "admin") state.adminConnections else emptyList(), adminBusy = false, adminBanner = "${user.email} の役割を「${roleLabel(role)}」に変更しました。")
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    if (session !== previous) return@publishAdmin
                    state = state.copy(adminBusy = false, adminBanner = when {
                        (error as? ApiError)?.code == "last_admin" -> "最後の管理者は利用者に変更できません。先に別の人を管理者にしてください。"
                        (error as? ApiError)?.code == "role_changed" -> "登録内容が変わりました。一覧を更新して、役割を確認してください。"
                        saved -> "変更を保存しました。現在の役割を確認するため、一覧を更新してください。"
                        else -> "変更結果を確認できません。一覧を更新して、役割を確認してください。"
                    })
                    // When the caller's own role change was saved but confirmation failed, the
                    // profile is rechecked.
                    if (saved && user.accountId == previous.profile.accountId) checkProfile()
                }
            }
        })
    }

    fun changeAdminUserLifecycle(user: AdminDirectoryUser, action: String) {
        val previous = session ?: return
        if (state.profile?.role != "admin" || state.adminBusy || action !in setOf("disable", "enable", "delete") || user.lifecycleVersion == null || user !in state.adminDirectory?.items.orEmpty()) return
        val current = adminGeneration
        state = state.copy(adminBusy = true, adminBanner = null)
        adminJob = adminWorker.submit(Runnable {
            var saved = false
            try {
                // A false result is turned into an exception, so it reaches the catch with saved
                // still false.
                if (!api.changeUserLifecycle(user, action, previous.idToken)) throw ContractError()
                saved = true
                // Disabling or deleting one's own account ends the current session.
                if (user.accountId == previous.profile.accountId && action != "enable") {
                    // Disabling or deleting one's own account skips the directory reload and logs
                    // out, but only if the snapshot is still the current session.
                    publishAdmin(current) { if (session === previous) finishLogout(false) }
                } else {
                    val directory = api.adminUsers(previous.idToken)
                    publishAdmin(current) {
                        if (session === previous) state = state.copy(adminDirectory = directory, adminBusy = false, adminBanner = "${user.email}：${userLifecycleLabel(action)}しました。")
                    }
                }
            } catch (error: Exception) {
                publishAdmin(current) {
                    if (session !== previous) return@publishAdmin
                    state = state.copy(adminBusy = false, adminBanner = when {
                        (error as? ApiError)?.code == "last_admin" -> "最後の管理者は停止・削除できません。先に別の人を管理者にしてください。"
                        (error as? ApiError)?.code == "user_changed" -> "登録内容が変わりました。一覧を更新して、確認してください。"
                        saved -> "処理を保存しました。一覧を更新して確認してください。"
                        else -> "結果を確認できません。一覧を更新して確認してください。"
                    })
                    // Runs for one's own disable or delete whether or not the change was saved,
                    // because the account may no longer be usable.
                    if (user.accountId == previous.profile.accountId && action != "enable") checkProfile()
                }
            }
        })
    }

}
