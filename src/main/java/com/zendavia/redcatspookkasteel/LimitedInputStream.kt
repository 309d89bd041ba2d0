package com.zendavia.redcatspookkasteel

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Caps the wrapped stream at remaining bytes, so a range body ends after its length. Each
 * successful read or skip lowers the budget, and at zero every read reports end of stream.
 */
class LimitedInputStream(
    input: InputStream,
    private var remaining: Long
) : FilterInputStream(input) {

    override fun read(): Int {
        if (remaining <= 0L) return -1
        return super.read().also { if (it >= 0) remaining -= 1L }
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0L) return -1
        // The cap is never above length, so converting it to Int cannot overflow.
        val count = `in`.read(bytes, offset, minOf(length.toLong(), remaining).toInt())
        if (count > 0) remaining -= count.toLong()
        return count
    }

    override fun skip(count: Long): Long {
        if (count <= 0L || remaining <= 0L) return 0L
        return `in`.skip(minOf(count, remaining)).also { remaining -= it }
    }

    override fun available(): Int = minOf(`in`.available().toLong(), remaining).toInt()

    override fun markSupported(): Boolean = false

    override fun mark(readlimit: Int) = Unit

    /**
     * Mark is not supported, so reset always throws.
     */
    override fun reset() {
        throw IOException("Range responses cannot be reset")
    }
}
