package com.solralin.wallpaper.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.solralin.wallpaper.R
import com.solralin.wallpaper.service.AuraWallpaperService.Companion.alog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Atualização automática.
 *
 *   (1) A instalação SÓ roda com o carro em P, parado. Antes mostra uma caixa
 *       de aviso; se passaram 24 h desde o primeiro aviso e a atualização segue
 *       sem instalar, instala sozinha no primeiro P+parado.
 *
 *   (2) Quem manda é o MANIFESTO (JSON) assinado com Ed25519, que contém o
 *       SHA-256 do APK. Manifesto com assinatura inválida ou APK com hash
 *       diferente são descartados.
 *
 * Ciclo: manifesto assinado → APK baixado em segundo plano → verificado
 * (assinatura + SHA-256) → aguarda P → o CANAL instala (e religa o wallpaper
 * se ele era o nosso).
 */
object Ota {

    /** URL base do manifesto e do APK quando não há URL de teste. */
    const val URL_PADRAO = "https://ota-host.example/ota/"

    /**
     * Base64 of the raw Ed25519 public key that manifesto.sig must verify against. The APK is
     * never signed here; it is tied to the manifest only through the manifest's sha256 field.
     */
    private const val PUB_B64 = "ogACkBN8VGech8N53t8TaJL5KitoGC/kTbTBGPy38Nk="

    /**
     * The prefs file name. pendente and instalada also open it directly in multi-process mode, so
     * all of them must use this same name.
     */
    private const val ARQ = "voltscreen_ota"
    // Intervalo entre consultas do manifesto.
    private const val CONSULTA_MS = 6L * 60 * 60 * 1000

    // Intervalo entre avisos da atualização pronta.
    private const val AVISO_MS = 6L * 60 * 60 * 1000

    // Espera mínima entre tentativas de instalar.
    private const val REINSTALAR_MS = 30L * 60 * 1000

    /**
     * Once this much time has passed since aviso1_em, the box is skipped and the next park with
     * the car stopped installs directly.
     */
    private const val AUTOMATICA_MS = 24L * 60 * 60 * 1000  // 1 dia!
    /**
     * With the test URL set, the first step runs after 15 s instead.
     */
    private const val PRIMEIRA_MS = 3L * 60 * 1000          // atraso do primeiro passo
    private const val PASSO_MS = 60_000L
    private const val CANAL = "voltscreen_atualizacao"

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because worker threads clear it. It is set before each worker starts, so the step
     * on the main looper skips while one is running.
     */
    @Volatile private var ocupado = false
    private var rodando = false
    private var ctxApp: Context? = null

    /**
     * The canal timeout. Any value above 6000 turns on the authorization retry loop. canal resets
     * it after every call, so the longer wait from forcarAgora applies to a single call.
     */
    @Volatile private var esperaTeste = 6000L

    private val ciclo = object : Runnable {
        override fun run() {
            val ctx = ctxApp ?: return
            // Catching here keeps the loop alive after an error in a step.
            try { passo(ctx) } catch (e: Throwable) { alog("ota: erro no ciclo: $e") }
            if (rodando) handler.postDelayed(this, PASSO_MS)
        }
    }

    /** Inicia o ciclo (uma vez só) e avisa se a versão acabou de ser atualizada. */
    fun iniciar(ctx: Context) {
        if (rodando) return
        rodando = true
        ctxApp = ctx.applicationContext
        // Runs before the first step, so a finished install clears pronta_vc before step A reads
        // it.
        avisarSeAtualizou(ctx.applicationContext)
        handler.postDelayed(ciclo, if (teste(ctx, "debug.voltscreen.ota_url") != null) 15_000L else PRIMEIRA_MS)
    }

    fun parar() { rodando = false; handler.removeCallbacks(ciclo) }

    /** Só com a URL de teste: esquece a última consulta, tentativa e aviso e
     *  roda um passo já, com espera maior pela autorização do canal. */
    fun forcarAgora(ctx: Context) {
        if (teste(ctx, "debug.voltscreen.ota_url") == null) return
        // With these timers removed, the box can show and an install can be retried on the step
        // posted below.
        sp(ctx).edit().remove("tentou_em").remove("consultou_em").remove("avisou_em").commit()
        esperaTeste = 60_000L; handler.post { try { passo(ctx.applicationContext) } catch (_: Throwable) {} }
    }

