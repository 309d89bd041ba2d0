/*
 * Serves the app's bundled assets and a set of app-provided routes over HTTP/1.1 on a loopback
 * socket. start binds the socket and runs an accept loop on a cached thread pool, handing each
 * connection to serve, which reads request heads with readHead, checks size, Host and connection
 * headers, and passes each request to answer. answer sends paths under /__android/ to Routes,
 * splices Routes.pageHead into index.html, and streams other assets whole or by byte range, with
 * every reply written by send. The set of open clients is shared between worker threads and stop,
 * which tears everything down so start can run again.
 */
package com.zendavia.redcatspookkasteel

import android.content.res.AssetManager
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Minimal HTTP/1.1 server for bundled assets with keep-alive support and range requests. */
class LocalServer(
    private val assets: AssetManager,
    private val routes: Routes,
) {
    /**
     * Supplies dynamic content: pageHead is spliced into index.html on each request for it, and
     * handle gets any method under /__android/ with that prefix removed from the decoded path;
     * returning null yields 404 and throwing yields 500.
     */
    interface Routes {
        fun pageHead(): String
        fun handle(method: String, path: String, query: String, body: ByteArray): Answer?
    }

    /**
     * A route reply; status is sent with an empty reason phrase, type becomes Content-Type and the
     * whole body is sent with its exact size as Content-Length.
     */
    class Answer(val status: Int, val type: String, val body: ByteArray)

    /**
     * Non-null only while running; start checks it so the port is never bound twice.
     */
    private var socket: ServerSocket? = null
    private var workers: ExecutorService? = null
    /** Open connections; stop closes them, since a worker blocked on a read ignores interrupts. */
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    @Synchronized
    fun start() {
        if (socket != null) {
            return
        }

        // Binds only to the loopback address with a backlog of 64; a busy port throws here before
        // any field is set.
        val server = ServerSocket(PORT, 64, InetAddress.getByName(HOST))
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "game-server").apply { isDaemon = true }
        }
        socket = server
        workers = pool

        // The accept loop occupies one pool thread; closing the server socket makes accept throw,
        // which ends the loop.
        pool.execute {
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (_: IOException) {
                    break
                }
                // Registered before serving so stop can close it even while its worker is blocked
                // in a read.
                clients.add(client)
                pool.execute { serve(client) }
            }
        }
    }

    @Synchronized
    fun stop() {
        // Closing the socket first stops new connections; shutdownNow then interrupts workers, and
        // closing each client unblocks reads so serve's finally block runs.
        runCatching { socket?.close() }
        workers?.shutdownNow()
        clients.forEach { runCatching { it.close() } }
        socket = null
        workers = null
    }

    private fun serve(client: Socket) {
        try {
            client.tcpNoDelay = true
            // Two minutes of silence on a kept-alive connection makes a read throw
            // SocketTimeoutException, an IOException that ends this worker.
            client.soTimeout = 120_000

            val input = BufferedInputStream(client.getInputStream(), BUFFER_SIZE)
            val output = client.getOutputStream()

            while (true) {
                // Null means the stream ended or the head exceeded MAX_HEAD; either way the
                // connection closes without a reply.
                val head = readHead(input) ?: break
                val lines = head.split("\r\n")
                val request = lines[0].split(" ")
                // The request line must be exactly method, target and version separated by single
                // spaces.
                if (request.size != 3) {
                    send(output, 400, "Bad Request", close = true)
                    break
                }

                val headers = HashMap<String, String>()
                for (line in lines.drop(1)) {
                    val colon = line.indexOf(':')
                    if (colon > 0) {
                        // Names are lowercased so lookups ignore case; a repeated header keeps its
                        // last value, and lines with nothing before the colon are skipped.
                        headers[line.substring(0, colon).trim().lowercase()] =
                            line.substring(colon + 1).trim()
                    }
                }

                // A missing or non-numeric Content-Length counts as zero; a negative or over-48
                // MiB value, or any Transfer-Encoding, is refused with 413 because chunked bodies
                // are never read.
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                if (
                    length !in 0..MAX_BODY ||
                    headers.containsKey("transfer-encoding")
                ) {
                    send(output, 413, "Payload Too Large", close = true)
                    break
                }

                val body = ByteArray(length)
                var offset = 0
                // read may return fewer bytes than asked, so this loops until the body is
                // complete; an early end of stream drops the connection without a reply.
                while (offset < length) {
                    val read = input.read(body, offset, length - offset)
                    if (read < 0) {
                        return
                    }
                    offset += read
                }

                val host = headers["host"]
                if (host != "" && host != "localhost:$PORT" && host != "$HOST:$PORT") {
                    send(output, 403, "Forbidden", close = true)
                    break
                }

                // Connection: close in any letter case, or an HTTP/1.0 request, ends the loop
                // after this reply and adds Connection: close to it.
                val close = headers["connection"]
                    .equals("close", ignoreCase = true) || request[2] == "HTTP/1.0"
                answer(output, request[0], request[1], headers["range"], body, close)
                if (close) {
                    break
                }
            }
        } catch (_: IOException) {
            // A dropped client connection simply ends this worker.
        } finally {
            runCatching { client.close() }
            clients.remove(client)
        }
    }

    /**
     * Reads byte by byte up to the blank line ending the head and returns the head without that
     * final CR LF CR LF, decoded as ISO-8859-1 so each byte maps to one char.
     */
    private fun readHead(input: InputStream): String? {
        val buffer = ByteArrayOutputStream(512)
        var matched = 0
        while (buffer.size() < MAX_HEAD) {
            val next = input.read()
            if (next < 0) {
                return null
            }
            buffer.write(next)
            // matched counts progress through CR LF CR LF: CR takes 0 or 2 up by one, LF takes 1
            // or 3 up by one. Any other CR restarts at 1, so CR CR LF CR LF still ends the head;
            // other bytes reset to 0.
            matched = when {
                next == CARRIAGE_RETURN && (matched == 0 || matched == 2) -> matched + 1
                next == LINE_FEED && (matched == 1 || matched == 3) -> matched + 1
                next == CARRIAGE_RETURN -> 1
                else -> 0
            }
            if (matched == 4) {
                return String(buffer.toByteArray(), 0, buffer.size() - 4, Charsets.ISO_8859_1)
            }
        }
        // A head reaching 16 KiB without the blank line is treated like end of stream.
        return null
    }

    private fun answer(
        output: OutputStream,
        method: String,
        target: String,
        rangeHeader: String?,
        body: ByteArray,
        close: Boolean,
    ) {
        // Only the first '?' splits; the query goes to routes undecoded.
        val question = target.indexOf('?')
        val rawPath = if (question < 0) target else target.substring(0, question)
        val query = if (question < 0) "" else target.substring(question + 1)
        // A '+' in a path is a literal plus, which URLDecoder would turn into a space.
        val rawPathPlusKept = rawPath.replace("+", "%2B")
        val path = try {
            // A malformed escape such as a lone % throws IllegalArgumentException, answered with
            // 400. Decoding runs before isSafePath, so %2e%2e reaches it as .. and is refused.
            URLDecoder.decode(rawPathPlusKept, "UTF-8")
        } catch (_: IllegalArgumentException) {
            send(output, 400, "Bad Request", close = close)
            return
        }

        // Route requests accept any method and skip the asset path checks.
        if (path.startsWith("/__android/")) {
            val result = runCatching {
                routes.handle(method, path.removePrefix("/__android/"), query, body)
            }.getOrElse {
                send(output, 500, "Internal Server Error", close = close)
                return
            }
            if (result == null) {
                send(output, 404, "Not Found", close = close)
            } else {
                send(
                    output,
                    result.status,
                    "",
                    result.type,
                    ByteArrayInputStream(result.body),
                    result.body.size.toLong(),
                    close = close,
                    head = method == "HEAD",
                )
            }
            return
        }

        if (method != "GET" && method != "HEAD") {
            send(output, 405, "Method Not Allowed", close = close)
            return
        }

        // The root maps to index.html; a target not starting with '/', such as * or an absolute
        // URL, is refused.
        val relative = if (path == "/") "index.html" else path.removePrefix("/")
        if (!path.startsWith("/") || !isSafePath(relative)) {
            send(output, 403, "Forbidden", close = close)
            return
        }

        try {
            if (relative == "index.html") {
                // Insert the routes' page head right after <head>
                val page = assets.open(relative).use {
                    it.readBytes().toString(Charsets.UTF_8)
                }
                // The page head goes after the first <head> tag, or at the very start if there is
                // none. For a page starting <html><head>, index is 6 + 6 = 12.
                val head = page.indexOf("<head>")
                val index = if (head < 0) 0 else head + "<head>".length
                val bytes = (page.substring(0, index) + routes.pageHead() + page.substring(index))
                    .toByteArray(Charsets.UTF_8)
                send(
                    output,
                    200,
                    "",
                    mimeType(relative),
                    ByteArrayInputStream(bytes),
                    bytes.size.toLong(),
                    close = close,
                    head = method == "HEAD",
                )
                return
            }

            // openFd throws an IOException for entries it cannot map directly, missing ones
            // included; both go to assets.open below, whose FileNotFoundException for a missing
            // entry reaches the 404 handler.
            val descriptor = try {
                assets.openFd(relative)
            } catch (_: IOException) {
                null // No file descriptor available; read the entry whole instead
            }
            if (descriptor == null) {
                // This fallback buffers the whole entry and ignores any Range header, always
                // answering 200.
                val bytes = assets.open(relative, AssetManager.ACCESS_BUFFER).use { it.readBytes() }
                send(
                    output,
                    200,
                    "",
                    mimeType(relative),
                    ByteArrayInputStream(bytes),
                    bytes.size.toLong(),
                    close = close,
                    head = method == "HEAD",
                )
                return
            }

            descriptor.use {
                val length = it.length
                val range = rangeHeader?.let { value ->
                    HttpByteRange.parse(value, length)
                }
                // A Range header that HttpByteRange.parse rejects gets 416 naming the total size
                // in Content-Range.
                if (rangeHeader != null && range == null) {
                    send(
                        output,
                        416,
                        "Range Not Satisfiable",
                        extra = "Content-Range: bytes */$length\r\n",
                        close = close,
                    )
                    return
                }
                it.createInputStream().use { stream ->
                    if (range == null) {
                        send(
                            output,
                            200,
                            "",
                            mimeType(relative),
                            stream,
                            length,
                            extra = "Accept-Ranges: bytes\r\n",
                            close = close,
                            head = method == "HEAD",
                        )
                    } else {
                        // The stream starts at byte 0 of the asset, so it is advanced to the first
                        // requested byte before copying; for first 100 and last 199 of a 1000-byte
                        // asset the reply carries Content-Range: bytes 100-199/1000.
                        stream.skipExactly(range.first)
                        send(
                            output,
                            206,
                            "Partial Content",
                            mimeType(relative),
                            LimitedInputStream(stream, range.length),
                            range.length,
                            extra = "Accept-Ranges: bytes\r\n" +
                                "Content-Range: bytes ${range.first}-${range.last}/$length\r\n",
                            close = close,
                            head = method == "HEAD",
                        )
                    }
                }
            }
        } catch (_: FileNotFoundException) {
            // Only FileNotFoundException is caught here; other IOExceptions propagate to serve and
            // close the connection.
            send(output, 404, "Not Found", close = close)
        }
    }

    /**
     * Content-Length is always written, even for HEAD and with a null body, so callers must pass
     * the exact size body yields; error replies use the defaults and go out with length 0 and no
     * body.
     */
    private fun send(
        output: OutputStream,
        status: Int,
        reason: String,
        type: String = "text/plain; charset=utf-8",
        body: InputStream? = null,
        length: Long = 0,
        extra: String = "",
        close: Boolean = false,
        head: Boolean = false,
    ) {
        val header = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            append("Content-Type: ").append(type).append("\r\n")
            append("Content-Length: ").append(length).append("\r\n")
            // Same-origin opener and require-corp embedder policies make the page cross-origin
            // isolated; the same-origin resource policy lets its own responses load under that
            // rule.
            append("Cross-Origin-Opener-Policy: same-origin\r\n")
            append("Cross-Origin-Embedder-Policy: require-corp\r\n")
            append("Cross-Origin-Resource-Policy: same-origin\r\n")
            append("X-Content-Type-Options: nosniff\r\n")
            append("Cache-Control: no-store\r\n")
            append(extra)
            if (close) {
                append("Connection: close\r\n")
            }
            append("\r\n")
        }
        // ISO-8859-1 matches how readHead decodes requests, one char per byte.
        output.write(header.toByteArray(Charsets.ISO_8859_1))
        if (!head && body != null) {
            body.copyTo(output, COPY_BUFFER)
        }
        output.flush()
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val PORT = 28517
        const val ORIGIN = "http://127.0.0.1:$PORT"
        const val ENTRY = "$ORIGIN/index.html"

        private const val BUFFER_SIZE = 8192
        private const val COPY_BUFFER = 64 * 1024
        private const val MAX_BODY = 48 * 1024 * 1024
        private const val MAX_HEAD = 16 * 1024
        private const val CARRIAGE_RETURN = 0x0d
        private const val LINE_FEED = 0x0a

        /**
         * Accepts only relative paths with no backslash or control character and with every
         * '/'-separated segment non-empty and not starting with '.'; so a//b, b/, ../x and .env
         * are refused while img/cat.png passes.
         */
        fun isSafePath(path: String): Boolean {
            return path.isNotEmpty() &&
                !path.contains('\\') &&
                path.none { it.code < 0x20 || it.code == 0x7f } &&
                path.split('/').all {
                    it.isNotEmpty() && it != "." && it != ".." && !it.startsWith(".")
                }
        }

        fun mimeType(path: String): String {
            // Compares the text after the last '.', lowercased, so Cat.PNG gives image/png; a name
            // with no dot is compared whole and usually falls to application/octet-stream.
            return when (path.substringAfterLast('.').lowercase()) {
                "html" -> "text/html; charset=utf-8"
                "js", "mjs" -> "text/javascript; charset=utf-8"
                "json" -> "application/json; charset=utf-8"
                "wasm" -> "application/wasm"
                "css" -> "text/css; charset=utf-8"
                "png" -> "image/png"
                "webm" -> "video/webm"
                "jpg", "jpeg" -> "image/jpeg"
                "svg" -> "image/svg+xml"
                "ico" -> "image/x-icon"
                "bmp" -> "image/bmp"
                "mp4" -> "video/mp4"
                "wav" -> "audio/wav"
                "txt", "md" -> "text/plain; charset=utf-8"
                else -> "application/octet-stream"
            }
        }
    }
}
