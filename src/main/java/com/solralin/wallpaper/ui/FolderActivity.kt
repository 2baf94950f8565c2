/*
 * Lets the user pick a media folder and hands its path back to the caller. onCreate sets up the
 * list with a selection callback, then loads folders with counts from MediaScanner on the IO
 * dispatcher and fills the list on the main thread, marking the folder Prefs already holds.
 * Tapping a row saves its path to Prefs, returns it under RESULT_FOLDER with RESULT_OK and
 * finishes, while the back button finishes with RESULT_CANCELED.
 */
package com.solralin.wallpaper.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solralin.wallpaper.R
import com.solralin.wallpaper.utils.MediaScanner
import com.solralin.wallpaper.utils.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FolderActivity : AppCompatActivity() {

    companion object {
        const val RESULT_FOLDER = "folder"
    }

    /**
     * Runs on Main so the launched block can update views after leaving the IO context;
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var adapter: FolderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder)

        // Read once, before the scan, and passed to the adapter to flag the row whose path matches
        // exactly.
        val currentFolder = Prefs.getFolder(this) ?: ""

        adapter = FolderAdapter { folder ->
            Prefs.saveFolder(this, folder.path)
            setResult(RESULT_OK, Intent().putExtra(RESULT_FOLDER, folder.path))
            finish()
        }

        val rv = findViewById<RecyclerView>(R.id.recyclerFolders)
        rv.layoutManager = LinearLayoutManager(this)
        rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rv.adapter = adapter

        findViewById<TextView>(R.id.btnBack).setOnClickListener { setResult(RESULT_CANCELED); finish() }

        scope.launch {
            val folders = withContext(Dispatchers.IO) {
                MediaScanner.getFoldersWithCount(this@FolderActivity)
            }
            // The loading label doubles as the empty-state message, so it is hidden first and
            // shown again only when the scan finds nothing.
            findViewById<TextView>(R.id.tvLoading).visibility = View.GONE
            if (folders.isEmpty()) {
                findViewById<TextView>(R.id.tvLoading).apply {
                    text = "Nenhuma pasta encontrada"
                    visibility = View.VISIBLE
                }
            } else {
                findViewById<TextView>(R.id.tvFolderCount).text = "${folders.size} pastas"
                adapter.setItems(folders, currentFolder)
            }
        }
    }

    /**
     * Cancelling here means the view updates after withContext do not run once the activity is
     * gone.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