    private fun sp(ctx: Context) = ctx.getSharedPreferences(ARQ, Context.MODE_PRIVATE)
    private fun apk(ctx: Context) = File(ctx.getExternalFilesDir("ota"), "atualizacao.apk")

    /** Um passo do ciclo: se tem APK verificado e o carro está P+parado → avisa ou instala.
     *  Se não tem (ou está velho) e já passou a hora da consulta → consulta. */
    private fun passo(ctx: Context) {
        if (ocupado) return
        val sp = sp(ctx)

        // (A) APK pronto: só com o carro parado. Mostra a caixa de aviso; se já
        // passou um dia desde o primeiro aviso, instala sozinha.
        val vcPronta = sp.getInt("pronta_vc", 0)
        // versao returns Int.MAX_VALUE when it cannot be read, so this branch never runs in that
        // case.
        if (vcPronta > versao(ctx) && apk(ctx).exists()) {
            // Returning here also skips the manifest check. While an APK is pending and the car is
            // not parked, newer releases are not fetched.
            if (!carroParado()) return
            val agora = System.currentTimeMillis()
            val aviso1 = sp.getLong("aviso1_em", 0L)
            // When aviso1 is 0, nothing has been shown yet, so the else branch shows the box and
            // sets it. For example, with a first warning at 10:00, installs start at the first
            // stop after 10:00 the next day.
            if (aviso1 > 0 && (agora - aviso1) >= AUTOMATICA_MS) {
                // Só tenta de novo passados REINSTALAR_MS da última tentativa
                // (evita martelar se o canal cair no meio).
                if ((agora - sp.getLong("tentou_em", 0L)) > REINSTALAR_MS) instalar(ctx, vcPronta)
            } else {
                if ((agora - sp.getLong("avisou_em", 0L)) >= AVISO_MS) mostrarCaixa(ctx)
            }
            // Step B never runs while a verified APK is pending.
            return
        }

        // (B) CONSULTA — no máximo uma vez por intervalo.
        val agora = System.currentTimeMillis()
        // With the test URL set, the interval drops to one minute.
        val intervalo = if (teste(ctx, "debug.voltscreen.ota_url") != null) 60_000L else CONSULTA_MS
        if ((agora - sp.getLong("consultou_em", 0L)) < intervalo) return
        ocupado = true
        Thread { try { consultar(ctx) } catch (e: Throwable) { alog("ota: consulta falhou: $e") } finally { ocupado = false } }
            .apply { priority = Thread.MIN_PRIORITY; name = "ota" }.start()
    }

    /** Só licenciados, ou qualquer um com a propriedade de teste ota_todos. */
    private fun pode(ctx: Context): Boolean =
        Licenca.status(ctx).estado == Licenca.Estado.LICENCIADO ||
            teste(ctx, "debug.voltscreen.ota_todos") == "1"

