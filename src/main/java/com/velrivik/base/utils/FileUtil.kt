package com.velrivik.base.utils

import java.io.File
import java.security.MessageDigest

object FileUtil {

    /**
     * MD5 of the whole file as 32 lowercase hex characters.
     */
    fun getFileMD5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var len = input.read(buffer)
            while (len != -1) {
                digest.update(buffer, 0, len)
                len = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }
}
