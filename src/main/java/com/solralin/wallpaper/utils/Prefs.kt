package com.solralin.wallpaper.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.solralin.wallpaper.model.CarouselEffect
import com.solralin.wallpaper.model.RetroStyle
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.modes.Dinamico
import org.json.JSONArray
import org.json.JSONObject

/** Preferências compartilhadas (MULTI_PROCESS). */
object Prefs {

    private const val NAME = "solralin_prefs"
    private const val KEY_MODE = "mode"
    private const val KEY_URI = "uri"
    private const val KEY_PATH = "file_path"
    private const val KEY_VIDEO = "is_video"
    private const val KEY_FOLDER = "folder"
    private const val KEY_RUN = "was_running"     // marca "estava rodando"
    private const val KEY_RETRO_STYLE = "retro_style"  // RetroStyle escolhido
    private const val KEY_GEN = "reload_gen"   // geração de mídia (força recarregar)
    private const val KEY_FOTOS_CAT = "fotos_categoria"  // categoria de fotos que entram no rodízio de montagem
    private const val KEY_APLICADO = "aplicado_sig"      // assinatura do último wallpaper aplicado

    // ── Biblioteca de vídeos ───────────────────────────────────────────────────
    private const val KEY_VIDEO_LIB  = "video_library"  // JSON array de paths absolutos
    private const val KEY_VIDEO_URI_MAP = "video_uri_map"   // JSON object path→uri (string SAF)
    // ── Biblioteca de carrossel ────────────────────────────────────────────────
    private const val KEY_CAROUSEL_LIB    = "carousel_library"
    private const val KEY_CAROUSEL_EFFECT = "carousel_effect"
    private const val KEY_VIDEOS_MISTURA  = "videos_mistura"   // Set<String> de paths marcados
    // ── Fotos fora do carrossel ──
    private const val KEY_FOTOS_FORA     = "fotos_fora"        // Set<String> de itens excluídos do rodízio individualmente
    // ── Economia ───────────────────────────────────────────────────────────────
    const val ECO_CASA = "eco_casa"; const val ECO_POSTO = "eco_posto"
    const val ECO_PCT_CASA = "eco_pct_casa"; const val ECO_GAS = "eco_gas"; const val ECO_KML = "eco_kml"

