package com.solralin.wallpaper.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solralin.wallpaper.utils.Minimizar
import java.util.concurrent.atomic.AtomicBoolean

/** Listener de clique do botão do minimizar. */
class MainActivityOnClickListener(
    private val ocupado: AtomicBoolean,
    private val minimizar: Minimizar,
    private val activity: MainActivity,
    private val estado: TextView,
    private val botao: LinearLayout,
    private val dica: TextView,
    private val detalhes: LinearLayout,
    private val tvTempo: TextView,
    private val tvApps: TextView
) : View.OnClickListener {
    /**
     * Every click forwards to MainActivity.montarMinimizarClick. ocupado is a shared flag, so any
     * change the handler makes to it is seen by every holder of the same flag.
     */
    override fun onClick(v: View) {
        MainActivity.montarMinimizarClick(ocupado, minimizar, activity, estado, botao, dica, detalhes, tvTempo, tvApps, v)
    }
}
