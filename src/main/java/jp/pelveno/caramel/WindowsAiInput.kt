/*
 * Collects material for an AI controller in a desktop Compose UI. Files picked in a Swing chooser
 * or dropped onto a modifier are checked and read into AiAttachment values inside a lambda passed
 * to the controller's prepareAttachments. Cameras are listed by running Windows PowerShell and
 * parsing its JSON output. The camera dialog moves through preview, take and attach using
 * remembered state, and an effect reloads the preview when the device list, the selection or the
 * retake count changes. The voice dialog starts a WindowsAiVoice when shown, stops it when
 * disposed, and posts its status and transcripts onto the Swing event thread.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.Image
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each path is checked just before it is read: it must be a regular file that is not a symlink and
 * holds 1 to 10,485,760 bytes, so empty files fail too. A failed check throws
 * IllegalArgumentException, and files earlier in the list have already been read by then.
 */
private fun readWindowsAiAttachments(paths: List<Path>): List<AiAttachment> {
	// The count is checked before any file is touched, so six paths fail here with require's
	// default message.
	require(paths.size <= 5)
	val attachments = paths.map { path ->
		require(
			Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
				!Files.isSymbolicLink(path) &&
				Files.size(path) in 1L..10L * 1024 * 1024
		) {
			"添付は通常ファイルで、1件10MiBまでです。"
		}
		AiAttachment(
			name = path.fileName.toString(),
			mime = Files.probeContentType(path) ?: "application/octet-stream",
			bytes = Files.readAllBytes(path),
		)
	}
	// validateAiAttachments checks the whole list only after every file's bytes are loaded.
	validateAiAttachments(attachments)
	return attachments
}

/**
 * The chooser is modal with no parent window and accepts only files, several at a time. Cancelling
 * or closing it leaves the controller untouched.
 */
fun chooseAiAttachments(controller: PersonalAiController) {
	val chooser = JFileChooser().apply {
		isMultiSelectionEnabled = true
		fileSelectionMode = JFileChooser.FILES_ONLY
		dialogTitle = "AIへ渡す資料を選択"
	}
	if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
		val paths = chooser.selectedFiles.map { it.toPath() }
		// The paths are captured now but read only when the controller invokes the lambda, so
		// count or size failures surface from inside prepareAttachments.
		controller.prepareAttachments { readWindowsAiAttachments(paths) }
	}
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Modifier.aiAttachmentDropTarget(controller: PersonalAiController): Modifier {
	// The target object is remembered once, so it reaches the latest controller only through this
	// updated state.
	val currentController by rememberUpdatedState(controller)
	val target = remember {
		object : DragAndDropTarget {
			override fun onDrop(event: DragAndDropEvent): Boolean {
				return try {
					val paths = filesFromTransferable(event.awtTransferable)
					// A drop that carries no files is reported through inputFailure and returns
					// false.
					require(paths.isNotEmpty())
					currentController.prepareAttachments { readWindowsAiAttachments(paths) }
					true
				} catch (error: Exception) {
					currentController.inputFailure(error.message ?: "添付を読み取れません。")
					false
				}
			}
		}
	}
	// Drags are refused while the controller reports busy or when the payload is not an AWT file
	// list.
	val acceptsFileList = { event: DragAndDropEvent ->
		!currentController.state.busy &&
			event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
	}
	return dragAndDropTarget(shouldStartDragAndDrop = acceptsFileList, target = target)
}

/**
 * PowerShell is located under SYSTEMROOT rather than through PATH. If that variable is missing,
 * error throws IllegalStateException.
 */
internal fun windowsAiCameras(): List<String> {
	val systemRoot = System.getenv("SYSTEMROOT")
		?: error("カメラの一覧を確認できません。")
	val powershell = Path.of(
		systemRoot,
		"System32",
		"WindowsPowerShell",
		"v1.0",
		"powershell.exe",
	).toString()
	// The script sets UTF-8 console output to match the reader's charset, keeps devices whose PNP
	// class is Camera or Image, and prints their names as compact JSON.
	val script = "[Console]::OutputEncoding=[Text.UTF8Encoding]::new(); Get-CimInstance Win32_PnPEntity | Where-Object { \$_.PNPClass -in @('Camera','Image') } | Select-Object -ExpandProperty Name | ConvertTo-Json -Compress"
	// Stderr is discarded, so only stdout needs draining.
	val process = ProcessBuilder(
		powershell,
		"-NoProfile",
		"-NonInteractive",
		"-WindowStyle",
		"Hidden",
		"-Command",
		script,
	)
		.redirectError(ProcessBuilder.Redirect.DISCARD)
		.start()
	return try {
		// The output is read on another thread while this one waits. If the script's output filled
		// the pipe buffer while nothing was reading it, the process would block and the wait would
		// time out; reading here first would block past the timeout on a process that stalls. At
		// most 16,000 characters are kept.
		val reading = CompletableFuture.supplyAsync { process.inputStream.bufferedReader(Charsets.UTF_8).readText().take(16_000) }
		// A timeout or a non-zero exit throws here. The finally block then kills the process,
		// which ends the pending read.
		require(process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() == 0) {
			"カメラの一覧を取得できません。"
		}
		val output = reading.join()
		if (output.isBlank()) {
			emptyList()
		} else {
			// ConvertTo-Json prints a bare string for one device and an array for several, so both
			// shapes are read; for example "Cam" becomes ["Cam"]. Duplicates are dropped and at
			// most 16 names are kept.
			Json.parseToJsonElement(output).let { value ->
				if (value is JsonArray) value.map { it.jsonPrimitive.content } else {
					listOf(value.jsonPrimitive.content)
				}
			}.distinct().take(16)
		}
	} finally {
		// This runs on success and on failure alike, so no PowerShell process outlives the call.
		if (process.isAlive) process.destroyForcibly()
	}
}

