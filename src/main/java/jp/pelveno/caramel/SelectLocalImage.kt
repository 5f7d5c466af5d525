package jp.pelveno.caramel

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path

// Rejects files larger than 20 MiB before reading them into memory.
suspend fun selectLocalImage(path: Path): BufferedImage { require(Files.size(path) <= 20_971_520L); return settingsImage(Files.readAllBytes(path)) }
