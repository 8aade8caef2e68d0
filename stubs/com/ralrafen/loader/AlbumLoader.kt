// Stand-in for the picker library (renamed Matisse): loader.AlbumLoader. loadAlbums() reads the media buckets on a
// worker thread and hands the callback, on the main thread, a cursor whose first row is the "all media" album followed
// by one row per bucket (columns of entity.Album). Keeps the selected album index across state saves.
package com.ralrafen.loader

import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.ralrafen.SelectionSpec
import com.ralrafen.entity.Album
import java.lang.ref.WeakReference

class AlbumLoader {
    private var activity: WeakReference<FragmentActivity>? = null
    private var callback: AlbumLoadCallback? = null
    private var currentSelection = 0

    fun onCreate(activity: FragmentActivity, callback: AlbumLoadCallback) {
        this.activity = WeakReference(activity)
        this.callback = callback
    }

    fun onDestroy() {
        callback?.onAlbumReset()
        callback = null
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_CURRENT_SELECTION, currentSelection)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        currentSelection = savedInstanceState.getInt(STATE_CURRENT_SELECTION)
    }

    fun getCurrentSelection(): Int = currentSelection

    fun setCurrentSelection(position: Int) {
        currentSelection = position
    }

    fun loadAlbums() {
        val context = activity?.get()?.applicationContext ?: return
        val mimeTypes = SelectionSpec.mimeTypes
        val main = Handler(Looper.getMainLooper())
        Thread {
            val items = MediaQuery.query(context, mimeTypes, null)
            val columns = arrayOf(Album.COLUMN_ID, Album.COLUMN_NAME, Album.COLUMN_URI, Album.COLUMN_COUNT)
            val cursor = MatrixCursor(columns)
            cursor.addRow(arrayOf<Any?>(Album.ALBUM_ID_ALL, Album.ALBUM_ID_ALL, items.firstOrNull()?.uri?.toString(), items.size.toLong()))
            items.groupBy { it.bucketId }.forEach { (bucketId, bucket) ->
                cursor.addRow(arrayOf<Any?>(bucketId ?: "", bucket[0].bucketName ?: "", bucket[0].uri.toString(), bucket.size.toLong()))
            }
            main.post { callback?.onAlbumLoad(cursor) ?: cursor.close() }
        }.start()
    }

    companion object {
        private const val STATE_CURRENT_SELECTION = "state_current_selection"
    }
}
