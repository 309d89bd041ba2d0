/*
 * Turns a single-range "bytes=" header into inclusive offsets clamped to a known length, and moves
 * a stream forward by an exact count. parse returns null for input it cannot satisfy: several
 * ranges, an empty resource, a start past the end, or an end before the start.
 */
package com.zendavia.redcatspookkasteel

import java.io.EOFException
import java.io.InputStream

data class HttpByteRange(val first: Long, val last: Long) {

    val length: Long
        get() = last - first + 1L

    companion object {

        private val SINGLE_RANGE = Regex("""bytes=([0-9]*)-([0-9]*)""", RegexOption.IGNORE_CASE)

        /**
         * Parses a single HTTP byte range against a known, non-empty length.
         * Suffix ranges count from the end; every parsed range lies within the resource.
         */
        fun parse(header: String, totalLength: Long): HttpByteRange? {
            if (totalLength <= 0L) {
                return null
            }
            val match = SINGLE_RANGE.matchEntire(header.trim()) ?: return null
            val (startText, endText) = match.destructured
            if (startText.isEmpty()) {
                val suffix = endText.toLongOrNull()?.takeIf { it > 0L } ?: return null
                // A suffix longer than the resource covers all of it: "bytes=-500" with a total of
                // 200 gives 0..199.
                return HttpByteRange(maxOf(totalLength - suffix, 0L), totalLength - 1L)
            }
            val start = startText.toLongOrNull()?.takeIf { it < totalLength } ?: return null
            val end = if (endText.isEmpty()) {
                totalLength - 1L
            } else {
                endText.toLongOrNull()?.takeIf { it >= start } ?: return null
            }
            // An end past the resource is clamped: "bytes=100-999" with a total of 500 gives
            // 100..499.
            return HttpByteRange(start, minOf(end, totalLength - 1L))
        }
    }
}

fun InputStream.skipExactly(count: Long) {
    var remaining = count
    while (remaining > 0L) {
        val skipped = skip(remaining)
        // skip may return 0 before the end of the stream, so one read tells a stall apart from a
        // true end of stream.
        if (skipped > 0L) {
            remaining -= skipped
        } else if (read() < 0) {
            throw EOFException("Asset ended before the requested range")
        } else {
            remaining -= 1L
        }
    }
}
