/*
 * A closable Swing preview offering a component, toggle and seek in seconds.
 */
package jp.pelveno.caramel

import javax.swing.JComponent

interface MediaPreviewSurface : AutoCloseable {
    val component: JComponent
    fun toggle()
    fun seek(seconds: Double)
}
