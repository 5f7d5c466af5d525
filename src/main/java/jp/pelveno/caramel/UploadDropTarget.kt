/*
 * Makes a Compose modifier into a drop zone that accepts dragged file lists only while the current
 * destination is a folder. On drop, it checks whether uploading is allowed, reads the paths from
 * the AWT transferable and hands them to the upload callback. Any failure message goes to the
 * error callback, and the hover flag is cleared when a drag exits, ends or drops.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable

import java.awt.datatransfer.DataFlavor
import java.nio.file.Path

/** Accepts files dropped onto the destination folder and hands them to [onUpload]. */
@Composable
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.uploadDropTarget(
    destination: FileEntry?,
    canUpload: (FileEntry) -> Boolean,
    onUpload: (List<Path>, FileEntry) -> Unit,
    onError: (String) -> Unit,
    onHover: (Boolean) -> Unit,
): Modifier {
    // Wrapping each input in updated state lets the single remembered target and predicate read
    // the latest destination and callbacks after recomposition, not the values captured at first
    // composition.
    val currentDestination by rememberUpdatedState(destination)
    val currentCanUpload by rememberUpdatedState(canUpload)
    val currentUpload by rememberUpdatedState(onUpload)
    val currentError by rememberUpdatedState(onError)
    val currentHover by rememberUpdatedState(onHover)
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) = currentHover(true)
            override fun onExited(event: DragAndDropEvent) = currentHover(false)
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // With no destination, the drop is refused silently, before the try block, so no
                // error is reported.
                val droppedDestination = currentDestination ?: return false
                return try {
                    // Permission is checked before the transferable is read, so the dropped data
                    // is never parsed for a disallowed destination.
                    if (!currentCanUpload(droppedDestination)) {
                        throw UploadIntakeError("${droppedDestination.name}へのアップロードは現在利用できません。")
                    }
                    val files = filesFromTransferable(event.awtTransferable)
                    if (files.isEmpty()) {
                        throw UploadIntakeError("アップロードする項目がありません。")
                    }
                    currentUpload(files, droppedDestination)
                    true
                } catch (failure: Exception) {
                    // Every exception, including UploadIntakeError, is reported here; a null
                    // message falls back to a generic read-failure text.
                    currentError(failure.message ?: "ドロップしたファイルを読み取れませんでした。")
                    false
                } finally {
                    // Runs on success and failure alike, so the hover highlight clears after every
                    // drop that reaches the try block.
                    currentHover(false)
                }
            }
            override fun onEnded(event: DragAndDropEvent) = currentHover(false)
        }
    }
    val predicate = remember {
        { event: DragAndDropEvent ->
            currentDestination?.isFolder == true &&
                event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
        }
    }
    return dragAndDropTarget(predicate, target)
}
