package com.solralin.wallpaper.utils

import android.content.Context
import android.provider.Settings
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import java.net.SocketTimeoutException

/**
 * Canal de depuração local da central (Termos 7.1): fala o protocolo ADB com o adbd da própria
 * central, por meio do cliente dadb, e roda só a lista fechada de comandos abaixo.
 * Endereço no ajuste "adb_endereco" (host:porta), padrão 127.0.0.1:5555.
 */
object AdbLocal {

    enum class Comando {
        ATIVAR_WALLPAPER, LIBERAR_CAPA, CONFERIR_WALLPAPER, CONFERIR_CAPA, DEVOLVER_WALLPAPER_BYD,
        MOSTRAR_ATUALIZACAO, INSTALAR_ATUALIZACAO, INSTALAR_ATUALIZACAO_RELIGAR,
        REARMAR_MINIMIZAR, LIBERAR_MINIMIZAR
    }

    /** ok = todos os comandos rodaram; saidas = saída de cada um; autorizacaoPendente = a central
     *  ainda não respondeu ao "Permitir depuração". */
    class Resultado(
        val ok: Boolean,
        val saidas: Map<Comando, String>,
        val autorizacaoPendente: Boolean,
        val erro: String?
    )

    const val KEY_ENDERECO = "adb_endereco"

    /** Sem [autorizando], espera a resposta da central só por [ESPERA_MS] e devolve
     *  autorizacaoPendente para quem chamou tentar de novo; com ele, espera o prazo todo. */
    private const val ESPERA_MS = 2500L

    private const val WALLPAPER = "com.solralin.wallpaper.service.AuraWallpaperService"
    private const val CAPA = "com.solralin.wallpaper.service.MusicaListener"
    private const val MINIMIZAR = "com.solralin.wallpaper.service.MinimizarService"

    fun executar(ctx: Context, comandos: List<Comando>, timeoutMs: Long, autorizando: Boolean = false): Resultado {
        val saidas = linkedMapOf<Comando, String>()
        return try {
            abrir(ctx, timeoutMs, autorizando).use { d -> comandos.forEach { saidas[it] = shell(d, linha(ctx, it)) } }
            Resultado(true, saidas, false, null)
        } catch (e: Throwable) {
            // Nothing answered yet and the read timed out: the device is holding the connection while
            // its "Permitir depuração" prompt is open.
            val pendente = saidas.isEmpty() && generateSequence(e) { it.cause }.any { it is SocketTimeoutException }
            Resultado(false, saidas, pendente, if (pendente) "autorização pendente" else (e.message ?: e.toString()))
        }
    }

    /** Grava o início do trial no Settings.Global da central (solralin_trial), que o app só lê. */
    fun gravarInicioTrial(ctx: Context, ms: Long) {
        abrir(ctx, 6000L, false).use { shell(it, "settings put global solralin_trial $ms") }
    }

    private fun abrir(ctx: Context, timeoutMs: Long, autorizando: Boolean): Dadb {
        val end = Prefs.p(ctx).getString(KEY_ENDERECO, null) ?: "127.0.0.1:5555"
        val espera = if (autorizando) timeoutMs else minOf(timeoutMs, ESPERA_MS)
        return Dadb.create(end.substringBeforeLast(':'), end.substringAfterLast(':').toInt(),
            chaves(ctx), timeoutMs.toInt(), espera.coerceAtLeast(1L).toInt())
    }

    /** Par de chaves RSA do app (files/adbkey, files/adbkey.pub), gerado na primeira vez; é ele
     *  que a central autoriza com "SEMPRE PERMITIR". */
    @Synchronized
    private fun chaves(ctx: Context): AdbKeyPair {
        val priv = File(ctx.filesDir, "adbkey")
        val pub = File(ctx.filesDir, "adbkey.pub")
        if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub)
        return AdbKeyPair.read(priv, pub)
    }

    private fun shell(d: Dadb, cmd: String): String =
        d.open("shell:$cmd").use { it.source.readUtf8() }

    private fun linha(ctx: Context, c: Comando): String {
        val pkg = ctx.packageName
        val apk = File(ctx.getExternalFilesDir("ota"), "atualizacao.apk").absolutePath
        val ativar = "cmd wallpaper set-live-wallpaper $pkg/$WALLPAPER"
        // The install replaces this process, which ends the channel: it runs detached and the
        // command answers at once.
        val instalar = "pm install -r '$apk'"
        return when (c) {
            Comando.ATIVAR_WALLPAPER -> ativar
            Comando.LIBERAR_CAPA -> "cmd notification allow_listener $pkg/$CAPA"
            Comando.CONFERIR_WALLPAPER -> "dumpsys wallpaper"
            Comando.CONFERIR_CAPA -> "settings get secure enabled_notification_listeners"
            Comando.DEVOLVER_WALLPAPER_BYD -> "cmd wallpaper clear"
            Comando.MOSTRAR_ATUALIZACAO -> "am start -n $pkg/com.solralin.wallpaper.ui.AtualizacaoActivity"
            Comando.INSTALAR_ATUALIZACAO -> "nohup sh -c \"$instalar\" >/dev/null 2>&1 & echo INICIADO"
            Comando.INSTALAR_ATUALIZACAO_RELIGAR ->
                "nohup sh -c \"$instalar && $ativar\" >/dev/null 2>&1 & echo INICIADO"
            Comando.REARMAR_MINIMIZAR -> acessibilidade(ctx, false) + "; " + acessibilidade(ctx, true)
            Comando.LIBERAR_MINIMIZAR -> acessibilidade(ctx, true) +
                "; settings put secure accessibility_enabled 1; settings get secure enabled_accessibility_services"
        }
    }

    /** Grava a lista de serviços de acessibilidade ligados com (ou sem) o MinimizarService,
     *  mantendo os outros que já estavam ligados. */
    private fun acessibilidade(ctx: Context, com: Boolean): String {
        val nosso = "${ctx.packageName}/$MINIMIZAR"
        val atuais = (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: "")
            .split(':').filter { it.isNotBlank() && it != nosso }
        val lista = (if (com) atuais + nosso else atuais).joinToString(":")
        return if (lista.isEmpty()) "settings delete secure enabled_accessibility_services"
               else "settings put secure enabled_accessibility_services $lista"
    }
}
