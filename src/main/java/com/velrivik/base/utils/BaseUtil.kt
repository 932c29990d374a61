package com.velrivik.base.utils

/**
 * 字节和十六进制文本的转换
 */
object BaseUtil {

    /**
     * Two uppercase hex digits per byte, e.g. "AB" gives "4142".
     */
    fun bytes2HexString(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append((b.toInt() and 0xFF).toString(16).padStart(2, '0').uppercase())
        }
        return sb.toString()
    }

    /**
     * Hex text back to the UTF-8 string it encodes, e.g. "4142" gives "AB".
     */
    fun decode(hex: String): String {
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return String(bytes, Charsets.UTF_8)
    }
}
