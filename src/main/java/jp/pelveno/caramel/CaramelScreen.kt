/*
 * The main window's screen: theme, sign-in and scope choice, then the drive view (sidebar,
 * breadcrumb, toolbar, file list, preview, versions, transfers) and the dialogs opened from it,
 * all beside the personal AI side panel.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.awt.Frame
import javax.swing.JFileChooser
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Theme state (dark and accent) lives in composition state, seeded from appearancePrefs and
 * written back on every change. The view is chosen from controller state: no profile shows
 * sign-in, no scope shows the scope choice, and otherwise the drive view. The dialogs come after
 * the Column so they draw over whichever view is shown.
 */
@Composable
fun CaramelScreen(controller: DesktopController, window: Frame) {
    val runtime = LocalDesktopRuntime.current
    var dark by remember { mutableStateOf(appearancePrefs.getBoolean("dark", false)) }
    // firstOrNull is used here instead of valueOf, so a stored name that matches no ThemeAccent,
    // or the empty default, falls back to CARAMEL rather than throwing.
    var accent by remember { mutableStateOf(ThemeAccent.entries.firstOrNull { it.name == appearancePrefs.get("accent", "") } ?: ThemeAccent.CARAMEL) }
    val palette = caramelPalette(dark, accent)
    // The AI reads and changes the appearance through this hook, on the Swing thread.
    DisposableEffect(controller) {
        // Mode "update" applies only the keys present and then returns the current values. Any
        // other mode just reads them. An unknown accent makes valueOf throw after a provided dark
        // value has already been applied and stored.
        controller.aiAppearanceAction = { mode, arguments ->
            if (mode == "update") {
                arguments["dark"]?.let { dark = it.jsonPrimitive.boolean; appearancePrefs.putBoolean("dark", dark) }
                arguments["accent"]?.let { value -> accent = ThemeAccent.valueOf(value.jsonPrimitive.content); appearancePrefs.put("accent", accent.name) }
            }
            buildJsonObject {
                // dark and accent are delegated state, so these reads see any values assigned just
                // above.
                put("dark", dark)
                put("accent", accent.name)
            }
        }
        // Once the screen leaves composition, the hook throws ApiError("settings_unavailable"), so
        // an AI call cannot write to theme state that no longer exists.
        onDispose { controller.aiAppearanceAction = { _, _ -> throw ApiError("settings_unavailable") } }
    }
    // Both branches map the palette the same way; only the base color set differs.
    val colors = if (dark) {
        darkColors(primary = palette.caramel, secondary = palette.caramel, background = palette.canvas, surface = palette.paper, onSurface = palette.ink, onBackground = palette.ink)
    } else {
        lightColors(primary = palette.caramel, secondary = palette.caramel, background = palette.canvas, surface = palette.paper, onSurface = palette.ink, onBackground = palette.ink)
    }
    MaterialTheme(colors = colors) {
        CompositionLocalProvider(LocalCaramelPalette provides palette) {
            Column(Modifier.fillMaxSize().caramelBackground()) {
                // runtime comes from LocalDesktopRuntime and can be null. Its error then shows
                // above any of the three views.
                runtime?.error?.let { Text(it, Modifier.padding(8.dp), color = MaterialTheme.colors.error) }
                val state = controller.state
                val profile = state.profile
                when {
                    profile == null -> SignInView(state, controller)
                    state.scope == null -> ScopeChoice(profile, state, controller)
                    else -> DriveView(state, controller, window, runtime, dark, { dark = it; appearancePrefs.putBoolean("dark", it) }) {
                        accent = it
                        appearancePrefs.put("accent", it.name)
                    }
                }
            }
            // Dialogs opened from their own state, over whichever view is shown.
            if (controller.state.sharedLinkOpen) SharedLinkDialog(controller.state, controller)
            // The trash dialog gets write access only when the current scope's accessMode is
            // "write". With no scope this is false.
            if (controller.resources.state.opened) TrashDialog(controller.resources, controller.state.scope?.accessMode == "write")
            if (controller.driveSettings.state.opened) DriveSettingsDialog(controller.driveSettings)
            if (controller.sharing.state.file != null) SharingDialog(controller.sharing)
            AuditDialog(controller.auditState, controller.audit)
            // The image chooser for feedback is parented to the main window.
            FeedbackDialog(controller.feedbackState, controller.feedback) { chooseFeedbackImage(window, controller.feedback) }
            if (runtime != null && runtime.settingsOpen) DesktopSettingsDialog(runtime, controller)
        }
    }
}

