// Stand-in for the picker library (renamed Matisse): entity.Album, one media folder (bucket) with its cover and count.
// The album with id ALBUM_ID_ALL is the synthetic "all media" album. CREATOR.valueOf reads a row of AlbumLoader's cursor.
package com.ralrafen.entity

import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.ralrafen.R

class Album(
    private var coverPath: Uri?,
    private val displayName: String,
    private var count: Long,
    val id: String = ALBUM_ID_ALL
) {
    fun getCoverPath(): Uri? = coverPath

    fun setCoverPath(path: Uri?) {
        coverPath = path
    }

    fun getCount(): Long = count

    fun addCaptureCount() {
        count++
    }

    fun isAll(): Boolean = id == ALBUM_ID_ALL

    fun getDisplayName(context: Context): String =
        if (isAll()) context.getString(R.string.album_name_all) else displayName

    companion object CREATOR {
        const val ALBUM_ID_ALL = "-1"
        const val COLUMN_ID = "bucket_id"
        const val COLUMN_NAME = "bucket_display_name"
        const val COLUMN_URI = "uri"
        const val COLUMN_COUNT = "count"

        fun valueOf(cursor: Cursor): Album {
            val uri = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URI))
            return Album(
                if (uri.isNullOrEmpty()) null else Uri.parse(uri),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)) ?: "",
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_COUNT)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)) ?: ALBUM_ID_ALL
            )
        }
    }
}
