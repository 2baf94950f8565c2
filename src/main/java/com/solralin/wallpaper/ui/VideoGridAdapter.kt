/*
 * Shows a grid of video and image paths as thumbnail cards and tracks three kinds of marking: an
 * ordered multi-selection, one active path and one briefly highlighted "new" path. A separate
 * organize mode, entered by long press, keeps its own set of marked paths and reports the marked
 * count (or -1 on exit) through onOrganizar. Marking changes are sent as the "sel" or "novo"
 * payloads, so only the markers are repainted. A full bind clears the holder, shows a cached or
 * freshly loaded still and, for the active video only, cross-fades extracted frames. release()
 * cancels all work.
 */
package com.solralin.wallpaper.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solralin.wallpaper.R
import com.solralin.wallpaper.utils.Prefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoGridAdapter(
    private val context: Context,
    private val onSelect: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val onOrganizar: ((Int) -> Unit)? = null,
    private val somenteLeitura: Boolean = false
) : RecyclerView.Adapter<VideoGridAdapter.VH>() {

    /**
     * Main-thread scope for loads and animations; SupervisorJob keeps one failed card from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val items = mutableListOf<String>()
    /**
     * Insertion order matters: a path's position in this set becomes the number shown on its card.
     */
    private val selecionados = LinkedHashSet<String>()
    private val PAYLOAD_SEL = "sel"
    private val PAYLOAD_NOVO = "novo"

    private var novo: String? = null
    private val relogio = Handler(Looper.getMainLooper())
    // Clears the "new" highlight once the timer from destacar() fires
    private val apagarNovo = Runnable {
        // indexOf(null) gives -1, so nothing is repainted when no highlight is set.
        val i = items.indexOf(novo)
        novo = null
        if (i >= 0) notifyItemChanged(i, PAYLOAD_NOVO)
    }

    fun setSelecao(paths: Collection<String>) {
        selecionados.clear(); selecionados.addAll(paths)
        // Repaints every card with the selection payload, which takes the light path in the
        // payload bind below.
        notifyItemRangeChanged(0, items.size, PAYLOAD_SEL)
    }

    private var organizando: LinkedHashSet<String>? = null
    val emOrganizacao: Boolean get() = organizando != null
    fun marcadosOrganizar(): List<String> = organizando?.toList() ?: emptyList()

    fun entrarOrganizar(path: String?) {
        // A null path starts organize mode with nothing marked; otherwise the long-pressed card
        // starts marked.
        organizando = LinkedHashSet<String>().also { if (path != null) it.add(path) }
        notifyItemRangeChanged(0, items.size, PAYLOAD_SEL)
        onOrganizar?.invoke(organizando!!.size)
    }

    fun sairOrganizar() {
        if (organizando == null) return
        organizando = null
        notifyItemRangeChanged(0, items.size, PAYLOAD_SEL)
        onOrganizar?.invoke(-1)
    }

    fun organizarTodos() {
        val g = organizando ?: return
        // Works as a toggle: if every item is already marked, all marks are cleared; otherwise
        // every item is marked.
        if (g.containsAll(items)) g.clear() else g.addAll(items)
        notifyItemRangeChanged(0, items.size, PAYLOAD_SEL)
        onOrganizar?.invoke(g.size)
    }

    private fun alternarOrganizar(path: String) {
        val g = organizando ?: return
        // remove() returns false when the path was not marked, and only then is it added.
        if (!g.remove(path)) g.add(path)
        val i = items.indexOf(path)
        if (i >= 0) notifyItemChanged(i, PAYLOAD_SEL)
        onOrganizar?.invoke(g.size)
    }

    private fun pintarOrganizar(h: VH, path: String, g: Set<String>) {
        val marcado = g.contains(path)
        h.vSelected.visibility = View.GONE
        h.btnRemove.visibility = View.GONE
        // Marked cards stay fully opaque and unmarked ones fade to 0.6; the stroke is 3 dp
        // converted to pixels (about 8 px at density 2.75).
        h.cardRoot.alpha = if (marcado) 1f else 0.6f
        h.tvOrdem.visibility = if (marcado) View.VISIBLE else View.GONE
        h.tvOrdem.text = "✓"
        val fr = h.itemView as? FrameLayout
        fr?.foreground = if (marcado) GradientDrawable().apply {
            setStroke((3 * context.resources.displayMetrics.density).toInt(), 0xFF00E5FF.toInt())
        } else null
    }

    private fun pintarSelecao(h: VH, path: String) {
        // Organize mode replaces normal selection painting entirely.
        organizando?.let { pintarOrganizar(h, path, it); return }
        h.btnRemove.visibility = if (somenteLeitura) View.GONE else View.VISIBLE
        // The foreground is kept for the highlighted card, because pintarNovo runs next and sets
        // its border.
        if (path != novo) (h.itemView as? FrameLayout)?.foreground = null
         // With an empty selection, the active path alone is shown as selected, and all cards stay
         // fully opaque.
         val sel = path in selecionados || (selecionados.isEmpty() && path == activePath)
         h.vSelected.visibility = if (sel) View.VISIBLE else View.GONE
         h.cardRoot.alpha = if (sel || selecionados.isEmpty()) 1f else 0.55f
         val ordem = selecionados.indexOf(path)
         h.tvOrdem.visibility = if (ordem >= 0) View.VISIBLE else View.GONE
         // For example, the second path added to selecionados shows "2"; the text is set even when
         // the badge is hidden.
         h.tvOrdem.text = (ordem + 1).toString()
     }

    override fun onBindViewHolder(h: VH, position: Int, payloads: MutableList<Any>) {
        // A bind with no known payload (for example, from setActive or notifyDataSetChanged) falls
        // back to the full bind, which restarts thumbnail loading.
        if (!payloads.contains(PAYLOAD_SEL) && !payloads.contains(PAYLOAD_NOVO)) {
            super.onBindViewHolder(h, position, payloads)
            return
        }
        pintarSelecao(h, items[position])
        pintarNovo(h, items[position])
    }

    private var activePath: String? = null

    private var alvoW = 0
    private var alvoH = 0

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ivThumb: ImageView = v.findViewById(R.id.ivThumb)
        val tvName: TextView = v.findViewById(R.id.tvName)
        val vSelected: View = v.findViewById(R.id.vSelected)
        val cardRoot: View = v.findViewById(R.id.cardRoot)
        val tvOrdem: TextView = v.findViewById(R.id.tvOrdem)
        val tvNovo: TextView = v.findViewById(R.id.tvNovo)
        val btnRemove: TextView = v.findViewById(R.id.btnRemove)
        var animJob: Job? = null
        var job: Job? = null
        var frames: List<Bitmap> = emptyList()
    }

    fun setItems(paths: List<String>, active: String?) {
        // Compares list contents, not identity: the same paths in a new order still count as a
        // change.
        val mudouLista = paths != items
        val mudouAtivo = active != activePath
        items.clear(); items.addAll(paths)
        activePath = active
        // Drops organize marks for paths that are gone; the count callback fires only if something
        // was removed.
        organizando?.let { g -> if (g.retainAll(paths.toSet())) onOrganizar?.invoke(g.size) }
        if (mudouLista) notifyDataSetChanged()
        else if (mudouAtivo) notifyItemRangeChanged(0, items.size)
    }

    // Highlights the given item as new for ms milliseconds; returns its position or -1
    fun destacar(path: String, ms: Long = 12000L): Int {
        // Only one highlight can exist: the pending timer is cancelled and the old card is
        // repainted without it.
        relogio.removeCallbacks(apagarNovo)
        val antigo = items.indexOf(novo)
        novo = path
        if (antigo >= 0) notifyItemChanged(antigo, PAYLOAD_NOVO)
        val i = items.indexOf(path)
        if (i >= 0) notifyItemChanged(i, PAYLOAD_NOVO)
        // The timer is posted even when the path is not in the list, in which case -1 is returned.
        relogio.postDelayed(apagarNovo, ms)
        return i
    }

    private fun pintarNovo(h: VH, path: String) {
        // Organize mode hides the badge and leaves the border set by pintarOrganizar.
        if (organizando != null) { h.tvNovo.visibility = View.GONE; return }
        val isNovo = path == novo
        h.tvNovo.visibility = if (isNovo) View.VISIBLE else View.GONE
        (h.itemView as? FrameLayout)?.foreground =
            if (isNovo) GradientDrawable().apply {
                setStroke((3 * context.resources.displayMetrics.density).toInt(), 0xFFFFC83D.toInt()) }
            else null
    }

    fun setActive(path: String?) {
        if (activePath == path) return
        val old = items.indexOf(activePath); val new = items.indexOf(path)
        activePath = path
        // A plain notifyItemChanged causes a full rebind, so the new active card starts its frame
        // animation.
        if (old >= 0) notifyItemChanged(old); if (new >= 0) notifyItemChanged(new)
    }

    fun addItem(path: String) { if (path !in items) { items.add(0, path); notifyItemInserted(0) } }
    fun removeItem(path: String) { val i = items.indexOf(path); if (i >= 0) { items.removeAt(i); notifyItemRemoved(i) } }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_video_thumb, parent, false)
        // alvoW is never below 240 after measuring, so this runs once, for the first holder.
        if (alvoW == 0) medirCard(parent)
        return VH(v)
    }

    // Target thumbnail size derived from the grid's column width
    private fun medirCard(parent: ViewGroup) {
        val dp = parent.resources.displayMetrics.density
        val cols = ((parent as? RecyclerView)?.layoutManager as? GridLayoutManager)?.spanCount ?: 3
        val disponivel = parent.width - parent.paddingLeft - parent.paddingRight
        // For example, a 1080 px wide grid with 3 columns at density 2 gives 1080/3 − 28 = 332; an
        // unmeasured grid (width 0) falls back to 200 dp, here 400.
        alvoW = (if (disponivel > 0) disponivel / cols - (14 * dp).toInt() else (200 * dp).toInt())
            .coerceIn(240, 960)
        alvoH = (150 * dp).toInt().coerceIn(240, 960)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(h: VH, position: Int) {
        val path = items[position]
        h.tvName.text = Prefs.getVideoName(context, path) ?: displayName(context, path)
        pintarSelecao(h, path); pintarNovo(h, path)
        // Cancels the previous binding's jobs and frees its bitmaps before this path is loaded
        // into the reused holder.
        recycleHolder(h)

        val ehVideo = isVideoEntry(context, path)
        val ativo = ehVideo && path == activePath

        val emCache = ThumbCache.get(path)?.takeUnless { it.isRecycled }
        if (emCache != null) h.ivThumb.setImageBitmap(emCache)

        h.job = scope.launch {
            if (emCache == null) {
                val estatica: Bitmap? = withContext(Dispatchers.IO) {
                    // Extracts a single frame as the still for videos.
                    if (ehVideo) extractVideoFrames(context, path, 1, alvoW, alvoH).firstOrNull()
                    else loadImageThumb(context, path, alvoW, alvoH)
                }
                if (estatica != null) ThumbCache.put(path, estatica)
                // If the holder was rebound or recycled during the load, the still stays cached
                // but is not shown.
                if (!isActive) return@launch
                if (estatica != null) h.ivThumb.setImageBitmap(estatica)
            }
            if (!ativo) return@launch
            val frames = withContext(Dispatchers.IO) {
                // Only the active video pays for extracting up to ten frames.
                extractVideoFrames(context, path, 10, alvoW, alvoH)
            }
            // The extracted bitmaps belong to this holder from here on; they are freed at once if
            // the job was cancelled or there are too few frames to animate.
            if (!isActive || frames.size < 2) { frames.forEach { it.recycle() }; return@launch }
            h.frames = frames
            if (frames.size > 1) {
                val res = context.resources
                // Cross-fades through the extracted frames of the active video
                h.animJob = scope.launch {
                    var i = 0
                    if (!isActive) return@launch
                    // Every 850 ms the card cross-fades from frame i to the next over 420 ms,
                    // wrapping from the last frame back to frame 0.
                    delay(850)
                    while (isActive) {
                        val n = (i + 1) % frames.size
                        val trans = TransitionDrawable(arrayOf<Drawable>(
                            BitmapDrawable(res, frames[i]),
                            BitmapDrawable(res, frames[n])
                        ))
                        trans.isCrossFadeEnabled = true
                        h.ivThumb.setImageDrawable(trans)
                        trans.startTransition(420)
                        i = n
                        if (!isActive) return@launch
                        delay(850)
                    }
                }
            }
        }

        h.itemView.setOnClickListener {
            if (organizando != null) alternarOrganizar(path) else onSelect(path)
        }
        h.itemView.setOnLongClickListener {
            // Without an onOrganizar callback, long press is not consumed and organize mode cannot
            // be entered.
            if (onOrganizar == null) false else {
                if (organizando != null) alternarOrganizar(path) else entrarOrganizar(path)
                true
            }
        }
        h.btnRemove.setOnClickListener { onRemove(path) }
    }

    override fun onViewRecycled(h: VH) { super.onViewRecycled(h); recycleHolder(h) }

    /**
     * After this, the scope starts no further loads or animations for any card.
     */
    fun release() { scope.cancel() }

    private fun recycleHolder(h: VH) {
        // The jobs are cancelled before the bitmaps are recycled, so the animation does not draw a
        // freed frame; the image is then cleared.
        h.animJob?.cancel(); h.animJob = null
        h.job?.cancel(); h.job = null
        h.frames.forEach { if (!it.isRecycled) it.recycle() }
        h.frames = emptyList()
        h.ivThumb.setImageBitmap(null)
    }
}
