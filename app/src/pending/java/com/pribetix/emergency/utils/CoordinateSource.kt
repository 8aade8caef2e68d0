package com.pribetix.emergency.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

class CoordinateSource : com.ralrafen.e.a_2 {
    /**
     * resize sets both dimensions, e.g. 200 gives a 200 x 200 request.
     */
    override fun a(context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            com.bumptech.glide.o.f_2()
                .a(resize, resize)
                .a(placeholder) as com.bumptech.glide.o.f_2
        val builder = com.bumptech.glide.b_2.d(context).c()
        builder.a(uri)
        builder.a(requestOptions.b()).a(imageView)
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
            com.bumptech.glide.o.f_2().a(resize, resize).a(placeholder) as com.bumptech.glide.o.f_2
        val builder = com.bumptech.glide.b_2.d(context).c()
        builder.a(uri)
        builder.a(requestOptions.b()).a(imageView)
    }

    /**
     * Passes f_2.HIGH where the placeholder overloads pass a Drawable, builds from e() instead of
     * c(), and finishes the options with c() instead of b().
     */
    override fun a(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            com.bumptech.glide.o.f_2().a(resizeX, resizeY).a(com.bumptech.glide.f_2.HIGH) as com.bumptech.glide.o.f_2
        val builder = com.bumptech.glide.b_2.d(context).e()
        builder.a(uri)
        builder.a(requestOptions.c()).a(imageView)
    }

    override fun b(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri?) {
        val requestOptions =
            com.bumptech.glide.o.f_2().a(resizeX, resizeY).a(com.bumptech.glide.f_2.HIGH) as com.bumptech.glide.o.f_2
        // Chains straight from a(uri) on d(context), with neither c() nor e().
        com.bumptech.glide.b_2.d(context).a(uri).a(requestOptions.c()).a(imageView)
    }

    override fun a(context: Context) {
    }
}
