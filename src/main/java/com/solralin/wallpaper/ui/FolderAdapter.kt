/*
 * Shows folder rows in a RecyclerView and reports taps through the onSelect callback supplied by
 * its owner. setItems replaces the whole list and the selected path together, then redraws every
 * row; each bind compares the row's path with that path to show the marker and background.
 */
package com.solralin.wallpaper.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solralin.wallpaper.R

class FolderAdapter(private val onSelect: (FolderItem) -> Unit) : RecyclerView.Adapter<FolderAdapter.VH>() {
    private val items = mutableListOf<FolderItem>()
    /**
     * Path of the selected folder; a row counts as selected only when its path is exactly equal to
     * this string.
     */
    private var current = ""

    fun setItems(list: List<FolderItem>, current: String) {
        this.current = current
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int) =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_folder, p, false))
    override fun onBindViewHolder(h: VH, pos: Int) = h.bind(items[pos])
    override fun getItemCount() = items.size

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName = v.findViewById<TextView>(R.id.tvFolderName)
        private val tvPath = v.findViewById<TextView>(R.id.tvFolderPath)
        private val tvCnt  = v.findViewById<TextView>(R.id.tvCount)
        private val tvSel  = v.findViewById<TextView>(R.id.tvSelected)

        fun bind(item: FolderItem) {
            tvName.text = item.name
            tvPath.text = item.path
            tvCnt.text  = "${item.count} arq."
            // Marker, background and click listener are reset on every bind because recycled
            // holders keep the previous row's state.
            tvSel.visibility = if (item.path == current) View.VISIBLE else View.GONE
            itemView.setBackgroundColor(if (item.path == current) 0x1100E5FF else 0x00000000)
            itemView.setOnClickListener { onSelect(item) }
        }
    }
}
