package com.solralin.wallpaper.utils

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream

/**
 * Biblioteca — pastas de mídia do app (vídeos e fotos), com categorias
 * em subpastas.
 */
object Biblioteca {

    const val PASTA_RAIZ = "VoltScreen"
    const val PASTA_VIDEOS = "VoltScreen/Videos"
    const val PASTA_FOTOS = "VoltScreen/Fotos"
    const val VIDEOS_DO_USUARIO = false

    // Nomes antigos da pasta do app; migrados pro VoltScreen.
    val PASTAS_ANTIGAS = listOf("WatTela", "SolraLin")

    /**
     * Nome reservado: não pode ser usado como nome de categoria nova.
     */
    const val OUTROS = "Sem categoria"

    private val EXT_VIDEO = setOf("mp4")
    private val EXT_FOTO = setOf("jpg", "jpeg", "png", "webp")

    // Caracteres proibidos em nome de categoria (nome de pasta).
    private val PROIBIDO = Regex("[\\\\/:*?\"<>|]")

    // Limite por ARQUIVO (não dá pra checar soma de pasta inteira).
    const val LIMITE_FOTO = 20L * 1024 * 1024   // 20 MB
    const val LIMITE_VIDEO = 80L * 1024 * 1024  // 80 MB

    data class Varredura(
        val arquivos: List<String>,   // válidos ≤ limite (prontos pro app usar)
        val ignorados: List<String>,  // nomes dos que ficaram de fora (acima do limite ou barrados)
        val precisam: List<String> = emptyList()   // caminhos dos que ficaram de fora
    )

