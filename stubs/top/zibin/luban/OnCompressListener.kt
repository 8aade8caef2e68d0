// Stand-in for Luban (top.zibin.luban.OnCompressListener): progress of one compression, reported on the main thread.
package top.zibin.luban

import java.io.File

interface OnCompressListener {
    fun onStart()

    fun onSuccess(file: File?)

    fun onError(e: Throwable?)
}
