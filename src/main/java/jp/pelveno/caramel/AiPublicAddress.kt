package jp.pelveno.caramel

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

/**
 * An http or https address with a host, no user info and the default port, which fetch always
 * connects to.
 */
fun aiPublicUrl(value: String): URI {
    val uri = URI(value.trim())
    require(uri.scheme in setOf("https", "http") && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null && uri.port == -1) {
        "公開サイトのURLを指定してください。"
    }
    return uri
}

// False for loopback, private, link-local, shared, multicast and other reserved ranges.
fun aiPublicAddress(address: InetAddress): Boolean {
    if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
        address.isSiteLocalAddress || address.isMulticastAddress) return false
    val bytes = address.address.map { it.toInt() and 0xff }
    return when (address) {
        is Inet4Address -> !(bytes[0] == 0 || bytes[0] >= 240 || bytes[0] == 100 && bytes[1] in 64..127 ||
            bytes[0] == 192 && bytes[1] == 0 && bytes[2] in setOf(0, 2) || bytes[0] == 198 && bytes[1] in 18..19 ||
            bytes[0] == 198 && bytes[1] == 51 && bytes[2] == 100 || bytes[0] == 203 && bytes[1] == 0 && bytes[2] == 113)
        is Inet6Address -> !(bytes[0] and 0xfe == 0xfc || bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0x0d && bytes[3] == 0xb8 ||
            bytes.subList(0, 10).all { it == 0 } && bytes[10] == 0xff && bytes[11] == 0xff)
        else -> false
    }
}
