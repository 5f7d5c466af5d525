package jp.pelveno.caramel

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

@Composable private fun AiInlineText(value: String, modifier: Modifier = Modifier, bold: Boolean = false, heading: Int = 0) {
    val uriHandler = LocalUriHandler.current
    val base = MaterialTheme.colors.onSurface
    val accent = MaterialTheme.colors.primary
    // Rebuilt only when the text, colors or bold change. Heading is not a key because it only
    // picks the outer typography below.
    val annotated = remember(value, base, accent, bold) {
        buildAnnotatedString {
            // This outer bold wraps every span and is popped last, so each span's style merges
            // over it.
            if (bold) pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            for (span in aiMarkdownInline(value)) {
                val style = when (span.kind) {
                    "bold" -> SpanStyle(fontWeight = FontWeight.Bold)
                    "italic" -> SpanStyle(fontStyle = FontStyle.Italic)
                    "strike" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                    "code" -> SpanStyle(fontFamily = FontFamily.Monospace, background = accent.copy(alpha = 0.08f))
                    "link" -> SpanStyle(color = accent, textDecoration = TextDecoration.Underline)
                    else -> SpanStyle(color = base)
                }
                pushStyle(style)
                val url = span.url
                // The annotation is pushed inside the span's style and popped before it, keeping
                // the stack balanced per span. Any span with a url becomes clickable, whatever its
                // kind.
                if (url != null) pushStringAnnotation(tag = "url", annotation = url)
                append(span.text)
                if (url != null) pop()
                pop()
            }
            if (bold) pop()
        }
    }
    // Levels outside 1–3, including the default 0, fall back to body1.
    val textStyle = when (heading) {
        1 -> MaterialTheme.typography.h5
        2 -> MaterialTheme.typography.h6
        3 -> MaterialTheme.typography.subtitle1
        else -> MaterialTheme.typography.body1
    }.copy(color = base)
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = textStyle,
        onClick = { offset ->
            // 装飾用途 (太字/コード/取り消し線) はクリックで何も起きない。URLに触れたときだけ開く。
            annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.let { uriHandler.openUri(it.item) }
        }
    )
}
