package com.solralin.wallpaper.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solralin.wallpaper.R
import com.solralin.wallpaper.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaAdapter(
    private val onSelect: (MediaItem) -> Unit
) : RecyclerView.Adapter<MediaAdapter.VH>() {

    private val items = mutableListOf<MediaItem>()
    private var active: Uri? = null
    /**
     * The Main dispatcher lets thumbnail results touch views directly. SupervisorJob keeps one
     * failed load from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun setItems(list: List<MediaItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setActive(uri: Uri?) {
        active = uri
        notifyDataSetChanged()
    }

    /**
     * This cancels the scope's job, so pending thumbnail loads stop and later launches never run.
     */
    fun release() = scope.cancel()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_media, parent, false)
        return VH(v)
    }

    /**
     * Active state is recomputed from Uri equality on every bind, so each setActive call must
     * redraw all rows.
     */
    override fun onBindViewHolder(holder: VH, position: Int) =
        holder.bind(items[position], items[position].uri == active)

    override fun getItemCount() = items.size

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val thumb: ImageView = v.findViewById(R.id.thumbnail)
        private val icon: ImageView  = v.findViewById(R.id.iconType)
        private val name: TextView   = v.findViewById(R.id.tvName)
        private val border: View     = v.findViewById(R.id.activeBorder)
        private var carga: Job? = null

        fun bind(item: MediaItem, isActive: Boolean) {
            name.text = item.name
            // Borda só aparece no item ativo
            border.visibility = if (isActive) View.VISIBLE else View.GONE
            icon.visibility = if (item.isVideo) View.VISIBLE else View.GONE
            // Placeholder enquanto carrega o thumbnail
            thumb.setImageResource(android.R.drawable.ic_menu_gallery)
            // The bitmap is applied only when non-null, so the gallery placeholder stays on
            // failure or below API 29. A rebound row drops its earlier load, so a late thumbnail
            // never lands on another item.
            carga?.cancel()
            carga = scope.launch {
                val bmp = withContext(Dispatchers.IO) { thumb(item) }
                bmp?.let { thumb.setImageBitmap(it) }
            }
            itemView.setOnClickListener { onSelect(item) }
        }

        /**
         * This returns null below API 29 or on any load exception, and asks for a 140x160
         * thumbnail.
         */
        private fun thumb(item: MediaItem): Bitmap? = try {
            if (Build.VERSION.SDK_INT >= 29)
                itemView.context.contentResolver.loadThumbnail(item.uri, Size(140, 160), null)
            else null
        } catch (_: Exception) { null }
    }
}
