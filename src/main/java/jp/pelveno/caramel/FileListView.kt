package jp.pelveno.caramel

import java.text.Collator
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun fileType(entry: FileEntry): String {
    if (entry.isFolder) {
        return "フォルダー"
    }
    // A name with no dot, or a dotfile like ".env" whose extension is the whole name after its dot,
    // falls back to "ファイル"; "archive.tar.gz" gives "GZ", capped at eight characters.
    return entry.name
        .substringAfterLast('.', missingDelimiterValue = "")
        .takeIf { it.isNotBlank() && ".$it" != entry.name }
        ?.uppercase(Locale.ROOT)
        ?.take(8)
        ?: "ファイル"
}

// Tries ISO instant, then ISO offset date-time, then RFC 1123; null if none parses.
private fun modifiedInstant(value: String): Instant? {
    return runCatching { Instant.parse(value) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
        ?: runCatching {
            ZonedDateTime.parse(
                value,
                DateTimeFormatter.RFC_1123_DATE_TIME
            ).toInstant()
        }.getOrNull()
}

internal fun visibleFiles(
    entries: List<FileEntry>,
    query: String,
    sort: FileSort,
    descending: Boolean
): List<FileEntry> {
    // A blank or whitespace-only query matches every entry.
    val term = query.trim()
    val collator = Collator.getInstance(Locale.JAPANESE)
    val comparator = Comparator<FileEntry> { first, second ->
        val result = when (sort) {
            FileSort.NAME -> collator.compare(first.name, second.name)
            // Unparseable timestamps become null, which compareValues sorts before any parsed
            // instant.
            FileSort.MODIFIED -> compareValues(
                modifiedInstant(first.modifiedAt),
                modifiedInstant(second.modifiedAt)
            )
            FileSort.TYPE -> collator.compare(fileType(first), fileType(second))
            FileSort.SIZE -> first.size.compareTo(second.size)
        }
        // Only the primary key is reversed; the file-id tiebreak stays ascending either way.
        val directed = if (descending) -result else result
        // Ties fall back to the file id so the order is stable.
        if (directed != 0) {
            directed
        } else {
            first.fileId.compareTo(second.fileId)
        }
    }
    return entries
        .asSequence()
        .filter { entry ->
            term.isEmpty() ||
                entry.name.contains(term, ignoreCase = true)
        }
        .sortedWith(comparator)
        .toList()
}
