/*
 * Builds an album list from a media cursor and tracks the selected folder index for a picker
 * screen. swapCursor stores a new cursor and builds the list, which is then cached: once it is
 * non-empty, queryAlbums returns it without reading the cursor again. An all-files album is
 * inserted at index 0. After a photo is taken, addCapturePath bumps that entry and any album named
 * like the Pictures directory.
 */
package com.ralrafen.ui.activity.matisse

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import com.ralrafen.R
import com.ralrafen.entity.Album
import com.ralrafen.widget.dialog.FolderBottomSheet

class AlbumCollection(
        private val context: Context,
        private val sheetCallback: FolderBottomSheet.BottomSheetCallback,
) {

    private var albums: ArrayList<Album>? = null
    private var folderSheet: FolderBottomSheet? = null
    private var cursor: Cursor? = null
    private var selectedIndex: Int = 0

    fun addCapturePath(capturePath: Uri) {
        queryAlbums()
        val albums = albums ?: return
        // Index 0 is the all-files album, so every capture is counted there.
        val album = albums[0]
        album.addCaptureCount()
        album.setCoverPath(capturePath)
        val path: String = Environment.DIRECTORY_PICTURES
        val temp = ArrayList<Album>()
        for (item in albums) {
            // Matches albums whose display name equals the standard Pictures directory name.
            if (path == item.getDisplayName(context)) {
                temp.add(item)
            }
        }
        for (item in temp) {
            item.addCaptureCount()
            item.setCoverPath(capturePath)
        }
    }

    fun showFolderSheet() {
        folderSheet = FolderBottomSheet.newInstance(context, selectedIndex, "Folder")
        folderSheet?.setCallback(sheetCallback)
    }

    fun getAlbums() = albums

    fun queryAlbums(): ArrayList<Album>? {
        // The cached result wins. With no cache and no cursor, null is returned and the list stays
        // unset.
        if ((albums?.size ?: 0) > 0) {
            return albums
        }
        val albumCursor = cursor ?: return null
        var capturePath: Uri? = null
        var allFileSize: Long = 0
        if (albums == null) {
            albums = ArrayList()
        }
        albumCursor.moveToFirst()
        while (albumCursor.moveToNext()) {
            val album = Album.CREATOR.valueOf(albumCursor)
            if (albums?.size == 0) {
                // The first album read supplies the cover for the all-files entry.
                capturePath = album.getCoverPath()
            }
            albums?.add(album)
            // Counts are summed; for example, albums of 3 and 5 items give an all-files count of
            // 8.
            allFileSize += album.getCount()
        }
        albums?.add(0, Album(capturePath, context.getString(R.string.album_name_all), allFileSize))
        return albums
    }

    fun updateSelectedIndex(position: Int): Boolean {
        // Returns true only when the index actually changes.
        if (selectedIndex == position) {
            return false
        }
        selectedIndex = position
        return true
    }

    fun swapCursor(data: Cursor) {
        cursor = data
        queryAlbums()
    }

    fun resetFolderData() {
        folderSheet?.let {
            if (it.getAdapter() != null) {
                // The cursor is dropped and the sheet's data cleared only when the sheet has an
                // adapter; the cached album list is kept.
                cursor = null
                it.getAdapter()?.setData(null)
            }
        }
    }
}
