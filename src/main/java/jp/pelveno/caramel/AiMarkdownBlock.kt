/*
 * Turns reply text into blocks, one line at a time, and splits one string into inline spans.
 * aiMarkdownBlocks walks the lines with one index and tests each line in a fixed order: code
 * fence, blank, heading, rule, quote, table, list item, and otherwise paragraph. Every case except
 * a paragraph line first flushes the pending paragraph lines. aiMarkdownInline scans with one
 * alternation regex and emits the text between matches as plain spans.
 */
package jp.pelveno.caramel

/**
 * One block of a reply as AiMarkdown draws it: kind is paragraph, heading (level 1–6), list
 * (level = indent, text with its bullet or number), quote, rule, code (language) or table (rows of
 * cells, the header first).
 */
internal data class AiMarkdownBlock(
    val kind: String,
    val text: String = "",
    val level: Int = 0,
    val language: String = "",
    val rows: List<List<String>> = emptyList(),
)

internal fun aiMarkdownBlocks(text: String): List<AiMarkdownBlock> {
    val blocks = mutableListOf<AiMarkdownBlock>()
    /**
     * CRLF is folded to LF so that no line keeps a trailing carriage return, which would end up in
     * code blocks.
     */
    val lines = text.replace("\r\n", "\n").lines()
    val paragraph = mutableListOf<String>()
    /**
     * Consecutive paragraph lines become one block joined by newlines. Each other block kind calls
     * this first, so the paragraph lands before it in order.
     */
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += AiMarkdownBlock("paragraph", paragraph.joinToString("\n"))
        paragraph.clear()
    }
    /**
     * For "| a | b |" the outer pipes are removed and the rest is split, giving ["a", "b"].
     */
    fun cells(line: String) = line.trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val trimmed = line.trim()
        val heading = Regex("^(#{1,6})\\s+(.*)$").find(trimmed)
        // The item regex runs on the untrimmed line so its first group keeps the indent. For
        // example, "  1. x" gives level 2.
        val item = Regex("^(\\s*)([-*+]|\\d+[.)])\\s+(.*)$").find(line)
        when {
            // An unclosed fence takes every remaining line as code. A closed fence's closing line
            // is skipped by the index++ at the end of the loop.
            trimmed.startsWith("```") -> {
                flush()
                val code = mutableListOf<String>()
                index++
                while (index < lines.size && !lines[index].trim().startsWith("```")) code += lines[index++]
                blocks += AiMarkdownBlock("code", code.joinToString("\n"), language = trimmed.removePrefix("```").trim())
            }
            trimmed.isEmpty() -> flush()
            heading != null -> { flush(); blocks += AiMarkdownBlock("heading", heading.groupValues[2], heading.groupValues[1].length) }
            // This is tested before the list item case, so "- - -" or "***" becomes a rule rather
            // than a bullet whose text is "- -".
            trimmed.matches(Regex("^([-*_])(\\s*\\1){2,}$")) -> { flush(); blocks += AiMarkdownBlock("rule") }
            trimmed.startsWith(">") -> { flush(); blocks += AiMarkdownBlock("quote", trimmed.removePrefix(">").trim()) }
            // A table starts only when the next line is a delimiter row such as "|---|:-:|". The
            // delimiter row is skipped by index += 2, and continue bypasses the shared index++
            // because index already points past the table.
            trimmed.startsWith("|") && index + 1 < lines.size && lines[index + 1].trim().matches(Regex("^\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?$")) -> {
                flush()
                val rows = mutableListOf(cells(trimmed))
                index += 2
                while (index < lines.size && lines[index].trim().startsWith("|")) rows += cells(lines[index++])
                blocks += AiMarkdownBlock("table", rows = rows)
                continue
            }
            item != null -> {
                flush()
                val marker = item.groupValues[2]
                // A numbered marker is kept as written, for example "2) ". Every other bullet
                // character is replaced by "• ".
                blocks += AiMarkdownBlock("list", (if (marker[0].isDigit()) "$marker " else "• ") + item.groupValues[3], item.groupValues[1].length)
            }
            else -> paragraph += trimmed
        }
        index++
    }
    flush()
    return blocks
}

// Inline spans: **bold**, *italic* or _italic_, ~~strike~~, `code`, [text](url) and bare https links.
internal fun aiMarkdownInline(value: String): List<AiInline> {
    // The alternation order decides ties: "**a**" matches bold before single-star italic.
    // Underscore italic requires that no word character sits on either side, so snake_case stays
    // plain. Bare links are matched only for https.
    val pattern = Regex("""\*\*(.+?)\*\*|~~(.+?)~~|`([^`]+)`|\[([^\]]+)]\((https?://[^\s)]+)\)|\*([^*\s][^*]*?)\*|(?<!\w)_([^_\s][^_]*?)_(?!\w)|(https://[^\s<>\[\]（）()]+)""")
    val spans = mutableListOf<AiInline>()
    var last = 0
    for (match in pattern.findAll(value)) {
        // Text between the previous match and this one is emitted as an unstyled span.
        if (match.range.first > last) spans += AiInline(value.substring(last, match.range.first))
        val groups = match.groupValues
        spans += when {
            groups[1].isNotEmpty() -> AiInline(groups[1], "bold")
            groups[2].isNotEmpty() -> AiInline(groups[2], "strike")
            groups[3].isNotEmpty() -> AiInline(groups[3], "code")
            groups[4].isNotEmpty() -> AiInline(groups[4], "link", groups[5])
            groups[6].isNotEmpty() -> AiInline(groups[6], "italic")
            groups[7].isNotEmpty() -> AiInline(groups[7], "italic")
            else -> AiInline(groups[8], "link", groups[8])
        }
        last = match.range.last + 1
    }
    // Trailing text after the last match is kept. An empty value yields an empty list.
    if (last < value.length) spans += AiInline(value.substring(last))
    return spans
}
