/*
 * Builds an activation screen entirely in code and drives a license and trial flow by running
 * commands over a local ADB connection. onCreate first checks that the terms were accepted, reads
 * the license status once into st, and builds the views; on an expired status it also starts a
 * background command that restores the original wallpaper. Every text getter derives from st, so
 * each reflects whatever st holds at the moment it is read. A button tap goes through onBotao to
 * ativar, which retries the activation commands until they succeed, fail or time out, then runs
 * check commands and parses their output. The fields tvStatus, tvCheck, btnAtivar, tvBtn and
 * ocupado are shared between the view builders and that coroutine, so construirTela must run
 * before status() or ativar().
 */
package com.solralin.wallpaper.ui

import android.content.Context
import android.content.Intent
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solralin.wallpaper.utils.AdbLocal
import com.solralin.wallpaper.utils.Aparelho
import com.solralin.wallpaper.utils.Licenca
import com.solralin.wallpaper.utils.Prefs
import com.solralin.wallpaper.utils.QrCode
import com.solralin.wallpaper.utils.Termos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de ativação desenhada por código. 4 estágios na mesma tela: NOVO / TRIAL /
 * EXPIRADO / LICENCIADO.
 */
class AtivacaoActivity : AppCompatActivity() {

    /**
     * Main dispatcher so launched blocks can touch views directly; SupervisorJob keeps one failed
     * child from cancelling the scope, so later taps can still launch. Cancelled in onDestroy,
     * which ends the retry loop through isActive and its suspension points.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // comandos de ativação e de conferência
    private val CMD_ATIVAR = listOf(AdbLocal.Comando.ATIVAR_WALLPAPER, AdbLocal.Comando.LIBERAR_CAPA)
    /**
     * Each list is sent as one batch per call; the check results are later looked up in saidas by
     * these same command keys.
     */
    private val CMD_CONFERIR = listOf(AdbLocal.Comando.CONFERIR_WALLPAPER, AdbLocal.Comando.CONFERIR_CAPA)

    // Paleta do VoltScreen
    private val ROXO = 0xFF7C3AED.toInt()
    private val LILAS = 0xFFA78BFA.toInt()
    private val CIANO = 0xFF22D3EE.toInt()

