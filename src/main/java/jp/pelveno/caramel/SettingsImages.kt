/*
 * Lets the user replace or reset the images stored under setting keys, taking a new image either
 * from a local file or from a drive folder listing. Both sources end in settingsImage, which
 * checks size, format and dimensions and then decodes. The decoded image goes into the `image`
 * state, and that state opens a preview modal. The modal re-encodes the image through
 * settingsImageBytes and, on save, sends it Base64-encoded to controller.change. The remote path
 * goes through the controller's shared state: browseImages fills imageListing, loadImage fills
 * imageBytes, the picker panel forwards those bytes, and clearImage is then called.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The limit is 20 MiB (20,971,520 bytes). It is checked against the byte array in settingsImage
 * and against the file length in selectLocal.
 */
private const val SETTINGS_IMAGE_LIMIT = 20 * 1024 * 1024

/**
 * Throws IllegalArgumentException when the bytes are too large, when no reader matches, when the
 * detected format is not PNG/JPEG, or when the dimensions are out of range. Width and height come
 * from the header before read(0), so oversized pixel counts are refused before any pixels are
 * decoded. Only the first image is returned.
 */
internal fun settingsImage(bytes: ByteArray): BufferedImage {
    require(bytes.size <= SETTINGS_IMAGE_LIMIT)
    return ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
        val readers = ImageIO.getImageReaders(input)
        require(readers.hasNext())
        val reader = readers.next()
        try {
            reader.input = input
            // The format is taken from the reader's content detection, not from a file name.
            require(reader.formatName.lowercase(Locale.ROOT) in setOf("png", "jpg", "jpeg"))
            val width = reader.getWidth(0)
            val height = reader.getHeight(0)
            // The pixel cap is tighter than the per-side cap. For example, 8192×2048 (exactly
            // 16,777,216) passes, while 8192×2049 fails.
            require(width in 1..8192 && height in 1..8192 && width.toLong() * height <= 16_777_216)
            reader.read(0)
        } finally {
            // The reader is disposed even when one of the require checks above throws.
            reader.dispose()
        }
    }
}

/**
 * In avatar mode the image is cropped to a square of side min(w, h), and position (0..1) slides
 * the crop along the longer axis. For example, a 3000×2000 image at 0.5 gives x = 500, y = 0, side
 * 2000. The result is then scaled so its longer side is at most 1024 (avatar) or 2560, and it is
 * never enlarged because of min(1.0, …). For example, 2000² becomes 1024², and a non-avatar
 * 4000×1000 becomes 2560×640.
 */
