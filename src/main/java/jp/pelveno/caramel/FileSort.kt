/*
 * Sort options for the file list, each with a Japanese display label.
 */
package jp.pelveno.caramel

/** ファイル一覧の並び替え方法。 */
enum class FileSort(val label: String) {
    NAME("名前"),
    MODIFIED("更新日時"),
    TYPE("種類"),
    SIZE("サイズ"),
}