/**
 * The login button is disabled while busy. Once loginUri exists it is shown as selectable text
 * with open and copy buttons, and the open button is disabled while loginBrowserBusy.
 */
@Composable
private fun SignInView(state: ScreenState, controller: DesktopController) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Caramel", style = MaterialTheme.typography.h4, color = LocalCaramelPalette.current.caramel)
        Text(state.message, Modifier.testTag("login-message"))
        Button(onClick = { controller.login() }, enabled = !state.busy, modifier = Modifier.testTag("login")) {
            Text("Googleでログイン")
        }
        state.loginUri?.let { uri ->
            SelectionContainer { Text(uri.toString(), style = MaterialTheme.typography.caption, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = controller::openLoginPage, enabled = !state.loginBrowserBusy) { Text("ブラウザで開く") }
                OutlinedButton(onClick = controller::copyLoginPage) { Text("URLをコピー") }
            }
        }
    }
}

/**
 * One button per scope on the profile, each disabled while busy, plus a logout button.
 */
@Composable
private fun ScopeChoice(profile: Profile, state: ScreenState, controller: DesktopController) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("${profile.displayName} さん", style = MaterialTheme.typography.h6)
        Text(state.message, style = MaterialTheme.typography.caption)
        profile.scopes.forEach { scope ->
            OutlinedButton(onClick = { controller.selectScope(scope) }, enabled = !state.busy, modifier = Modifier.widthIn(min = 280.dp)) {
                Text(scope.displayName)
            }
        }
        TextButton(onClick = controller::logout) { Text("ログアウト") }
    }
}

/** A file action shown both in the toolbar and in the list's context menu. */
private class FileAction(val label: String, val enabled: Boolean, val run: () -> Unit)

/**
 * Holds all the drive view's local UI state: query, sort, selection, dialog targets, drag state
 * and recorded bounds. It hands that state to the actions list, the key handler and each row, so
 * toolbar buttons, the context menu, shortcuts and row gestures all act on the same state. It also
 * installs the AI's screen-opening hook while composed.
 */
