package com.solralin.wallpaper.utils

import android.content.Context
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import java.io.File
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Verificador OFFLINE de licença e controle do trial. O .key é uma assinatura Ed25519
 * (base64) do código do aparelho, conferida com a chave pública embutida (PUB_B64).
 *
 * Estados: NOVO · TRIAL (7 dias) · EXPIRADO · LICENCIADO (.key válido).
 */
object Licenca {
    /**
     * Seven days of trial, so TRIAL_MS is 7 × 86,400,000 = 604,800,000 ms.
     */
    const val DIAS_TRIAL = 7
    private const val DIA_MS = 86_400_000L

    private val TRIAL_MS get() = DIAS_TRIAL * DIA_MS

    /** Só em builds debuggable: lê o sysprop debug.voltscreen.trial_min (minutos) via
     *  reflexão. Release ignora. */
    fun minutosDeTeste(ctx: Context): Long? = try {
        if ((ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            val v = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "debug.voltscreen.trial_min") as String
            // Values that are non-numeric, zero or negative are ignored, so trialMs falls back to
            // the seven-day TRIAL_MS.
            v.toLongOrNull()?.takeIf { it > 0 }
        } else null
    } catch (_: Throwable) { null }

    /** Duração efetiva do trial. */
    private fun trialMs(ctx: Context): Long =
        minutosDeTeste(ctx)?.let { it * 60_000L } ?: TRIAL_MS

    private const val KEY_INICIO = "trial_inicio"
    private const val KEY_VISTO  = "trial_visto"

    enum class Estado { NOVO, TRIAL, EXPIRADO, LICENCIADO }
    class Status(val estado: Estado, val diasRestantes: Int)

    /** Início do trial gravado no Settings.Global (solralin_trial), ou null se ausente/inválido. */
    fun inicioNoSistema(ctx: Context): Long? = try {
        Settings.Global.getString(ctx.contentResolver, "solralin_trial")?.trim()?.toLongOrNull()?.takeIf { it > 0 }
    } catch (_: Throwable) { null }

    /** Início guardado nas prefs do app, ou 0 se não houver. */
    fun inicioNoApp(ctx: Context): Long =
        try { Prefs.p(ctx).getLong(KEY_INICIO, 0L) } catch (_: Throwable) { 0L }

    /** Abre o trial nas prefs se ainda não há início lá; usa o início do sistema
     *  quando ele for anterior a agora. Nunca reinicia um trial existente. */
    fun iniciarTrialSeNovo(ctx: Context) {
        try {
            if (licenciado(ctx)) return
            val p = Prefs.p(ctx)
            if (p.getLong(KEY_INICIO, 0L) != 0L) return
            val agora = System.currentTimeMillis()
            // Capping at now means a system start later than the current time can't push the
            // trial's end forward.
            val inicio = inicioNoSistema(ctx)?.let { minOf(it, agora) } ?: agora
            // commit writes synchronously, so the start is stored before later status calls read
            // it.
            p.edit().putLong(KEY_INICIO, inicio).putLong(KEY_VISTO, maxOf(agora, inicio)).commit()
        } catch (_: Throwable) { }
    }

    /** Grava no sistema o início guardado nas prefs quando o sistema ainda não o tem. */
    fun sincronizarNoSistema(ctx: Context) {
        try {
            if (licenciado(ctx)) return
            val doApp = inicioNoApp(ctx)
            if (doApp > 0 && inicioNoSistema(ctx) == null) AdbLocal.gravarInicioTrial(ctx, doApp)
        } catch (_: Throwable) { }
    }

    fun licenciado(ctx: Context): Boolean { return try {
        val pubBytes = Base64.decode(PUB_B64, Base64.DEFAULT)
        // usa o primeiro .key existente, na ordem abaixo; se nenhum existir, o caminho padrão
        val storage = Environment.getExternalStorageDirectory()
        val chave = listOf(
            "VoltScreen/voltscreen.key",
            "VoltScreen/wattela.key",
            "VoltScreen/aura.key",
            "WatTela/wattela.key",
            "WatTela/aura.key",
            "SolraLin/aura.key"
        ).map { File(storage, it) }.firstOrNull { it.exists() }
            ?: File(storage, "VoltScreen/voltscreen.key")
        // Reached only when no candidate file exists, because the fallback path was one of them.
        if (!chave.exists()) return false
        val sig = Base64.decode(chave.readText().trim(), Base64.DEFAULT)
        val msg = Aparelho.codigo(ctx).toByteArray(Charsets.US_ASCII)
        val v = Ed25519Signer()
        // Offset 0 reads 32 bytes from pubBytes. Any decode, file or key error lands in the catch
        // and counts as unlicensed.
        v.init(false, Ed25519PublicKeyParameters(pubBytes, 0))
        v.update(msg, 0, msg.size)
        v.verifySignature(sig)
    } catch (_: Throwable) {
        false
    } }

    /** Estado atual da licença/trial. O início é o menor entre prefs e sistema (e é
     *  espelhado nas prefs); `visto` só avança, protegendo contra relógio voltado.
     *  Nunca lança: em erro, devolve TRIAL com DIAS_TRIAL. */
    fun status(ctx: Context): Status { return try {
        if (licenciado(ctx)) return Status(Estado.LICENCIADO, 0)
        val p = Prefs.p(ctx)
        val salvo = p.getLong(KEY_INICIO, 0L)
        // A stored zero counts as absent. Taking the earlier start keeps the trial from restarting
        // when only one of the two copies is cleared.
        val inicio = listOfNotNull(salvo.takeIf { it > 0 }, inicioNoSistema(ctx)).minOrNull()
            ?: return Status(Estado.NOVO, 0)
        if (salvo != inicio) p.edit().putLong(KEY_INICIO, inicio).commit()
        val agora = System.currentTimeMillis()
        val vistoSalvo = p.getLong(KEY_VISTO, inicio)
        // If the clock is set back, elapsed time is still measured from the latest time seen, so
        // remaining days can't grow.
        val visto = maxOf(agora, vistoSalvo) // nunca cai
        if (visto != vistoSalvo) {
            p.edit().putLong(KEY_VISTO, visto).commit()
        }
        val restante = trialMs(ctx) - (visto - inicio)
        // Rounded up, so 1 ms left shows 1 day and 6.5 days shows 7.
        if (restante > 0) Status(Estado.TRIAL, Math.ceil(restante / DIA_MS.toDouble()).toInt())
        else Status(Estado.EXPIRADO, 0)
    } catch (_: Throwable) {
        // Any failure reports a full, fresh trial.
        Status(Estado.TRIAL, DIAS_TRIAL)
    } }

    // Chave pública embutida (Ed25519, 32 bytes em base64) que verifica os .key.
    private const val PUB_B64 = "geYScSDa89oF+jgVsaiUnv5zY29ES7DmhVtTdruOS0w="
}