    private fun consultar(ctx: Context) {
        val sp = sp(ctx)
        // Stamped before the licence check and the downloads, so a failure or an unlicensed device
        // still waits the full interval.
        sp.edit().putLong("consultou_em", System.currentTimeMillis()).apply()
        if (!pode(ctx)) return
        var base = teste(ctx, "debug.voltscreen.ota_url") ?: URL_PADRAO
        if (!base.endsWith("/")) base += "/"
        val json = baixar("${base}manifesto.json", 64 * 1024) ?: return
        val sigB64 = baixar("${base}manifesto.sig", 1024) ?: return
        // Invalid Base64 throws, and the consult thread's catch logs it.
        val sig = Base64.decode(String(sigB64).trim(), Base64.DEFAULT) ?: return
        // The signature covers the exact downloaded bytes and is checked before parsing, so every
        // field used below comes from a signed manifest.
        if (!assinaturaOk(json, sig)) {
            alog("ota: manifesto com assinatura INVALIDA — ignorado"); return
        }
        val m = JSONObject(String(json))
        val vc = m.getInt("versionCode")
        val vn = m.optString("versionName", vc.toString())
        alog("ota: publicado $vn ($vc), instalado ${nomeVersao(ctx)} (${versao(ctx)})")
        if (vc <= versao(ctx)) return                    // nada novo
        // Lowercased to match the lowercase hex that sha256() produces.
        val esperado = m.getString("sha256").lowercase()
        val tamanho = m.optLong("tamanho", 0L)
        val destino = apk(ctx)
        // já baixado e íntegro? (não rebaixa à toa)
        if (sp.getInt("pronta_vc", 0) == vc && destino.exists() && sha256(destino) == esperado) return
        // sem espaço — não arrisca baixar pela metade
        if (tamanho > 0 && (destino.parentFile?.usableSpace ?: 0L) < tamanho * 2) {
            alog("ota: sem espaco para baixar"); return
        }
        // Absolute http or https links are used as-is. Anything else is taken as relative to base.
        val link = m.getString("apk").let { if (it.startsWith("http")) it else base + it }
        // The download goes to .part first, so atualizacao.apk, which step A checks for, only
        // appears after the hash matches.
        val parcial = File(destino.parentFile, "atualizacao.apk.part")
        if (!baixarArquivo(link, parcial)) { parcial.delete(); return }
        if (sha256(parcial) != esperado) {               // integridade antes de qualquer uso
            alog("ota: SHA-256 NAO confere — descartado"); parcial.delete(); return
        }
        destino.delete(); parcial.renameTo(destino)
        // pronta_vc is written last, after the APK is in place.
        sp.edit().putInt("pronta_vc", vc).putString("pronta_nome", vn)
            .putString("notas", m.optString("notas", "")).apply()
        alog("ota: $vn baixada e conferida — instala quando o carro estiver em P")
    }

    /** Registra o aviso (e o primeiro aviso) e pede ao canal para mostrar a caixa de atualização. */
    private fun mostrarCaixa(ctx: Context) {
        val agora = System.currentTimeMillis()
        val sp = sp(ctx)
        // aviso1_em is only set on the first warning, so later boxes do not restart the 24 h
        // clock.
        sp.edit().putLong("avisou_em", agora).apply {
            if (sp.getLong("aviso1_em", 0L) == 0L) putLong("aviso1_em", agora)
        }.commit()
        alog("ota: mostrando a caixa da ${sp(ctx).getString("pronta_nome", "")}")
        ocupado = true
        Thread {
            try {
                val r = canal(ctx, AdbLocal.Comando.MOSTRAR_ATUALIZACAO)
                alog("ota: caixa ok=${r.ok} erro=${r.erro}")
            } catch (e: Throwable) { alog("ota: caixa falhou: $e") }
            finally { ocupado = false }
        }.start()
    }

    /** Instala já a versão pronta, se o carro estiver em P e parado; senão chama aoFalhar. */
    fun instalarAgora(ctx: Context, aoFalhar: (String) -> Unit) {
        val vc = sp(ctx).getInt("pronta_vc", 0)
        if (!(vc > versao(ctx) && apk(ctx).exists())) {
            aoFalhar("A atualização não está mais disponível."); return
        }
        if (!carroParado()) { aoFalhar("Engate o carro em P para atualizar."); return }
        instalar(ctx, vc, aoFalhar)
    }

    /** O que está esperando um "instalar agora"? Par (versão, notas) ou null.
     *  Sem o ciclo iniciado neste processo, lê as prefs em modo multiprocesso. */
    fun pendente(ctx: Context): Pair<String, String>? {
        // With ctxApp null, the cycle is not running in this process. Multi-process mode picks up
        // the other process's writes.
        val sp = if (ctxApp != null) sp(ctx)
        else ctx.getSharedPreferences(ARQ, Context.MODE_MULTI_PROCESS)
        val vc = sp.getInt("pronta_vc", 0)
        if (vc <= versao(ctx) || !apk(ctx).exists()) return null
        return (sp.getString("pronta_nome", null) ?: vc.toString()) to (sp.getString("notas", "") ?: "")
    }