internal fun settingsImageBytes(image: BufferedImage, avatar: Boolean, position: Float): ByteArray {
    val side = minOf(image.width, image.height)
    val source = if (avatar) image.getSubimage(
        ((image.width - side) * position).toInt(),
        ((image.height - side) * position).toInt(),
        side,
        side,
    ) else image
    val scale = min(1.0, (if (avatar) 1024.0 else 2560.0) / maxOf(source.width, source.height))
    // Keeps very thin images at least one pixel wide. For example, 8192×1 scales to 2560×0.31, and
    // the height of 0 is raised to 1.
    val result = BufferedImage((source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    val graphics = result.createGraphics()
    try {
        graphics.drawImage(source, 0, 0, result.width, result.height, null)
    } finally {
        graphics.dispose()
    }
    val output = ByteArrayOutputStream()
    // Throws if PNG encoding fails or the output exceeds 3 MiB. The preview turns that into null
    // bytes.
    require(ImageIO.write(result, "png", output) && output.size() <= 3 * 1024 * 1024)
    return output.toByteArray()
}

/**
 * Shows one row per key for the section; "profile" has only avatar. Change opens a local chooser.
 * Reset asks for confirmation, then sends image_reset for that key. A non-null `image` opens the
 * preview modal.
 */
@Composable
fun SettingsImages(controller: DriveSettingsController, enabled: Boolean, section: String, confirm: (SettingConfirmation) -> Unit) {
    var image by remember { mutableStateOf<BufferedImage?>(null) }
    // Holds the key that the pending image will be uploaded under, and the modal title looks its
    // label up in keys.
    var imageKey by remember { mutableStateOf("logo") }
    // Keyed on image, so each newly loaded image starts with the crop centred.
    var position by remember(image) { mutableStateOf(0.5f) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var remote by remember { mutableStateOf(false) }
    val coroutine = rememberCoroutineScope()
    // linkedMapOf keeps the rows in insertion order.
    val keys = if (section == "profile") linkedMapOf("avatar" to "プロフィール画像") else linkedMapOf("logo" to "ロゴ", "background" to "ログイン背景", "logoheader" to "ヘッダーロゴ", "favicon" to "ファビコン")
    keys.forEach { (key, label) ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            OutlinedButton({ selectLocal(coroutine, { imageKey = key }, { loading = it }, { error = it }, { image = it }, key) }, enabled = enabled && !loading) { Text("変更") }
            TextButton({ confirm(SettingConfirmation("画像をリセット", "$label を既定の表示に戻します。") { controller.change("image_reset", mapOf("key" to key)) }) }, enabled = enabled) { Text("リセット") }
        }
    }
    if (section == "profile") {
        OutlinedButton({ remote = true; controller.browseImages() }, enabled = enabled && !loading) { Text("サーバーから選択") }
    }
    if (loading) Text("画像を読み込んでいます…")
    error?.let { Text(it, color = MaterialTheme.colors.error) }
    // The picked bytes are decoded here, on the composition side. imageKey becomes avatar because
    // this button exists only for the profile section. clearImage runs both on close and after a
    // pick.
    if (remote) SettingsImagePicker(controller, onClose = { remote = false; controller.clearImage() }, onImage = { bytes ->
        remote = false; imageKey = "avatar"
        try { image = settingsImage(bytes); error = null } catch (_: Exception) { error = "画像を読み取れません。" }
        controller.clearImage()
    })
    image?.let { original ->
        val bytes = remember(original, position) { runCatching { settingsImageBytes(original, section == "profile", position) }.getOrNull() }
        // Decodes the PNG produced above so it can be shown as a preview bitmap.
        val bitmap = remember(bytes) { bytes?.let { org.jetbrains.skia.Image.makeFromEncoded(it).toComposeImageBitmap() } }
        SettingsModal({ image = null }) {
            // Save is enabled only while bytes is non-null, which is what the !! relies on. The
            // modal closes right after change is called.
            SettingsModalContent("${keys[imageKey].orEmpty()}を確認", { TextButton({ image = null }) { Text("キャンセル") }; Button({ controller.change("image_upload", mapOf("key" to imageKey, "image" to Base64.getEncoder().encodeToString(bytes!!))); image = null }, enabled = enabled && bytes != null) { Text("保存") } }) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (bitmap != null) Image(bitmap, null, Modifier.fillMaxWidth().height(220.dp), contentScale = ContentScale.Fit) else Text("画像が大きすぎます。別の画像を選んでください。", color = MaterialTheme.colors.error)
                    // The slider's default 0..1 range matches the position factor used in
                    // settingsImageBytes. It is shown only for non-square profile images, where a
                    // crop choice exists.
                    if (section == "profile" && original.width != original.height) { Text("切り取り位置"); Slider(position, { position = it }) }
                    Text("この画像をXdriveへ保存します。")
                }
            }
        }
    }
}

/**
 * Dismissing the modal from outside is ignored while the controller is busy.
 */
@Composable
private fun SettingsImagePicker(controller: DriveSettingsController, onClose: () -> Unit, onImage: (ByteArray) -> Unit) {
    SettingsModal({ if (!controller.state.busy) onClose() }) { SettingsImagePickerPanel(controller, onClose, onImage) }
}

/**
 * `parents` is a stack of folders already passed through. Opening a folder pushes the current one,
 * Up pops it and browses it again, and Root clears the stack.
 */
