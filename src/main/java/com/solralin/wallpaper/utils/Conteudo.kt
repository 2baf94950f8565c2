package com.solralin.wallpaper.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.solralin.wallpaper.service.AuraWallpaperService
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.io.copyTo
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Atualização silenciosa de conteúdo da Biblioteca. Puxa loops e imagens de um
 * catálogo assinado (Ed25519) e grava em [Biblioteca.pastaConteudo].
 *
 * - assinatura Ed25519 via BouncyCastle: catálogo com assinatura inválida é
 *   ignorado e o que já está em disco fica;
 * - baixa em .part e só move após conferir o SHA256 do catálogo;
 * - limpeza só do que SAIU do catálogo;
 * - baixa em thread de prioridade mínima, 1x a cada 6h (ou se nunca consultou).
 */
object Conteudo {

    /** Chave pública Ed25519 (base64) que valida o catálogo. */
    private const val PUB_B64 = "ogACkBN8VGech8N53t8TaJL5KitoGC/kTbTBGPy38Nk="

    /** URL padrão do catálogo. Em build debuggable, a prop `debug.voltscreen.conteudo_url` a substitui. */
    const val URL_PADRAO = "https://catalog.example/conteudo/"

    private const val ARQ = "voltscreen_conteudo"
    private const val PRIMEIRA_MS = 30_000L
    private const val CONSULTA_MS = 6L * 60 * 60 * 1000

    private var ctxApp: Context? = null
    private var rodando = false
    @Volatile private var ocupado = false
    private val handler = Handler(Looper.getMainLooper())

    private val ciclo = object : Runnable {
        override fun run() {
            val c = ctxApp ?: return
            try { passo(c) } catch (t: Throwable) { AuraWallpaperService.alog("conteudo: erro: $t") }
            // Reschedules only while rodando is set, so parar stops the loop after the current
            // run.
            if (rodando) handler.postDelayed(this, 60_000L)
        }
    }

    fun pasta(): File = Biblioteca.pastaConteudo()

    /** No start do serviço. Primeira consulta logo após a partida e depois
     *  1x a cada 6h. Idempotente. */
    fun iniciar(ctx: Context) {
        if (rodando) return
        rodando = true
        ctxApp = ctx.applicationContext
        // garante a pasta externa do app
        try { ctx.getExternalFilesDir("conteudo") } catch (_: Throwable) {}
        // First query after 5 s with a test URL, otherwise after 30 s.
        handler.postDelayed(ciclo, if (urlTeste(ctx) != null) 5000L else PRIMEIRA_MS)
    }

    fun parar() { rodando = false; handler.removeCallbacks(ciclo) }

    /** Força uma consulta agora. */
    fun forcarAgora(ctx: Context) {
        // commit() is synchronous, so the posted passo already sees the timestamp gone.
        sp(ctx).edit().remove("consultou_em").commit()
        handler.post { passo(ctx.applicationContext) }
    }

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(ARQ, Context.MODE_PRIVATE)

    private fun passo(ctx: Context) {
        // Only one sync thread at a time. The flag is volatile because the worker thread clears
        // it.
        if (ocupado) return
        val sp = sp(ctx)
        val intervalo = if (urlTeste(ctx) != null) 60_000L else CONSULTA_MS
        // The cycle ticks every minute, but a query only runs once this interval has passed. With
        // no stored timestamp the difference is the full clock value, so the first tick always
        // passes. 6 h = 21,600,000 ms.
        if (System.currentTimeMillis() - sp.getLong("consultou_em", 0L) < intervalo) return
        ocupado = true
        Thread({
            try { sincronizar(ctx) }
            catch (t: Throwable) { AuraWallpaperService.alog("conteudo: falhou: $t") }
            finally { ocupado = false }
        }, "conteudo").apply { priority = Thread.MIN_PRIORITY; start() }
    }