    /** Versão instalada e notas da última atualização. */
    fun instalada(ctx: Context): Pair<String, String> {
        val sp = ctx.getSharedPreferences(ARQ, Context.MODE_MULTI_PROCESS)
        return nomeVersao(ctx) to (sp.getString("notas", "") ?: "")
    }

    /** Executa o comando pelo canal. Com espera de teste maior, repete enquanto a
     *  autorização estiver pendente e ainda houver prazo. */
    private fun canal(ctx: Context, cmd: AdbLocal.Comando): AdbLocal.Resultado {
        // The deadline is fixed once. Each retry gets only the time that remains.
        val limite = System.currentTimeMillis() + esperaTeste
        // Only long waits loop. With 60 s, for example, it retries every 2 s while authorization
        // is pending, until the deadline.
        val autorizando = esperaTeste > 6000L
        var r = AdbLocal.executar(ctx, listOf(cmd), esperaTeste, autorizando)
        while (autorizando && !r.ok && r.autorizacaoPendente && System.currentTimeMillis() < limite) {
            Thread.sleep(2000)
            r = AdbLocal.executar(ctx, listOf(cmd), limite - System.currentTimeMillis(), true)
        }
        esperaTeste = 6000L
        return r
    }

    /** Manda o canal instalar o APK pronto, religando o wallpaper se ele é o nosso.
     *  Marca instalando_vc para o processo novo detectar a atualização (avisarSeAtualizou). */
    private fun instalar(ctx: Context, vc: Int, aoFalhar: ((String) -> Unit)? = null) {
        val sp = sp(ctx)
        // Written synchronously first, because installing over this package ends the process.
        // instalando_vc is what lets the new process detect the update.
        sp.edit().putLong("tentou_em", System.currentTimeMillis()).putInt("instalando_vc", vc).commit()
        // Na dúvida (erro ao ler o wallpaper atual), religa.
        val religar = try { WallpaperManager.getInstance(ctx).wallpaperInfo?.packageName == ctx.packageName }
            catch (_: Throwable) { true }
        alog("ota: instalando ${sp.getString("pronta_nome", "")} (religar wallpaper=$religar)")
        ocupado = true
        Thread {
            try {
                val cmd = if (religar) AdbLocal.Comando.INSTALAR_ATUALIZACAO_RELIGAR
                          else AdbLocal.Comando.INSTALAR_ATUALIZACAO
                val r = canal(ctx, cmd)
                // Sucesso = o comando respondeu INICIADO.
                val saida = r.saidas[cmd]?.trim()
                alog("ota: canal ok=${r.ok} saida=$saida erro=${r.erro}")
                // Only an INICIADO output counts as success, even when r.ok is true. aoFalhar runs
                // on this worker thread.
                if (saida != "INICIADO") {
                    aoFalhar?.invoke(if (r.autorizacaoPendente)
                        "A central não autorizou o VoltScreen (\"Permitir depuração\")."
                    else "A central não respondeu (${r.erro ?: saida ?: "sem resposta"}).")
                }
            } catch (e: Throwable) {
                alog("ota: instalar falhou: $e")
                aoFalhar?.invoke("Erro: ${e.message}")
            }
            finally { ocupado = false }
        }.start()
    }