    // ── Mistura: montagem rotativa ────────────────────────────────────────────
    const val MAX_RODIZIO = 3
    /**
     * Also the fallback when KEY_FOTOS_CAT holds null.
     */
    const val TODAS = "*"       // valor padrão de KEY_FOTOS_CAT (todas as fotos)
    // ── Estilo dinâmico: cor de fundo do painel por seleção ────────────────────
    // 0 = automática
    val CORES_PAINEL = intArrayOf(
        0,                  // Automática
        0xFF22D3EE.toInt(), // Ciano
        0xFFA78BFA.toInt(), // Roxo
        0xFFFFB02E.toInt(), // Âmbar
        0xFF3EE6C8.toInt(), // Verde-água
        0xFFFF3B4A.toInt(), // Vermelho
        0xFF5CC8FF.toInt(), // Azul
    )
    /**
     * The order and length (7) match CORES_PAINEL, so one index selects both the colour and its
     * name. Index 0 is the 0 that getPainelCor returns by default.
     */
    val NOMES_COR_PAINEL = arrayOf("Automática","Ciano","Roxo","Âmbar","Verde-água","Vermelho","Azul")
    val HIDE_DELAYS = listOf(3, 10, 15, 30, 60, 120, 300)
    private const val KEY_CAROUSEL_DURATION = "carousel_duration"
    /**
     * Every accessor calls this again instead of keeping one instance. With MODE_MULTI_PROCESS,
     * getSharedPreferences can reload the file after another process has written it.
     */
    fun p(ctx: Context): SharedPreferences = 
        ctx.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS)

    // ── Modo de wallpaper (Relógio Retro / Dinâmico) ─────────────────────────
    fun getMode(ctx: Context): WallpaperMode = try {
        // valueOf throws for a stored name that is no longer an enum constant, and the catch turns
        // that into RETRO.
        WallpaperMode.valueOf(
            p(ctx).getString(KEY_MODE, WallpaperMode.RETRO.name)!!
        )
    } catch (_: Exception) { WallpaperMode.RETRO }

    fun saveMode(ctx: Context, m: WallpaperMode) {
        // commit() writes synchronously, so the value is on disk when the call returns. The same
        // holds for every setter in this object.
        p(ctx).edit().putString(KEY_MODE, m.name).commit()
    }

    // ── Estilo de wallpaper dinâmico publicado ────────────────────────────────
    // Valor padrão: "OEM". O valor lido é normalizado.
    fun getDynamicStyle(ctx: Context): String {
        val raw = p(ctx).getString("dyn_style", "OEM") ?: "OEM"
        val norm = Dinamico.normalizar(raw)
        return if (norm in Dinamico.TODOS) norm else "OEM"
    }

    fun saveDynamicStyle(ctx: Context, s: String) {
        p(ctx).edit().putString("dyn_style", s).commit()
    }

    // Seleção PENDENTE (o que o usuário marcou, ainda não publicado).
    fun getDynSelecao(ctx: Context): String {
        val raw = p(ctx).getString("dyn_style_sel", null)
        val n = raw?.let { Dinamico.normalizar(it) }
        val ok = if (n != null && n in Dinamico.TODOS) n else null
        return ok ?: getDynamicStyle(ctx)   // padrão = publicado
    }

    fun saveDynSelecao(ctx: Context, s: String) {
        p(ctx).edit().putString("dyn_style_sel", s).commit()
    }

    // ── Mídia persistida ──────────────────────────────────────────────────────
    fun getUri(ctx: Context): Uri? =
        p(ctx).getString(KEY_URI, null)?.let(Uri::parse)

    fun saveUri(ctx: Context, uri: Uri?, isVideo: Boolean) {
        p(ctx).edit()
            .putString(KEY_URI, uri?.toString())
            .putBoolean(KEY_VIDEO, isVideo)
            .commit()
    }

    /** Caminho absoluto (File) da mídia — alternativa à URI. */
    fun getFilePath(ctx: Context): String? = p(ctx).getString(KEY_PATH, null)

    fun saveFilePath(ctx: Context, path: String?) {
        p(ctx).edit().putString(KEY_PATH, path).commit()  // síncrono!
    }

    /**
     * Defaults to true when saveUri has never been called.
     */
    fun isVideo(ctx: Context): Boolean = p(ctx).getBoolean(KEY_VIDEO, true)

    /** Tem alguma mídia configurada (URI ou caminho de arquivo)? */
    fun hasMedia(ctx: Context): Boolean =
        p(ctx).getString(KEY_URI, null) != null ||
        p(ctx).getString(KEY_PATH, null) != null

    // ── Pasta de vídeos ───────────────────────────────────────────────────────
    fun getFolder(ctx: Context): String? =
        p(ctx).getString(KEY_FOLDER, null)

    fun saveFolder(ctx: Context, folder: String?) {
        p(ctx).edit().putString(KEY_FOLDER, folder).commit()
    }

    // ── "Estava rodando" ──────────────────────────────────────────────────────
    fun setRunning(ctx: Context, v: Boolean) {
        p(ctx).edit().putBoolean(KEY_RUN, v).commit()
    }

    fun wasRunning(ctx: Context): Boolean = p(ctx).getBoolean(KEY_RUN, false)

    // ── Estilo do Relógio Retro ───────────────────────────────────────────────
    fun getRetroStyle(ctx: Context): RetroStyle = try {
        RetroStyle.valueOf(
            p(ctx).getString(KEY_RETRO_STYLE, RetroStyle.P1Y_CLASSIC.name)!!
        )
    } catch (_: Exception) { RetroStyle.P1Y_CLASSIC }

    fun saveRetroStyle(ctx: Context, style: RetroStyle) {
        p(ctx).edit().putString(KEY_RETRO_STYLE, style.name).commit()
    }

    // ── Biblioteca de vídeos ──────────────────────────────────────────────────

    fun getVideoLibrary(ctx: Context): List<String> {
        return try {
            val json = p(ctx).getString(KEY_VIDEO_LIB, "[]") ?: "[]"
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) { emptyList() }
    }

    fun setVideoLibrary(ctx: Context, paths: List<String>) {
        p(ctx).edit().putString(KEY_VIDEO_LIB, JSONArray(paths).toString()).commit()
    }

    /** Adiciona path ao início da biblioteca, sem duplicatas. */
    fun addToVideoLibrary(ctx: Context, path: String) {
        val list = getVideoLibrary(ctx).toMutableList()
        list.remove(path)
        // List.remove drops the first equal entry, then the path is inserted at index 0. Re-adding
        // an existing path moves it to the front instead of duplicating it.
        list.add(0, path)
        p(ctx).edit()
            .putString(KEY_VIDEO_LIB, JSONArray(list).toString()).commit()
    }

    /** Remove path da biblioteca e a URI associada a ele no mapa. */
    fun removeFromVideoLibrary(ctx: Context, path: String) {
        val list = getVideoLibrary(ctx).toMutableList()
        // A path not in the list leaves it unchanged, but the list is still rewritten.
        list.remove(path)
        val ed = p(ctx).edit().putString(KEY_VIDEO_LIB, JSONArray(list).toString())
        // Limpeza das entradas de URI associadas a esse path no mapa.
        val map = getVideoUriMap(ctx).toMutableMap()
        map.remove(path)
        // The library list and the path→URI map go through one editor and one commit, so both keys
        // are written together.
        ed.putString(KEY_VIDEO_URI_MAP, JSONObject(map).toString()).commit()
    }

    // ── Mapa path → URI de persistência de permissão SAF ─────────────────────

    /** Associa um caminho de disco a uma URI do SAF. */
    fun saveUriForPath(ctx: Context, path: String, uri: Uri) {
        val map = getVideoUriMap(ctx).toMutableMap()
        map[path] = uri.toString()
        p(ctx).edit().putString(KEY_VIDEO_URI_MAP, JSONObject(map).toString()).commit()
    }

    /** Retorna URI de persistência via SAF para o caminho informado,
     *  ou null se não houver mapeamento (ou a URI estiver inválida). */
    fun getUriForPath(ctx: Context, path: String): Uri? {
        return try {
            // Returning null inside try exits the function directly. Only Uri.parse failures reach
            // the catch.
            val s = getVideoUriMap(ctx)[path] ?: return null
            Uri.parse(s)
        } catch (_: Exception) { null }
    }

    private fun getVideoUriMap(ctx: Context): Map<String, String> {
        return try {
            // A stored map that fails to parse reads as empty. The next saveUriForPath or
            // removeFromVideoLibrary then replaces it with only the entries built from that empty
            // map.
            val json = p(ctx).getString(KEY_VIDEO_URI_MAP, "{}") ?: "{}"
            val obj = JSONObject(json)
            obj.keys().asSequence().associateWith { obj.getString(it) }
        } catch (_: Exception) { emptyMap() }
    }

    // ── Biblioteca de carrossel ────────────────────────────────────────────────

    fun getCarouselPaths(ctx: Context): List<String> {
        return try {
            val json = p(ctx).getString(KEY_CAROUSEL_LIB, "[]") ?: "[]"
            val arr  = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) { emptyList() }
    }

    /** Adiciona path ao final da biblioteca de carrossel, sem duplicatas. */
    fun addToCarousel(ctx: Context, path: String) {
        val list = getCarouselPaths(ctx).toMutableList()
        list.remove(path)
        // Re-adding an existing path moves it to the end of the carousel order.
        list.add(path)
        p(ctx).edit().putString(KEY_CAROUSEL_LIB, JSONArray(list).toString()).commit()
    }

    /** Remove path do carrossel (mantém o arquivo original). */
    fun removeFromCarousel(ctx: Context, path: String) {
        val list = getCarouselPaths(ctx).toMutableList()
        list.remove(path)
        p(ctx).edit().putString(KEY_CAROUSEL_LIB, JSONArray(list).toString()).commit()
    }

    fun saveCarouselPaths(ctx: Context, paths: List<String>) {
        p(ctx).edit().putString(KEY_CAROUSEL_LIB, JSONArray(paths).toString()).commit()
    }

    // ── Vídeos na mistura ─────────────────────────────────────────────────────

    /** Paths de vídeos inclusos no rodízio da mistura. */
    fun getVideosMistura(ctx: Context): Set<String> =
        p(ctx).getStringSet(KEY_VIDEOS_MISTURA, emptySet())?.toSet() ?: emptySet()

    /**
     * getVideosMistura returns a copy via toSet, so callers never hold the instance returned by
     * getStringSet, which Android says must not be modified.
     */
    fun saveVideosMistura(ctx: Context, v: Set<String>) {
        p(ctx).edit().putStringSet(KEY_VIDEOS_MISTURA, v).commit()
    }

    // ── Onboarding: alertas pedagógicos ────────────────────────────────────

    fun getExplicouCarro(ctx: Context): Boolean =
        p(ctx).getBoolean("explicou_carro", false)

    fun setExplicouCarro(ctx: Context, v: Boolean) {
        p(ctx).edit().putBoolean("explicou_carro", v).commit()
    }

    fun getPediuSom(ctx: Context): Boolean =
        p(ctx).getBoolean("pediu_som", false)

    fun setPediuSom(ctx: Context, v: Boolean) {
        p(ctx).edit().putBoolean("pediu_som", v).commit()
    }

    // ── Fotos fora do carrossel ────────────────────────────────────────────────

    fun getFotosFora(ctx: Context): Set<String> =
        p(ctx).getStringSet(KEY_FOTOS_FORA, emptySet())?.toSet() ?: emptySet()

    /**
     * Same contract as saveVideosMistura: getFotosFora hands out a copy, never the stored set.
     */
    fun saveFotosFora(ctx: Context, fora: Set<String>) {
        p(ctx).edit().putStringSet(KEY_FOTOS_FORA, fora).commit()
    }

    // ── Economia ──────────────────────────────────────────────────────────────

    /** Valores de configuração da seção Economia. */
    class ValoresEconomia(
        val casa: Float, val posto: Float, val pctCasa: Int,
        val gas: Float, val kml: Float
    ) { val tarifa get() = casa * pctCasa / 100f + posto * (100 - pctCasa) / 100f }

    /**
     * Defaults are 0.95 at home, 2.00 at the station and 100% at home, giving tarifa = 0.95. With
     * pctCasa = 60: 0.95*0.6 + 2.00*0.4 = 0.57 + 0.80 = 1.37.
     */
    fun getEconomia(ctx: Context): ValoresEconomia {
        val p = p(ctx)
        return ValoresEconomia(
            p.getFloat(ECO_CASA, 0.95f), p.getFloat(ECO_POSTO, 2.00f),
            p.getInt(ECO_PCT_CASA, 100), p.getFloat(ECO_GAS, 7.28f), p.getFloat(ECO_KML, 11f)
        )
    }

    fun saveEconomiaFloat(ctx: Context, chave: String, v: Float) {
        p(ctx).edit().putFloat(chave, v).commit()
    }

    fun saveEconomiaPct(ctx: Context, v: Int) {
        p(ctx).edit().putInt(ECO_PCT_CASA, v).commit()
    }

    // ── Categoria de fotos do rodízio de montagem ─────────────────────────────
    fun getFotosCategoria(ctx: Context): String =
        p(ctx).getString(KEY_FOTOS_CAT, TODAS) ?: TODAS

    fun saveFotosCategoria(ctx: Context, cat: String) {
        p(ctx).edit().putString(KEY_FOTOS_CAT, cat).commit()
    }

    // ── Assinatura da última aplicação ─────────────────────────────────────────
    fun getAplicado(ctx: Context): String =
        p(ctx).getString(KEY_APLICADO, "") ?: ""

    fun saveAplicado(ctx: Context, sig: String) {
        p(ctx).edit().putString(KEY_APLICADO, sig).commit()
    }

    // ── Efeito do carrossel de fotos ──────────────────────────────────────────

    fun getCarouselEffect(ctx: Context): CarouselEffect = try {
        CarouselEffect.valueOf(
            p(ctx).getString(KEY_CAROUSEL_EFFECT, CarouselEffect.KEN_BURNS.name)!!
        ).let { if (it == CarouselEffect.MISTURA) CarouselEffect.KEN_BURNS else it }
    } catch (_: Exception) { CarouselEffect.KEN_BURNS }

    fun saveCarouselEffect(ctx: Context, effect: CarouselEffect) {
        p(ctx).edit().putString(KEY_CAROUSEL_EFFECT, effect.name).commit()
    }

    // ── Cor de fundo do painel, POR SELEÇÃO ────────────────────────────────────
    private fun chaveCorPainel(estilo: String) = "painel_cor_${estilo.lowercase()}"

    /** Cor salva (0 = automática). */
    fun getPainelCor(ctx: Context, estilo: String): Int =
        p(ctx).getInt(chaveCorPainel(estilo), 0)

    /** Cor PENDENTE (aplicada só em "Aplicar"). Padrão = a salva. */
    fun getPainelCorSel(ctx: Context, estilo: String): Int =
        p(ctx).getInt(chaveCorPainel(estilo) + "_sel", getPainelCor(ctx, estilo))

    /** Guarda a cor pendente (não publica). */
    fun savePainelCorSel(ctx: Context, estilo: String, cor: Int) {
        // The key is built from estilo.lowercase(), so style names that differ only in case share
        // a colour.
        p(ctx).edit().putInt(chaveCorPainel(estilo) + "_sel", cor).commit()
    }

    /** Publica TODAS as cores pendentes de uma vez:
     *  migra cada seleção para a chave salva. Sem seleção = nada mudou. */
    fun aplicarPainelCores(ctx: Context) {
        val ed = p(ctx).edit()
        for (estilo in Dinamico.PAINEIS) {
            // getPainelCorSel falls back to the saved colour, so styles with no pending selection
            // get their current value written back unchanged. The pending "_sel" keys are kept
            // after publishing.
            ed.putInt(chaveCorPainel(estilo), getPainelCorSel(ctx, estilo))
        }
        ed.commit()
    }

    /** Montagem de janelas da mistura (sempre M2). */
    fun getMisturaMontagem(ctx: Context): String = "M2"

    /**
     * The range 3..120 is enforced on both read and write. A value such as 200 written under this
     * key elsewhere still reads as 120.
     */
    fun getCarouselDuration(ctx: Context): Int =
        p(ctx).getInt(KEY_CAROUSEL_DURATION, DEFAULT_CAROUSEL_DURATION).coerceIn(3, 120)

    fun saveCarouselDuration(ctx: Context, seconds: Int) {
        p(ctx).edit()
            .putInt(KEY_CAROUSEL_DURATION, seconds.coerceIn(3, 120))
            .commit()
    }

    const val DEFAULT_CAROUSEL_DURATION = 10

    // ── Ocultar ícones ───────────────────────────────────────────────────────
    private const val KEY_HIDE_ICONS = "hide_icons"
    private const val KEY_HIDE_ICONS_DELAY = "hide_icons_delay"

    fun getHideIcons(ctx: Context): Boolean =
        p(ctx).getBoolean(KEY_HIDE_ICONS, false)

    fun saveHideIcons(ctx: Context, on: Boolean) {
        p(ctx).edit().putBoolean(KEY_HIDE_ICONS, on).commit()
    }

    /**
     * Defaults to 60 and is clamped to 3..900. Every entry of HIDE_DELAYS lies inside that range.
     */
    fun getHideIconsDelay(ctx: Context): Int =
        p(ctx).getInt(KEY_HIDE_ICONS_DELAY, 60).coerceIn(3, 900)

    fun saveHideIconsDelay(ctx: Context, seconds: Int) {
        p(ctx).edit()
            .putInt(KEY_HIDE_ICONS_DELAY, seconds.coerceIn(3, 900))
            .commit()
    }

    // ── Vídeo — seleção ───────────────────────────────────────────────────────
    private const val KEY_VIDEO_SEL = "video_selection"

    /** Paths dos vídeos que entram no wallpaper (cortados por VideoLeve.cortar). */
    fun getVideoSelection(ctx: Context): List<String> = try {
        val s = p(ctx).getString(KEY_VIDEO_SEL, null)
        // Absent or blank reads as an empty list. Any Throwable during parsing also gives an empty
        // list.
        if (s.isNullOrBlank()) emptyList() else {
            val arr = JSONArray(s)
            // VideoLeve.cortar is applied on both read and write, so a value written by other code
            // still passes through it before use.
            VideoLeve.cortar((0 until arr.length()).map { arr.getString(it) })
        }
    } catch (_: Throwable) { emptyList() }

    /** Salva a seleção já cortada por VideoLeve.cortar. */
    fun saveVideoSelection(ctx: Context, paths: List<String>) {
        val arr = JSONArray()
        VideoLeve.cortar(paths).forEach { arr.put(it) }
        p(ctx).edit().putString(KEY_VIDEO_SEL, arr.toString()).commit()
    }

    // ── Vídeo — transição ──────────────────────────────────────────────────────
    private const val KEY_VIDEO_TRANS = "video_transition"
    val VIDEO_TRANS = listOf("PARALLAX", "DISSOLVER", "ONDA", "KENBURNS")

    fun getVideoTransition(ctx: Context): String {
        val v = p(ctx).getString(KEY_VIDEO_TRANS, "PARALLAX")
        // null is not in VIDEO_TRANS, so the !! branch only runs for a listed, non-null value.
        return if (v in VIDEO_TRANS) v!! else "PARALLAX"
    }

    fun saveVideoTransition(ctx: Context, t: String) {
        // Unknown names are stored as "PARALLAX", so the stored value is always one of
        // VIDEO_TRANS.
        p(ctx).edit()
            .putString(KEY_VIDEO_TRANS, if (t in VIDEO_TRANS) t else "PARALLAX")
            .commit()
    }

    // ── Vídeo — troca automática ───────────────────────────────────────────────
    private const val KEY_VIDEO_DUR = "video_duration"
    val VIDEO_DURS = listOf(15, 30, 60, 300)   // intervalo entre trocas de vídeo (s)

    /**
     * Defaults to 30 and is clamped to 5..1800. Every entry of VIDEO_DURS lies inside that range.
     */
    fun getVideoDuration(ctx: Context): Int =
        p(ctx).getInt(KEY_VIDEO_DUR, 30).coerceIn(5, 1800)

    fun saveVideoDuration(ctx: Context, seconds: Int) {
        p(ctx).edit().putInt(KEY_VIDEO_DUR, seconds.coerceIn(5, 1800)).commit()
    }

    // ── Vídeo — nomes editáveis (chave = NOME do arquivo) ─
    private const val KEY_VIDEO_NAMES = "video_names"
    // Chave = NOME do arquivo. Aceita o caminho completo (legado, migrado em
    // migrarApelidos) como fallback de leitura.
    private fun chaveNome(path: String) = path.substringAfterLast('/')

    /** Apelido do vídeo, ou null para usar o título padrão. */
    fun getVideoName(ctx: Context, path: String): String? = try {
        // The nickname is looked up by file name first and by full path second. Videos with the
        // same file name in different folders share one nickname.
        val s = p(ctx).getString(KEY_VIDEO_NAMES, null) ?: return null
        val o = org.json.JSONObject(s)
        (o.optString(chaveNome(path), "").ifBlank { null })
            ?: o.optString(path, "").ifBlank { null }   // legado: chave era o caminho
    } catch (_: Throwable) { null }

    /** Salva (ou limpa, se vazio) o apelido de um vídeo. */
    fun saveVideoName(ctx: Context, path: String, nome: String?) {
        val o = try { org.json.JSONObject(p(ctx).getString(KEY_VIDEO_NAMES, null) ?: "{}") }
                catch (_: Throwable) { org.json.JSONObject() }
        // The legacy full-path key is removed first. Otherwise, after the name key is cleared,
        // getVideoName would fall back to the old legacy value.
        o.remove(path)   // limpa a chave legada (caminho), se houver
        if (nome.isNullOrBlank()) o.remove(chaveNome(path))
        else o.put(chaveNome(path), nome.trim())
        p(ctx).edit().putString(KEY_VIDEO_NAMES, o.toString()).commit()
    }

    /** Migra chaves legadas (caminho completo) para o nome do arquivo. */
    fun migrarApelidos(ctx: Context) {
        // If the key is absent or the JSON doesn't parse, nothing is written.
        val s = p(ctx).getString(KEY_VIDEO_NAMES, null) ?: return
        val o = try { org.json.JSONObject(s) } catch (_: Throwable) { return }
        var mudou = false
        // The keys are copied with toList so that the remove and put calls inside the loop don't
        // change the key set while it is being iterated.
        for (k in o.keys().asSequence().toList()) {
            if ('/' in k) {
                val nome = o.optString(k)
                o.remove(k)
                // If a file-name key already exists, it wins and the legacy full-path value is
                // dropped. Two legacy paths with the same file name keep only the first one met.
                if (!o.has(chaveNome(k))) o.put(chaveNome(k), nome)
                mudou = true
            }
        }
        // The commit happens only when at least one legacy key was moved.
        if (mudou) p(ctx).edit().putString(KEY_VIDEO_NAMES, o.toString()).commit()
    }

    // ── Geração de mídia ──────────────────────────────────────────────────────
    // Contador incrementado por bumpGeneration.
    fun getGeneration(ctx: Context): Int = p(ctx).getInt(KEY_GEN, 0)

    fun bumpGeneration(ctx: Context) {
        // Any new value differs from the last one read, which consumers use to decide to reload
        // media.
        p(ctx).edit().putInt(KEY_GEN, getGeneration(ctx) + 1).commit()
    }

    // ── Última pasta de vídeos escolhida ──────────────────────────────────────
    private const val KEY_LAST_VIDEO_DIR = "last_video_dir"

    fun saveLastVideoDir(ctx: Context, dir: String) {
        p(ctx).edit().putString(KEY_LAST_VIDEO_DIR, dir).commit()
    }

    fun getLastVideoDir(ctx: Context): String? =
        p(ctx).getString(KEY_LAST_VIDEO_DIR, null)

    // ── Último DIRETÓRIO de foto que o usuário abriu ──────────────────────
    private const val KEY_LAST_PHOTO_DIR = "last_photo_dir"

    fun saveLastPhotoDir(ctx: Context, dir: String) {
        p(ctx).edit().putString(KEY_LAST_PHOTO_DIR, dir).commit()
    }

    fun getLastPhotoDir(ctx: Context): String? =
        p(ctx).getString(KEY_LAST_PHOTO_DIR, null)
}
