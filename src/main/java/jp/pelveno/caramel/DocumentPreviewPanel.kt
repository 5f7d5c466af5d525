/*
 * Shows an HTML string in a JavaFX WebView embedded in a Swing panel, with scripts, the context
 * menu, pop-ups and dialogs turned off. Setup runs later on the JavaFX thread, and callbacks are
 * posted to the Swing thread. A shared atomic closed flag skips setup that has not started and
 * suppresses error reports after close().
 */
package jp.pelveno.caramel

import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView

class DocumentPreviewPanel(html: String, private val onClose: () -> Unit = {}, private val onError: (String) -> Unit) : JFXPanel(), AutoCloseable {
    private val closed = AtomicBoolean(false); private var view: WebView? = null
    init {
        // Keeps the JavaFX runtime running after its last window closes.
        Platform.setImplicitExit(false)
        Platform.runLater {
            // close() may run before this task starts; in that case no view is built.
            if (closed.get()) return@runLater
            try {
                val web = WebView().also { view = it };
                web.isContextMenuEnabled = false
                web.engine.apply {
                    isJavaScriptEnabled = false
                    createPopupHandler = javafx.util.Callback { null }
                    confirmHandler = javafx.util.Callback { false }
                    promptHandler = javafx.util.Callback { null }
                    // Stop any navigation away from the inline document.
                    locationProperty().addListener { _, _, newLocation ->
                        if (newLocation !in listOf("", "about:blank")) loadWorker.cancel()
                    }
                    // The closed flag is checked again on the Swing thread because close() may run
                    // in between.
                    loadWorker.stateProperty().addListener { _, _, newState ->
                        if (newState == javafx.concurrent.Worker.State.FAILED && !closed.get()) javax.swing.SwingUtilities.invokeLater {
                            if (!closed.get()) onError("文書のプレビューを表示できません。")
                        }
                    }
                    loadContent(html)
                }
                scene = Scene(web).apply {
                    addEventFilter(KeyEvent.KEY_PRESSED) { event ->
                        if (event.code == KeyCode.ESCAPE) {
                            // Consuming Escape stops it from reaching the page.
                            event.consume(); javax.swing.SwingUtilities.invokeLater { onClose() }
                        }
                    }
                }
            } catch (_: Exception) {
                javax.swing.SwingUtilities.invokeLater {
                    if (!closed.get()) onError("文書のプレビューを表示できません。")
                }
            }
        }
    }

    override fun close() {
        // Only the first call proceeds, even when calls are concurrent.
        if (!closed.compareAndSet(false, true)) return
        Platform.runLater {
            // Cancels loading, blanks the engine and drops the view and scene references.
            view?.engine?.loadWorker?.cancel(); view?.engine?.loadContent(""); view = null; scene = null
        }
    }
}
