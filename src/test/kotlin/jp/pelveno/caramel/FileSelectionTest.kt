package jp.pelveno.caramel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileSelectionTest {
    @Test
    fun clickToggleAndRangeRules() {
        val order = listOf("a", "b", "c", "d", "e")
        val clicked = selectFile(order, FileSelection(), "d")
        assertEquals(FileSelection(setOf("d"), "d"), clicked)
        // A range runs from the anchor in either direction, both ends included.
        assertEquals(setOf("b", "c", "d"), selectFile(order, clicked, "b", extend = true).ids)
        // A toggled range keeps the earlier selection; ids gone from the order are dropped.
        assertEquals(setOf("a", "d", "e"), selectFile(order, FileSelection(setOf("a", "x"), "d"), "e", toggle = true, extend = true).ids)
        // A stale anchor falls back to the clicked id.
        assertEquals(setOf("c"), selectFile(order, FileSelection(setOf("x"), "x"), "c", extend = true).ids)
        assertEquals(FileSelection(emptySet(), "d"), selectFile(order, clicked, "d", toggle = true))
        assertEquals(clicked, selectFile(order, clicked, "zz"))
    }
}
