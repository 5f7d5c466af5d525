package jp.pelveno.caramel

// The folder offered for saving generated images: its id and path.
data class AiImageFolders(val folderId: String, val path: List<String>)
