/*
 * The preview categories that previewKind returns, with UNSUPPORTED as the fallback.
 */
package jp.pelveno.caramel.preview

enum class PreviewKind { TEXT, IMAGE, PDF, VIDEO, AUDIO, HTML, SVG, UNSUPPORTED }
