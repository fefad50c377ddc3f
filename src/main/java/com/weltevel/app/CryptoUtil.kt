package com.weltevel.app

// Compile-only placeholder of the Build commit; helper "ai" replaces it.
object CryptoUtil {
    fun encrypt(plain: String): String = TODO()
    fun decrypt(stored: String): String = TODO()
}