@Composable
private fun DriveView(
    state: ScreenState,
    controller: DesktopController,
    window: Frame,
    runtime: DesktopRuntime?,
    dark: Boolean,
    setDark: (Boolean) -> Unit,
    setAccent: (ThemeAccent) -> Unit,
) {
    val palette = LocalCaramelPalette.current
    val listing = state.listing
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(FileSort.NAME) }
    var descending by remember { mutableStateOf(false) }
    /**
     * The visible list is recomputed only when the listing, query, sort or direction changes.
     */
    val files = remember(listing, query, sort, descending) { visibleFiles(listing?.entries.orEmpty(), query, sort, descending) }
    val order = remember(files) { files.map { it.fileId } }
    val selection = remember { mutableStateOf(FileSelection()) }
    /**
     * The stored selection is intersected with the visible ids. Example: with A and B selected, a
     * query that shows only A makes selectedIds {A}, while B stays in the stored selection.
     */
    val selectedIds = selection.value.ids.intersect(order.toSet())
    val selected = files.filter { it.fileId in selectedIds }
    val selectedFiles = selected.filter { !it.isFolder }
    /**
     * Set only when exactly one entry is selected and it is a folder.
     */
    val selectedFolder = selected.singleOrNull()?.takeIf { it.isFolder }
    val renameTarget = remember { mutableStateOf<FileEntry?>(null) }
    val editName = remember { mutableStateOf("") }
    val deleteTargets = remember { mutableStateOf(emptyList<FileEntry>()) }
    val folderDialog = remember { mutableStateOf(false) }
    val confirmFolderPaste = remember { mutableStateOf(false) }
    val pasteDestination = remember { mutableStateOf<FileEntry?>(null) }
    val dragPosition = remember { mutableStateOf<Offset?>(null) }
    val dragEntries = remember { mutableStateOf(emptyList<FileEntry>()) }
    val dragCopy = remember { mutableStateOf(false) }
    val rowBounds = remember { mutableStateMapOf<String, Rect>() }
    val breadcrumbBounds = remember { mutableStateMapOf<String, Rect>() }
    val externalHoverId = remember { mutableStateOf<String?>(null) }
    val focusTargetId = remember { mutableStateOf<String?>(null) }
    /**
     * One FocusRequester per visible id, rebuilt whenever the order changes.
     */
    val focusRequesters = remember(order) { order.associateWith { FocusRequester() } }
    // The pane takes the focus whenever another folder opens, so its shortcuts work with no row focused.
    val paneFocus = remember { FocusRequester() }
    /**
     * requestFocus throws if the requester is not attached yet; runCatching drops that case.
     */
    LaunchedEffect(listing?.folder?.fileId) { runCatching { paneFocus.requestFocus() } }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    var paneOrigin by remember { mutableStateOf(Offset.Zero) }
    var invitationOpen by remember { mutableStateOf(false) }
    var manageOpen by remember { mutableStateOf(false) }
    val aiOpen = controller.aiState.opened
    val sidebarCollapsed = remember { mutableStateOf(false) }
    val admin = state.profile?.role == "admin"
    /**
     * The audit state is synchronized again whenever the signed-in account changes.
     */
    LaunchedEffect(state.profile?.accountId) { controller.audit.synchronize() }
    // The AI sees the files selected on screen.
    SideEffect { controller.aiSelectedIds = selectedIds }
    /**
     * Rows set focusTargetId. An id with no requester in the current order focuses nothing.
     */
    LaunchedEffect(focusTargetId.value) { focusTargetId.value?.let { id -> runCatching { focusRequesters[id]?.requestFocus() } } }
    // Screen-opening requests of the AI land here; the controller reports uploads, saves and
    // feedback back to it.
    DisposableEffect(controller, window) {
        // Each name maps to one screen or chooser. entry is a lambda, so file_id is read only by
        // actions that need a file, and a missing id or an id aiEntry cannot resolve throws. The
        // upload, save, app settings and user management actions also throw when they are not
        // allowed. "ui_check_updates" does nothing when there is no runtime.
        controller.aiUiAction = { name, arguments ->
            // A screen that cannot be opened throws, which the AI reports as a failed step.
            val entry = { arguments["file_id"]?.jsonPrimitive?.content?.let(controller::aiEntry) ?: error("ファイルが一覧にありません。") }
            when (name) {
                "ui_open_settings" -> controller.driveSettings.open()
                "ui_open_trash" -> controller.resources.open()
                "ui_upload_files" -> if (controller.canUpload()) chooseUpload(window, controller) else error("このフォルダーにはアップロードできません。")
                "ui_save_file" -> entry().let { if (controller.canSave(it)) chooseSaveFile(window, controller, it) else error("このファイルは保存できません。") }
                "ui_preview_file" -> controller.preview(entry())
                "ui_share_file" -> controller.sharing.open(entry())
                "ui_versions_file" -> controller.loadVersions(entry())
                "ui_app_settings" -> (runtime ?: error("操作画面を開けません。")).settingsOpen = true
                "ui_check_updates" -> runtime?.checkForUpdates()
                "ui_manage_usage" -> controller.ai.manageUsage()
                "ui_manage_users" -> if (controller.state.profile?.role == "admin") manageOpen = true else error("管理者のみ利用できます。")
                "ui_feedback" -> controller.feedback.open(arguments["content"]?.jsonPrimitive?.content.orEmpty(), arguments["category"]?.jsonPrimitive?.content ?: "inquiry")
                else -> error("操作画面を開けません。")
            }
        }
        AiUiActionDisposer(controller)
    }
    /**
     * The checks run in order. If pasteLocalFiles handles the paste, nothing else runs. Otherwise
     * a paste that needs folder confirmation opens the dialog, and any other paste goes straight
     * to pasteEntries.
     */
    val paste: () -> Unit = {
        when {
            controller.pasteLocalFiles() -> Unit
            controller.pasteNeedsFolderConfirmation() -> confirmFolderPaste.value = true
            else -> controller.pasteEntries()
        }
    }
    val single = selected.singleOrNull()
    /**
     * The list order matters. The toolbar shows the first eight (new folder through delete), while
     * the context menu shows every enabled action. So the entries from favorite through select all
     * appear only in the context menu. Save requires every selected entry to be a file, since
     * selectedFiles.size must equal selected.size.
     */
    val actions = listOf(
        FileAction("新しいフォルダー", controller.canCreateFolder()) { editName.value = ""; folderDialog.value = true },
        FileAction("アップロード", controller.canUpload()) { chooseUpload(window, controller) },
        FileAction("保存", selectedFiles.isNotEmpty() && selectedFiles.size == selected.size && selectedFiles.all(controller::canSave), SaveFileAction(selectedFiles, window, controller)),
        FileAction("名前を変更", single != null && controller.canRename(single)) { single?.let { RenameStartAction(it, renameTarget, editName)() } },
        FileAction("コピー", selected.isNotEmpty() && selected.all(controller::canCopy), CopyEntriesAction(controller, selected)),
        FileAction("切り取り", selected.isNotEmpty() && selected.all(controller::canCut), CutEntriesAction(controller, selected)),
        FileAction("貼り付け", controller.canPasteEntries(), paste),
        FileAction("削除", selected.isNotEmpty() && selected.all(controller::canDelete), SetDeleteTargetsAction(selected, deleteTargets)),
        FileAction(if (state.favorites.any { it.folderId == selectedFolder?.fileId }) "お気に入りから外す" else "お気に入り", selectedFolder != null && controller.canFavorite(selectedFolder)) {
            selectedFolder?.let { ToggleFavoriteAction(controller, it)() }
        },
        FileAction("共有", single != null) { single?.let { OpenSharingAction(controller, it)() } },
        FileAction("版の履歴", single != null && !single.isFolder) { single?.let(controller::loadVersions) },
        FileAction("プレビュー", single != null && !single.isFolder) { single?.let { PreviewAction(controller, it)() } },
        FileAction("すべて選択", order.isNotEmpty(), SelectAllAction(order, selection)),
    )
    /**
     * The key handler receives the same state holders as the actions and rows, so a shortcut
     * changes the same selection, dialog and drag state they do.
     */
    val keyHandler = FilePaneKeyHandler(
        order, window, controller, selectedIds, listing, selectedFiles, selectedFolder, selection, confirmFolderPaste,
        renameTarget, editName, deleteTargets, folderDialog, dragPosition, dragEntries,
    )
    // The row under the ghost that would take the dragged entries.
    val dropTarget = dragPosition.value?.let { point ->
        listing?.entries?.firstOrNull {
            rowBounds[it.fileId]?.contains(point) == true && controller.canDropEntries(dragEntries.value, it, dragCopy.value)
        }
    }
    /**
     * The stored panel width defaults to NaN when none has been saved. Each reported width is
     * written back to appearancePrefs.
     */
    AiSidePanelLayout(
        open = aiOpen,
        initialWidth = appearancePrefs.getFloat("ai_panel_width", Float.NaN),
        widthChanged = { appearancePrefs.putFloat("ai_panel_width", it) },
        panel = { expanded, onExpand -> PersonalAiPanel(controller.aiState, controller.ai, expanded, onExpand) },
    ) {
        Row(Modifier.fillMaxSize()) {
            Sidebar(state, controller, sidebarCollapsed)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Header: breadcrumb and the menus.
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { sidebarCollapsed.value = !sidebarCollapsed.value }) { Text(if (sidebarCollapsed.value) "»" else "«") }
                    // The breadcrumb lists the parents and then the current folder. Clicking the
                    // current folder does nothing, a folder with an empty path goes to the root,
                    // and any other folder opens the ancestor at its path length. Each crumb's
                    // root bounds are recorded for the rows' drag handling.
                    Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                        (state.parents + listOfNotNull(listing?.folder)).forEach { folder ->
                            TextButton(
                                onClick = {
                                    when {
                                        folder.fileId == listing?.folder?.fileId -> Unit
                                        folder.path.isEmpty() -> controller.root()
                                        else -> controller.openAncestor(folder.path.size)
                                    }
                                },
                                modifier = Modifier.onGloballyPositioned { breadcrumbBounds[folder.fileId] = it.boundsInRoot() },
                            ) {
                                Text(if (folder.path.isEmpty()) state.scope?.displayName ?: "/" else folder.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // The separator follows every crumb, including the last.
                            Text("›", color = palette.muted)
                        }
                    }
                    MenuButton("表示") {
                        MenuItem(if (aiOpen) "AIパネルを閉じる" else "AIパネル") { controller.ai.toggle() }
                        MenuItem(if (dark) "ライトテーマ" else "ダークテーマ") { setDark(!dark) }
                        // Adds one menu item per accent, each applying that accent through
                        // setAccent.
                        ThemeAccent.entries.forEach { MenuItem("アクセント：${it.label}") { setAccent(it) } }
                    }
                    MenuButton("ドライブ") {
                        MenuItem("共有リンクを開く", FilePaneShowSharedLinkRef(controller))
                        MenuItem("ゴミ箱", controller.resources::open)
                        MenuItem("ドライブの設定", controller.driveSettings::open)
                        // Switch items list every scope on the profile except the current one.
                        state.profile?.scopes.orEmpty().filter { it != state.scope }.forEach { scope ->
                            MenuItem("切り替え：${scope.displayName}") { controller.selectScope(scope) }
                        }
                    }
                    // The management menu appears only for the admin role. The audit log item also
                    // needs auditState.enabled.
                    if (admin) MenuButton("管理") {
                        MenuItem("ユーザーを招待") { invitationOpen = true }
                        MenuItem("ユーザーを管理") { manageOpen = true }
                        if (controller.auditState.enabled) MenuItem("監査ログ", controller.audit::open)
                    }
                    MenuButton(state.profile?.displayName ?: "アカウント") {
                        // The device settings and update items need a runtime and are left out
                        // when it is null.
                        runtime?.let { MenuItem("端末の設定") { it.settingsOpen = true } }
                        runtime?.let { MenuItem("更新を確認", it::checkForUpdates) }
                        MenuItem("問い合わせ") { controller.feedback.open() }
                        MenuItem("アカウントを確認", controller::checkProfile)
                        MenuItem("ログアウト", controller::logout)
                    }
                }
                // Toolbar: the file actions, search, sort and the transfer state.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Back is enabled only when there are parent folders.
                    TextButton(onClick = FilePaneBackRef(controller), enabled = state.parents.isNotEmpty()) { Text("戻る") }
                    TextButton(onClick = FilePaneReloadCurrentRef(controller)) { Text("再読込") }
                    actions.take(8).forEach { action -> TextButton(onClick = action.run, enabled = action.enabled) { Text(action.label) } }
                    // The cancel button appears only while busy.
                    if (state.busy) TextButton(onClick = FilePaneCancelRef(controller)) { Text("中止") }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FileActivityIndicator(state, Modifier.weight(1f).padding(horizontal = 4.dp))
                    OutlinedTextField(query, { query = it }, Modifier.width(200.dp), placeholder = { Text("名前で絞り込み") }, singleLine = true)
                    MenuButton("並び順：${sort.label}${if (descending) "↓" else "↑"}") {
                        // Choosing the current sort flips the direction. Choosing another sort
                        // keeps the direction: from name ↓, picking a different sort gives that
                        // sort ↓.
                        FileSort.entries.forEach { MenuItem(it.label) { if (sort == it) descending = !descending else sort = it } }
                    }
                    UploadQueueControl(
                        controller.uploadProgress,
                        controller.uploadBatch,
                        FilePaneClearCompletedUploadsRef(controller),
                        FilePaneCancelUploadRef(controller),
                        controller.canResumeUploads(),
                        FilePaneResumeUploadsRef(controller),
                        controller.isUploading(),
                    )
                }
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // Inside the notice layout, paneHover is set by the upload drop target's
                    // callback and draws the accent border while files hover over the pane.
                    FileFeedbackLayout(state.fileNotice, controller::dismissFileNotice, Modifier.weight(1f).fillMaxHeight()) {
                        var paneHover by remember { mutableStateOf(false) }
                        // Context menu items are built from actions each time the menu opens, and
                        // only enabled actions are included.
                        ContextMenuArea(items = { actions.filter { it.enabled }.map { ContextMenuItem(it.label, it.run) } }) {
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .onGloballyPositioned { paneOrigin = it.positionInRoot() }
                                    .border(2.dp, if (paneHover) palette.caramel else Color.Transparent)
                                    .uploadDropTarget(listing?.folder, controller::canUpload, controller::upload, controller::uploadError) { paneHover = it }
                                    .onKeyEvent(keyHandler)
                                    .focusRequester(paneFocus)
                                    .focusable()
                                    .testTag("file-pane"),
                            ) {
                                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                                    // Rows are keyed by fileId, so each row's effects and focus
                                    // stay with the same entry when sorting or filtering moves it.
                                    items(files.size, ItemKeyAt({ (it as FileEntry).fileId }, files), ItemContentTypeAt(NullItemType, files)) { index ->
                                        val entry = files[index]
                                        // The row's dispose effect is keyed on the bounds map and
                                        // the entry, so it reruns when either changes.
                                        DisposableEffect(rowBounds, entry, effect = RowDisposeEffect(rowBounds, entry))
                                        FileRowContent(
                                            selectedIds, entry, state, focusRequesters, dropTarget, aiOpen,
                                            controller, rowBounds, externalHoverId, listing, dragEntries, dragCopy, dragPosition, breadcrumbBounds,
                                            pasteDestination, confirmFolderPaste, selection, order, focusTargetId, coroutineScope, listState,
                                            { controller.open(it) },
                                        ).invoke()
                                    }
                                    // The "more" row appears only when the listing has a next
                                    // cursor, and it is disabled while busy.
                                    if (listing?.nextCursor != null) item(key = "more") {
                                        TextButton(onClick = FilePaneMoreRef(controller), enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("さらに表示") }
                                    }
                                }
                                // The ghost is drawn over the list inside the same Box. It
                                // receives the pane's root position recorded above, along with the
                                // drop target.
                                DragGhost(dragEntries.value, dragPosition.value, paneOrigin, dragCopy.value, dropTarget)
                            }
                        }
                    }
                    // The details pane sits to the right of the file list and draws nothing when
                    // it has nothing to show.
                    DetailsPane(state, controller)
                }
            }
        }
    }
    /**
     * These dialogs come after the layout, so they draw over it. The invitation and management
     * dialogs also need admin, so they hide if the role changes while their flag is still set.
     */
    EntryDialogs(controller, renameTarget, editName, deleteTargets, folderDialog, confirmFolderPaste, pasteDestination)
    if (invitationOpen && admin) InvitationDialog(state, controller) { invitationOpen = false }
    if (manageOpen && admin) ManageUserDialog(state, controller) { manageOpen = false }
}

