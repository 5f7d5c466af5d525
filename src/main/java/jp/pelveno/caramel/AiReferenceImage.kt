package jp.pelveno.caramel

// An image handed to the model or to image generation: its name, MIME type and bytes.
class AiReferenceImage(val name: String, val mime: String, val bytes: ByteArray)
