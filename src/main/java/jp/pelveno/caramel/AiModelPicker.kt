/*
 * Renders a dropdown for choosing the AI model. A text button shows the current model's label and
 * opens a menu listing aiModelChoices(state). Picking an item closes the menu and passes that
 * model to controller.chooseModel. Whether the button and items are enabled depends on the AiState
 * flags, and on whether a model appears in state.models.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * AI のモデルを選ぶドロップダウン（選択肢は `aiModelChoices`）。
 *
 * - `connected` で、busy / 確認カード / welcome 中でないときだけ操作できる。
 * - ラベルは現在の model を `aiModelLabel` で表示する。
 */
@Composable
fun AiModelPicker(state: AiState, controller: PersonalAiController) {
    // The menu's visibility is held only in this composition and is reset to false on dismiss or
    // after a choice.
    var open by remember { mutableStateOf(false) }
    // For example, connected but busy makes editable false, which disables the button and every
    // menu item.
    val editable = state.connected && !state.busy && state.confirmation == null && !state.welcome
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.testTag("ai-model-picker"),
            enabled = editable,
        ) {
            // 利用できないモデルはラベルにも「（利用不可）」を付ける。
            val unavailable = !modelAvailable(state)
            // When unavailable, the marker and arrow follow the label with no space (label +
            // "（利用不可） ▾"); otherwise the label is followed by " ▾".
            Text(aiModelLabel(state.model) + if (unavailable) "（利用不可） ▾" else " ▾")
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 420.dp),
        ) {
            // Choices may include models absent from state.models; these are still listed, only
            // disabled and marked.
            for (model in aiModelChoices(state)) {
                // state の models に載っているモデルだけ選択できる。
                val selectable = editable && model in state.models
                DropdownMenuItem(
                    onClick = {
                        open = false
                        controller.chooseModel(model)
                    },
                    enabled = selectable,
                ) {
                    // 利用できないモデルには「（利用不可）」マークを付ける。
                    val suffix = if (model in state.models) "" else "（利用不可）"
                    // Only the item equal to state.model gets the "✓ " prefix, so exactly one item
                    // is checked if the current model is among the choices.
                    Text((if (state.model == model) "✓ " else "") + aiModelLabel(model) + suffix)
                }
            }
        }
    }
}
