// Stand-in for the picker library (renamed Matisse): ui.activity.matisse.MatisseActivity, the picker screen. It lists the
// device's media of the chosen kinds (MediaStore) in a grid drawn by the chosen image engine; the folder button picks an
// album (AlbumLoadController / AlbumCollection / FolderBottomSheet). With maxSelectable 1 a tap returns that item,
// otherwise taps toggle items and the apply button returns them. The result intent holds the content uris under
// EXTRA_RESULT_SELECTION (read by Matisse.obtainResult) and their file paths under EXTRA_RESULT_SELECTION_PATH.
package com.ralrafen.ui.activity.matisse

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.pribetix.emergency.R
import com.ralrafen.SelectionSpec
import com.ralrafen.entity.Album
import com.ralrafen.loader.AlbumLoadCallback
import com.ralrafen.loader.MediaItem
import com.ralrafen.loader.MediaQuery
import com.ralrafen.ui.activity.BaseActivity
import com.ralrafen.widget.dialog.FolderBottomSheet
import com.ralrafen.widget.dialog.FolderItemMediaAdapter

/**
 * SelectionSpec.capture is never read on this screen, so no camera entry appears in the grid,
 * unlike the library's picker, which offers one when capture is set.
 */
class MatisseActivity : BaseActivity(), AlbumLoadCallback, FolderBottomSheet.BottomSheetCallback {
    private var savedState: Bundle? = null
    private lateinit var albumCollection: AlbumCollection
    private lateinit var albumLoadController: AlbumLoadController
    private lateinit var grid: GridView
    private lateinit var emptyView: TextView
    private lateinit var applyView: TextView
    private val mediaAdapter = MediaAdapter()
    private val selected = ArrayList<MediaItem>()
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false

    fun getSavedInstanceState(): Bundle? = savedState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        setContentView(R.layout.stub_picker_activity)
        grid = findViewById(R.id.stub_picker_grid)!!
        emptyView = findViewById(R.id.stub_picker_empty)!!
        applyView = findViewById(R.id.stub_picker_apply)!!
        grid.adapter = mediaAdapter
        grid.emptyView = emptyView
        grid.setOnItemClickListener { _, _, position, _ -> onMediaClick(mediaAdapter.getItem(position)) }
        applyView.setOnClickListener { returnSelection() }
        applyView.visibility = if (SelectionSpec.maxSelectable > 1) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.stub_picker_folder)!!.setOnClickListener { albumCollection.showFolderSheet() }
        findViewById<View>(R.id.stub_picker_back)!!.setOnClickListener { finish() }
        albumCollection = AlbumCollection(this, this)
        albumLoadController = AlbumLoadController(this, this)
        loadMedia(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        albumLoadController.saveState(outState)
    }

    override fun onDestroy() {
        destroyed = true
        albumLoadController.destroyLoader()
        SelectionSpec.imageEngine?.cleanMemory(applicationContext)
        super.onDestroy()
    }

    override fun onAlbumLoad(cursor: Cursor) {
        albumCollection.swapCursor(cursor)
    }

    override fun onAlbumReset() {
        albumCollection.resetFolderData()
    }

    override fun initData(adapter: FolderItemMediaAdapter) {
        adapter.setData(albumCollection.getAlbums())
    }

    override fun onItemClick(album: Album, position: Int) {
        if (!albumCollection.updateSelectedIndex(position)) return
        albumLoadController.selectAlbum(position)
        findViewById<TextView>(R.id.stub_picker_folder)!!.text = album.getDisplayName(this)
        loadMedia(if (album.isAll()) null else album.id)
    }

    private fun loadMedia(bucketId: String?) {
        val context = applicationContext
        val mimeTypes = SelectionSpec.mimeTypes
        Thread {
            val items = MediaQuery.query(context, mimeTypes, bucketId)
            main.post { if (!destroyed) mediaAdapter.setItems(items) }
        }.start()
    }

    private fun onMediaClick(item: MediaItem) {
        // Every tap selects an item here. With one item allowed, the tap returns it at once;
        // otherwise it toggles the item. The library's grid instead opens a preview on a thumbnail
        // tap and selects through the check mark.
        if (SelectionSpec.maxSelectable <= 1) {
            selected.clear()
            selected.add(item)
            returnSelection()
            return
        }
        if (selected.remove(item).not()) {
            // At the limit, a further tap is silently ignored here, where the library tells the
            // user that the maximum is reached.
            if (selected.size >= SelectionSpec.maxSelectable) return
            selected.add(item)
        }
        applyView.isEnabled = selected.isNotEmpty()
        mediaAdapter.notifyDataSetChanged()
    }

    private fun returnSelection() {
        if (selected.isEmpty()) return
        val data = Intent()
        data.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, ArrayList<Uri>(selected.map { it.uri }))
        data.putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, ArrayList(selected.map { it.path ?: "" }))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private inner class MediaAdapter : BaseAdapter() {
        private var items: List<MediaItem> = emptyList()

        fun setItems(items: List<MediaItem>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): MediaItem = items[position]

        override fun getItemId(position: Int): Long = items[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.stub_picker_item, parent, false)
            val item = items[position]
            val thumb = view.findViewById<ImageView>(R.id.stub_picker_thumb)!!
            val check = view.findViewById<TextView>(R.id.stub_picker_check)!!
            val size = if (SelectionSpec.gridExpectedSize > 0) SelectionSpec.gridExpectedSize else resources.displayMetrics.widthPixels / 3
            val engine = SelectionSpec.imageEngine
            if (engine != null) {
                if (item.mimeType == "image/gif") engine.loadGifThumbnail(this@MatisseActivity, size, null, thumb, item.uri)
                else engine.loadThumbnail(this@MatisseActivity, size, null, thumb, item.uri)
            } else {
                thumb.setImageURI(item.uri)
            }
            val index = selected.indexOf(item)
            check.visibility = if (index >= 0) View.VISIBLE else View.GONE
            check.text = if (SelectionSpec.countable) (index + 1).toString() else "✓"
            view.setBackgroundColor(if (index >= 0) Color.parseColor("#3F51B5") else Color.TRANSPARENT)
            return view
        }
    }

    companion object {
        const val EXTRA_RESULT_SELECTION = "extra_result_selection"
        const val EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path"
    }
}
