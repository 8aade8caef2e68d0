// Stand-in for the picker library (renamed Matisse): loader.AlbumLoadCallback, told when AlbumLoader has the albums.
package com.ralrafen.loader

import android.database.Cursor

interface AlbumLoadCallback {
    fun onAlbumLoad(cursor: Cursor)

    fun onAlbumReset()
}
