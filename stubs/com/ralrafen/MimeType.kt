// Stand-in for the picker library (renamed Matisse): MimeType, the media kinds the picker may offer, each with its MIME
// type name and file extensions; of(first, vararg rest) = the set of them.
package com.ralrafen

import java.util.EnumSet

enum class MimeType(val mimeTypeName: String, val extensions: Set<String>) {
    JPEG("image/jpeg", setOf("jpg", "jpeg")),
    JPG("image/jpg", setOf("jpg")),
    PNG("image/png", setOf("png")),
    GIF("image/gif", setOf("gif")),
    BMP("image/x-ms-bmp", setOf("bmp")),
    WEBP("image/webp", setOf("webp")),
    MPEG("video/mpeg", setOf("mpeg", "mpg")),
    MP4("video/mp4", setOf("mp4", "m4v")),
    QUICKTIME("video/quicktime", setOf("mov")),
    THREEGPP("video/3gpp", setOf("3gp", "3gpp")),
    THREEGPP2("video/3gpp2", setOf("3g2", "3gpp2")),
    MKV("video/x-matroska", setOf("mkv")),
    WEBM("video/webm", setOf("webm")),
    TS("video/mp2ts", setOf("ts")),
    AVI("video/avi", setOf("avi"));

    companion object {
        fun of(first: MimeType, vararg rest: MimeType): Set<MimeType> = EnumSet.of(first, *rest)
    }
}
