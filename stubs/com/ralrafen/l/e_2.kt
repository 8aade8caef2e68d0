// Stand-in for the picker library (renamed Matisse): obfuscated PathUtils com.ralrafen.l.e_2, b(ctx, uri) = getPath:
// the file path of a file uri or of a MediaStore content uri (its _data column), null when there is none.
package com.ralrafen.l

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object e_2 {
    fun b(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
        return context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }
}
