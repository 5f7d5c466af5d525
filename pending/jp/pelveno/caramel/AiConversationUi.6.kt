package jp.pelveno.caramel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AiMarkdownCell(cell: String, index: Int) {
    // Only the cell at index 0 is bold, setting the first column apart.
    AiInlineText(cell, modifier = Modifier.padding(8.dp), bold = index == 0)
}

@Composable
private fun AiMarkdownQuote(block: AiMarkdownBlock) {
    // A leading bar glyph stands in for a quote border.
    AiInlineText("▎ ${block.text}", modifier = Modifier.padding(8.dp))
}

@Composable
private fun RowScope.AiRequestCardSummary(
    message: AiChatMessage,
    saved: Int,
    unresolved: Int,
) {
    Text("実行記録 ${message.operations.size}件 · 完了 $saved · 要確認 $unresolved")
}
