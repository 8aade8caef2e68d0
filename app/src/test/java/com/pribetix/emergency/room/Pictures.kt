package com.pribetix.emergency.room

import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

/** Photos made for a test: noise, so that JPEG keeps them large (a camera photo is well over Luban's 100 KB). */
object Pictures {
    fun jpeg(file: File, size: Int = 600): File {
        val random = Random(size.toLong())
        val image = BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, random.nextInt(0xFFFFFF))
        file.parentFile!!.mkdirs()
        ImageIO.write(image, "jpg", file)
        return file
    }
}
