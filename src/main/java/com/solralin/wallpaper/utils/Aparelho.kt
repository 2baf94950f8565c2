package com.solralin.wallpaper.utils

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/** Identidade do aparelho para a licença. */
object Aparelho {
    /**
     * Código do aparelho, p. ex. "7F3A-09C2-B81E": os 6 primeiros bytes do SHA-256 do ANDROID_ID,
     * em hexadecimal maiúsculo, de 4 em 4. Não permite voltar ao ANDROID_ID, e é o mesmo a cada
     * chamada enquanto o ANDROID_ID não mudar.
     */
    fun codigo(ctx: Context): String {
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val hash = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.US_ASCII))
        return hash.take(6).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }
}
