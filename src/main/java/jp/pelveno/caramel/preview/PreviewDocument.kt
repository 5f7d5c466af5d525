/*
 * Decides how a file can be previewed from its name and MIME type, decodes text previews, and
 * turns HTML or SVG into one standalone HTML page. previewKind picks a PreviewKind, and
 * previewDocument accepts only the SVG and HTML kinds. SVG source passes through safeSvg and
 * svgImage and ends up as a base64 data URI in an img tag. HTML has elements stripped, any inline
 * svg turned into such an img, and is then run through a Jsoup Cleaner. Both paths end in
 * wrapDocument, which adds a Content-Security-Policy meta tag.
 */
package jp.pelveno.caramel.preview

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.jsoup.safety.Cleaner
import org.jsoup.safety.Safelist

fun previewKind(name: String, mimeType: String, androidFormats: Boolean = false): PreviewKind {
    // A name with no dot gives an empty extension, so only the MIME type can match.
    val extension = name.lowercase().substringAfterLast('.', "")
    // Drops parameters, so "Text/HTML; charset=utf-8" becomes "text/html".
    val mime = mimeType.lowercase().substringBefore(';').trim()
    val officeExtensions =
        setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "docm", "xlsm", "pptm")
    if (extension in officeExtensions) return PreviewKind.UNSUPPORTED
    val htmlExtensions = setOf("html", "htm")
    val htmlMimeTypes = setOf("text/html")
    if (extension in htmlExtensions || mime in htmlMimeTypes) return PreviewKind.HTML
    if (extension == "svg" || mime == "image/svg+xml") return PreviewKind.SVG
    val pdfExtensions = setOf("pdf")
    val pdfMimeTypes = setOf("application/pdf")
    if (extension in pdfExtensions || mime in pdfMimeTypes) return PreviewKind.PDF
    val videoExtensions = setOf("mp4", "m4v")
    val videoMimeTypes = setOf("video/mp4", "video/x-m4v")
    if (extension in videoExtensions || mime in videoMimeTypes) return PreviewKind.VIDEO
    val audioExtensions = setOf("mp3", "m4a", "wav")
    val audioMimeTypes = setOf("audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/wav", "audio/x-wav")
    if (extension in audioExtensions || mime in audioMimeTypes) return PreviewKind.AUDIO
    val imageExtensions = setOf("png", "jpg", "jpeg")
    val imageMimeTypes = setOf("image/png", "image/jpeg")
    return when {
        extension in imageExtensions || mime in imageMimeTypes ||
            androidFormats && mime.startsWith("image/") -> PreviewKind.IMAGE
        extension in setOf("txt", "md", "csv") || mime == "text/plain" -> PreviewKind.TEXT
        // Without androidFormats, anything not matched above stops here, so "application/json" is
        // UNSUPPORTED.
        !androidFormats -> PreviewKind.UNSUPPORTED
        mime.startsWith("text/") ||
            mime in setOf("application/json", "application/xml") -> PreviewKind.TEXT
        else -> PreviewKind.UNSUPPORTED
    }
}

/**
 * Falls back to "mp4" for video and for anything unknown. For example, "a.bin" with "audio/x-m4a"
 * gives "m4a".
 */
fun mediaExtension(name: String, mimeType: String): String = when {
    name.lowercase().endsWith(".mp3") -> "mp3"
    mimeType.substringBefore(';').lowercase() in setOf("audio/mpeg") -> "mp3"
    name.lowercase().endsWith(".wav") ||
        mimeType.substringBefore(';').lowercase() in setOf("audio/wav", "audio/x-wav") -> "wav"
    name.lowercase().endsWith(".m4a") ||
        mimeType.substringBefore(';').lowercase() in setOf("audio/mp4", "audio/x-m4a") -> "m4a"

    else -> "mp4"
}

fun decodePreviewText(bytes: ByteArray): String {
    // With REPORT actions, bad UTF-8 makes decode throw a CharacterCodingException instead of
    // inserting replacement characters, so callers must handle that exception.
    val text = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    return text.removePrefix("\uFEFF")
}

// Inline raster images that are allowed to stay in sanitized output.
private val rasterData = Regex(
    """data:image/(?:png|jpeg|gif|webp);base64,[A-Za-z0-9+/=\r\n]+""",
    RegexOption.IGNORE_CASE,
)

/**
 * The content is inserted without escaping, so callers pass markup that has already been cleaned.
 * The CSP meta tag limits the page to inline styles and data: images.
 */
private fun wrapDocument(content: String) = """<!doctype html><html><head><meta charset="utf-8"><meta http-equiv="Content-Security-Policy" content="$CSP"><meta name="viewport" content="width=device-width, initial-scale=1"><style>html{background:white;color:#202124}body{margin:12px;overflow-wrap:anywhere;font-family:sans-serif}img{max-width:100%;height:auto}table{max-width:100%}pre{white-space:pre-wrap}</style></head><body>$content</body></html>"""

