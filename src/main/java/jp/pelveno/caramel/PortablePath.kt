/*
 * Validates relative path components against Windows and macOS naming rules and returns each
 * component normalized to NFC and case-folded, so equivalent names compare equal. pathsOverlap
 * then compares such paths by prefix.
 */
package jp.pelveno.caramel

import com.ibm.icu.text.CaseMap
import java.text.Normalizer

/**
 * Matched against the text before the first dot, so "con.txt" is rejected as well as "CON".
 */
private val reservedName = Regex(
    "^(CON|PRN|AUX|NUL|COM[1-9¹²³]|LPT[1-9¹²³])$",
    RegexOption.IGNORE_CASE,
)

private val forbiddenNameChars = "<>:\"/\\|?*"

/**
 * Paths must have 1 to 64 components. Each component is checked as given, with its length counted
 * in code points and trailing spaces, dots and control characters refused, before normalization.
 */
fun portablePath(path: List<String>): List<String> {
    require(path.size in 1..64) { "相対パスを確認してください。" }
    return path.map { part ->
        val valid =
            part.isNotEmpty() &&
                    part.codePointCount(0, part.length) <= 255 &&
                    part != "." &&
                    part != ".." &&
                    part.last() !in " ." &&
                    part.all { it >= ' ' && it != '\u007f' && it !in forbiddenNameChars } &&
                    !reservedName.matches(part.substringBefore('.'))
        require(valid) { "この名前はWindows・Mac間で安全に保存できません。" }
        CaseMap.fold()
            .apply(Normalizer.normalize(part, Normalizer.Form.NFC))
    }
}

/**
 * True when either path is a prefix of the other, including equal paths. For example, [a] and [a,
 * b] overlap, but [a, b] and [a, c] do not.
 */
fun pathsOverlap(first: List<String>, second: List<String>): Boolean =
    first.take(second.size) == second || second.take(first.size) == first
