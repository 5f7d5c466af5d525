/*
 * Defines four fixed preview kinds as enum constants.
 */
package jp.pelveno.caramel

/**
 * プレビュータイプ
 */
enum class PreviewType {
    TEXT,
    IMAGE,
    PDF,
    /**
     * Declared last, so its ordinal is 3.
     */
    UNSUPPORTED
}
