package com.pribetix.emergency.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.ralrafen.engine.ImageEngine

class PickerImageEngine : ImageEngine {
    /**
     * resize sets both dimensions, e.g. 200 gives a 200 x 200 request.
     */
    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            RequestOptions()
                .override(resize, resize)
                .placeholder(placeholder)
        val builder = Glide.with(context).asBitmap()
        builder.load(uri)
        builder.apply(requestOptions.centerCrop()).into(imageView)
    }

    /**
     * Builds the same request as the other placeholder overload.
     */
    override fun loadGifThumbnail(
        context: Context,
        resize: Int,
        placeholder: Drawable?,
        imageView: ImageView,
        uri: Uri?
    ) {
        val requestOptions =
            RequestOptions().override(resize, resize).placeholder(placeholder)
        val builder = Glide.with(context).asBitmap()
        builder.load(uri)
        builder.apply(requestOptions.centerCrop()).into(imageView)
    }

    /**
     * Passes Priority.HIGH where the placeholder overloads pass a Drawable, builds from asGif() instead of
     * asBitmap(), and finishes the options with fitCenter() instead of centerCrop().
     */
    override fun loadGifImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH)
        val builder = Glide.with(context).asGif()
        builder.load(uri)
        builder.apply(requestOptions.fitCenter()).into(imageView)
    }

    override fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH)
        // Chains straight from load(uri) on with(context), with neither asBitmap() nor asGif().
        Glide.with(context).load(uri).apply(requestOptions.fitCenter()).into(imageView)
    }

    override fun cleanMemory(context: Context) {
    }
}
