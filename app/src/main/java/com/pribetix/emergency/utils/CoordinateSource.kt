package com.pribetix.emergency.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

class CoordinateSource : com.ralrafen.e.a_2 {
    /**
     * resize sets both dimensions, e.g. 200 gives a 200 x 200 request.
     */
    override fun a(context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            RequestOptions()
                .override(resize, resize)
                .placeholder(placeholder) as RequestOptions
        val builder = Glide.with(context).asBitmap()
        builder.load(uri)
        builder.apply(requestOptions.centerCrop()).into(imageView)
    }

    /**
     * Builds the same request as the other placeholder overload.
     */
    override fun b(
        context: Context,
        resize: Int,
        placeholder: Drawable?,
        imageView: ImageView,
        uri: Uri?
    ) {
        val requestOptions =
            RequestOptions().override(resize, resize).placeholder(placeholder) as RequestOptions
        val builder = Glide.with(context).asBitmap()
        builder.load(uri)
        builder.apply(requestOptions.centerCrop()).into(imageView)
    }

    /**
     * Passes Priority.HIGH where the placeholder overloads pass a Drawable, builds from asGif() instead of
     * asBitmap(), and finishes the options with fitCenter() instead of centerCrop().
     */
    override fun a(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH) as RequestOptions
        val builder = Glide.with(context).asGif()
        builder.load(uri)
        builder.apply(requestOptions.fitCenter()).into(imageView)
    }

    override fun b(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH) as RequestOptions
        // Chains straight from load(uri) on with(context), with neither asBitmap() nor asGif().
        Glide.with(context).load(uri).apply(requestOptions.fitCenter()).into(imageView)
    }

    override fun a(context: Context) {
    }
}
