/*
 * Builds the settings dialog in code when abrir is called. Every section adds its rows, in call
 * order, to one vertical box that sits inside a ScrollView. Each section has its own render step,
 * which reads the saved state again and rewrites its rows after every tap. Theme, hide-icons and
 * PIN choices are saved through Tema, Prefs and Pin. The Minimizar row shares an AtomicBoolean
 * between its click listener and its render.
 */
package com.solralin.wallpaper.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.solralin.wallpaper.R
import com.solralin.wallpaper.service.AuraWallpaperService
import com.solralin.wallpaper.utils.Minimizar
import com.solralin.wallpaper.utils.Pin
import com.solralin.wallpaper.utils.Prefs
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings opened by btnConfig, built in code like PrepararVideo's dialogs: the app's theme,
 * Minimizar apps parados, hiding the icons when idle and the app PIN.
 */
internal class Configuracoes(private val act: MainActivity, private val scope: CoroutineScope) {
    /**
     * Without a title and with a transparent window, only the box's rounded, stroked background is
     * visible.
     */
    private val dlg = Dialog(act).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    /**
     * rotulo, texto and opcao add to this box by default, so the order of calls sets the order on
     * screen.
     */
    private val box = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(32), dp(26), dp(32), dp(24))
        background = GradientDrawable().apply {
            setColor(Tema.dialogo(Tema.atual(act))); cornerRadius = dp(18).toFloat(); setStroke(dp(1), 0x33A78BFA)
        }
    }

    fun abrir() {
        box.addView(TextView(act).apply {
            text = "CONFIGURAÇÕES"; setTextColor(0xFFA78BFA.toInt()); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        })
        // A new theme is taken the way Android takes one: the screen is made again and reads it on resume.
        rotulo("TEMA DO APP")
        // Each theme gets one row, and the current one is drawn with the selected pill; a tap
        // saves the theme, closes the dialog and recreates the activity.
        for (t in Tema.TODOS) opcao("${Tema.nome(t)} — ${Tema.descricao(t)}", t == Tema.atual(act)).setOnClickListener {
            Tema.salvar(act, t); dlg.dismiss(); act.recreate()
        }
        montarMinimizar()
        montarOcultarIcones()
        montarPin()
        opcao("FECHAR", false).setOnClickListener { dlg.dismiss() }
        // The dialog is 62% of the screen width, truncated; for example 1080 px gives 669.6, so
        // 669 px. The -2 is WRAP_CONTENT for the height.
        val w = (act.resources.displayMetrics.widthPixels * 0.62f).toInt()
        dlg.setContentView(ScrollView(act).apply { addView(box) }, ViewGroup.LayoutParams(w, -2))
        // The window gets the same width as the content, so the dialog does not fall back to its
        // default size.
        dlg.window?.setLayout(w, -2)
        dlg.show()
    }

    private fun montarMinimizar() {
        rotulo("MINIMIZAR APPS PARADOS")
        // A width of 0 with weight 1 lets the state text take all the space the button leaves on
        // the right.
        val linha = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }.also { box.addView(it) }
        val estado = texto(linha).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
        val botao = LinearLayout(act).apply {
            setPadding(dp(20), dp(10), dp(20), dp(10))
            // The button's label starts with no text and only white bold styling.
            addView(TextView(act).apply { setTextColor(act.getColor(R.color.white)); typeface = Typeface.DEFAULT_BOLD })
        }.also { linha.addView(it) }
        val dica = texto()
        val detalhes = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }.also { box.addView(it) }
        val tvTempo = opcao("", false, detalhes)
        val tvApps = opcao("", false, detalhes)
        // The same flag object goes to both render and the click listener, so both see one busy
        // state.
        val ocupado = AtomicBoolean()
        val render = { MainActivity.montarMinimizarRender(Minimizar, act, estado, ocupado, botao, dica, detalhes, tvTempo, tvApps) }
        botao.setOnClickListener(MainActivityOnClickListener(ocupado, Minimizar, act, estado, botao, dica, detalhes, tvTempo, tvApps))
        // proximo cycles through the list: for a list 10, 30, 60, a current 30 gives 60 and a
        // current 60 wraps to 10. The value is saved first, then render shows it.
        tvTempo.setOnClickListener { Minimizar.salvarAtraso(act, proximo(Minimizar.DELAYS, Minimizar.atraso(act))); render() }
        tvApps.setOnClickListener { act.escolherAppsMinimizar(render) }
        // This first render is synchronous; the coroutine runs a second one after the IO check, on
        // the scope's dispatcher.
        render()
        // On in the settings but not running (it died): rearm it through the debugging channel.
        scope.launch { withContext(Dispatchers.IO) { Minimizar.curarSeMorto(act) }; render() }
    }

    /** Hide the icons when idle: the engine's IdleTick reads both on its next reload. */
    private fun montarOcultarIcones() {
        rotulo("OCULTAR ÍCONES QUANDO PARADO")
        val liga = opcao("", false)
        val tempo = opcao("", false)
        fun render() {
            // The texts, the highlight and the delay row are all derived from the saved flag,
            // never from the view's own state.
            val on = Prefs.getHideIcons(act)
            liga.text = "Ocultar ícones: " + if (on) "LIGADO · a tela inicial vai para a página vazia" else "DESLIGADO"
            liga.setBackgroundResource(if (on) R.drawable.bg_effect_pill_sel else R.drawable.bg_effect_pill)
            tempo.text = "Depois de ${Prefs.getHideIconsDelay(act)} s sem toque  ›"
            tempo.visibility = if (on) View.VISIBLE else View.GONE
        }
        fun recarregar() {
            // The generation is bumped before the reload broadcast is sent. setPackage limits the
            // broadcast to receivers in this app's own package.
            Prefs.bumpGeneration(act)
            act.sendBroadcast(Intent(AuraWallpaperService.ACTION_RELOAD).setPackage(act.packageName))
            render()
        }
        // The flag is flipped from the saved value, so a double tap returns it to where it was.
        liga.setOnClickListener { Prefs.saveHideIcons(act, !Prefs.getHideIcons(act)); recarregar() }
        tempo.setOnClickListener {
            Prefs.saveHideIconsDelay(act, proximo(Prefs.HIDE_DELAYS, Prefs.getHideIconsDelay(act))); recarregar()
        }
        render()
    }

    /** The app PIN: asked by the main screen when the app opens. */
    private fun montarPin() {
        // The label is created empty; render fills it with the on or off title.
        val titulo = rotulo("")
        val definir = opcao("", false)
        val tirar = opcao("TIRAR O PIN", false)
        fun render() {
            val on = Pin.ativo(act)
            titulo.text = if (on) "PIN DO APP · LIGADO" else "PIN DO APP · DESLIGADO"
            definir.text = if (on) "TROCAR O PIN" else "DEFINIR UM PIN"
            tirar.visibility = if (on) View.VISIBLE else View.GONE
        }
        // The remove row is only visible while Pin.ativo is true.
        tirar.setOnClickListener { Pin.desligar(act); render() }
        definir.setOnClickListener {
            val campo = EditText(act).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // The filter only caps the length, so a shorter PIN can still be typed; SALVAR
                // checks the exact length.
                filters = arrayOf(InputFilter.LengthFilter(Pin.DIGITOS))
            }
            AlertDialog.Builder(act).setTitle("Novo PIN").setMessage("${Pin.DIGITOS} dígitos, pedidos ao abrir o app.")
                .setView(campo).setNegativeButton("CANCELAR", null)
                .setPositiveButton("SALVAR") { _, _ ->
                    val pin = campo.text.toString()
                    // With a DIGITOS of 4, "123" shows the toast and leaves the saved PIN
                    // unchanged; render runs in both cases.
                    if (pin.length == Pin.DIGITOS) Pin.definir(act, pin)
                    else Toast.makeText(act, "O PIN tem ${Pin.DIGITOS} dígitos.", Toast.LENGTH_SHORT).show()
                    render()
                }.show()
        }
        render()
    }

    /** The value after [atual] in [valores], back to the first after the last. */
    private fun proximo(valores: List<Int>, atual: Int) = valores.firstOrNull { it > atual } ?: valores.first()

    /**
     * rotulo returns the TextView, so montarPin can rewrite the title's text later.
     */
    private fun rotulo(s: String) = TextView(act).apply {
        text = s; setTextColor(0x80FFFFFF.toInt()); textSize = 13f; letterSpacing = 0.10f
        setPadding(0, dp(18), 0, dp(8))
    }.also { box.addView(it) }

    private fun texto(em: LinearLayout = box) = TextView(act).apply {
        setTextColor(act.getColor(R.color.text_primary)); textSize = 14f; setPadding(0, dp(6), 0, dp(6))
    }.also { em.addView(it) }

    /** A tappable line; [marcada] for the current choice. */
    private fun opcao(s: String, marcada: Boolean, em: LinearLayout = box) = TextView(act).apply {
        text = s; textSize = 15f; setTextColor(act.getColor(R.color.text_primary))
        setPadding(dp(16), dp(12), dp(16), dp(12))
        setBackgroundResource(if (marcada) R.drawable.bg_effect_pill_sel else R.drawable.bg_effect_pill)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
    }.also { em.addView(it) }

    /**
     * The value is truncated, not rounded: with a density of 2.75, dp(18) is 49.5, which becomes
     * 49 px.
     */
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()
}
