// Stand-in for the picker library (renamed Matisse): the MediaStore query behind AlbumLoader and the picker grid: the
// device's media of the chosen MIME kinds, newest first, optionally in one bucket (no provider: an empty list).
package com.ralrafen.loader

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.ralrafen.MimeType

data class MediaItem(val id: Long, val uri: Uri, val mimeType: String, val path: String?, val bucketId: String?, val bucketName: String?)

object MediaQuery {
    fun query(context: Context, mimeTypes: Set<MimeType>, bucketId: String?): List<MediaItem> {
        val base = MediaStore.Files.getContentUri("external")
        val names = mimeTypes.map { it.mimeTypeName }
        val where = StringBuilder()
        val args = ArrayList<String>()
        if (names.isNotEmpty()) {
            where.append(MediaStore.MediaColumns.MIME_TYPE).append(" IN (").append(names.joinToString(",") { "?" }).append(")")
            args.addAll(names)
        }
        if (bucketId != null) {
            if (where.isNotEmpty()) where.append(" AND ")
            where.append("bucket_id=?")
            args.add(bucketId)
        }
        val projection = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA,
            "bucket_id", "bucket_display_name"
        )
        val items = ArrayList<MediaItem>()
        val cursor = try {
            context.contentResolver.query(base, projection, where.toString().ifEmpty { null }, args.toTypedArray(),
                MediaStore.MediaColumns.DATE_ADDED + " DESC")
        } catch (e: Exception) {
            null
        } ?: return items
        cursor.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val mime = it.getString(1) ?: ""
                val contentUri = when {
                    mime.startsWith("image") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    mime.startsWith("video") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else -> base
                }
                items.add(MediaItem(id, ContentUris.withAppendedId(contentUri, id), mime, it.getString(2), it.getString(3), it.getString(4)))
            }
        }
        return items
    }
}