// Keeps only drawing elements and strips scripts and external references from the SVG.
private fun safeSvg(source: String): String {
    // The XML parser keeps tag case as written. The require call throws IllegalArgumentException
    // when no top-level svg element exists.
    val document = Jsoup.parse(source, "", Parser.xmlParser())
    require(document.children().any { it.tagName().equals("svg", ignoreCase = true) }) {
        "SVGとして読み取れません。"
    }
    // Only this first top-level svg is serialized, so other top-level nodes are dropped.
    val root = document.children().first { it.tagName().equals("svg", ignoreCase = true) }
    val allowed = setOf(
        "svg",
        "g",
        "path",
        "rect",
        "circle",
        "ellipse",
        "line",
        "polyline",
        "polygon",
        "text",
        "tspan",
        "defs",
        "symbol",
        "use",
        "clippath",
        "mask",
        "pattern",
        "marker",
        "lineargradient",
        "radialgradient",
        "stop",
        "filter",
        "fegaussianblur",
        "feoffset",
        "feblend",
        "fecolormatrix",
        "fecomponenttransfer",
        "fefuncr",
        "fefuncg",
        "fefuncb",
        "fefunca",
        "fecomposite",
        "femerge",
        "femergenode",
        "feflood",
        "femorphology",
        "feturbulence",
        "fedisplacementmap",
        "feconvolvematrix",
        "fediffuselighting",
        "fespecularlighting",
        "fedistantlight",
        "fepointlight",
        "fespotlight",
        "image",
        "style",
        "title",
        "desc",
    )
    // A snapshot is needed because elements are removed while looping. allElements includes the
    // root. Removing an element takes its whole subtree with it. Names are lowercased, so
    // "clipPath" matches "clippath".
    root.allElements.toList().forEach { original ->
        val name = original.tagName().lowercase()
        if (name !in allowed) {
            original.remove()
            return@forEach
        }
        // Because && binds tighter than ||, on* handlers, src, srcset and xml:base are always
        // removed. href and xlink:href stay only if they start with "#" or are a raster data URI.
        original.attributes().toList().forEach { attribute ->
            val key = attribute.key.lowercase()
            val value = attribute.value.trim()
            val remove = key.startsWith("on") ||
                key in setOf("src", "srcset", "xml:base") ||
                key in setOf("href", "xlink:href") &&
                !value.startsWith('#') &&
                !rasterData.matches(value)
            if (remove) original.removeAttr(attribute.key)
        }
    }
    // The namespace is required for the markup to render as an image from a data URI.
    root.attr("xmlns", "http://www.w3.org/2000/svg")
    return root.outerHtml()
}

private fun svgImage(source: String): String {
    // Base64 encoding keeps quotes and angle brackets in the SVG from breaking the src attribute.
    val encoded = Base64.getEncoder()
        .encodeToString(safeSvg(source).toByteArray(Charsets.UTF_8))
    return "data:image/svg+xml;base64,$encoded"
}

fun previewDocument(source: String, kind: PreviewKind): String {
    if (kind == PreviewKind.SVG) {
        return wrapDocument("""<img alt="SVGのプレビュー" src="${svgImage(source)}">""")
    }
    // Any kind other than SVG or HTML throws IllegalArgumentException.
    require(kind == PreviewKind.HTML)
    val document = Jsoup.parse(source)
    document.select(
        "script,iframe,frame,frameset,object,embed,applet,base,meta,link,form,input,button,textarea,select,foreignObject",
    ).remove()
    // Holds the generated SVG data URIs so the img pass below keeps them while dropping every
    // other non-raster source.
    val svgImages = mutableSetOf<String>()
    // The live selection is copied first because replaceWith changes the tree.
    document.select("svg").toList().forEach { svg ->
        val image = svgImage(svg.outerHtml())
        svgImages.add(image)
        svg.replaceWith(Element("img").attr("src", image).attr("alt", "SVG"))
    }
    document.select("img").forEach { image ->
        val value = image.attr("src").trim()
        // The whole trimmed src must be a raster data URI or one of the generated SVG URIs;
        // otherwise it is removed.
        if (!value.matches(rasterData) && value !in svgImages) image.removeAttr("src")
        image.removeAttr("srcset")
    }
    document.select("a[href]").forEach { link ->
        val href = link.attr("href")
        // Only in-page fragment links keep their href.
        if (!href.startsWith('#')) link.removeAttr("href")
    }
    // Head styles would be dropped by the cleaner, so move them into the body. They are prepended
    // last first, so they keep their order and the cascade.
    document.head().select("style").toList().asReversed().forEach { document.body().prependChild(it) }
    // This extends relaxed() with layout tags and class, id and style on every element. It narrows
    // img src to the data protocol and a href to fragments. preserveRelativeLinks keeps values as
    // written rather than making them absolute.
    val safelist = Safelist.relaxed()
        .addTags(
            "style",
            "div",
            "span",
            "section",
            "article",
            "header",
            "footer",
            "main",
            "nav",
            "figure",
            "figcaption",
        )
        .addAttributes(":all", "class", "id", "style")
        .removeProtocols("img", "src", "http", "https")
        .addProtocols("img", "src", "data")
        .removeProtocols("a", "href", "ftp", "http", "https", "mailto")
        .addProtocols("a", "href", "#")
        .preserveRelativeLinks(true)
    // Only the body is carried over, which is why the styles were moved there first.
    val clean = Cleaner(safelist).clean(document)
    return wrapDocument(clean.body().html())
}

/**
 * Blocks scripts, fonts, media, frames, plugins, connections, base and forms. Only inline styles
 * and data: images are allowed.
 */
private const val CSP = "default-src 'none'; " +
    "script-src 'none'; " +
    "style-src 'unsafe-inline'; " +
    "img-src data:; " +
    "font-src 'none'; " +
    "media-src 'none'; " +
    "connect-src 'none'; " +
    "frame-src 'none'; " +
    "object-src 'none'; " +
    "base-uri 'none'; " +
    "form-action 'none'"
