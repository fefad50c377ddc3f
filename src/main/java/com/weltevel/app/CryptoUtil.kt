/*
 * Encrypts and decrypts short strings with a single AES-GCM key kept as a file in the app's
 * no-backup directory. init has to run first so key() can reach that directory, and both encrypt
 * and decrypt go through key().
 */
package com.weltevel.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 本地加密（用于 API Key）：AES-256-GCM。密钥在首次使用时生成一次，存在应用私有目录
 * （noBackupFilesDir，不随备份外流）。存储格式为 Base64(12 字节 IV + 密文)。
 * 空值原样为空；解不开的存储值（密钥丢失、被改动）读作空。
 * 应用在首次使用前调用一次 init（AiActivity.onCreate）。
 */
object CryptoUtil {

    private const val KEY_FILE = "ai_secret.key"
    private const val KEY_BYTES = 32
    private const val IV_BYTES = 12

    /**
     * Volatile makes the context set by init visible to other threads.
     */
    @Volatile
    private var appCtx: Context? = null

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    /** Reads the app's key from its private file, making and writing it on first use. */
    @Synchronized
    private fun key(): SecretKey {
        val ctx = appCtx ?: throw IllegalStateException("CryptoUtil.init 尚未调用")
        val f = File(ctx.noBackupFilesDir, KEY_FILE)
        // A key file of any other length is overwritten with a new key, after which older stored
        // values decrypt as empty.
        val bytes = if (f.isFile && f.length() == KEY_BYTES.toLong()) f.readBytes() else {
            val k = KeyGenerator.getInstance("AES").apply { init(KEY_BYTES * 8) }.generateKey().encoded
            f.writeBytes(k)
            k
        }
        return SecretKeySpec(bytes, "AES")
    }

    fun encrypt(plain: String): String {
        if (plain.isBlank()) return ""
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        // A 5-byte plaintext gives 12 bytes of IV, 5 of ciphertext and a 16-byte tag, 33 bytes in
        // all, which encodes to 44 Base64 characters.
        return Base64.encodeToString(iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(stored: String): String {
        if (stored.isBlank()) return ""
        // Because key() is outside the try, a missing init throws instead of returning an empty
        // string.
        val k = key()
        return try {
            val raw = Base64.decode(stored, Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV, and the rest is ciphertext followed by the tag.
            c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, raw, 0, IV_BYTES))
            String(c.doFinal(raw, IV_BYTES, raw.size - IV_BYTES), Charsets.UTF_8)
        } catch (_: Exception) { "" }
    }
}