/**
 * The width is read from appearancePrefs once and clamped to 160–400 dp; a stored 500 becomes 400
 * dp. Collapsing hides the list but keeps the drag handle. The storage meter is refreshed each
 * time the scope changes.
 */
@Composable
private fun Sidebar(state: ScreenState, controller: DesktopController, collapsed: MutableState<Boolean>) {
    val palette = LocalCaramelPalette.current
    val width = remember { mutableStateOf(appearancePrefs.getInt("sidebar_width", 220).dp.coerceIn(160.dp, 400.dp)) }
    val density = LocalDensity.current
    // The storage meter is read once per drive; a reload (F5) reads it again.
    LaunchedEffect(state.scope) { controller.resources.refreshStorage() }
    Row(Modifier.fillMaxHeight().background(palette.canvas.copy(alpha = 0.9f))) {
        if (!collapsed.value) {
            LazyColumn(Modifier.width(width.value).fillMaxHeight().padding(8.dp)) {
                item {
                    // Root navigation and recent folders are disabled while authBusy.
                    TextButton(onClick = FilePaneRootRef(controller), enabled = !state.authBusy, modifier = Modifier.fillMaxWidth()) {
                        Text(state.scope?.displayName ?: "ドライブ", Modifier.fillMaxWidth(), fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Toggles the current folder as a favorite. Its star reflects whether the
                    // listing's folder id is among the favorites, and the button is disabled until
                    // favorites have loaded and while a change is in progress.
                    TextButton(onClick = FilePaneToggleCurrentFavoriteRef(controller), enabled = state.favoritesLoaded && !state.favoritesBusy) {
                        Text(if (state.favorites.any { it.folderId == state.listing?.folder?.fileId }) "★ このフォルダー" else "☆ このフォルダー")
                    }
                    Text("お気に入り", color = palette.muted, style = MaterialTheme.typography.caption)
                    if (state.favoritesMessage.isNotEmpty()) Text(state.favoritesMessage, style = MaterialTheme.typography.caption)
                }
                // Favorite rows are added as their own lazy items, between the header item and the
                // recent folders.
                DriveSidebarFavoriteItems(state.favorites, palette, controller, state)
                item { Text("最近のフォルダー", Modifier.padding(top = 12.dp), color = palette.muted, style = MaterialTheme.typography.caption) }
                items(state.recentFolders) { recent ->
                    TextButton(onClick = { controller.openRecent(recent) }, enabled = !state.authBusy, modifier = Modifier.fillMaxWidth()) { FavoriteLabel(recent) }
                }
                item { StorageIndicator(controller.resources.state) }
            }
        }
        // A 6 dp handle. pointerInput is keyed on collapsed, so the resize gesture handler
        // restarts when the sidebar collapses or expands.
        Box(
            Modifier.width(6.dp).fillMaxHeight().background(palette.line)
                .pointerInput(collapsed.value, SidebarResizeHandler(collapsed, width, density)),
        )
    }
}

/**
 * Returns before drawing anything unless there is a preview, a version list, pending downloads or
 * a pending message to show.
 */
@Composable
private fun DetailsPane(state: ScreenState, controller: DesktopController) {
    val preview = state.preview
    if (state.previewFileId == null && state.versionFileId == null && state.pendingDownloads.isEmpty() && state.pendingMessage == null) return
    // Looks up the name in the current listing. An id not in the listing gives an empty string.
    val name = { id: String? -> state.listing?.entries?.firstOrNull { it.fileId == id }?.name.orEmpty() }
    Column(
        Modifier.width(320.dp).fillMaxHeight().padding(8.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PendingDownloadsPanel(state, controller)
        if (state.previewFileId != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name(state.previewFileId), Modifier.weight(1f), fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = controller::clearPreview) { Text("閉じる") }
            }
            if (state.previewBusy) Text("プレビューを読み込んでいます…", style = MaterialTheme.typography.caption)
            preview?.let { PreviewContent(it, controller::clearPreview) }
        }
        if (state.versionFileId != null) {
            Divider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("版の履歴：${name(state.versionFileId)}", Modifier.weight(1f), fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = clearVersionsAction(controller)) { Text("閉じる") }
            }
            if (state.versionsBusy) Text("読み込んでいます…", style = MaterialTheme.typography.caption)
            state.versionsMessage?.let { Text(it, style = MaterialTheme.typography.caption) }
            // A timestamp such as "YYYY-MM-DDTHH:MM:SS.sssZ" is cut to its first 19 characters,
            // with T replaced by a space, then followed by the formatted size.
            state.versions.forEach { version ->
                Text("${version.modifiedAt.take(19).replace('T', ' ')}  ${settingsBytes(version.size)}", style = MaterialTheme.typography.body2)
            }
        }
    }
}

