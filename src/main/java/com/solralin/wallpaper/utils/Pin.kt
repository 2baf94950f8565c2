package com.solralin.wallpaper.utils

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * PIN de segurança do aplicativo. Guarda SÓ o hash (SHA-256 salgado) em prefs.
 * A cada 5 erros seguidos impõe uma espera que cresce dobrando (teto 5 min).
 */
object Pin {
    private const val K_ON = "pin_on"
    private const val K_HASH = "pin_hash"
    private const val K_SAL = "pin_sal"
    private const val K_ERROS = "pin_erros"
    private const val K_ESPERA = "pin_espera_ate"
    private const val K_RODADAS = "pin_rodadas"
    const val DIGITOS = 4

    fun ativo(ctx: Context): Boolean =
        try { Prefs.p(ctx).getBoolean(K_ON, false) && Prefs.p(ctx).getString(K_HASH, null) != null }
        catch (_: Throwable) { false }

    private fun hash(sal: String, pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest("$sal:$pin".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun definir(ctx: Context, pin: String) {
        // The salt is 16 random bytes written as 32 hex chars. definir always picks a new salt, so
        // the same PIN gets a new hash.
        val bytes = ByteArray(16); SecureRandom().nextBytes(bytes)
        val sal = bytes.joinToString("") { "%02x".format(it) }
        Prefs.p(ctx).edit()
            .putString(K_SAL, sal).putString(K_HASH, hash(sal, pin))
            .putBoolean(K_ON, true)
            .putInt(K_ERROS, 0).putInt(K_RODADAS, 0).putLong(K_ESPERA, 0L)
            .commit()
    }

    fun desligar(ctx: Context) {
        Prefs.p(ctx).edit()
            .putBoolean(K_ON, false).remove(K_HASH).remove(K_SAL)
            .putInt(K_ERROS, 0).putInt(K_RODADAS, 0).putLong(K_ESPERA, 0L)
            .commit()
    }

    /** ms restantes da espera apos 5 erros seguidos; 0 = pode (esperas de 10 min
     * ou mais também contam como 0). Usa elapsedRealtime (conta desde o boot:
     * mudar o relogio não afeta). */
    fun esperaRestante(ctx: Context): Long {
        val ate = Prefs.p(ctx).getLong(K_ESPERA, 0L)
        val agora = SystemClock.elapsedRealtime()
        // The longest wait is 300000 ms. A remaining time of 10 min or more cannot come from a
        // normal wait, so it does not block.
        return if (ate <= agora || ate - agora >= 600_000L) 0L else ate - agora
    }

    /** Confere o PIN (aplica a espera). true = entrou. Sem PIN cadastrado
     * = sempre true. */
    fun conferir(ctx: Context, pin: String): Boolean {
        val p = Prefs.p(ctx)
        // Without a salt there is no PIN, even if pin_on is still true.
        val sal = p.getString(K_SAL, null) ?: return true
        // The "" default never equals a 64-char hex hash.
        if (hash(sal, pin) == p.getString(K_HASH, "")) {
            p.edit().putInt(K_ERROS, 0).putInt(K_RODADAS, 0).putLong(K_ESPERA, 0L).commit()
            return true
        }
        val erros = p.getInt(K_ERROS, 0) + 1
        if (erros >= 5) {
            // a cada 5 erros seguidos: espera que DOBRA a cada rodada (30s → ... → teto 5min)
            val rodadas = p.getInt(K_RODADAS, 0)
            // The wait goes 30s, 60s, 120s, 240s, then is capped at 300s from the fifth round on.
            // coerceIn keeps the shift at 10 or less, far from Long overflow.
            val espera = minOf(30_000L shl rodadas.coerceIn(0, 10), 300_000L)
            // Errors restart at 0, so each new round again takes 5 misses.
            p.edit().putInt(K_ERROS, 0).putInt(K_RODADAS, rodadas + 1)
                .putLong(K_ESPERA, SystemClock.elapsedRealtime() + espera).commit()
        } else p.edit().putInt(K_ERROS, erros).commit()
        return false
    }
}
