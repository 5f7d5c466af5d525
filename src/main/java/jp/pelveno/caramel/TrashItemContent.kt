/*
 * Renders one row of a trash list inside a lazy list: a selection checkbox next to the entry's
 * name, original location, deletion time and an optional status line. The row reads whether the
 * entry is selected from the shared DriveResourcesState. It never changes that selection itself;
 * every tap is handed to ToggleTrashEntry, which asks the controller to toggle the entry.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class TrashItemContent(
	private val items: List<TrashEntry>,
	private val state: DriveResourcesState,
	private val writable: Boolean,
	private val controller: DriveResourcesController,
	private val failures: Map<String, TrashResult>
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val item = items[index]
		// The whole row and its checkbox share the same enabled condition: writable, the entry can
		// be operated on, and the state is not busy. Both use a ToggleTrashEntry remembered per
		// controller and item, so the handler is rebuilt only when either of those changes.
		Row(Modifier.fillMaxWidth().height(126.dp).toggleable(state.selected.contains(item.id), writable && item.canOperate && !state.busy, Role.Checkbox, onValueChange = remember(controller, item) { ToggleTrashEntry(controller, item) }).padding(vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
			Checkbox(state.selected.contains(item.id), remember(controller, item) { ToggleTrashEntry(controller, item) }, Modifier.testTag("trash-select-${item.id}"), writable && item.canOperate && !state.busy)
			Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
				SelectionContainer { TrashEntryName(item) }
				Text("元の場所：${item.location}", overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.caption)
				// Falls back to the raw value when it is not an epoch-second timestamp
				val deletedAt = runCatching {
					// The epoch-second value is formatted in the device's default time zone. A
					// non-numeric string makes toLong throw, and runCatching captures that
					// failure.
					java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.ofEpochSecond(item.deletedAt.toLong()))
				}
				Text("削除日時：${deletedAt.getOrElse { item.deletedAt }}", style = MaterialTheme.typography.caption)
				val failure = failures[item.id]
				// The inoperable notice takes priority, so a recorded failure is shown only for
				// operable entries. With neither, no status line appears.
				when {
					!item.canOperate -> Text("Xdrive側で同名・同日時の項目を区別できません。", maxLines = 2, style = MaterialTheme.typography.caption)
					failure != null -> Text("${failure.status.label} ${failure.reason}", maxLines = 2, style = MaterialTheme.typography.caption)
				}
			}
		}
		Divider()
	}
}

/** The name of a trash row, in a SelectionContainer so it can be copied. */
@Composable
fun TrashEntryName(item: TrashEntry) = Text(item.name, overflow = TextOverflow.Ellipsis, maxLines = 1)

/** A tap on the row or its checkbox flips the entry's selection in the controller. */
class ToggleTrashEntry(private val controller: DriveResourcesController, private val entry: TrashEntry) : (Boolean) -> Unit {
	// The checked value is ignored. The checkbox reflects the new state only after state.selected
	// changes and the row recomposes.
	override fun invoke(checked: Boolean) = controller.toggle(entry)
}
