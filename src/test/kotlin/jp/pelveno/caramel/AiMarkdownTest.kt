/*
 * Parses a short Markdown text into blocks and checks their kinds, the heading level, list text
 * and nesting, the table rows and one inline bold span.
 */
package jp.pelveno.caramel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AiMarkdownTest {
    @Test
    fun headingListAndTable() {
        val blocks = aiMarkdownBlocks("## 結果\n- **一件目**\n  1. 詳細\n\n| 名前 | 容量 |\n|---|---|\n| a.txt | 3 |\n\n終わり")
        assertEquals(listOf("heading", "list", "list", "table", "paragraph"), blocks.map { it.kind })
        assertEquals("結果" to 2, blocks[0].text to blocks[0].level)
        assertEquals("• **一件目**", blocks[1].text)
        assertEquals("1. 詳細" to 2, blocks[2].text to blocks[2].level)
        // The |---| separator line does not appear among the rows.
        assertEquals(listOf(listOf("名前", "容量"), listOf("a.txt", "3")), blocks[3].rows)
        assertEquals(listOf("bold"), aiMarkdownInline("**一件目**").map { it.kind })
    }
}
