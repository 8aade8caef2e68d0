/*
 * Wraps an AlbumLoader for MatisseActivity. Construction starts loading at once, first restoring
 * loader state from the activity's saved bundle if there is one. The other methods forward save,
 * selection and destroy calls to the loader.
 */
package com.ralrafen.ui.activity.matisse

import android.os.Bundle
import com.ralrafen.loader.AlbumLoadCallback
import com.ralrafen.loader.AlbumLoader

class AlbumLoadController(private val activity: MatisseActivity, private val albumLoadCallback: AlbumLoadCallback) {

    private val albumLoader by lazy { AlbumLoader() }

    init {
        initLoader()
    }

    fun initLoader() {
        albumLoader.onCreate(activity, albumLoadCallback)
        val bundle = activity.getSavedInstanceState()
        bundle?.let { albumLoader.onRestoreInstanceState(bundle) }
        albumLoader.loadAlbums()
    }

    fun destroyLoader() {
        albumLoader.onDestroy()
    }

    fun saveState(outState: Bundle) {
        albumLoader.onSaveInstanceState(outState)
    }

    fun selectAlbum(position: Int) {
        albumLoader.setCurrentSelection(position)
    }

}