    /**
     * Assigned in onCreate before construirTela, since every text getter reads it; onBotao may
     * replace it once a license file appears. Reading it before assignment throws.
     */
    private lateinit var st: Licenca.Status // estado de licença atual (NOVO/TRIAL/EXPIRADO/LICENCIADO)
    private lateinit var tvStatus: TextView
    private lateinit var tvCheck: TextView
    private lateinit var btnAtivar: LinearLayout
    private lateinit var tvBtn: TextView
    /**
     * Set at the start of ativar and cleared by finalizarBotao once the connect loop ends; while
     * set, taps on the button are ignored so only one connect loop runs.
     */
    private var ocupado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning right after finish() leaves st and the views uninitialized, which is fine
        // because nothing else in this class runs before onDestroy.
        if (!Termos.aceito(this)) { // aceita os Termos antes de tudo
            startActivity(Intent(this, TermosActivity::class.java)); finish(); return
        }
        // Read once: the screen texts are fixed at build time and only the button label and status
        // line change later.
        st = Licenca.status(this)
        setContentView(construirTela())
        // trial vencido → repõe o papel de parede original da BYD via ADB
        if (st.estado == Licenca.Estado.EXPIRADO) reverterParaByd()
    }

    /**
     * Cancelled before super so no pending block updates views of a destroyed activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    // ───────── estados da licença ─────────
    private val expirado get() = st.estado == Licenca.Estado.EXPIRADO

    private val titulo get() = if (expirado) "Seu teste acabou" else "Ative o VoltScreen"

    /**
     * No else branch, so this when must cover every Estado; a new state must be added here, in
     * selo and in the success message of ativar.
     */
    private val subtitulo get() = when (st.estado) {
        Licenca.Estado.NOVO ->
            "Coloca o papel de parede no ar e libera a capa da música, direto na central — sem computador."
        Licenca.Estado.TRIAL ->
            "Seu teste grátis continua. Reative quando precisar, sem computador."
        Licenca.Estado.EXPIRADO ->
            "O papel de parede original da BYD voltou. Ative a licença para ter o VoltScreen de volta, para sempre."
        Licenca.Estado.LICENCIADO ->
            "Licença ativa — obrigado! Reative quando precisar."
    }

    private val selo get() = when (st.estado) {
        Licenca.Estado.NOVO           -> "TESTE GRÁTIS · 7 DIAS"
        // Singular only for exactly one day: diasRestantes 1 gives "FALTAM 1 DIA", 3 gives "FALTAM
        // 3 DIAS".
        Licenca.Estado.TRIAL          -> "TESTE · FALTAM ${st.diasRestantes} ${if (st.diasRestantes == 1) "DIA" else "DIAS"}"
        Licenca.Estado.EXPIRADO       -> "TESTE ENCERRADO"
        Licenca.Estado.LICENCIADO     -> "LICENCIADO"
    }

    /**
     * Two fixed instruction sets: the expired set asks for payment and the license file, all other
     * states describe the connect-and-allow flow. They are numbered from 1 when added to the card.
     */
    private val passos get() = if (expirado)
        listOf(
            "Aponte a câmera do celular para o código ao lado e faça o pagamento",
            "Coloque o arquivo da licença (voltscreen.key) na pasta VoltScreen",
            "Toque em JÁ PAGUEI · VERIFICAR"
        )
    else
        listOf(
            "Toque em ATIVAR AGORA",
            "Na tela do carro, toque em SEMPRE PERMITIR (só na primeira vez)",
            "Pronto: o papel de parede e a capa da música entram sozinhos"
        )

    /**
     * Read again by finalizarBotao, so after onBotao reloads st from expired to another state the
     * button label switches to the non-expired text.
     */
    private val rotuloBotao get() = if (expirado) "JÁ PAGUEI · VERIFICAR" else "ATIVAR AGORA"

    /**
     * QR payload: the device code with hyphens removed, appended as the d parameter; a code
     * AB12-CD34 becomes AB12CD34.
     */
    private val landing get() =
        "https://produto.example/ativar?d=" + Aparelho.codigo(this).replace("-", "")

    // ───────── helpers de UI ─────────
    private val dens get() = resources.displayMetrics.density
    /**
     * Truncates toward zero: at density 2.625, dp(30) is 78.75 and becomes 78 pixels.
     */
    private fun dp(v: Int) = (v * dens).toInt()

    /**
     * A border of 0 means no stroke, so a fully transparent border colour cannot be requested; the
     * radius is given in dp.
     */
    private fun caixa(cor: Int, raio: Int, borda: Int = 0): GradientDrawable = GradientDrawable().apply {
        setColor(cor); cornerRadius = dp(raio).toFloat()
        if (borda != 0) setStroke(dp(1), borda)
    }

    // ───────── tela desenhada por código ─────────
    private fun construirTela(): View {
        // layout de DUAS COLUNAS: ESQUERDA = passos da ativação + botão;
        // DIREITA = cartão de código + QR. Topo: marca + selo.
        val tela = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(40), dp(24), dp(40), dp(24))
            addView(cabecalho(), LinearLayout.LayoutParams(-1, -2))
            // o bloco dos cartões ocupa o espaço abaixo do cabeçalho (weight 1) e fica
            // VERTICALMENTE CENTRALIZADO nele, em vez de colar no topo.
            val blocoCentral = LinearLayout(this@AtivacaoActivity).apply {
                gravity = Gravity.CENTER_VERTICAL; orientation = LinearLayout.VERTICAL
                addView(LinearLayout(this@AtivacaoActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // Weights 1.45 to 1 give the activation card about 59% of the row width (1.45
                    // / 2.45) and the code card the rest.
                    addView(cartaoAtivar(), LinearLayout.LayoutParams(0, -2, 1.45f))
                    // Height match-parent stretches the code card to the row height set by the
                    // taller activation card.
                    addView(cartaoCodigo(), LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(24) })
                }, LinearLayout.LayoutParams(-1, -2))
            }
            // Height 0 with weight 1 fills whatever is left below the header; this only works
            // because the ScrollView fills the viewport, so tela is stretched to the screen
            // height.
            addView(blocoCentral, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(18) })
        }
        val scroll = ScrollView(this).apply {
            // Without this the ScrollView would wrap tela at its content height and the weighted
            // central block would not be centred.
            isFillViewport = true
            // fundo: gradiente escuro quase-preto + um tom VIOLETA sutil por cima, pra
            // a tela não ficar chapada.
            val base = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF120E26.toInt(), 0xFF0B0B16.toInt(), 0xFF07070D.toInt())
            )
            val violeta = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                colors = intArrayOf(0x337C3AED, 0x0022D3EE)
                gradientRadius = dp(620).toFloat()
                // Gradient centre at a quarter of the width on the top edge; the radius is 620 dp
                // scaled by density.
                setGradientCenter(0.25f, 0f) // violeta no topo-esquerda
            }
            // Layers draw in array order, so the radial tint is painted over the linear base.
            background = android.graphics.drawable.LayerDrawable(arrayOf<Drawable>(base, violeta))
            addView(tela, LinearLayout.LayoutParams(-1, -1))
        }
        return scroll
    }

    private fun cabecalho(): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(TextView(this@AtivacaoActivity).apply {
            text = "VoltScreen"; textSize = 26f; letterSpacing = 0.06f
            setTypeface(typeface, Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt())
            // Deferred until after layout, when width is known; set immediately the shader would
            // span a width of 0. invalidate redraws with the new shader.
            post {
                paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f,
                    intArrayOf(ROXO, CIANO), null, Shader.TileMode.CLAMP)
                invalidate()
            }
        })
        // Weighted spacer that pushes the badge to the right edge.
        addView(View(this@AtivacaoActivity), LinearLayout.LayoutParams(0, 1, 1f))
        addView(TextView(this@AtivacaoActivity).apply {
            text = selo; textSize = 13f; letterSpacing = 0.08f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (expirado) 0xFFFFCC00.toInt() else CIANO)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            background = caixa(if (expirado) 0x1FFFCC00 else 0x1F22D3EE, 20,
                if (expirado) 0x66FFCC00 else 0x6622D3EE)
        })
    }

    private fun cartaoAtivar(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(32), dp(28), dp(32), dp(28))
        // cartão translúcido com borda clara fina
        background = caixa(0x0FFFFFFF.toInt(), 22, 0x1AFFFFFF.toInt())

        addView(TextView(this@AtivacaoActivity).apply {
            text = titulo; setTextColor(0xFFFFFFFF.toInt()); textSize = 30f
            setTypeface(typeface, Typeface.BOLD)
        })
        addView(TextView(this@AtivacaoActivity).apply {
            text = subtitulo; setTextColor(0xB3FFFFFF.toInt()); textSize = 15f
            setLineSpacing(0f, 1.15f)
        }, lp(top = 6, bottom = 22))

        passos.forEachIndexed { i, s -> addView(passo(i + 1, s), lp(bottom = 12)) }

        // status() writes to this view, so it must exist before the first button tap.
        tvStatus = TextView(this@AtivacaoActivity).apply {
            text = if (expirado) "Coloque o arquivo da licença e toque em VERIFICAR." else "Pronto para ativar."
            setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = caixa(0x14FFFFFF, 12)
        }
        addView(tvStatus, lp(top = 8, bottom = 8))

        tvCheck = TextView(this@AtivacaoActivity).apply {
            setTextColor(0xCCFFFFFF.toInt()); textSize = 14f; setLineSpacing(0f, 1.2f); visibility = View.GONE
        }
        addView(tvCheck, lp(bottom = 8))

        // botão GRANDE gradiente (roxo→ciano), cantos 16
        btnAtivar = LinearLayout(this@AtivacaoActivity).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(ROXO, CIANO))
                .apply { cornerRadius = dp(16).toFloat() }
            elevation = dp(6).toFloat()
            isClickable = true; isFocusable = true
            // Taps during an activation run are dropped instead of queued.
            setOnClickListener { if (!ocupado) onBotao() }
        }
        tvBtn = TextView(this@AtivacaoActivity).apply {
            text = rotuloBotao; setTextColor(0xFFFFFFFF.toInt()); textSize = 19f
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.06f
        }
        btnAtivar.addView(tvBtn)
        // Full width with a fixed height of 64 dp.
        addView(btnAtivar, LinearLayout.LayoutParams(-1, dp(64)).apply { topMargin = dp(8) })
    }

    private fun passo(n: Int, txt: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(TextView(this@AtivacaoActivity).apply {
            text = n.toString(); gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f; setTypeface(typeface, Typeface.BOLD)
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(ROXO, CIANO))
                .apply { shape = GradientDrawable.OVAL }
        }, LinearLayout.LayoutParams(dp(30), dp(30)))
        addView(TextView(this@AtivacaoActivity).apply {
            text = txt; setTextColor(0xE6FFFFFF.toInt()); textSize = 16f
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(14) })
    }

    private fun cartaoCodigo() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        setPadding(dp(24), dp(24), dp(24), dp(24))
        background = caixa(0x0FFFFFFF.toInt(), 22, 0x1AFFFFFF.toInt())

        // rótulo + código do aparelho em texto; o QR leva o mesmo código na URL.
        addView(rotulo("CÓDIGO DO APARELHO").apply { gravity = Gravity.CENTER }, lp())
        addView(TextView(this@AtivacaoActivity).apply {
            text = Aparelho.codigo(this@AtivacaoActivity); gravity = Gravity.CENTER
            setTextColor(CIANO); textSize = 28f
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD); letterSpacing = 0.08f
        }, lp(top = 6, bottom = 18))

        // QR numa moldura branca com cantos arredondados e respiro generoso,
        // pra leitura rápida de perto pela câmera do celular.
        addView(FrameLayout(this@AtivacaoActivity).apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = caixa(0xFFFFFFFF.toInt(), 18)
            elevation = dp(8).toFloat()
            addView(ImageView(this@AtivacaoActivity).apply {
                // If gerar returns null the ImageView stays empty; the bitmap is requested at 512
                // and scaled to 200 dp.
                QrCode.gerar(landing, 512)?.let { setImageBitmap(it) }
            }, FrameLayout.LayoutParams(dp(200), dp(200)))
        }, LinearLayout.LayoutParams(-2, -2))
        addView(TextView(this@AtivacaoActivity).apply {
            text = if (expirado) "Aponte a câmera do celular\npara comprar a licença"
                   else "Aponte a câmera do celular\npara comprar a licença definitiva"
            setGravity(Gravity.CENTER); setTextColor(0xB3FFFFFF.toInt())
            textSize = 14f; setLineSpacing(0f, 1.15f)
        }, lp(top = 16))
    }

    private fun rotulo(txt: String) = TextView(this).apply {
        text = txt; setTextColor(LILAS); textSize = 12f
        setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.14f
    }

    /**
     * Full width, wrap-content height, with top and bottom margins in dp.
     */
    private fun lp(top: Int = 0, bottom: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply {
        setMargins(0, dp(top), 0, dp(bottom))
    }

    // ───────── lógica ─────────
    // O botão age pelo estágio: se EXPIRADO, só ativa quando o arquivo de licença
    // já estiver na pasta (JÁ PAGUEI · VERIFICAR). NOVO/TRIAL/LICENCIADO seguem o
    // fluxo de ativação normal (conectar + permitir depuração).
    private fun onBotao() {
        // Expired state: activation only proceeds once licenciado reports a license; otherwise the
        // tap just shows an error and leaves st unchanged.
        if (st.estado == Licenca.Estado.EXPIRADO) {
            if (!Licenca.licenciado(this)) {
                status("Pagamento ainda não confirmado — coloque o arquivo da licença " +
                    "(voltscreen.key) e toque de novo.", erro = true)
                return
            }
            // o arquivo chegou: recarrega o estado e segue pra ativar.
            st = Licenca.status(this)
        }
        ativar()
    }

    /** Roda a lista de comandos no ADB local com timeout de 8 s. Captura qualquer
     *  falha e devolve um Resultado de erro em vez de propagar exceção. */
    private fun exec(ctx: Context, cmds: List<AdbLocal.Comando>): AdbLocal.Resultado =
        try { AdbLocal.executar(ctx, cmds, 8000L) }
        catch (t: Throwable) { AdbLocal.Resultado(false, emptyMap(), false, t.message) }

    /**
     * Each connect attempt runs on IO with an 8 s timeout; when the head unit still awaits the
     * allow-debugging prompt, it waits 2.5 s and retries until 90 s pass.
     */
    private fun ativar() {
        // Raised before launch so a second tap cannot start a parallel run.
        ocupado = true
        btnAtivar.alpha = 0.6f; tvBtn.text = "ATIVANDO…"; tvCheck.visibility = View.GONE
        // The background command receives the application context, not the activity.
        val ctx = applicationContext
        scope.launch {
            status("Conectando à central…")
            // conecta e espera a autorização "Permitir depuração" no carro, tentando de novo
            // até autorizar ou esgotar 90 s
            val limite = System.currentTimeMillis() + 90_000
            var ok = false
            var falha: AdbLocal.Resultado? = null
            // Three exits besides timeout or cancel: success, a pending authorization (retry after
            // 2.5 s) or any other failure (stop). The limit is checked only here, so an attempt
            // started just before 90 s can run up to 8 s past it.
            while (isActive && System.currentTimeMillis() < limite) {
                val r = withContext(Dispatchers.IO) { exec(ctx, CMD_ATIVAR) }
                if (r.ok) { ok = true; break }
                if (r.autorizacaoPendente) {
                    status("Na tela do carro, toque em SEMPRE PERMITIR no aviso \"Permitir depuração?\".")
                    delay(2500); continue
                }
                // falha is set only for a non-pending failure; when ok is false and falha is null,
                // the loop ended on time or cancellation.
                falha = r; break
            }
            // Button is re-enabled here, before the check phase runs.
            finalizarBotao()
            if (!ok) {
                status(
                    if (falha != null) "Não consegui ativar: ${falha.erro ?: "erro"}. Tente de novo."
                    else "Tempo esgotado esperando a autorização. Toque de novo.",
                    erro = true
                ); return@launch
            }

            // Short pause before reading back the state.
            status("Conferindo…"); delay(1500)
            val check = withContext(Dispatchers.IO) { exec(ctx, CMD_CONFERIR) }
            // A missing output becomes an empty string, which fails both checks below.
            val wp = check.saidas[AdbLocal.Comando.CONFERIR_WALLPAPER] ?: ""
            val cp = check.saidas[AdbLocal.Comando.CONFERIR_CAPA] ?: ""
            // Only the text from the first mWallpaperComponent up to the line end is searched; if
            // the marker is absent substringAfter returns "" and the check fails.
            val wallpaperOk = wp.substringAfter("mWallpaperComponent", "")
                .substringBefore('\n').contains(packageName)
            // Both substrings may appear anywhere in the output, not necessarily on the same line.
            val capaOk = cp.contains("$packageName/") && cp.contains("MusicaListener")
            tvCheck.visibility = View.VISIBLE
            tvCheck.text =
                (if (wallpaperOk) "✓ Papel de parede na tela\n" else "✗ Papel de parede NÃO entrou\n") +
                (if (capaOk) "✓ Capa e coração liberados" else "✗ Capa e coração NÃO liberados")

            if (wallpaperOk && capaOk) {
                // Running is stored only when both checks pass.
                Prefs.setRunning(this@AtivacaoActivity, true)
                // inicia o teste grátis se for a 1ª ativação; depois sincroniza a licença no sistema.
                Licenca.iniciarTrialSeNovo(this@AtivacaoActivity)
                // Syncing runs on IO after the trial start so it sees the updated state.
                withContext(Dispatchers.IO) { Licenca.sincronizarNoSistema(ctx) }
                // Re-read because iniciarTrialSeNovo may turn NOVO into TRIAL; the message then
                // shows the days left.
                val stNovo = Licenca.status(this@AtivacaoActivity)
                status(
                    when (stNovo.estado) {
                        Licenca.Estado.LICENCIADO -> "✅ LICENÇA ATIVA! O VoltScreen está no ar."
                        Licenca.Estado.TRIAL ->
                            "✅ ATIVADO! Teste grátis: ${stNovo.diasRestantes} " +
                            "${if (stNovo.diasRestantes == 1) "dia" else "dias"}."
                        else -> "✅ ATIVADO! O VoltScreen está no ar."
                    },
                    ok = true
                )
                tvBtn.text = "✓ ATIVADO"
                // Posted on the view, so it runs on the main thread after 2.8 s, skipped if the
                // activity is already finishing.
                btnAtivar.postDelayed({ if (!isFinishing) finish() }, 2800)
            } else {
                // Partial success leaves tvCheck visible so the user sees which part failed.
                status("Ativação incompleta — veja abaixo. Toque para tentar de novo.", erro = true)
            }
        }
    }

    private fun finalizarBotao() { ocupado = false; btnAtivar.alpha = 1f; tvBtn.text = rotuloBotao }

    /**
     * Trial vencido: repõe o papel de parede ORIGINAL da BYD via ADB.
     * Best-effort silencioso.
     */
    private fun reverterParaByd() {
        val ctx = applicationContext
        // Runs with a 6 s timeout; the result is discarded and exceptions are swallowed, so the
        // user gets no feedback either way.
        scope.launch(Dispatchers.IO) {
            try { AdbLocal.executar(ctx, listOf(AdbLocal.Comando.DEVOLVER_WALLPAPER_BYD), 6000L) }
            catch (e: Throwable) { /* best-effort: falha é ignorada */ }
        }
    }

    /**
     * If both ok and erro are passed, ok wins because it is tested first.
     */
    private fun status(msg: String, erro: Boolean = false, ok: Boolean = false) {
        tvStatus.text = msg
        tvStatus.setTextColor(when { ok -> CIANO; erro -> 0xFFFFCC00.toInt(); else -> 0xFFFFFFFF.toInt() })
    }
}
