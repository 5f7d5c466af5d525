package jp.pelveno.caramel

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Renders parsed markdown blocks as Compose content.
@Composable
fun AiMarkdown(text: String) {
    // Parsing runs again only when text changes, so recompositions with the same text reuse the
    // parsed blocks.
    val blocks = remember(text) { aiMarkdownBlocks(text) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        for (block in blocks) {
            // Kinds are matched as plain strings, and any kind not listed here falls through to
            // inline text rendering.
            when (block.kind) {
                "code" -> Surface(
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.06f),
                    shape = RoundedCornerShape(8.dp),
                    content = {
                        Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
                            // The label and its 6dp gap appear only for a non-empty language, so a
                            // code block without one starts straight with the code.
                            if (block.language.isNotEmpty()) {
                                Text(
                                    text = block.language,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.62f)
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                            }
                            Text(
                                text = block.text,
                                fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace,
                                color = MaterialTheme.colors.onSurface
                            )
                        }
                    }
                )
                "table" -> Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    // Row 0 is styled as the header with a tint and semibold text. Every cell is a
                    // fixed 180dp wide, padding included, so columns line up across rows without
                    // measuring; four columns span 720dp and scroll sideways on narrower screens.
                    block.rows.forEachIndexed { rowIndex, row ->
                        Row {
                            // Each row draws only the cells it has, so a short row ends early
                            // instead of showing empty columns.
                            row.forEach { cell ->
                                Surface(
                                    color = if (rowIndex == 0) MaterialTheme.colors.primary.copy(alpha = 0.09f) else MaterialTheme.colors.onSurface.copy(alpha = 0.03f),
                                    modifier = Modifier.width(180.dp).padding(1.dp)
                                ) {
                                    Text(
                                        text = cell,
                                        modifier = Modifier.padding(8.dp),
                                        fontSize = 12.sp,
                                        fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal,
                                        color = MaterialTheme.colors.onSurface
                                    )
                                }
                            }
                        }
                    }
                }
                "heading" -> AiInlineText(block.text, modifier = Modifier.padding(top = 6.dp), bold = true, heading = block.level)
                "list" -> AiInlineText(block.text, modifier = Modifier.padding(start = (8 + block.level).dp))
                "quote" -> Surface(
                    color = MaterialTheme.colors.primary.copy(alpha = 0.05f),
                    content = {
                        Row(modifier = Modifier.height(IntrinsicSize.Min).fillMaxWidth()) {
                            // The Row's intrinsic minimum height gives this bar a bounded height
                            // equal to the quote text. Padding comes before width, so the bar is
                            // 3dp wide with a 10dp gap after it.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .padding(end = 10.dp)
                                    .width(3.dp)
                                    .background(MaterialTheme.colors.primary)
                            )
                            Text(
                                text = block.text,
                                modifier = Modifier.padding(10.dp).fillMaxWidth(),
                                fontSize = 13.sp,
                                fontStyle = FontStyle.Italic,
                                color = MaterialTheme.colors.onSurface.copy(alpha = 0.74f)
                            )
                        }
                    }
                )
                "rule" -> Divider(modifier = Modifier.padding(vertical = 6.dp))
                else -> AiInlineText(block.text)
            }
        }
    }
}
