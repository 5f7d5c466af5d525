/*
 * Turns key-down events in the file pane into selection changes, clipboard and controller actions,
 * or state writes that open dialogs. The handler is built from the current selection, listing and
 * MutableState holders. Its branches are tested top to bottom, so the first match wins. It returns
 * true when the event is consumed and false to let it propagate.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.awt.Frame

internal class FilePaneKeyHandler(
    private val order: List<String>,
    private val window: Frame,
    private val controller: DesktopController,
    private val selectedIds: Set<String>,
    private val listing: Listing?,
    private val selectedFiles: List<FileEntry>,
    private val selectedFolder: FileEntry?,
    private val selectionState: MutableState<FileSelection>,
    private val confirmFolderPasteState: MutableState<Boolean>,
    private val renameTargetState: MutableState<FileEntry?>,
    private val editNameState: MutableState<String>,
    private val deleteTargetsState: MutableState<List<FileEntry>>,
    private val folderDialogState: MutableState<Boolean>,
    private val dragPositionState: MutableState<Offset?>,
    private val dragEntriesState: MutableState<List<FileEntry>>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are ignored, so releasing a key does not run an action a
        // second time.
        if (event.type != KeyEventType.KeyDown) return false
        // Ctrl on Windows/Linux, Cmd on macOS
        val shortcut = event.isCtrlPressed || event.isMetaPressed
        return when {
            shortcut && event.key == Key.A -> {
                selectionState.value = selectAllFiles(order)
                true
            }
            shortcut && event.key == Key.U -> {
                chooseUpload(window, controller)
                true
            }
            // Local files are pasted first. If that fails and a folder paste needs confirmation,
            // only the confirm dialog opens. Otherwise the result of pasteEntries decides whether
            // the event is consumed.
            shortcut && event.key == Key.V -> when {
                controller.pasteLocalFiles() -> true
                controller.pasteNeedsFolderConfirmation() -> {
                    confirmFolderPasteState.value = true
                    true
                }
                else -> controller.pasteEntries()
            }
            // Selected ids are matched against the current listing, so ids not in it are dropped.
            // A null listing still passes an empty list and consumes the key.
            shortcut && event.key == Key.C && selectedIds.isNotEmpty() -> {
                controller.copyEntries((listing?.entries ?: emptyList()).filter { it.fileId in selectedIds }, false)
                true
            }
            // Cut: same as copy, but flagged as a move
            shortcut && event.key == Key.X && selectedIds.isNotEmpty() -> {
                controller.copyEntries((listing?.entries ?: emptyList()).filter { it.fileId in selectedIds }, true)
                true
            }
            // Rename needs exactly one selected id. If that entry is missing or cannot be renamed,
            // false lets the key pass on. editNameState is seeded with the current name for the
            // dialog.
            event.key == Key.F2 && selectedIds.size == 1 -> {
                val entry = listing?.entries?.firstOrNull { it.fileId in selectedIds }
                if (entry != null && controller.canRename(entry)) {
                    renameTargetState.value = entry
                    editNameState.value = entry.name
                    true
                } else {
                    false
                }
            }
            event.key == Key.Delete && selectedIds.isNotEmpty() -> {
                val targets = (listing?.entries ?: emptyList()).filter { it.fileId in selectedIds }
                // The delete dialog opens only if every resolved target passes canDelete. For
                // example, three selected entries with one undeletable return false.
                if (targets.isNotEmpty() && targets.all { controller.canDelete(it) }) {
                    deleteTargetsState.value = targets
                    true
                } else {
                    false
                }
            }
            shortcut && event.isShiftPressed && event.key == Key.N && controller.canCreateFolder() -> {
                // The name field is cleared so the new-folder dialog starts empty.
                editNameState.value = ""
                folderDialogState.value = true
                true
            }
            // Save applies only when every selected id is a file. For example, two files plus a
            // folder give sizes 2 and 3, so the key is not consumed. One file uses the single-file
            // chooser, and more use the multi-file chooser.
            shortcut && event.key == Key.S && selectedFiles.isNotEmpty() &&
                selectedFiles.size == selectedIds.size && selectedFiles.all { controller.canSave(it) } -> {
                if (selectedFiles.size == 1) {
                    chooseSaveFile(window, controller, selectedFiles.single())
                } else {
                    chooseSaveMany(window, controller, selectedFiles)
                }
                true
            }
            // Favorite toggling applies only to a selected folder the controller allows.
            shortcut && event.key == Key.D && selectedFolder != null && controller.canFavorite(selectedFolder) -> {
                controller.toggleFavorite(selectedFolder)
                true
            }
            // Escape drops any drag in progress, clears the selection and closes the preview.
            event.key == Key.Escape -> {
                dragPositionState.value = null
                dragEntriesState.value = emptyList()
                selectionState.value = FileSelection()
                controller.clearPreview()
                true
            }
            event.key == Key.Backspace -> {
                controller.back()
                true
            }
            event.key == Key.F5 -> {
                controller.reloadCurrent()
                true
            }
            else -> false
        }
    }
}
