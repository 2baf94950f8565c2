package com.solralin.wallpaper.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager

/**
 * Minimiza os apps escolhidos pelo usuário pouco depois de abrirem.
 * A opção começa desligada e só é ativada pelo usuário.
 */
object Minimizar {

    private const val KEY_ON = "minimizar_on"
    private const val KEY_DELAY = "minimizar_delay"
    private const val KEY_APPS = "minimizar_apps"   // null = nunca editado → usa o padrão

    /** Atrasos selecionáveis (segundos) */
    val DELAYS = listOf(10, 15, 30, 60)

    /** Lista usada enquanto o usuário nunca editou a seleção (só os instalados entram). */
    private val PADRAO = listOf("com.vivid.music.byd", "com.spotify.music")

    /** Bloqueia apps de GPS/navegação, ligações/dialer, câmera, projeção, configurações,
     *  climatização e apps-sistema do BYD fora da lista permitida, pelo nome do pacote. */
    fun podeMinimizar(pkg: String?): Boolean {
        // Null or blank names are never minimized. This also drops the empty entry left by
        // splitting a saved "".
        if (pkg.isNullOrBlank()) return false
        // Every check below is a substring match on the lowercased name, so any package
        // containing, e.g., "maps" or "camera" anywhere is refused.
        val p = pkg.lowercase()
        // GPS / navegação
        if (listOf("waze", "maps", "navi", "sygic", "osmand", "tomtom", "garmin",
                "gps", "here.").any(p::contains)) return false
        // ligações / dialer
        if (listOf("dialer", "phone", "call", "contacts", "telecom").any(p::contains)) return false
        // câmera / gravação
        if (listOf("camera", ".avc", ".cdr", "dvr", "dashcam").any(p::contains)) return false
        // Auto CarPlay / projeção
        if (listOf("androidauto", "carplay", "projection").any(p::contains)) return false
        // nunca minimizar configurações
        if (p.contains("settings")) return false
        // aplicações do sistema / climatização que não devem minimizar
        if (listOf("hvac", "climate", "aircondition", "icebox",
                    "appstart").any(p::contains)) return false
        if (p.contains("br.com.voltscreen")) return false
        // dos apps com.byd.*, só estes podem ser minimizados
        val BYD_PERMITIDOS = setOf(
            "com.byd.mediacenter",
            "com.byd.abroadgamecollection",
            "com.byd.auto_photo",
            "com.byd.filemanager",
            "com.byd.auto_emanual",
            "com.byd.overseaappstore",
        )
        // This runs after the blocklists, so a package in BYD_PERMITIDOS is still refused if it
        // contains a blocked word.
        if (p.startsWith("com.byd.") && p !in BYD_PERMITIDOS) return false
        return true
    }

    fun ligado(ctx: Context): Boolean =
        Prefs.p(ctx).getBoolean(KEY_ON, false)

    fun salvarLigado(ctx: Context, on: Boolean) {
        // commit writes synchronously before returning; its result is ignored.
        Prefs.p(ctx).edit().putBoolean(KEY_ON, on).commit()
    }

    fun atraso(ctx: Context): Int =
        Prefs.p(ctx).getInt(KEY_DELAY, 10).coerceIn(5, 300)

    fun salvarAtraso(ctx: Context, s: Int) {
        Prefs.p(ctx).edit().putInt(KEY_DELAY, s.coerceIn(5, 300)).commit()
    }

    /** Lista de pacotes a minimizar. Se nunca foi editada, usa o padrão (se instalado).
     *  Remove qualquer um que NÃO pode minimizar. */
    fun apps(ctx: Context): Set<String> {
        val p = Prefs.p(ctx)
        val salvo = p.getString(KEY_APPS, null)
            ?: return PADRAO.filter { temIcone(ctx, it) }.toSet()
        // Saved entries that podeMinimizar now rejects are dropped on read.
        return salvo.split(',').map(String::trim).filter(::podeMinimizar).toSet()
    }

    fun salvarApps(ctx: Context, pkgs: Set<String>) {
        Prefs.p(ctx).edit()
            .putString(KEY_APPS, pkgs.filter(::podeMinimizar).joinToString(","))
            .commit()
    }

    /** Um app instalado com ícone (candidato a escolher). */
    class App(val pkg: String, val nome: String, val icone: Drawable?)

    fun elegiveis(ctx: Context): List<App> {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        /**
         * A package may expose several launcher activities, so after filtering, distinctBy keeps
         * one entry per package. The label sort ignores case, and the icon is null if loading
         * fails.
         */
        return pm.queryIntentActivities(intent, 0)
            .filter { podeMinimizar(it.activityInfo.packageName) }
            .distinctBy { it.activityInfo.packageName }
            .map {
                App(
                    it.activityInfo.packageName,
                    it.loadLabel(pm).toString(),
                    runCatching { it.loadIcon(pm) }.getOrNull(),
                )
            }
            .sortedBy { it.nome.lowercase() }
    }

    /**
     * Falls back to the package name on any failure, e.g. when the package is not installed.
     */
    fun nome(ctx: Context, pkg: String): String = try {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Throwable) { pkg }

    private fun temIcone(ctx: Context, pkg: String): Boolean = try {
        // An installed package counts only if it has a launch intent.
        ctx.packageManager.getLaunchIntentForPackage(pkg) != null
    } catch (_: Throwable) { false }

    /** O serviço está realmente rodando? (pode estar ativo nos ajustes mas morto após um crash) */
    fun servicoRodando(ctx: Context): Boolean = try {
        // On any error this reports the service as running, so curarSeMorto does nothing.
        val am = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE)
            as AccessibilityManager
        am.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_ALL_MASK
        ).any {
            // Matches this app's component ids, of the form "<package>/...", that contain
            // MinimizarService.
            val id = it.id ?: return@any false
            id.startsWith(ctx.packageName + "/") && id.contains("MinimizarService")
        }
    } catch (_: Throwable) { true }   // em dúvida não atrapalha

    /** Auto-cura: tenta rearmar via adb local o serviço que morreu. */
    @Volatile private var ultimaCura = 0L
    fun curarSeMorto(ctx: Context) {
        try {
            // Acts only when the option is on and the service is enabled in settings but not
            // actually running.
            if (!ligado(ctx) || !servicoAtivo(ctx)) return
            if (servicoRodando(ctx)) return
            val agora = SystemClock.elapsedRealtime()
            // elapsedRealtime is monotonic since boot, and zero means no attempt yet. At most one
            // attempt is made per 120 s.
            if (ultimaCura != 0L && agora - ultimaCura < 120_000L) return   // cooldown 2 min
            // The timestamp is set before the sleep, so concurrent calls during the wait also hit
            // the cooldown.
            ultimaCura = agora
            // This blocks the calling thread: 3 s here, plus up to the 6000 ms adb timeout.
            Thread.sleep(3000)
            if (servicoRodando(ctx)) return   // já voltou
            val rep = AdbLocal.executar(
                ctx, listOf(AdbLocal.Comando.REARMAR_MINIMIZAR), 6000L
            )
            Log.d("SolraLin", "minimizar: rearmado ok=${rep.ok}")
        } catch (_: Throwable) {}
    }

    /** O serviço de acessibilidade está ligado no sistema? */
    fun servicoAtivo(ctx: Context): Boolean {
        // The setting is a colon-separated list of enabled components, and null means none. It
        // reflects settings only, not whether the service is alive.
        val s = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        return s.split(':').any { it.startsWith(ctx.packageName + "/") && it.contains("MinimizarService") }
    }
}