    /** Se a versão instalada já alcançou a que estava sendo instalada:
     *  zera o estado, apaga o APK e notifica a atualização. */
    private fun avisarSeAtualizou(ctx: Context) {
        val sp = sp(ctx)
        val vcInstalando = sp.getInt("instalando_vc", 0)
        // When instalando_vc is greater than the installed version, the install did not take. The
        // state is kept, and step A retries after REINSTALAR_MS.
        if (vcInstalando == 0 || vcInstalando > versao(ctx)) return       // não está instalando ou não subiu
        val notas = sp.getString("notas", "") ?: ""
        // notas is kept so instalada can still show it.
        sp.edit().remove("instalando_vc").remove("pronta_vc").remove("tentou_em")
            .remove("avisou_em").remove("aviso1_em").apply()
        apk(ctx).delete()
        alog("ota: atualizado para ${nomeVersao(ctx)}")
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CANAL, "Atualizações do VoltScreen", NotificationManager.IMPORTANCE_DEFAULT))
            val n = Notification.Builder(ctx, CANAL).setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("VoltScreen atualizado para a versão ${nomeVersao(ctx)}")
                .setContentText(notas.ifBlank { "Atualização instalada automaticamente." })
                .setStyle(Notification.BigTextStyle().bigText(notas.ifBlank { "Atualização instalada automaticamente." }))
                .setAutoCancel(true).build()
            // The fixed id replaces any earlier update notification.
            nm.notify(4242, n)
        } catch (_: Throwable) {}
    }

    private fun info(ctx: Context) =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0)

    /**
     * toInt keeps only the low 32 bits of longVersionCode.
     */
    private fun versao(ctx: Context): Int = try {
        if (Build.VERSION.SDK_INT >= 28) info(ctx).longVersionCode.toInt()
        else @Suppress("DEPRECATION") info(ctx).versionCode
    } catch (_: Throwable) { Int.MAX_VALUE } // em dúvida, não instala

    private fun nomeVersao(ctx: Context): String = try { info(ctx).versionName ?: "?" }
    catch (_: Throwable) { "?" }

    /** Carro em P e parado (velocidade < 1 km/h)? Sem telemetria disponível,
     *  ou sem velocidade conhecida, responde não. */
    fun carroParado(): Boolean {
        if (!BydTelemetry.disponivel) return false
        val g = BydTelemetry.marcha()
        // An unknown speed counts as 99 km/h, which means not stopped.
        return g == "P" && (BydTelemetry.velocidadeKmh() ?: 99f) < 1f
    }

    // --- primitivas ----------------------------------------------------------

    private fun assinaturaOk(conteudo: ByteArray, assinatura: ByteArray): Boolean = try {
        val signer = Ed25519Signer()
        // Any exception, including a bad key or signature length, yields false.
        signer.init(false, Ed25519PublicKeyParameters(Base64.decode(PUB_B64, Base64.DEFAULT), 0))
        signer.update(conteudo, 0, conteudo.size)
        signer.verifySignature(assinatura)
    } catch (_: Throwable) { false }

    private fun conexao(url: String): HttpURLConnection {
        val c = (URL(url).openConnection() as HttpURLConnection)
        c.connectTimeout = 15_000; c.readTimeout = 30_000; c.useCaches = false
        c.setRequestProperty("User-Agent", "VoltScreen/${ctxApp?.let { nomeVersao(it) } ?: "?"}")
        return c
    }

    private fun baixar(url: String, limite: Int): ByteArray? = try {
        val c = conexao(url)
        try {
            if (c.responseCode != 200) null else c.inputStream.use { inp ->
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(8192); var n: Int
                while (inp.read(buf).also { n = it } >= 0) { out.write(buf, 0, n)
                    // Returns null from use as soon as the total passes the limit. With a
                    // 1024-byte limit, an 8 KiB first read already exceeds it.
                    if (out.size() > limite) return@use null }
                out.toByteArray()
            }
        } finally { c.disconnect() }
    } catch (_: Throwable) { null }

    /**
     * There is no size cap; integrity comes from the later sha256 check.
     */
    private fun baixarArquivo(url: String, destino: File): Boolean = try {
        val c = conexao(url)
        try {
            if (c.responseCode != 200) false
            else { c.inputStream.use { inp -> destino.outputStream().use { out -> inp.copyTo(out, 65536) } }; true }
        } finally { c.disconnect() }
    } catch (e: Throwable) { alog("ota: download falhou: $e"); false }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp -> val buf = ByteArray(65536); var n: Int
            while (inp.read(buf).also { n = it } >= 0) md.update(buf, 0, n) }
        // Two lowercase hex digits per byte, which gives 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Propriedade de sistema para testes, lida só em build debuggable: sem isso, release = nada. */
    private fun teste(ctx: Context, prop: String): String? {
        // Always null on non-debuggable builds, so every test property and the shorter timers are
        // off there.
        if (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return null
        return try {
            // SystemProperties returns an empty string for unset keys, which becomes null here.
            val c = Class.forName("android.os.SystemProperties")
            (c.getMethod("get", String::class.java).invoke(null, prop) as String).ifBlank { null }
        } catch (_: Throwable) { null }
    }
}