@Composable
private fun EntryDialogs(
    controller: DesktopController,
    renameTarget: MutableState<FileEntry?>,
    editName: MutableState<String>,
    deleteTargets: MutableState<List<FileEntry>>,
    folderDialog: MutableState<Boolean>,
    confirmFolderPaste: MutableState<Boolean>,
    pasteDestination: MutableState<FileEntry?>,
) {
    // Rename and new folder share editName. Both trim it before use, then close the dialog after
    // calling the controller.
    renameTarget.value?.let { target ->
        val close = { renameTarget.value = null }
        NameDialog("名前を変更", editName, close) {
            controller.renameEntry(target, editName.value.trim())
            close()
        }
    }
    if (folderDialog.value) {
        val close = { folderDialog.value = false }
        NameDialog("新しいフォルダー", editName, close) {
            controller.createFolder(editName.value.trim())
            close()
        }
    }
    // One target shows its name; several show their count.
    if (deleteTargets.value.isNotEmpty()) {
        val targets = deleteTargets.value
        val close = { deleteTargets.value = emptyList() }
        ConfirmDialog("削除の確認", if (targets.size == 1) "「${targets.single().name}」を削除しますか？" else "${targets.size}件を削除しますか？", "削除", close) {
            controller.deleteEntries(targets)
            close()
        }
    }
    // Closing also clears pasteDestination, so a later confirmation does not reuse an old
    // destination.
    if (confirmFolderPaste.value) {
        val close = { confirmFolderPaste.value = false; pasteDestination.value = null }
        ConfirmDialog("フォルダーの貼り付け", "フォルダーとその中身をすべて貼り付けます。よろしいですか？", "貼り付け", close) {
            controller.pasteEntries(pasteDestination.value)
            close()
        }
    }
}

