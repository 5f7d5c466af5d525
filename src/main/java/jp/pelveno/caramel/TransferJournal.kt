package jp.pelveno.caramel

// True for a quoted, non-empty entity tag whose inner characters are visible and contain no quote.
internal fun strongEtag(value: String): Boolean =
    value.length >= 3 && value.first() == '"' && value.last() == '"' &&
        value.substring(1, value.lastIndex).all { it > ' ' && it != '\u007f' && it != '"' }
