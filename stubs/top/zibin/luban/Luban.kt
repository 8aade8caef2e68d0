// Stand-in for Luban (top.zibin.luban.Luban): Luban.with(ctx).load(file).setTargetDir(dir)
// .setCompressListener(l).launch(). Like Luban, files of 100 KB or less come back unchanged; larger ones are decoded with
// a sample size from Luban's rule, turned upright from their EXIF orientation and written to the target dir (PNG stays
// PNG, the rest become JPEG at quality 60) on a worker thread; the listener hears onStart/onSuccess/onError on the main thread.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class Luban private constructor(private val context: Context) {
    private val files = mutableListOf<File>()
    private var targetDir: String? = null
    private var listener: OnCompressListener? = null
    private val ignoreSizeKb = 100

    companion object {
        @JvmStatic
        fun with(context: Context): Luban = Luban(context)
    }

    fun load(file: File): Luban {
        files.add(file)
        return this
    }

    fun setTargetDir(targetDir: String?): Luban {
        this.targetDir = targetDir
        return this
    }

    fun setCompressListener(listener: OnCompressListener?): Luban {
        this.listener = listener
        return this
    }

    /**
     * With no files loaded, this stub does nothing, whereas Luban calls onError with a
     * NullPointerException.
     */
    fun launch() {
        val main = Handler(Looper.getMainLooper())
        // files is never cleared, so a second launch compresses every loaded file again; Luban
        // removes each entry once queued.
        for (file in files) {
            main.post { listener?.onStart() }
            // Each file gets its own thread, so compressions run at once and results may arrive in
            // any order; Luban runs them one by one on AsyncTask's serial executor.
            Thread {
                try {
                    val result = compress(file)
                    main.post { listener?.onSuccess(result) }
                } catch (e: Throwable) {
                    main.post { listener?.onError(e) }
                }
            }.start()
        }
    }

    private fun compress(source: File): File {
        if (source.length() <= ignoreSizeKb * 1024L) return source
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val png = bounds.outMimeType == "image/png"
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight) }
        var bitmap = BitmapFactory.decodeFile(source.absolutePath, options)
            ?: throw IllegalArgumentException("not an image: ${source.absolutePath}")
        val orientation = runCatching {
            ExifInterface(source.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (degrees != 0) {
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val dir = File(targetDir ?: context.cacheDir.absolutePath)
        dir.mkdirs()
        val target = File(dir, "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}${if (png) ".png" else ".jpg"}")
        FileOutputStream(target).use {
            bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 60, it)
        }
        bitmap.recycle()
        return target
    }

    private fun sampleSize(width: Int, height: Int): Int {
        val w = if (width % 2 == 1) width + 1 else width
        val h = if (height % 2 == 1) height + 1 else height
        val longSide = max(w, h)
        val shortSide = min(w, h)
        if (longSide <= 0) return 1
        val scale = shortSide.toFloat() / longSide
        return if (scale <= 1 && scale > 0.5625) {
            when {
                longSide < 1664 -> 1
                longSide < 4990 -> 2
                longSide < 10240 -> 4
                else -> max(longSide / 1280, 1)
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            max(longSide / 1280, 1)
        } else {
            ceil(longSide / (1280.0 / scale)).toInt().coerceAtLeast(1)
        }
    }
}
