/*
 * Launches MainActivity under Robolectric and checks it from the outside. The checks cover window
 * flags, the engine session and its preferences, the local server's token-guarded host routes over
 * real HTTP, Back, the startup watchdog and failure screen, link and permission policy, lifecycle
 * cleanup, the debug eval relay and the old-save export. Engine events are played by calling the
 * delegates that the activity set on its session. Timed behaviour is driven by idling
 * Robolectric's paused main looper. Every launched controller is kept so that the @After step can
 * destroy what a test left running and free the server port.
 */
package com.zendavia.redcatspookkasteel

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoPreferenceController
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebRequestError
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are getters, so each use reads the current application and main looper.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val controllers = ArrayList<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start and resume. That starts the server and the
     * first load.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }.setup()

    /**
     * Some tests destroy their activity themselves; destroying it twice would fail.
     */
    @After
    fun destroy() = controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /**
     * The content view's first child is the activity's root. Its first child in turn is the game
     * view, the failure screen's LinearLayout, or neither during the old-save export.
     */
    private fun root(activity: MainActivity) =
        activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    /**
     * This gives null while the failure screen or the export stands in the game view's place.
     */
    private fun gameView(activity: MainActivity) = root(activity).getChildAt(0) as? GeckoView
    private fun session(activity: MainActivity) = gameView(activity)!!.getSession()!!

    /** The failure screen's message, or null while none is shown. */
    private fun failure(activity: MainActivity) =
        ((root(activity).getChildAt(0) as? LinearLayout)?.getChildAt(1) as? TextView)?.text?.toString()

    /** Retry (2) or Close (3) on the failure screen. */
    private fun press(activity: MainActivity, button: Int) =
        ((root(activity).getChildAt(0) as LinearLayout).getChildAt(button) as Button).performClick()

    /** Waits for the engine's page stop, which posts the 20 s startup watchdog. */
    private fun awaitPageStop() {
        // The page stop comes from the session's load thread, posted to the main looper, so real
        // time must pass between idles: up to 500 × 10 ms. A next task more than 19 s ahead is
        // taken as the watchdog being posted.
        repeat(500) {
            looper.idle()
            if (looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() > 19_000) return
            Thread.sleep(10)
        }
        throw AssertionError("no page stop")
    }

    /**
     * Error codes (400 and above) are read from errorStream. A missing stream gives "".
     */
    private fun http(method: String, path: String, body: String? = null): Pair<Int, String> {
        val connection = URL(LocalServer.ORIGIN + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to (stream?.use { it.readBytes().decodeToString() } ?: "")
    }

    /**
     * The token is read from the served page's script: 32 lowercase hex digits after "?t=", ending
     * at a quote.
     */
    private fun token() = Regex("""\?t=([0-9a-f]{32})'""").find(http("GET", "/index.html").second)!!.groupValues[1]

    @Test
    fun startsFullScreenAndLoadsTheGameFromTheLocalServer() {
        val activity = launch().get()
        val flags = activity.window.attributes
        assertTrue(flags.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val shortEdges = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        assertEquals(shortEdges, flags.layoutInDisplayCutoutMode)
        assertEquals(LocalServer.ENTRY, session(activity).uri)
        assertTrue(session(activity).isOpen() && session(activity).isActive())
        assertEquals(9, GeckoPreferenceController.prefs["network.proxy.http_port"])
        assertEquals(5, GeckoPreferenceController.prefs["network.trr.mode"])
        // With no old WebView data, the export is settled at startup with a marker whose text
        // begins "nothing".
        assertTrue(File(app.filesDir, "legacy-export.done").readText().startsWith("nothing"))
        // The host script with this run's token stands right after <head>.
        val (code, page) = http("GET", "/index.html")
        assertEquals(200, code)
        assertTrue(page.contains(Regex("""<head><script>\(\(\) => \{\n  const say = .*\?t=[0-9a-f]{32}'""")))
        // A non-debuggable app neither links nor serves the debug routes.
        assertFalse(page.contains("/__android/debug/next"))
        assertEquals(404, http("POST", "/__android/debug/eval", "return 1").first)
    }

    @Test
    fun hostRoutesNeedThisRunsToken() {
        val activity = launch().get()
        val token = token()
        // A missing or wrong token gets 404, and quit then finishes nothing.
        assertEquals(404, http("POST", "/__android/ready").first)
        assertEquals(404, http("POST", "/__android/quit?t=${"0".repeat(32)}").first)
        looper.idle()
        assertFalse(activity.isFinishing)
        // quit finishes the activity through the looper, hence the idle before the check.
        assertEquals(200, http("POST", "/__android/quit?t=$token").first)
        looper.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backFinishesUntilReadyThenPressesEscape() {
        val activity = launch().get()
        // Once the page reports ready, Back no longer finishes and sends Escape to the page
        // instead.
        assertEquals(200, http("POST", "/__android/ready?t=${token()}").first)
        looper.idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // Only the key-down arrives at once. The key-up follows 120 ms later on the looper, with
        // the same downTime.
        val keys = gameView(activity)!!.keyEvents
        assertEquals(listOf(KeyEvent.ACTION_DOWN), keys.map { it.action })
        looper.idleFor(Duration.ofMillis(120))
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys.map { it.action })
        assertTrue(keys.all { it.keyCode == KeyEvent.KEYCODE_ESCAPE && it.downTime == keys[0].downTime })
        assertEquals(120, keys[1].eventTime - keys[0].eventTime)
        // A new page start clears readiness: Back then finishes.
        session(activity).getProgressDelegate()!!.onPageStart(session(activity), LocalServer.ENTRY)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun watchdogShowsTheFailureScreenWhoseRetryAndCloseWork() {
        val controller = launch()
        val activity = controller.get()
        val session = session(activity)
        awaitPageStop()
        // Time spent paused does not count toward the watchdog. After resume, another 20 s brings
        // the failure screen.
        controller.pause()
        looper.idleFor(Duration.ofSeconds(21))
        assertNull(failure(activity))
        controller.resume()
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(activity.getString(R.string.startup_failed), failure(activity))
        // Retry replaces the session with a new one loading ENTRY, and the server still answers.
        press(activity, 2)
        assertEquals(LocalServer.ENTRY, session(activity).uri)
        assertFalse(session === session(activity))
        assertEquals(200, http("GET", "/index.html").first)
        // A crash of the new session shows the failure screen again, and Close then finishes.
        session(activity).getContentDelegate()!!.onCrash(session(activity))
        looper.idle()
        press(activity, 3)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun engineFailuresOfTheCurrentSessionShowTheirMessage() {
        val activity = launch().get()
        val failures = listOf<(GeckoSession) -> Unit>(
            { it.getContentDelegate()!!.onCrash(it) },
            { it.getContentDelegate()!!.onKill(it) },
            { it.getNavigationDelegate()!!.onLoadError(it, LocalServer.ENTRY, WebRequestError("refused")) },
        )
        val messages = listOf(R.string.renderer_stopped, R.string.renderer_stopped, R.string.load_failed)
        // Each failure is paired with its message. After Retry, the same event from the replaced
        // session must leave no screen.
        for ((fail, message) in failures.zip(messages)) {
            val current = session(activity)
            fail(current)
            looper.idle()
            assertEquals(activity.getString(message), failure(activity))
            press(activity, 2)
            // The same from a discarded session is ignored.
            fail(current)
            looper.idle()
            assertNull(failure(activity))
        }
    }

    @Test
    fun portTakenShowsItsFailureAndRetryStartsTheServer() {
        // Holding the port before launch makes the server fail to start. Releasing it and pressing
        // Retry starts the server.
        val taken = ServerSocket(LocalServer.PORT, 1, InetAddress.getByName(LocalServer.HOST))
        val activity = launch().get()
        assertEquals(activity.getString(R.string.port_taken), failure(activity))
        taken.close()
        press(activity, 2)
        assertEquals(200, http("GET", "/index.html").first)
    }

    @Test
    fun onlyTheLocalServerLoadsAndListedLinksOpenOutside() {
        val activity = launch().get()
        val session = session(activity)
        val navigation = session.getNavigationDelegate()!!
        fun load(uri: String) =
            navigation.onLoadRequest(session, GeckoSession.NavigationDelegate.LoadRequest(uri))!!.value
        val started = shadowOf(app)
        assertEquals(AllowOrDeny.ALLOW, load("http://127.0.0.1:28517/level.html"))
        assertEquals(AllowOrDeny.DENY, load("http://localhost:28517/index.html"))
        assertEquals(AllowOrDeny.DENY, load("https://evil.example/"))
        // Unlisted addresses are denied without opening anything.
        assertNull(started.nextStartedActivity)
        // A listed link is denied in the engine and handed to a browser through ACTION_VIEW with
        // CATEGORY_BROWSABLE.
        assertEquals(AllowOrDeny.DENY, load("https://www.studio.example/"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.studio.example/", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // onNewSession never yields a session. Listed links are opened outside the app instead.
        assertNull(navigation.onNewSession(session, "https://evil.example/"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(navigation.onNewSession(session, "https://ko-fi.com/examplestudio"))
        assertEquals("https://ko-fi.com/examplestudio", shadowOf(activity).nextStartedActivity.dataString)
        // With activity checks on, the ACTION_VIEW intent finds no activity, and the app shows
        // browser_missing.
        started.checkActivities(true)
        load("https://www.youtube.com/@Example_Studio")
        assertEquals(activity.getString(R.string.browser_missing), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyPersistentStorageForTheLocalOriginIsGranted() {
        val activity = launch().get()
        val session = session(activity)
        fun ask(uri: String, permission: Int) = session.getPermissionDelegate()!!
            .onContentPermissionRequest(session, ContentPermission(uri, permission))!!.value
        // Permission type 2 is allowed only for the local origin. Type 1 is denied even there.
        assertEquals(ContentPermission.VALUE_ALLOW, ask("http://127.0.0.1:28517/index.html", 2))
        assertEquals(ContentPermission.VALUE_DENY, ask("https://evil.example/", 2))
        assertEquals(ContentPermission.VALUE_DENY, ask("http://127.0.0.1:28517/index.html", 1))
    }

    @Test
    fun lifecycleActivatesTheSessionAndDestroyFreesThePort() {
        val controller = launch()
        val activity = controller.get()
        val session = session(activity)
        controller.pause()
        assertFalse(session.isActive())
        controller.resume()
        assertTrue(session.isActive())
        // Volume keys drive the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        awaitPageStop()
        // A keep-alive connection is left open after one answered HEAD. Reading one byte proves
        // the answer came.
        val open = Socket(LocalServer.HOST, LocalServer.PORT).apply { soTimeout = 5000 }
        open.getOutputStream().write("HEAD / HTTP/1.1\r\nHost: 127.0.0.1:28517\r\n\r\n".toByteArray())
        open.getInputStream().read()
        controller.pause().stop().destroy()
        looper.idle()
        // After destroy no task is left scheduled, the watchdog and key-up included.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        // An open keep-alive connection is closed too.
        open.getInputStream().readBytes()
        ServerSocket(LocalServer.PORT, 1, InetAddress.getByName(LocalServer.HOST)).close()
    }

    @Test
    fun debuggableAppRelaysEvalToThePage() {
        // The flag is set before launch, because the debug hooks are chosen as the activity
        // starts.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        launch()
        assertTrue(http("GET", "/index.html").second.contains("/__android/debug/next"))
        var answer: Pair<Int, String>? = null
        // eval blocks until the page posts a result, so it runs on its own thread. next hands the
        // page the job as JSON with its code and id, and result with that id releases eval with
        // the posted body.
        val eval = thread { answer = http("POST", "/__android/debug/eval", "return 6 * 7") }
        val job = JSONObject(http("POST", "/__android/debug/next").second)
        assertEquals("return 6 * 7", job.getString("code"))
        assertEquals(200, http("POST", "/__android/debug/result?id=${job.getString("id")}", """{"value":42}""").first)
        eval.join(5000)
        assertEquals(200 to """{"value":42}""", answer)
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun oldSavesAreExportedImportedAndSettled() {
        // An app_webview folder makes the activity export old saves before showing the game.
        File(app.applicationInfo.dataDir, "app_webview").mkdirs()
        val activity = launch().get()
        val webView = RecordingWebView.last!!
        val client = shadowOf(webView).webViewClient
        fun serve(url: String) = client.shouldInterceptRequest(webView, Request(url))!!
        // On the old origin, only the export page is served; any other path gets 403.
        val page = serve("${LegacyExport.OLD_ORIGIN}/assets/www/legacy-export.html")
        assertTrue(page.data.readBytes().decodeToString().contains("RedCatLegacy.done(text)"))
        assertEquals(403, serve("${LegacyExport.OLD_ORIGIN}/assets/www/other.html").statusCode)
        assertNull(gameView(activity))
        val json = """{"local":{"redcat.level":"3"}}"""
        val bridge = shadowOf(webView).getJavascriptInterface("RedCatLegacy")
        // The bridge is called through reflection, as the page's script would. The activity then
        // saves the JSON and loads legacy.html with the run's token.
        bridge.javaClass.getMethod("done", String::class.java).invoke(bridge, json)
        looper.idle()
        assertEquals(json, File(app.filesDir, "legacy-export.json").readText())
        val token = Regex("t=([0-9a-f]{32})").find(session(activity).uri!!)!!.groupValues[1]
        assertEquals("${LocalServer.ORIGIN}/__android/legacy.html?t=$token", session(activity).uri)
        assertTrue(http("GET", "/__android/legacy.html?t=$token").second.contains("legacy-data?t=$token"))
        // legacy-data serves the saved JSON until legacy-done. legacy-done stores its body as the
        // done marker, deletes the JSON, and from then on legacy-data gives 404.
        assertEquals(200 to json, http("GET", "/__android/legacy-data?t=$token"))
        assertEquals(200, http("POST", "/__android/legacy-done?t=$token", """{"local":1}""").first)
        assertEquals("""{"local":1}""", File(app.filesDir, "legacy-export.done").readText())
        assertFalse(File(app.filesDir, "legacy-export.json").exists())
        assertEquals(404, http("GET", "/__android/legacy-data?t=$token").first)
        controllers.single().pause().stop().destroy()
        // With the done marker present, a new launch goes straight to the game.
        assertEquals(LocalServer.ENTRY, session(launch().get()).uri)
    }

    @Test
    fun exportThatNeverAnswersGoesOnToTheGameUnsettled() {
        File(app.applicationInfo.dataDir, "app_webview").mkdirs()
        val activity = launch().get()
        assertNull(gameView(activity))
        // Unanswered for 15 s, the export gives way to the game without writing the done marker.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(LocalServer.ENTRY, session(activity).uri)
        assertFalse(File(app.filesDir, "legacy-export.done").exists())
    }

    /**
     * A minimal main-frame GET request for calling shouldInterceptRequest directly.
     */
    private class Request(private val address: String) : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(address)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/** Robolectric's WebView shadow, keeping the last WebView that loaded a page (LegacyExport's own). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // last is kept in the companion object, so it outlives the test that set it.
        last = view
    }

    companion object {
        var last: WebView? = null
    }
}