/**
 * OK is disabled for a blank name. The callers trim the name, so "  a " is submitted as "a".
 */
@Composable
private fun NameDialog(title: String, name: MutableState<String>, close: () -> Unit, confirm: () -> Unit) {
    SettingsModal(close) {
        SettingsModalContent(title, {
            TextButton(onClick = close) { Text("キャンセル") }
            Button(onClick = confirm, enabled = name.value.isNotBlank()) { Text("OK") }
        }) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().testTag("name-field"), label = { Text("名前") }, singleLine = true)
        }
    }
}

@Composable
private fun ConfirmDialog(title: String, message: String, label: String, close: () -> Unit, confirm: () -> Unit) {
    SettingsModal(close) {
        SettingsModalContent(title, {
            TextButton(onClick = close) { Text("キャンセル") }
            Button(onClick = confirm) { Text(label) }
        }) {
            Text(message)
        }
    }
}

/**
 * Gives each menu item the menu's close action.
 */
private class MenuScope(val close: () -> Unit)

@Composable
private fun MenuButton(label: String, items: @Composable MenuScope.() -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text(label, maxLines = 1) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) { MenuScope { open = false }.items() }
    }
}

@Composable
private fun MenuScope.MenuItem(label: String, action: () -> Unit) {
    // The menu closes before the action runs, so it is already dismissed even when the action
    // opens a dialog or throws.
    DropdownMenuItem(onClick = { close(); action() }) { Text(label) }
}

