/*
 * Shows a dialog-like VoltScreen update card that swaps its contents between an offer screen, an
 * installing screen with a failure fallback, and a finished screen, all rebuilt inside one card
 * container. onCreate picks the finished screen when the intent extra "concluido" is true.
 * Otherwise it shows the offer only if Ota.pendente reports a pending version. The concluido and
 * instalando flags are shared by the back button, the outside-tap handler and the vigia watchdog.
 * The watchdog polls Ota.carroParado and closes the screen once the car leaves P, unless an
 * install is under way. Every timer lives on one main-thread handler, which onDestroy clears.
 */
package com.solralin.wallpaper.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.solralin.wallpaper.R
import com.solralin.wallpaper.utils.BydTelemetry
import com.solralin.wallpaper.utils.Ota

/**
 * Cartão de atualização. Três estados numa tela só:
 *   1. Disponível — versão nova + notas + "ATUALIZAR AGORA" / "Depois"
 *   2. Atualizando — spinner, instalando ao vivo (Ota.instalarAgora)
 *   3. Concluído — "VOLTSCREEN ATUALIZADO", a versão e o fechamento automático
 * Se o carro sair de P antes de a instalação começar, a tela fecha.
 */
class AtualizacaoActivity : Activity() {

    /**
     * Container whose children each screen builder replaces after calling limpar; it is lateinit
     * because it exists only after montar runs, so no screen builder may run before montar.
     */
    private lateinit var cartao: LinearLayout
    /**
     * True when the activity is opened to announce a finished install; it selects telaConcluido,
     * arms the 20-second auto-close and enables closing by a tap outside the card.
     */
    private var concluido = false
    /**
     * True from the moment installation starts until the failure callback runs; while it is set,
     * the back button and the watchdog leave the screen open.
     */
    private var instalando = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Watchdog that reschedules itself every second; its first run comes 1.5 s after onResume, so
     * taking the car out of P closes the card within about a second unless an install is running.
     */
    private val vigia = object : Runnable {
        override fun run() {
            // Com a instalação em curso não fecha.
            if (instalando || Ota.carroParado()) handler.postDelayed(this, 1000)
            else finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inicializa a telemetria BYD; falhas são ignoradas.
        try { BydTelemetry.init(applicationContext) } catch (_: Throwable) {}
        // A missing intent and a missing extra both count as false.
        concluido = intent?.getBooleanExtra("concluido", false) == true
        // Checked before montar so nothing is built when there is nothing to offer; telaDisponivel
        // checks again and closes if the pending update has gone by then.
        if (!concluido && Ota.pendente(this) == null) {
            // Nada pendente — nada a mostrar.
            finish(); return
        }
        montar()
        if (concluido) handler.postDelayed({ finish() }, 20_000)   // fecha sozinha
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps repeated resumes from stacking two copies of the watchdog chain.
        handler.removeCallbacks(vigia); handler.postDelayed(vigia, 1500)
    }

    /**
     * The watchdog does not run while the activity is paused, so it only closes a visible card.
     */
    override fun onPause() { super.onPause(); handler.removeCallbacks(vigia) }

    /**
     * Passing null drops every pending runnable, including the watchdog, the 20-second auto-close
     * and any queued failure-screen update.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    /**
     * Back is ignored during installation; in every other state it closes the activity.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() { if (!instalando) finish() }

    // ── montagem ────────────────────────────────────────────────────────

    private fun dp(x: Int) = (x * resources.displayMetrics.density).toInt()

    /**
     * Builds a dimmed full-screen root that centres a card 620 dp wide, then fills the card with
     * the screen that matches concluido.
     */
    private fun montar() {
        val raiz = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setBackgroundColor(0xB3000000.toInt())   // escurece o fundo
            // Toque fora do cartão fecha, como um diálogo. Os botões consomem
            // o próprio toque, então ele não borbulha até aqui.
            setOnClickListener { if (concluido) finish() }
        }
        cartao = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(44), dp(32), dp(44), dp(28))
            background = GradientDrawable().apply {
                setColor(0xF2121022.toInt())                 // quase opaco
                cornerRadius = dp(24).toFloat()
                setStroke(dp(1), 0x6622D3EE)
            }
            isClickable = true   // o toque dentro do cartão não fecha
        }
        // Pixel width scales with density, e.g. dp(620) at density 1.5 gives 930 px; the height
        // follows the content.
        raiz.addView(cartao, LinearLayout.LayoutParams(dp(620), ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(raiz)
        if (concluido) telaConcluido() else telaDisponivel()
    }

    private fun titulo(t: String) = TextView(this).apply {
        text = t; setTextColor(0xFFA78BFA.toInt()); textSize = 15f; letterSpacing = 0.14f
        setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
    }

    private fun versao(t: String) = TextView(this).apply {
        text = t; setTextColor(0xFF22D3EE.toInt()); textSize = 40f
        setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
    }

    private fun texto(t: String, tam: Float = 16f, cor: Int = 0xCCFFFFFF.toInt()) = TextView(this).apply {
        text = t; setTextColor(cor); textSize = tam; gravity = Gravity.CENTER
        setLineSpacing(0f, 1.15f)
    }

    /**
     * Blank notes fall back to a generic line; the ScrollView lets long notes scroll once
     * limitarAltura caps its height.
     */
    private fun notas(t: String): View = ScrollView(this).apply {
        isVerticalScrollBarEnabled = false
        addView(texto(t.ifBlank { "Melhorias e correções." }))
    }

    /**
     * principal selects the drawable resource background; otherwise a translucent rounded outline
     * is drawn in code, and clearing stateListAnimator removes the default press elevation
     * animation.
     */
    private fun botao(t: String, principal: Boolean, acao: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; textSize = 17f
        setTextColor(0xFFFFFFFF.toInt()); setTypeface(typeface, Typeface.BOLD)
        stateListAnimator = null
        if (principal) setBackgroundResource(R.drawable.bg_btn_apply)
        else background = GradientDrawable().apply {
            setColor(0x14FFFFFF); cornerRadius = dp(10).toFloat()
            setStroke(dp(1), 0x33FFFFFF)
        }
        setOnClickListener { acao() }
    }

    private fun limpar() = cartao.removeAllViews()

    /** Depois do layout, limita a altura da view a maxDp. */
    private fun limitarAltura(v: View, maxDp: Int) {
        // Posting defers the check until the view has been measured, since its height is zero
        // before layout; the cast requires the view to sit inside a LinearLayout, as the card
        // does.
        v.post {
            if (v.height > dp(maxDp)) {
                v.layoutParams = (v.layoutParams as LinearLayout.LayoutParams).apply { height = dp(maxDp) }
            }
        }
    }

    // ── estados ─────────────────────────────────────────────────────────

    private fun telaDisponivel() {
        // If the pending update has disappeared, the activity closes instead of drawing an empty
        // card.
        val (versao, notas) = Ota.pendente(this) ?: run { finish(); return }
        limpar()
        cartao.addView(titulo("ATUALIZAÇÃO DISPONÍVEL"))
        cartao.addView(versao("VoltScreen $versao"), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(6), 0, dp(10))
        })
        cartao.addView(notas(notas), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Index 2 is the notes view because the title and the version are added first; reordering
        // the adds above would cap the wrong child.
        limitarAltura(cartao.getChildAt(2), 150)

        val linha = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        linha.addView(botao("Depois", false) { finish() },
            LinearLayout.LayoutParams(dp(170), dp(58)).apply { setMargins(0, 0, dp(16), 0) })
        linha.addView(botao("ATUALIZAR AGORA", true) { atualizar() },
            LinearLayout.LayoutParams(dp(260), dp(58)))
        cartao.addView(linha, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(22), 0, dp(14))
        })

        cartao.addView(texto(
            "Leva cerca de 30 segundos. O VoltScreen fecha e volta sozinho.\n" +
            "Se preferir esperar, ela se instala sozinha em até 1 dia, com o carro em P.",
            13f, 0x80FFFFFF.toInt()))
    }

    private fun atualizar() {
        // Re-checks parking at tap time, because the watchdog polls only once a second.
        if (!Ota.carroParado()) { finish(); return }
        // Set before the install starts, so back presses and the watchdog cannot close the card
        // while it runs.
        instalando = true
        limpar()
        cartao.addView(titulo("ATUALIZANDO"))
        cartao.addView(ProgressBar(this).apply { isIndeterminate = true },
            LinearLayout.LayoutParams(dp(64), dp(64)).apply { setMargins(0, dp(22), 0, dp(18)) })
        // If nothing is pending any more, the message shows without a version instead of failing.
        val (versao, _) = Ota.pendente(this) ?: ("" to "")
        cartao.addView(texto(
            "Instalando o VoltScreen $versao…\n" +
            "Não desligue o carro. A tela fecha e o VoltScreen volta sozinho em alguns segundos.",
            16f))

        // Whatever value the callback passes is printed as the failure text, and the spinner
        // screen is replaced by a failure screen with an OK button.
        Ota.instalarAgora(applicationContext) { erro ->
            // O retorno traz a mensagem de erro; a tela é refeita na thread principal.
            handler.post {
                // Skips the rebuild if the activity is already closing, so views of a finishing
                // activity are not touched.
                if (isFinishing) return@post
                // Clearing the flag re-enables the back button and lets the watchdog close the
                // card again.
                instalando = false
                limpar()
                cartao.addView(titulo("NÃO DEU PARA ATUALIZAR AGORA"))
                cartao.addView(texto("$erro\nO VoltScreen tenta de novo sozinho mais tarde, com o carro em P.", 16f),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(0, dp(14), 0, dp(20))
                    })
                cartao.addView(botao("OK", true) { finish() },
                    LinearLayout.LayoutParams(dp(200), dp(56)))
            }
        }
    }

    private fun telaConcluido() {
        // Unlike pendente, instalada is destructured with no null fallback.
        val (versao, notas) = Ota.instalada(this)
        limpar()
        cartao.addView(titulo("✓  VOLTSCREEN ATUALIZADO"))
        cartao.addView(versao("Versão $versao"), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(6), 0, dp(10))
        })
        cartao.addView(notas(notas), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The same index-2 rule as the offer screen applies here, with a taller 170 dp cap.
        limitarAltura(cartao.getChildAt(2), 170)
        cartao.addView(botao("OK", true) { finish() },
            LinearLayout.LayoutParams(dp(200), dp(56)).apply { setMargins(0, dp(22), 0, 0) })
    }
}
