/*
 * Checks parsing of a single HTTP Range header against a resource length, and the two stream
 * helpers that serve the parsed range: skipExactly moves to its start and LimitedInputStream stops
 * at its length.
 */
package com.zendavia.redcatspookkasteel

import java.io.ByteArrayInputStream
import java.io.EOFException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class HttpByteRangeTest {
    @Test
    fun parsesSingleRangesWithinTheResource() {
        // Bounds are inclusive, so the length counts both ends: 499 - 0 + 1 = 500.
        assertEquals(HttpByteRange(0, 499), HttpByteRange.parse("bytes=0-499", 1000))
        assertEquals(500L, HttpByteRange(0, 499).length)
        // An end past the resource, or an open end, is clamped to length - 1 (999). The unit is
        // matched case-insensitively, and leading space is allowed.
        assertEquals(HttpByteRange(900, 999), HttpByteRange.parse("bytes=900-5000", 1000))
        assertEquals(HttpByteRange(900, 999), HttpByteRange.parse(" Bytes=900-", 1000))
        // A suffix "-500" means the last 500 bytes: 1000 - 500 = 500 up to 999. A suffix longer
        // than the resource covers all of it.
        assertEquals(HttpByteRange(500, 999), HttpByteRange.parse("bytes=-500", 1000))
        assertEquals(HttpByteRange(0, 999), HttpByteRange.parse("bytes=-5000", 1000))
    }

    @Test
    fun refusesUnsatisfiableRanges() {
        // Each of these gives null: a start at or past the length, an end before the start, a zero
        // or empty suffix, several ranges, another unit, or a number beyond Long.
        val headers = listOf(
            "bytes=1000-", "bytes=5-4", "bytes=-0", "bytes=-", "bytes=0-1,3-4", "items=0-1",
            "bytes=99999999999999999999-",
        )
        for (header in headers) {
            assertNull(header, HttpByteRange.parse(header, 1000))
        }
        // An empty resource has no satisfiable range.
        assertNull(HttpByteRange.parse("bytes=0-0", 0))
    }

    @Test
    fun skipsExactlyThenYieldsNoMoreThanTheRange() {
        val stream = ByteArrayInputStream(ByteArray(10) { it.toByte() })
        stream.skipExactly(3)
        // After skipping 3 bytes, the limit of 4 yields bytes 3, 4, 5 and 6. skip(10) moves only
        // over the 1 byte left, and reads then give -1. The underlying stream keeps its last 10 -
        // 7 = 3 bytes.
        val limited = LimitedInputStream(stream, 4)
        assertArrayEquals(byteArrayOf(3, 4), limited.readNBytes(2))
        assertEquals(5, limited.read())
        assertEquals(1L, limited.skip(10))
        assertEquals(-1, limited.read())
        assertEquals(-1, limited.read(ByteArray(4), 0, 4))
        assertEquals(3, stream.available())
        // skipExactly throws when the stream ends before the count is reached.
        assertThrows(EOFException::class.java) { ByteArrayInputStream(ByteArray(2)).skipExactly(3) }
    }
}
