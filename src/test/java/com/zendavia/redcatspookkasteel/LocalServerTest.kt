/*
 * Runs a LocalServer on its fixed host and port over the app's bundled assets, and talks raw HTTP
 * to it over a socket. The test routes echo "method path", or answer null for "missing". The
 * checks cover the status of each kind of bad request, keep-alive with HEAD, head injection, path
 * decoding and MIME types. The server is started before each test and stopped after it.
 */
package com.zendavia.redcatspookkasteel

import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LocalServer's rules, over the app's bundled assets and routes that echo what they get. */
@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    /**
     * The marker shows where the server puts the routes' head text in HTML pages (checked below).
     */
    private val server = LocalServer(RuntimeEnvironment.getApplication().assets, object : LocalServer.Routes {
        override fun pageHead() = "<!--host-->"
        // The routes get the path after the "/__android/" prefix, already decoded (see "a+b
        // c.webm"). A null answer becomes 404.
        override fun handle(method: String, path: String, query: String, body: ByteArray) =
            if (path == "missing") null else LocalServer.Answer(200, "text/plain", "$method $path".toByteArray())
    })

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop()

    /**
     * The response is read to end of stream, so the server must close the connection. That is why
     * the requests send Connection: close, or use HTTP/1.0.
     */
    private fun exchange(request: String) = Socket(LocalServer.HOST, LocalServer.PORT).use {
        it.getOutputStream().write(request.toByteArray(Charsets.ISO_8859_1))
        it.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
    }

    /**
     * The default Host matches the server's own address. The result is the three digits after the
     * first "HTTP/1.1 ".
     */
    private fun status(target: String, method: String = "GET", host: String = "127.0.0.1:28517", extra: String = "") =
        exchange("$method $target HTTP/1.1\r\nHost: $host\r\n${extra}Connection: close\r\n\r\n")
            .substringAfter("HTTP/1.1 ").take(3).toInt()

    @Test
    fun answersEachBadRequestWithItsStatus() {
        // A request line with no HTTP version gets 400. The status code sits at characters 9 to 11
        // of "HTTP/1.1 400".
        assertEquals(400, exchange("GET /index.html\r\nHost: 127.0.0.1:28517\r\n\r\n").substring(9, 12).toInt())
        // A malformed percent escape gives 400.
        assertEquals(400, status("/%zz"))
        // A Host other than the server's own is refused with 403. "localhost" with the same port
        // is accepted (last check).
        assertEquals(403, status("/index.html", host = "evil.example:28517"))
        // "%2e%2e" becomes ".." only after decoding, and is refused then.
        assertEquals(403, status("/a/%2e%2e/index.html"))
        assertEquals(403, status("/.hidden"))
        assertEquals(404, status("/missing.png"))
        assertEquals(404, status("/__android/missing"))
        // Assets take no POST. POST is for the routes.
        assertEquals(405, status("/index.html", method = "POST"))
        // Chunked bodies are refused outright. Content-Length is capped at 48 MiB, so 50331649 is
        // one byte over.
        assertEquals(413, status("/__android/x", method = "POST", extra = "Transfer-Encoding: chunked\r\n"))
        val tooLarge = "Content-Length: ${48 * 1024 * 1024 + 1}\r\n"
        assertEquals(413, status("/__android/x", method = "POST", extra = tooLarge))
        assertEquals(200, status("/", host = "localhost:28517"))
    }

    @Test
    fun keepsTheConnectionAliveAndAnswersHeadWithoutBody() {
        // Two pipelined requests travel on one connection. Splitting on the status prefix leaves
        // an empty piece in front, which drop(1) removes.
        val (head, get) = exchange(
            "HEAD /index.html HTTP/1.1\r\nHost: 127.0.0.1:28517\r\n\r\n" +
                "GET /index.html HTTP/1.1\r\nHost: 127.0.0.1:28517\r\nConnection: close\r\n\r\n",
        ).split("HTTP/1.1 ").drop(1)
        // HEAD announces the GET body's length yet sends no body: its part ends right at the blank
        // line.
        val length = Regex("Content-Length: (\\d+)").find(head)!!.groupValues[1].toInt()
        assertTrue(head.startsWith("200") && head.endsWith("\r\n\r\n"))
        assertEquals(length, get.substringAfter("\r\n\r\n").toByteArray().size)
        assertTrue(get.contains("Content-Type: text/html; charset=utf-8\r\n"))
        // The routes' head text goes right after "<head>", ahead of the page's own meta charset.
        assertTrue(get.contains("<head><!--host-->\n<meta charset"))
    }

    @Test
    fun keepsPlusInPathsAndNamesTheMimeTypes() {
        // In the path, "+" stays literal while "%20" decodes to a space. HTTP/1.0 ends the
        // connection after the answer.
        val echo = exchange("POST /__android/a+b%20c.webm HTTP/1.0\r\nHost: 127.0.0.1:28517\r\n\r\n")
        assertTrue(echo.endsWith("\r\n\r\nPOST a+b c.webm"))
        assertEquals("video/webm", LocalServer.mimeType("a+b.webm"))
        // Extensions are matched case-insensitively. A name without a known extension gets
        // application/octet-stream.
        assertEquals("text/html; charset=utf-8", LocalServer.mimeType("Index.HTML"))
        assertEquals("application/wasm", LocalServer.mimeType("game.wasm"))
        assertEquals("application/octet-stream", LocalServer.mimeType("data"))
    }
}
