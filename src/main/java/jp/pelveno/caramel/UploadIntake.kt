/*
 * Turns a file-list transfer into Paths and walks each chosen root into a flat upload plan. Every
 * directory and file visited passes through relativeParts for a checked name list and through
 * appendItem for size, count and name-collision limits. items and seen are shared across roots, so
 * the limits cover the whole selection. Any violation throws UploadIntakeError, so no partial plan
 * is returned.
 */
package jp.pelveno.caramel

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.EnumSet

/** 選択ファイル一覧を読み取り、Path のリストとして返します。 */
fun filesFromTransferable(transferable: Transferable): List<Path> {
    // An unsupported flavor yields an empty list, which planLocalUpload then rejects with its
    // choose-files error.
    if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return emptyList()
    val files = transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
        ?: throw UploadIntakeError("ファイルの選択を読み取れません。")
    // A single non-File element rejects the whole selection rather than being dropped.
    if (files.any { it !is File }) throw UploadIntakeError("ファイルの選択を読み取れません。")
    return files.map { (it as File).toPath() }
}

/**
 * 選択済みのパスを、送信する項目（相対path・種別・サイズ）へ変換します。
 * シンボリックリンクと通常ファイル以外の項目は受け付けません。
 */
fun planLocalUpload(roots: List<Path>, maxItems: Int = 10_000): List<LocalUploadItem> {
    if (roots.isEmpty() || maxItems < 1) throw UploadIntakeError("アップロードするファイルを選んでください。")
    val absoluteRoots = roots.map { it.toAbsolutePath().normalize() }
    // Path.startsWith compares whole name elements, so /a/b rejects /a/b/c but not /a/bc.
    if (absoluteRoots.toSet().size != absoluteRoots.size ||
        absoluteRoots.indices.any { index -> absoluteRoots.indices.any { other ->
            index != other && absoluteRoots[index].startsWith(absoluteRoots[other])
        } }) throw UploadIntakeError("同じファイルや親子のフォルダーを重複して選んでいます。")
    val items = mutableListOf<LocalUploadItem>()
    val seen = mutableSetOf<String>()
    absoluteRoots.forEach { root ->
        val rootName = root.fileName?.toString()
            ?: throw UploadIntakeError("ドライブ全体は選べません。")
        safeSegment(rootName)
        // Checked before exists, so even a dangling link gets the link error rather than
        // not-found.
        if (Files.isSymbolicLink(root)) throw UploadIntakeError("リンクはアップロードできません。")
        if (!Files.exists(root)) throw UploadIntakeError("選択した項目が見つかりません。")
        // Without FOLLOW_LINKS, links are reported with their own attributes, so the
        // isSymbolicLink checks below can see them. Directories are added in preVisitDirectory, so
        // a parent always precedes its contents in the list.
        Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption::class.java), 64, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isSymbolicLink) throw UploadIntakeError("リンクはアップロードできません。")
                appendItem(items, maxItems, seen,
                    LocalUploadItem(source = null, relativePath = relativeParts(root, rootName, dir), directory = true, size = 0))
                return FileVisitResult.CONTINUE
            }
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (!attrs.isRegularFile || attrs.isSymbolicLink)
                    throw UploadIntakeError("通常のファイル以外はアップロードできません。")
                appendItem(items, maxItems, seen,
                    LocalUploadItem(file, relativeParts(root, rootName, file), directory = false,
                        size = attrs.size(), modifiedMillis = attrs.lastModifiedTime().toMillis()))
                return FileVisitResult.CONTINUE
            }
        })
    }
    return items
}

private fun relativeParts(root: Path, rootName: String, path: Path): List<String> {
    // Relativizing root to itself gives an empty path with one empty name, which safeSegment would
    // reject.
    val containedParts = if (path == root) emptyList() else root.relativize(path).map { it.toString() }
    val parts = listOf(rootName) + containedParts
    // 64 parts means the root name plus at most 63 nested levels.
    if (parts.size > 64) throw UploadIntakeError("フォルダー階層が深すぎます。")
    parts.forEach(::safeSegment)
    return parts
}

private fun safeSegment(name: String) {
    if (name.isEmpty() || name.length > 255 || name == "." || name == ".." ||
        name.contains('/') || name.contains('\\') || name.any { it < ' ' || it == '\u007F' })
        throw UploadIntakeError("アップロードできない名前が含まれています。")
}

private fun appendItem(items: MutableList<LocalUploadItem>, maxItems: Int,
                       seen: MutableSet<String>, item: LocalUploadItem) {
    // 1ファイルあたりの上限は 50,000 MiB。
    if (item.size > 52_428_800_000L) throw UploadIntakeError("1ファイルの上限（約48.8 GiB）を超えています。")
    if (items.size >= maxItems) throw UploadIntakeError("一度に選べる項目数を超えています。")
    // The key is case-insensitive across all roots: A/b.txt and a/B.TXT both become a/b.txt, and
    // the second one throws.
    val identity = item.relativePath.joinToString("/").lowercase()
    if (!seen.add(identity)) throw UploadIntakeError("同じ名前の項目が選択に含まれています。")
    items += item
}
