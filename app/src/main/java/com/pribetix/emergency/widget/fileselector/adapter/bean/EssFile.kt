/*
 * Carries only the absolute path through a Parcel. The name and size are read from the file system
 * on each access, so the size is the file's length at the moment of the call. Equality and hashing
 * compare the path string alone.
 */
package com.pribetix.emergency.widget.fileselector.adapter.bean

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * A file picked in the file selector, handed back to the chat rooms in the result intent.
 */
class EssFile(val absolutePath: String) : Parcelable {

    val name: String get() = File(absolutePath).name

    /**
     * java.io.File.length() gives 0 for a missing file, so a deleted pick reads as an empty one.
     */
    val size: Long get() = File(absolutePath).length()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(absolutePath)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean = other is EssFile && other.absolutePath == absolutePath

    override fun hashCode(): Int = absolutePath.hashCode()

    companion object {
        // @JvmField exposes CREATOR as a static field, which the Parcelable machinery looks up by
        // that name.
        @JvmField
        val CREATOR: Parcelable.Creator<EssFile> = object : Parcelable.Creator<EssFile> {
            // A null string read from the parcel becomes an empty path instead of failing.
            override fun createFromParcel(source: Parcel): EssFile = EssFile(source.readString() ?: "")
            override fun newArray(size: Int): Array<EssFile?> = arrayOfNulls(size)
        }
    }
}
