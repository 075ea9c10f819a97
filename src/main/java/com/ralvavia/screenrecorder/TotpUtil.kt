package com.ralvavia.screenrecorder

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** RFC 6238 の TOTP（HMAC-SHA1・30秒刻み・6桁）。 */
object TotpUtil {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** [code] が前後 [window] ステップ内のコードと一致すれば true。[secret] は Base32（他の文字は無視）。 */
    fun verify(secret: String, code: String, window: Int, timeMillis: Long = System.currentTimeMillis()): Boolean {
        val key = secret.uppercase().map(ALPHABET::indexOf).filter { it >= 0 }
            .joinToString("") { it.toString(2).padStart(5, '0') }
            .chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        if (key.isEmpty()) return false
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        return (-window..window).any {
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000 + it).array())
            val binary = ByteBuffer.wrap(hash, hash.last().toInt() and 0x0f, 4).int and 0x7fffffff
            (binary % 1_000_000).toString().padStart(6, '0') == code
        }
    }
}