@Composable
fun SettingsImagePickerPanel(controller: DriveSettingsController, onClose: () -> Unit, onImage: (ByteArray) -> Unit) {
    val state = controller.state
    val listing = state.imageListing
    var parents by remember { mutableStateOf<List<FileEntry>>(emptyList()) }
    // Runs again each time state.imageBytes changes, and forwards only non-null values.
    LaunchedEffect(state.imageBytes) { state.imageBytes?.let(onImage) }
    SettingsModalContent("Xdriveの画像を選択", { TextButton(onClick = onClose, enabled = !state.busy) { Text("閉じる") } }) {
        Row(Modifier.testTag("image-picker-navigation")) {
            TextButton({ parents = emptyList(); controller.browseImages() }, enabled = !state.busy) { Text("ルート") }
            // last() would throw on an empty list, but the button is enabled only while parents is
            // non-empty.
            TextButton({ val folder = parents.last(); parents = parents.dropLast(1); controller.browseImages(folder) }, enabled = !state.busy && parents.isNotEmpty()) { Text("上へ") }
        }
        // Falls back to "/" when there is no listing or the path is empty.
        Text(listing?.folder?.path?.joinToString(" / ")?.ifEmpty { "/" } ?: "/", maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Reset the scroll position whenever another folder is shown
        key(listing?.folder?.fileId) {
            val scroll = rememberScrollState()
            // Filters by declared MIME type only; settingsImage still checks the real format after
            // loading.
            val entries = listing?.entries?.filter { it.isFolder || it.mimeType in setOf("image/png", "image/jpeg") }.orEmpty()
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Column(Modifier.fillMaxSize().padding(end = 14.dp).verticalScroll(scroll).testTag("image-picker-list")) {
                    // When the current listing has no folder, a folder click does nothing.
                    entries.forEach { item -> TextButton({ if (item.isFolder) listing?.folder?.let { parents += it; controller.browseImages(item) } else controller.loadImage(item) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text((if (item.isFolder) "▸ " else "") + item.name, Modifier.fillMaxWidth(), maxLines = 2, overflow = TextOverflow.Ellipsis) } }
                    // Shown only when the listing reports a nextCursor, and it browses the same
                    // folder with true.
                    if (listing?.nextCursor != null) TextButton({ controller.browseImages(listing.folder, true) }, enabled = !state.busy) { Text("さらに読み込む") }
                    // Hidden while busy, so the empty notice does not flash during a load.
                    if (listing != null && entries.isEmpty() && !state.busy) Text("選択できる画像・フォルダーはありません。", Modifier.padding(vertical = 12.dp))
                }
                VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
        // The fixed height keeps the layout steady as the line switches between busy text, an
        // error and blank.
        Text(if (state.busy) "読み込んでいます…" else state.error.orEmpty(), Modifier.fillMaxWidth().height(44.dp), color = if (state.error != null) MaterialTheme.colors.error else LocalCaramelPalette.current.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * If the dialog is cancelled, it returns without touching any state.
 */
private fun selectLocal(scope: CoroutineScope, setImageKey: (String) -> Unit, setLoading: (Boolean) -> Unit, setError: (String?) -> Unit, setImage: (BufferedImage?) -> Unit, key: String) {
    // This filter matches extensions only; settingsImage decides the actual format.
    val chooser = JFileChooser().apply { fileFilter = FileNameExtensionFilter("PNG / JPEG", "png", "jpg", "jpeg") }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return
    val path = chooser.selectedFile.toPath()
    // The key is set before the image arrives, so the modal title and the upload both use the key
    // of the row that was clicked.
    setImageKey(key); setLoading(true); setError(null)
    scope.launch {
        // Reading and decoding happen on the IO dispatcher, and the result is delivered back on
        // the composition scope. Any failure, including the size and format checks, ends up as the
        // single generic message. The size is checked before reading, so a file of several GB is
        // refused without loading it into memory.
        try { setImage(withContext(Dispatchers.IO) { settingsImage(path.toFile().also { require(it.length() <= SETTINGS_IMAGE_LIMIT) }.readBytes()) }) }
        catch (_: Exception) { setError("画像を読み取れません。20 MB以下・PNG/JPEG・16メガピクセル以下の画像を選んでください。") }
        finally { setLoading(false) }
    }
}