@Composable
fun WindowsAiCameraDialog(
	onCapture: (AiAttachment) -> Unit,
	onClose: () -> Unit,
) {
	// selected indexes into devices. A non-null photo means a frame is frozen and the confirm
	// button now attaches it.
	var devices by remember { mutableStateOf(emptyList<String>()) }
	var selected by remember { mutableStateOf(0) }
	var preview by remember { mutableStateOf<ByteArray?>(null) }
	var photo by remember { mutableStateOf<ByteArray?>(null) }
	var error by remember { mutableStateOf("") }
	var retakes by remember { mutableStateOf(0) }
	// This runs once per dialog. Listing runs on the IO dispatcher because it can wait up to 15
	// seconds.
	LaunchedEffect(Unit) {
		try {
			devices = withContext(Dispatchers.IO) { windowsAiCameras() }
			if (devices.isEmpty()) error = "利用できるカメラがありません。"
		} catch (e: Exception) {
			error = e.message ?: "カメラを確認できません。"
		}
	}
	// This reruns whenever the device list or selection changes, or the user retakes. It discards
	// any taken photo and any earlier error, so a new preview starts clean.
	LaunchedEffect(devices, selected, retakes) {
		if (devices.isEmpty()) return@LaunchedEffect
		error = ""
		preview = null
		photo = null
		try {
			withContext(Dispatchers.IO) {
				preview = captureWindowsAiPreview(devices, selected)
			}
		} catch (cancelled: CancellationException) {
			throw cancelled
		} catch (e: Exception) {
			error = e.message ?: "カメラを開けません。Windowsのカメラ許可を確認してください。"
		}
	}
	AlertDialog(
		onDismissRequest = onClose,
		title = { Text("カメラを選択") },
		text = {
			Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
				devices.forEachIndexed { index, name ->
					TextButton(onClick = { selected = index }) {
						Text((if (index == selected) "✓ " else "") + name)
					}
				}
				// The frozen photo is shown if there is one, otherwise the live preview. The
				// thumbnail is rebuilt only when the bytes change.
				val bytes = photo ?: preview
				val image = remember(bytes) { bytes?.let(::aiImageThumbnail) }
				if (image != null) {
					Image(
						bitmap = image,
						contentDescription = "撮影する写真",
						modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
						contentScale = ContentScale.Fit,
					)
				}
				if (error.isNotBlank()) {
					Text(text = error, color = MaterialTheme.colors.error)
				}
				Text(
					text = "写真は添付後に確認してから送信できます。",
					style = MaterialTheme.typography.caption,
				)
				if (photo != null) {
					// Incrementing retakes restarts the preview effect, which clears photo.
					TextButton(onClick = { retakes++ }) { Text("撮影し直す") }
				}
			}
		},
		confirmButton = {
			Button(
				enabled = preview != null && error.isEmpty(),
				onClick = {
					val current = photo
					if (current == null) photo = preview else {
						// The button works only with a preview and no error. The first press
						// freezes the preview as photo, and the second attaches it as a PNG named
						// with the current milliseconds.
						onCapture(
							AiAttachment(
								name = "撮影-${System.currentTimeMillis()}.png",
								mime = "image/png",
								bytes = current,
							)
						)
					}
				},
			) {
				Text(if (photo == null) "撮影" else "添付する")
			}
		},
		dismissButton = { TextButton(onClick = onClose) { Text("閉じる") } },
	)
}

@Composable
fun WindowsAiVoiceDialog(
	onResult: (String) -> Unit,
	onClose: () -> Unit,
) {
	var state by remember { mutableStateOf("マイクを準備しています") }
	val currentResult by rememberUpdatedState(onResult)
	// The voice object is remembered once. Its callbacks use invokeLater to reach the Swing event
	// thread, and results go through currentResult so the newest onResult is called.
	val voice = remember {
		WindowsAiVoice(
			status = { message -> SwingUtilities.invokeLater { state = message } },
			result = { transcript ->
				SwingUtilities.invokeLater { currentResult(transcript) }
			},
		)
	}
	// Voice starts when the dialog enters composition and stops when it leaves. The stop button
	// also calls stop, so stop can run twice.
	DisposableEffect(voice) {
		voice.start()
		onDispose { voice.stop() }
	}
	AlertDialog(
		onDismissRequest = onClose,
		title = { Text("音声入力") },
		text = {
			Column {
				Text(text = state)
				Text(
					text = "認識結果は下書きに入ります。確認してから送信してください。",
					style = MaterialTheme.typography.caption,
				)
			}
		},
		confirmButton = { Button(onClick = { voice.stop() }) { Text("停止") } },
		dismissButton = { TextButton(onClick = onClose) { Text("閉じる") } },
	)
}
