/*
 * Tells the peer the connection is ending by writing the line "socket_close", then closes the
 * writer and the socket. A SocketException at any step is only printed.
 */
package com.pribetix.emergency.activity.chat

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketException

internal class SocketCloseCoroutine(private val socket: Socket) {

    fun run() {
        try {
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream()))
            val socketCloseMessage = "socket_close"
            writer.write(socketCloseMessage)
            writer.newLine()
            writer.flush()
            writer.close()
            socket.close()
        } catch (e: SocketException) {
            e.printStackTrace()
        }
    }
}
