@file:JvmName("HttpByteRangeKt")

package com.zendavia.redcatspookkasteel

import java.io.EOFException
import java.io.InputStream

/**
 * Throws EOFException if the stream ends before count bytes are passed.
 */
fun InputStream.skipExactly(count: Long) {
    var remaining = count
    while (remaining > 0L) {
        val skipped = skip(remaining)
        if (skipped > 0L) {
            remaining -= skipped
        } else if (read() < 0) {
            throw EOFException("Asset ended before the requested range")
        } else {
            remaining -= 1L
        }
    }
}