/** Ctrl+U: chooses local files and folders and uploads them into the current folder. */
fun chooseUpload(window: Frame, controller: DesktopController) {
    // Returns when uploading is not allowed, without opening a chooser or calling
    // chooserCancelled.
    if (!controller.canUpload()) return
    val chooser = JFileChooser().apply {
        dialogTitle = "アップロードする項目を選択"
        fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
        isMultiSelectionEnabled = true
    }
    // Files and folders can be chosen together, and several at once. Cancelling tells the AI that
    // nothing was done, through chooserCancelled.
    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) controller.upload(chooser.selectedFiles.map { it.toPath() })
    else controller.chooserCancelled("ui_upload_files")
}

/** Ctrl+S with one file: chooses where to save it. */
fun chooseSaveFile(window: Frame, controller: DesktopController, file: FileEntry) {
    val chooser = JFileChooser().apply {
        dialogTitle = "保存先を選択"
        // The entry's name is preset as the file name in the chooser's current directory.
        selectedFile = java.io.File(file.name)
    }
    if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) controller.save(file, chooser.selectedFile.toPath())
    else controller.chooserCancelled("ui_save_file")
}

/** Ctrl+S with several files: chooses the folder to save them into. */
fun chooseSaveMany(window: Frame, controller: DesktopController, files: List<FileEntry>) {
    val chooser = JFileChooser().apply {
        dialogTitle = "保存先のフォルダーを選択"
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    }
    // Only a folder can be chosen, and every file is saved into it. Cancelling reports to the AI
    // under the same "ui_save_file" name as the single save.
    if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) controller.saveMany(files, chooser.selectedFile.toPath())
    else controller.chooserCancelled("ui_save_file")
}

// A chooser that the AI opened and the user cancelled tells the waiting request that nothing was done.
private fun DesktopController.chooserCancelled(name: String) =
    ai.completeUi(name, buildJsonObject { put("completed", 0); put("reason", "選択が取り消されました。") }, false)
