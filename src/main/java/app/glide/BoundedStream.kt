/*
 * Wraps a file stream already positioned at the range start and returns -1 once left bytes are
 * read, even if the file has more. This makes serve send exactly Content-Length bytes.
 */
package app.glide

import java.io.FileInputStream
import java.io.InputStream

internal class BoundedStream(private var left: Long, private val input: FileInputStream) : InputStream() {
    override fun read(): Int {
        if (left <= 0L) return -1
        return input.read().also { if (it >= 0) left-- }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (left <= 0L) return -1
        val read = input.read(buffer, offset, minOf(length.toLong(), left).toInt())
        if (read > 0) left -= read
        return read
    }

    override fun close() {
        input.close()
    }
}