    /**
     * Se existe pasta de NOME ANTIGO e a VoltScreen ainda não existe, renomeia
     * a antiga pra VoltScreen e reescreve os CAMINHOS salvos nos prefs.
     */
    fun migrarPastaAntiga(ctx: Context) {
        try {
            // Lock de arquivo entre processos: só um processo migra por vez.
            java.io.RandomAccessFile(
                File(ctx.filesDir, "migracao_pasta.lock"), "rw"
            ).use { raf ->
                raf.channel.lock().use {
                    // Everything from here to the prefs commit runs under the lock, so a second
                    // process sees the first one's rename.
                    val voltscreen = File(raiz(), PASTA_RAIZ)
                    for (antiga in PASTAS_ANTIGAS) {
                        val pastaAntiga = File(raiz(), antiga)
                        // The rename only happens while VoltScreen is absent, so with both old
                        // folders present only the first one listed moves.
                        if (pastaAntiga.isDirectory && !voltscreen.exists()) {
                            val ok = pastaAntiga.renameTo(voltscreen)
                            android.util.Log.d("SolraLin",
                                "migracao: $pastaAntiga -> $voltscreen ok=$ok")
                        }
                        // Prefs are rewritten only once the old folder is gone and VoltScreen is a
                        // directory. On later calls trocarCaminho returns values unchanged when
                        // the old name is absent.
                        if (!pastaAntiga.exists() && voltscreen.isDirectory) {
                            // Reescreve os caminhos com "<antiga>" nos prefs do app.
                            listOf(
                                "solralin_prefs", "solralin_rascunho", "solralin_video_compat"
                            ).forEach { nome ->
                                reescreverCaminhos(
                                    ctx.getSharedPreferences(nome, Context.MODE_MULTI_PROCESS),
                                    antiga
                                )
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Falha de I/O (lock, rename) só é registrada no log.
            android.util.Log.w("SolraLin", "migracao da pasta: $t")
        }
    }

    /** Troca o segmento exato /ANTIGA por /VoltScreen em qualquer valor de prefs. */
    private fun trocarCaminho(s: String, velho: String): String =
        if (velho !in s) s
        else s.replace(Regex("(/|\\\\/)$velho(?=/|\\\\/|$|\")")) {
            // Group 1 keeps the separator as found, "/" or the JSON-escaped "\/", and the
            // lookahead requires the segment to end there. So "/sdcard/SolraLin/a.mp4" becomes
            // "/sdcard/VoltScreen/a.mp4" while "/sdcard/AuraEVX" is left alone.
            it.groupValues[1] + PASTA_RAIZ
        }

    private fun reescreverCaminhos(p: android.content.SharedPreferences, velho: String) {
        var mudou = false
        val ed = p.edit()
        for ((k, v) in p.all) {
            val nk = trocarCaminho(k, velho)
            val nv: Any? = when (v) {
                is String -> trocarCaminho(v, velho)
                is Set<*> -> v.map { if (it is String) trocarCaminho(it, velho) else it }.toSet()
                else -> v
            }
            // Unchanged entries are skipped, so only affected keys are removed and re-put.
            if (nk == k && nv == v) continue
            mudou = true
            // A renamed key must lose its old name. The put below stores the value under the new
            // one.
            ed.remove(k)
            when (nv) {
                is String -> ed.putString(nk, nv)
                is Set<*> -> @Suppress("UNCHECKED_CAST") ed.putStringSet(nk, nv as Set<String>)
                is Int -> ed.putInt(nk, nv)
                is Long -> ed.putLong(nk, nv)
                is Boolean -> ed.putBoolean(nk, nv)
                is Float -> ed.putFloat(nk, nv)
            }
        }
        // commit is synchronous, so the rewrite is written before the lock is released.
        if (mudou) ed.commit()
    }

    private fun raiz(): File = Environment.getExternalStorageDirectory()
    fun pastaFotos(): File = File(raiz(), PASTA_FOTOS)

    /** Cache de "em pé" por chave (caminho, + mtime e tamanho se local). */
    private val cacheEmPe = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /** Pasta de conteúdo (base dos vídeos e suas categorias). */

    fun pastaConteudo(): File {
        return File(raiz(), "Android/data/br.com.voltscreen/files/conteudo")
    }

    /** Compatibilidade: "videos" aqui é a base de todas as categorias. */
    fun pastaVideos(): File = pastaConteudo()

    fun secaoDaCategoria(cat: String): String = try {
        java.io.File(pastaVideos(), cat).resolve(".secao").let { if (it.exists()) it.readText().trim() else "" }
    } catch (_: Throwable) { "" }

    /**
     * A missing or unreadable .ordem sorts as 99, after categories numbered lower.
     */
    private fun ordemDa(d: java.io.File): Int = try {
        java.io.File(d, ".ordem").readText().trim().toInt()
    } catch (_: Throwable) { 99 }

    /** Categorias = subpastas visíveis da base, ordenadas por .ordem e nome. */
    private fun pastasDeCategoria(base: File = pastaVideos()): List<File> =
        base.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.sortedWith(compareBy({ ordemDa(it) }, { it.name.lowercase() }))
            ?: emptyList()

    /** Nomes das categorias de vídeo existentes. */
    fun categoriasVideo(): List<String> = pastasDeCategoria().map { it.name }

    /**
     * Garante as pastas de vídeos e fotos (idempotente). Devolve false se
     * alguma não pôde ser criada.
     */
    fun garantirPastas(): Boolean {
        val pastas = listOf(pastaVideos(), pastaFotos())
        var ok = true
        for (p in pastas) if (!p.isDirectory && !p.mkdirs()) ok = false
        return ok
    }

    private fun arquivosDe(ext: Set<String>, pasta: File): List<File> =
        pasta.listFiles()?.filter {
            // Hidden files are skipped, which includes .parcial copies in progress.
            it.isFile && !it.name.startsWith(".") && it.extension.lowercase() in ext
        } ?: emptyList()

    /**
     * Varre uma pasta (e, se pedido, as subpastas de categoria). Arquivos
     * acima do limite ou barrados por [naoToca] ficam de fora.
     */
    private fun varrer(
        pasta: File, ext: Set<String>, limite: Long,
        naoToca: ((File) -> Boolean)? = null,   // -> true = fica de fora
        subpastas: Boolean = false
    ): Varredura {
        // The limit is inclusive: a file of exactly LIMITE bytes is kept.
        fun vale(f: File): Boolean =
            f.length() <= limite && (naoToca == null || !naoToca(f))

        val raiz = arquivosDe(ext, pasta)
        // Only one level of category subfolders is scanned.
        val catFiles = if (subpastas)
            pastasDeCategoria(pasta).flatMap { arquivosDe(ext, it) } else emptyList()
        val todos = raiz + catFiles
        // partition keeps the listing order, so ignorados holds unsorted names while precisam is
        // sorted by name.
        val (validos, invalidos) = todos.partition(::vale)
        return Varredura(
            arquivos = validos
                .sortedBy { it.name.lowercase() }
                .map { it.absolutePath },
            ignorados = invalidos
                .map { it.name },
            precisam = invalidos
                .sortedBy { it.name.lowercase() }
                .map { it.absolutePath }
        )
    }

    /** Com [ctx], vídeos com motivo de incompatibilidade ficam de fora. */
    fun videos(ctx: Context? = null): Varredura {
        return varrer(pastaVideos(), EXT_VIDEO, LIMITE_VIDEO,
            naoToca = ctx?.let { c -> { f -> VideoInfo.motivoArquivo(c, f, true) != null } },
            subpastas = true)
    }

    /** Categoria (subpasta) de um vídeo; "" se solto ou fora da base. */
    fun categoria(path: String): String = categoriaEm(path, pastaVideos())

    /** categoria de QUALQUER pasta de mídia (Videos/ ou Fotos/) */
    private fun categoriaEm(path: String, base: File): String = try {
        val d = File(path).parentFile?.canonicalFile
        val pai = base.canonicalFile
        // Only a direct child of base is a category. For base/Carros/a.mp4 the result is "Carros",
        // while base/a.mp4 and base/Carros/x/a.mp4 both give "".
        if (d != null && d != pai && d.parentFile == pai) d.name else ""
    } catch (_: Throwable) { "" }

    /** pasta de uma categoria; "" = base (soltos) */
    fun pastaCategoria(cat: String): File =
        if (cat.isEmpty()) pastaVideos() else File(pastaVideos(), cat)

    // ------------------------------------------------------------------
    // FOTOS por categoria (espelho dos vídeos)
    // Subpastas de Fotos/ = categorias; "" = raiz (sem categoria).
    // ------------------------------------------------------------------

    /** Categorias de foto = subpastas de Fotos/ (nome vira o rótulo). */
    fun categoriasFoto(): List<String> = pastasDeCategoria(pastaFotos()).map { it.name }

    /** Categoria de UM arquivo de foto: "" = Fotos/ (raiz), senão a
     *  subpasta. */
    fun categoriaFoto(path: String): String = categoriaEm(path, pastaFotos())

    /** Pasta de uma categoria de FOTO; "" = Fotos/. */
    fun pastaCategoriaFoto(cat: String): File =
        if (cat.isEmpty()) pastaFotos() else File(pastaFotos(), cat)

    /** Cria uma categoria de foto. Mesma regra dos vídeos: devolve o nome
     *  existente quando já houver, ou null quando o nome for inválido. */
    fun criarCategoriaFoto(nome: String): String? {
        val clean = nomeCategoriaValido(nome) ?: return null
        categoriasFoto().firstOrNull { it.equals(clean, true) }?.let { return it }
        garantirPastas()
        val destino = File(pastaFotos(), clean)
        return if (destino.isDirectory || destino.mkdirs()) clean else null
    }

    /** Apaga uma categoria de FOTO vazia. A raiz Fotos/ nunca cai. */
    fun apagarCategoriaFotoVazia(cat: String): Boolean {
        if (cat.isEmpty()) return false
        val pasta = pastaCategoriaFoto(cat)
        if (!podeApagar(pasta.path) || !pasta.isDirectory) return false
        // Unlike video categories, any file here, .texto included, keeps the folder.
        val vazia = pasta.listFiles()?.isEmpty() == true
        return vazia && pasta.delete()
    }

    /** Move uma foto para a categoria destino ("" = Fotos/). Mesma regra
     *  de moverVideo; devolve o caminho novo ou null. */
    fun moverFoto(path: String, cat: String): String? =
        moverPara(path, pastaCategoriaFoto(cat))

    fun nomeCategoriaValido(nome: String): String? {
        // Forbidden characters are dropped and whitespace runs are collapsed. For example, "  a/b
        // c " becomes "ab c". The second trim removes a space left by the 30-character cut.
        val limpo = PROIBIDO.replace(nome.trim(), "")
            .replace(Regex("\\s+"), " ")
            .take(30)
            .trim()
        // A leading dot would hide the folder from pastasDeCategoria.
        if (limpo.isEmpty() || limpo.startsWith(".")) return null
        // Both reserved names are rejected regardless of case.
        if (limpo.equals(OUTROS, true) || limpo.equals("Outros", true)) return null
        return limpo
    }

    /**
     * Cria uma categoria nova (subpasta da base). Devolve o nome final
     * usado, ou null quando o nome for inválido. Nome existente devolve o
     * existente — não cria duplicata.
     */
    fun criarCategoria(nome: String): String? {
        val clean = nomeCategoriaValido(nome) ?: return null

        // The match ignores case and returns the existing spelling, so "carros" never sits beside
        // "Carros".
        categoriasVideo().firstOrNull { it.equals(clean, true) }?.let { return it }
        garantirPastas()
        val destino = File(pastaVideos(), clean)
        return if (destino.isDirectory || destino.mkdirs()) clean else null
    }

    /**
     * Apaga uma categoria SÓ quando ela está vazia. O descritor `.texto`
     * não conta e é apagado junto. Sem recursão.
     */
    fun apagarCategoriaVazia(cat: String): Boolean {
        if (cat.isEmpty()) return false
        val pasta = pastaCategoria(cat)
        if (!podeApagar(pasta.path) || !pasta.isDirectory) return false
        // An unreadable folder (listFiles null) is not deleted.
        val restantes = pasta.listFiles()?.filterNot { it.name == ".texto" } ?: return false
        if (restantes.isNotEmpty()) return false
        File(pasta, ".texto").delete()   // descritor; não é mídia
        return pasta.delete()
    }

    /**
     * Move um vídeo para a categoria destino ("" = base), sem sobrescrever.
     * Devolve o caminho novo ou null.
     */
    fun moverVideo(path: String, cat: String): String? =
        moverPara(path, pastaCategoria(cat))

    private fun moverPara(path: String, destPasta: File): String? {
        val origem = File(path)
        // mesma guarda da exclusão: jamais mexer num arquivo fora da base
        if (!podeApagar(path) || !origem.isFile) return null
        if (!destPasta.isDirectory && !destPasta.mkdirs()) return null
        if (origem.parentFile?.canonicalPath == destPasta.canonicalPath)
            return path   // já está lá
        // único nome lá dentro, sem passar por cima do que já existe
        val stem = origem.name.substringBeforeLast('.')
        // A name without a dot keeps the whole name as stem and gets "mp4" as extension, so "clip"
        // becomes "clip (2).mp4".
        val ext = origem.name.substringAfterLast('.', "mp4")
        var destino = File(destPasta, origem.name)
        var i = 2
        // Numbering starts at 2: "a.mp4" becomes "a (2).mp4", then "a (3).mp4".
        while (destino.exists()) {
            destino = File(destPasta, "$stem ($i).$ext")
            i++
        }
        // When renameTo fails the source stays where it was and null is returned.
        return if (origem.renameTo(destino)) destino.absolutePath else null
    }

    fun fotos(): Varredura =
        varrer(pastaFotos(), EXT_FOTO, LIMITE_FOTO, subpastas = true)

    /**
     * Só permite mexer no arquivo se ele está DENTRO da pasta VoltScreen/ ou
     * da base dos vídeos ([pastaVideos]). Pula content://.
     */
    // Confere pelo caminho CANÔNICO (resolve ".." e symlinks), pra que
    // "…/VoltScreen/../X" ou um symlink apontando pra FORA não passem.
    fun podeApagar(path: String): Boolean = try {
        if (path.startsWith("content://")) false else {
            val base = File(raiz(), PASTA_RAIZ).canonicalPath
            val cano = File(path).canonicalPath
            // Appending the separator rejects the VoltScreen folder itself and siblings such as
            // "VoltScreen2".
            cano.startsWith(base + File.separator) || cano.startsWith(pastaVideos().canonicalPath + File.separator)
        }
    } catch (_: Throwable) { false }

    fun apagar(path: String): Boolean =
        podeApagar(path) && File(path).delete()

    /** Resultado de [copiarPara]: o arquivo no destino + se já existia. */
    data class Copia(val arquivo: File?, val jaExistia: Boolean)

    /** Extrai o nome original do Uri (OpenableColumns.DISPLAY_NAME), com fallback. */
    private fun nomeDoUri(ctx: Context, uri: Uri, pathReal: String?): String {
        if (pathReal != null) return File(pathReal).name   // caminho real → nome direto, sem cursor
        var nome: String? = null
        try {
            ctx.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) nome = c.getString(0) }
        } catch (_: Throwable) {
            nome = null
        }
        // Directory parts are stripped, and "." or ".." are replaced, so File(pasta, nome) stays a
        // child of pasta.
        val simples = (nome ?: uri.lastPathSegment)?.substringAfterLast('/')
        return if (simples.isNullOrEmpty() || simples == "." || simples == "..") "arquivo"
        else simples
    }

    /**
     * Copia o Uri para [pasta]. Se o arquivo já está na pasta, ou se já
     * existe lá um com o mesmo nome e tamanho, reaproveita. Grava em ARQUIVO
     * PARCIAL na mesma pasta e publica só no rename final.
     */
    fun copiarPara(
        ctx: Context, uri: Uri, pathReal: String?,
        pasta: File
    ): Copia {
        garantirPastas()

        // A file already in the target folder is reused without copying.
        if (pathReal != null && podeApagar(pathReal) &&
            File(pathReal).parentFile?.canonicalPath == pasta.canonicalPath
        ) {
            return Copia(File(pathReal), jaExistia = true)
        }

        val nome = nomeDoUri(ctx, uri, pathReal)
        // Without a real path the size is -1, so the same-name reuse below applies only to real
        // paths.
        val tamanho = if (pathReal != null) File(pathReal).length() else -1L

        var destino = File(pasta, nome)
        if (destino.exists() && tamanho > 0 && destino.length() == tamanho) {
            return Copia(destino, jaExistia = true)
        }
        var i = 2
        val stem = nome.substringBeforeLast('.')
        val ext = nome.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        while (destino.exists()) {
            destino = File(pasta, "$stem ($i)$ext")
            i++
        }

        // The leading dot hides the partial file from arquivosDe. Keeping it in the target folder
        // lets the final rename stay within one directory.
        val tmp = File(pasta, ".${destino.name}.parcial")
        return try {
            val input = if (pathReal != null && File(pathReal).canRead()) {
                FileInputStream(File(pathReal))
            } else {
                ctx.contentResolver.openInputStream(uri)
            } ?: return Copia(null, false)
            input.use { ins ->
                tmp.outputStream().use { outs -> ins.copyTo(outs, 256 * 1024) }
            }
            if (tmp.renameTo(destino)) Copia(destino, jaExistia = false)
            else Copia(null, false)
        } catch (t: Throwable) {
            // The partial file is removed so a failed copy leaves nothing behind.
            tmp.delete()
            Copia(null, jaExistia = false)
        }
    }

    /**
     * "Está em pé?" — dimensões (BitmapFactory bounds) corrigidas pela
     * orientação EXIF: altura maior que largura.
     */
    fun emPe(ctx: Context, path: String): Boolean {
        val uri = path.startsWith("content://") || path.startsWith("file://")
        // Local files are keyed with mtime and size, so an edited file gets a new entry. URI paths
        // are keyed by the string alone.
        val chave = if (uri) path else "$path|${File(path).lastModified()}|${File(path).length()}"
        // Cache de orientação invalida quando o arquivo muda (mtime+tamanho).
        cacheEmPe[chave]?.let { return it }
        val emPe = try {
            val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val orient = if (uri) {
                val u = android.net.Uri.parse(path)
                // The stream is opened twice because decodeStream consumes the first one before
                // EXIF can be read.
                ctx.contentResolver.openInputStream(u)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opts) }
                ctx.contentResolver.openInputStream(u)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) } ?: 1
            } else {
                android.graphics.BitmapFactory.decodeFile(path, opts)
                ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
            }
            // EXIF orientations 5 to 8 are transposed or rotated a quarter turn, so width and
            // height swap. For example, 1920x1080 stored with orientation 6 is portrait.
            val girar90 = orient == 6 || orient == 8 || orient == 5 || orient == 7
            val w = if (girar90) opts.outHeight else opts.outWidth
            val h = if (girar90) opts.outWidth else opts.outHeight
            // A failed bounds decode leaves outWidth at -1, which yields false. A square image is
            // not portrait.
            w > 0 && h > w
        } catch (_: Throwable) {
            false
        }
        // Failures are cached as false too, so a local file is not retried until its mtime or size
        // changes.
        cacheEmPe[chave] = emPe
        return emPe
    }

    fun descrever(pasta: String, v: Varredura, limiteMb: Int): String {
        val base = "Pasta: $pasta"
        val extra = if (v.ignorados.isNotEmpty()) {
            // The "s" suffix is added only when more than one file was ignored.
            val n = v.ignorados.size
            " · $n acima de $limiteMb MB ignorado${if (n > 1) "s" else ""}"
        } else ""
        return base + extra
    }

    /** Rótulo da pasta de vídeos; avisa quantos precisam de preparo. */
    fun descreverVideos(v: Varredura): String {
        val n = v.precisam.size
        return if (n == 0) "Pasta: $PASTA_VIDEOS"
        else "Pasta: $PASTA_VIDEOS · $n ${if (n == 1) "precisa" else "precisam"} de preparo — toque aqui"
    }

    // ------------------------------------------------------------------
    // destino do vídeo preparado
    // ------------------------------------------------------------------

    /**
     * Destino do irmão preparado: a pasta escolhida (se dentro de
     * VoltScreen/) ou a categoria do original, nome-base ` (carro).mp4` →
     * ` (carro 2).mp4`. [evitar] guarda destinos já escolhidos mas ainda
     * não escritos.
     */
    fun destinoPreparado(
        nomeOriginal: String,
        original: String? = null,
        pastaDestino: File? = null,
        evitar: Set<String> = emptySet()
    ): File {
        garantirPastas()
        // A pasta escolhida só é aceita se estiver dentro de VoltScreen/.
        val dir = pastaDestino?.takeIf { podeApagar(File(it, "x").path) }
            ?: pastaCategoria(original?.let { categoria(it) } ?: "")
        if (!dir.isDirectory) dir.mkdirs()
        // A blank base name falls back to "video".
        val base = nomeOriginal.substringBeforeLast('.').ifBlank { "video" }
        var destino = File(dir, "$base (carro).mp4")
        var i = 2
        // evitar lets several destinations be picked before any file is written, so they never
        // collide.
        while (destino.exists() || destino.absolutePath in evitar) {
            destino = File(dir, "$base (carro $i).mp4")
            i++
        }
        return destino
    }
}
