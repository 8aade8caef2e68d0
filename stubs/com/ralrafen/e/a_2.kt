// Stand-in for the picker library (renamed Matisse): obfuscated ImageEngine com.ralrafen.e.a_2. a(ctx, resize,
// placeholder, view, uri) = loadThumbnail, b(same) = loadGifThumbnail, a(ctx, w, h, view, uri) = loadGifImage,
// b(same) = loadImage, a(ctx) = cleanMemory.
package com.ralrafen.e

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

interface a_2 {
    fun a(context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri?)

    fun b(context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri?)

    fun a(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?)

    fun b(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?)

    fun a(context: Context)
}
