package com.pribetix.emergency.service

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket

/**
 * 文件服务：一个连接读一行文件路径（发送方的 SendFile.path），把该文件的字节写回直到结束，然后关闭。
 * An unknown path gets no bytes: the peer reads an empty stream.
 */
class FileReceiveThread(private val socket: Socket) : Thread() {

    override fun run() {
        try {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            val path = reader.readLine()
            val file = if (path.isNullOrEmpty()) null else File(path)
            if (file != null && file.isFile) {
                val out = socket.getOutputStream()
                file.inputStream().use { it.copyTo(out, 40960) }
                out.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
