package com.solralin.wallpaper.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.solralin.wallpaper.service.AuraWallpaperService
import com.solralin.wallpaper.utils.AdbLocal
import com.solralin.wallpaper.utils.Minimizar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Liga o minimizar pelo ADB local e atualiza a tela com o resultado. */
internal class MontarMinimizarCoroutine(
    private val ocupado: AtomicBoolean,
    private val minimizar: Minimizar,
    private val activity: MainActivity,
    private val ctx: Context?,
    private val estado: TextView,
    private val botao: LinearLayout,
    private val dica: TextView,
    private val detalhes: LinearLayout,
    private val tvTempo: TextView,
    private val tvApps: TextView
) {
    suspend fun executar() {
        val res = withContext(Dispatchers.IO) {
            // Any throw, including a null ctx, becomes a null result, so the failure branch below
            // runs instead of crashing.
            try { AdbLocal.executar(ctx!!, listOf(AdbLocal.Comando.LIBERAR_MINIMIZAR), 8000L) } catch (_: Throwable) { null }
        }
        val out = res?.saidas?.get(AdbLocal.Comando.LIBERAR_MINIMIZAR).orEmpty()
        AuraWallpaperService.alog("minimizar: ligar ok=${res?.ok} erro=${res?.erro} lista=${out.trim()}")
        // The busy flag is cleared before any dialog or render, on both success and failure.
        ocupado.set(false)

        // Success needs ok and an output that names MinimizarService. ok alone still falls into
        // the failure branch.
        if (res != null && res.ok && out.contains("MinimizarService")) {
            // Liberado - se ainda não há apps escolhidos, oferece a escolha
            if (minimizar.apps(activity).isEmpty()) {
                activity.escolherAppsMinimizar {
                    MainActivity.montarMinimizarRender(minimizar, activity, estado, ocupado, botao, dica, detalhes, tvTempo, tvApps)
                }
            }
        } else {
            // Não liberou - desliga e avisa
            minimizar.salvarLigado(activity, false)
            AlertDialog.Builder(activity)
                .setTitle("Minimizar apps parados")
                .setMessage(when {
                    res != null && res.autorizacaoPendente ->
                        "A central ainda não autorizou o VoltScreen. Toque em SEMPRE PERMITIR no aviso " +
                        "\"Permitir depuração?\" e tente de novo."
                    else -> "Não consegui ligar agora (${res?.erro ?: "sem resposta"}). Tente de novo."
                })
                .setPositiveButton("OK", null).show()
        }
        // This render runs on every path. When the app picker opens, its callback renders once
        // more.
        MainActivity.montarMinimizarRender(minimizar, activity, estado, ocupado, botao, dica, detalhes, tvTempo, tvApps)
    }
}