    private fun sincronizar(ctx: Context) {
        val sp = sp(ctx)
        var base = urlTeste(ctx) ?: URL_PADRAO
        if (!base.endsWith("/")) base += "/"

        // 1) catálogo + assinatura (tudo-ou-nada: sem assinatura válida, nada)
        val catBytes = baixar(base + "catalogo.json", 512 * 1024) ?: return
        val sigBytes = baixar(base + "catalogo.sig", 1024) ?: return
        val assinatura = Base64.decode(String(sigBytes).trim(), Base64.DEFAULT) ?: return
        // Stored after both downloads succeed but before the signature check. An invalid catalog
        // therefore still waits the full interval, while a failed download is retried on the next
        // tick.
        sp.edit().putLong("consultou_em", System.currentTimeMillis()).apply()

        if (!assinaturaOk(catBytes, assinatura)) {
            AuraWallpaperService.alog("conteudo: catalogo com assinatura INVALIDA — ignorado")
            return
        }

        val cat = JSONObject(String(catBytes))
        val versao = cat.optInt("versao", 0)
        val raiz = pasta().apply { mkdirs() }
        val vivos = HashSet<String>() // caminhos que o catálogo declara (não limpar)
        var baixados = 0
        var falhas = 0

        // A missing array throws before the cleanup stage, so a malformed catalog deletes nothing.
        val categorias: JSONArray = cat.getJSONArray("categorias")
        for (ci in 0 until categorias.length()) {
            val c = categorias.getJSONObject(ci)
            val nome = c.getString("nome") // só aceita nome seguro p/ path
            // Rejecting '/' and a leading '.' keeps the category inside raiz and clear of the
            // marker files.
            if (nome.isBlank() || nome.contains('/') || nome.startsWith(".")) continue
            val dir = File(raiz, nome).apply { mkdirs() }
            vivos.add(dir.canonicalPath)
            marca(dir, ".texto", if (c.optBoolean("texto", false)) "1" else null)
            // seção opcional da categoria; em branco remove o marcador
            val secao = c.optString("secao", "").takeIf { it.isNotBlank() }
            marca(dir, ".secao", secao)
            marca(dir, ".ordem", c.optInt("ordem", 99).toString())
            val itens = c.getJSONArray("itens")
            for (ii in 0 until itens.length()) {
                val it = itens.getJSONObject(ii)
                // em disco vai só o último segmento do path declarado.
                // Aceita apenas .mp4 e .jpg.
                val fileName = File(it.getString("arquivo")).name
                if (!fileName.endsWith(".mp4", true) && !fileName.endsWith(".jpg", true)) continue
                val alvo = File(dir, fileName)
                // Canonical paths, so they compare equal with the ones listFiles yields during
                // cleanup.
                vivos.add(alvo.canonicalPath)
                val sha = it.getString("sha256").lowercase()
                val chave = "sha:" + alvo.path
                // Without "tamanho" the fallback is the file's own length, and only the recorded
                // hash decides.
                if (alvo.exists() && sp.getString(chave, "") == sha &&
                    alvo.length() == it.optLong("tamanho", alvo.length())) continue
                // a URL usa o path relativo declarado, com cada segmento
                // escapado separadamente (espaço/acento precisam de %XX)
                val url = base + it.getString("arquivo").split('/')
                    .joinToString("/") { seg -> URLEncoder.encode(seg, "UTF-8").replace("+", "%20") }
                val part = File(dir, "$fileName.part")
                if (baixarArquivo(url, part) && sha256(part) == sha) {
                    // The old file is deleted first so the rename replaces it. The target only
                    // changes after the hash matches.
                    alvo.delete(); part.renameTo(alvo)
                    sp.edit().putString(chave, sha).apply()
                    baixados++
                } else {
                    part.delete(); falhas++
                }
            }
        }

        // 2) limpeza: só o que SAIU do catálogo (categorias removidas inteiras
        // ou itens fora de uma pasta já declarada).
        raiz.listFiles()?.forEach { d ->
            if (!d.isDirectory) return@forEach
            // Leftover "x.mp4.part" files are not in vivos and don't start with '.', so they are
            // removed here. Marker files are kept.
            if (!vivos.contains(d.canonicalPath)) { d.deleteRecursively(); return@forEach }
            d.listFiles()?.forEach { f ->
                if (!f.name.startsWith(".") && !vivos.contains(f.canonicalPath)) f.delete()
            }
        }

        // Recorded even when some items failed.
        sp.edit().putInt("versao", versao).apply()
        AuraWallpaperService.alog("conteudo: catalogo v$versao ok — $baixados baixado(s), $falhas falha(s)")
    }

    /** Cria, atualiza ou remove um arquivo-marcador (.texto/.secao/.ordem).
     *  Só regrava se mudou; falhas de IO são ignoradas. */
    private fun marca(dir: File, nome: String, valor: String?) {
        val f = File(dir, nome)
        try {
            if (valor == null) { f.delete() }
            else if (!f.exists() || f.readText() != valor) { f.writeText(valor) }
        } catch (_: Throwable) {}
    }

    /**
     * Any exception, such as a wrong signature length, counts as invalid.
     */
    private fun assinaturaOk(msg: ByteArray, sig: ByteArray): Boolean = try {
        val pk = Ed25519PublicKeyParameters(Base64.decode(PUB_B64, Base64.DEFAULT), 0)
        val v = Ed25519Signer()
        v.init(false, pk)
        v.update(msg, 0, msg.size)
        v.verifySignature(sig)
    } catch (_: Throwable) { false }

    private fun conexao(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000; useCaches = false
            setRequestProperty("User-Agent", "VoltScreen")
        }

    private fun baixar(url: String, teto: Int): ByteArray? {
        val c = try { conexao(url) } catch (_: Throwable) { return null }
        return try {
            if (c.responseCode != 200) return null
            c.inputStream.use { inp ->
                val out = ByteArrayOutputStream()
                val b = ByteArray(8192)
                while (true) {
                    val n = inp.read(b)
                    if (n < 0) break
                    out.write(b, 0, n)
                    // Aborts as soon as the cap is passed: 512 KiB for the catalog, 1 KiB for the
                    // signature.
                    if (out.size() > teto) return null
                }
                out.toByteArray()
            }
        } catch (_: Throwable) { null } finally { c.disconnect() }
    }

    private fun baixarArquivo(url: String, destino: File): Boolean = try {
        val c = conexao(url)
        try {
            if (c.responseCode != 200) false
            else {
                c.inputStream.use { inp -> destino.outputStream().use { out -> inp.copyTo(out, 65536) } }
                true
            }
        } finally { c.disconnect() }
    } catch (t: Throwable) {
        AuraWallpaperService.alog("conteudo: download falhou ($url): $t")
        false
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val b = ByteArray(65536)
            while (true) { val n = inp.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        // Lowercase hex, matching the lowercase() applied to the declared hash.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun urlTeste(ctx: Context): String? {
        // Without FLAG_DEBUGGABLE this always returns null, so the default URL is used.
        if (0 == ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) return null
        return try {
            val c = Class.forName("android.os.SystemProperties")
            c.getMethod("get", String::class.java).invoke(null, "debug.voltscreen.conteudo_url") as String
        } catch (_: Throwable) { null }?.takeIf { it.isNotBlank() }
    }
}
