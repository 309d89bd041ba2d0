/*
 * Runs a game page in a full-screen GeckoView, served by a LocalServer on the loopback address,
 * and ties it to the activity lifecycle. onCreate passes a callback to LegacyExport.run that calls
 * createGameView. createGameView starts the server once, creates the shared GeckoRuntime once per
 * process, opens a session and loads either legacy.html or index.html. The page reaches back only
 * through token-checked host routes such as "ready" and "quit". A 20-second watchdog, the crash
 * callbacks and the load-error callback all fall back to showFailure, whose retry button calls
 * createGameView again. A generation counter and checks against the current session keep callbacks
 * from an older view or an older start from acting on the current one.
 */
package com.zendavia.redcatspookkasteel

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoPreferenceController
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebRequestError

class MainActivity : ComponentActivity() {

    private lateinit var root: FrameLayout
    private lateinit var legacy: LegacyExport
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Started by the first createGameView and kept across retries; only onDestroy stops it and
     * sets it back to null.
     */
    private var server: LocalServer? = null
    /**
     * session and gameView are set together in createGameView and cleared together in
     * disposeGameView; the delegates compare against session to ignore events from a discarded
     * one.
     */
    private var session: GeckoSession? = null
    private var gameView: GeckoView? = null
    /**
     * onCreate, showFailure and onDestroy each bump this; a deferred start runs only if the value
     * it captured is still current.
     */
    private var generation = 0
    /**
     * Set only by the page's "ready" call; cleared on every page start, new view and dispose. It
     * gates Back-as-Escape and ends the startup watchdog.
     */
    private var pageReady = false
    /**
     * True only between onResume and onPause; it decides whether new sessions start active and
     * whether the watchdog may show a failure.
     */
    private var foreground = false

    /** Random secret for this run; host routes require it. */
    private val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /** Script jobs waiting for the page, and the queues waiting on their results. */
    private val debugJobs = LinkedBlockingQueue<Pair<String, String>>()
    private val debugResults = ConcurrentHashMap<String, LinkedBlockingQueue<ByteArray>>()

    /**
     * Route table handed to LocalServer; handle returns null for any request it does not serve.
     */
    private val routes = object : LocalServer.Routes {

        // Every page head gets the host script built with this run's token, and a debuggable
        // app's also the debug channel.
        override fun pageHead() = HostPages.hostScript(token, debuggable)

        private val debuggable get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        override fun handle(
            method: String,
            path: String,
            query: String,
            body: ByteArray,
        ): LocalServer.Answer? {
            // The page's side of the debug channel sends no token.
            if (path.startsWith("debug/")) {
                return if (debuggable) debug(path.removePrefix("debug/"), query, body) else null
            }
            // Host routes answer only requests carrying this run's token.
            if (query != "t=$token") return null
            // The query must equal "t=" plus the 32-character hex token made from 16 random bytes,
            // with nothing else in it: an extra parameter or a different order gets null.
            return when (path) {
                "quit" -> {
                    // finish and the pageReady write are posted to the main-thread handler rather
                    // than run inside handle, so that state is only changed on the main looper.
                    handler.post { finish() }
                    ok()
                }
                "ready" -> {
                    handler.post { pageReady = true }
                    ok()
                }
                "legacy-data" -> legacy.pending()?.let {
                    LocalServer.Answer(200, "application/json; charset=utf-8", it)
                }
                "legacy-done" -> {
                    // The body is decoded as UTF-8 and cut to its first 4000 characters before
                    // settle sees it.
                    legacy.settle(body.toString(Charsets.UTF_8).take(4000))
                    ok()
                }
                "legacy.html" -> LocalServer.Answer(200, "text/html; charset=utf-8",
                    HostPages.legacyPage(token).toByteArray(Charsets.UTF_8))
                else -> null
            }
        }

        /**
         * Relays script jobs to the page: `eval` queues one and waits for its result,
         * `next` hands the page the next job, and `result` delivers an answer.
         */
        private fun debug(path: String, query: String, body: ByteArray): LocalServer.Answer? =
            when (path) {
                "next" -> {
                    val job = debugJobs.poll(25, TimeUnit.SECONDS)
                    LocalServer.Answer(
                        200, "application/json; charset=utf-8",
                        (if (job == null) "{}" else JSONObject()
                            .put("id", job.first)
                            .put("code", job.second)
                            .toString())
                            .toByteArray(Charsets.UTF_8),
                    )
                }
                "result" -> {
                    debugResults[query.removePrefix("id=")]?.put(body)
                    ok()
                }
                "eval" -> {
                    val id = java.lang.Long.toHexString(SecureRandom().nextLong())
                    val queue = LinkedBlockingQueue<ByteArray>()
                    debugResults[id] = queue
                    debugJobs.put(id to body.toString(Charsets.UTF_8))
                    val got = queue.poll(120, TimeUnit.SECONDS)
                    debugResults.remove(id)
                    LocalServer.Answer(
                        if (got == null) 504 else 200,
                        "application/json; charset=utf-8",
                        got ?: """{"error":"no answer from the page"}""".toByteArray(),
                    )
                }
                else -> null
            }

        // Empty 200 reply shared by the routes that only acknowledge.
        private fun ok() = LocalServer.Answer(200, "text/plain; charset=utf-8", ByteArray(0))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        legacy = LegacyExport(applicationContext)
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Content is laid out behind the system bars, and the next line lets it extend into
        // short-edge display cutouts.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back finishes the activity whenever there is no view or the page has not
                // reported ready, for example on the failure screen.
                gameView?.takeIf { pageReady }?.let { pressEscape(it) } ?: finish()
            }
        })
        applyDisplay()
        // A showFailure or onDestroy before the callback runs bumps generation, so the check below
        // skips createGameView.
        val starting = ++generation
        // The game view is created from the export's callback, unless a newer start or destroy came first.
        legacy.run { if (starting == generation && !isDestroyed) createGameView() }
    }

    /** Back is passed to the page as an Escape key press. */
    private fun pressEscape(view: GeckoView) {
        // Both the down and the up event carry this same down time, so the page sees one key
        // press.
        val time = SystemClock.uptimeMillis()
        view.requestFocus()
        view.dispatchKeyEvent(escape(time, KeyEvent.ACTION_DOWN))
        // Release the key shortly after, if the view is still the current one.
        handler.postDelayed(
            { if (view === gameView) view.dispatchKeyEvent(escape(time, KeyEvent.ACTION_UP)) },
            120,
        )
    }

    /**
     * The repeat count and meta state are zero.
     */
    private fun escape(time: Long, action: Int) = KeyEvent(
        time, SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_ESCAPE, 0, 0,
        KeyCharacterMap.VIRTUAL_KEYBOARD, 1,
    )

    private fun createGameView() {
        // Any earlier session is closed and root is cleared, which also removes the failure screen
        // when Retry is pressed.
        disposeGameView()
        root.removeAllViews()
        // If start throws, server stays null, so the next retry tries to start it again.
        if (server == null) {
            val candidate = LocalServer(assets, routes)
            try {
                candidate.start()
            } catch (_: IOException) {
                showFailure(R.string.port_taken)
                return
            }
            server = candidate
        }
        val runtime = try {
            // Reuses the process-wide runtime; only the first successful creation stores it and
            // applies the network preferences. If creation throws, runtime stays null and a
            // failure is shown.
            runtime ?: GeckoRuntime.create(
                applicationContext,
                GeckoRuntimeSettings.Builder()
                    .consoleOutput(false)
                    .remoteDebuggingEnabled(false)
                    .aboutConfigEnabled(false)
                    // Safe browsing and anti-tracking lists are turned off.
                    .contentBlocking(
                        ContentBlocking.Settings.Builder()
                            .safeBrowsing(ContentBlocking.SafeBrowsing.NONE)
                            .antiTracking(ContentBlocking.AntiTracking.NONE)
                            .build(),
                    )
                    .build(),
            ).also {
                runtime = it
                keepEngineOffTheNetwork()
            }
        } catch (_: RuntimeException) {
            showFailure(R.string.startup_failed)
            return
        }

        val newSession = GeckoSession(
            GeckoSessionSettings.Builder()
                .usePrivateMode(false)
                .allowJavascript(true)
                .suspendMediaWhenInactive(true)
                .build(),
        )
        newSession.setNavigationDelegate(object : GeckoSession.NavigationDelegate {
            override fun onLoadRequest(
                geckoSession: GeckoSession,
                request: GeckoSession.NavigationDelegate.LoadRequest,
            ): GeckoResult<AllowOrDeny> =
                if (request.uri.startsWith("${LocalServer.ORIGIN}/")) {
                    GeckoResult.allow()
                } else {
                    if (request.uri in externalLinks) openExternal(Uri.parse(request.uri))
                    GeckoResult.deny()
                }

            // Requests for a new window never get a session. Listed links open outside the app and
            // anything else is dropped.
            override fun onNewSession(geckoSession: GeckoSession, uri: String): GeckoResult<GeckoSession>? {
                if (uri in externalLinks) openExternal(Uri.parse(uri))
                return null
            }

            override fun onLoadError(
                geckoSession: GeckoSession,
                uri: String?,
                error: WebRequestError,
            ): GeckoResult<String>? {
                // Errors from a session that is no longer current are ignored; the failure screen
                // is posted to the main looper.
                if (geckoSession === session) handler.post { showFailure(R.string.load_failed) }
                return null
            }
        })
        newSession.setProgressDelegate(object : GeckoSession.ProgressDelegate {
            override fun onPageStart(geckoSession: GeckoSession, url: String) {
                // A new page load clears readiness until that page calls "ready" again.
                if (geckoSession === session) pageReady = false
            }

            override fun onPageStop(geckoSession: GeckoSession, success: Boolean) {
                // Every page stop starts a separate watchdog chain for that session.
                if (geckoSession === session) watchStartup(geckoSession)
            }
        })
        newSession.setContentDelegate(object : GeckoSession.ContentDelegate {
            override fun onCrash(geckoSession: GeckoSession) = stopped(geckoSession)
            override fun onKill(geckoSession: GeckoSession) = stopped(geckoSession)

            private fun stopped(geckoSession: GeckoSession) {
                // Crashes and kills of an older session are ignored; only the current one brings
                // up the failure screen.
                if (geckoSession === session) handler.post { showFailure(R.string.renderer_stopped) }
            }
        })
        newSession.setPermissionDelegate(object : GeckoSession.PermissionDelegate {
            override fun onContentPermissionRequest(
                geckoSession: GeckoSession,
                permission: GeckoSession.PermissionDelegate.ContentPermission,
            ): GeckoResult<Int> {
                // Only one permission type is granted, and only to the local server's origin;
                // every other request is denied.
                val allowed = if (permission.permission == PERMISSION_PERSISTENT_STORAGE &&
                    permission.uri.startsWith("${LocalServer.ORIGIN}/")
                ) {
                    GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW
                } else {
                    GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY
                }
                return GeckoResult.fromValue(allowed)
            }
        })
        newSession.open(runtime)

        val newView = GeckoView(this).apply {
            // Keeps the view black until the engine paints its first frame.
            coverUntilFirstPaint(Color.BLACK)
            setSession(newSession)
        }
        // Assigned before loadUri, so the identity checks in the delegates recognise this session
        // from its first callback.
        session = newSession
        gameView = newView
        pageReady = false
        root.addView(
            newView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // A view created while the activity is paused starts inactive; onResume activates it
        // later.
        newSession.setActive(foreground)
        newView.requestFocus()
        // A pending export sends the session to the legacy page, with the token in its query;
        // otherwise it loads the game's index.html.
        legacy.pending().also { pending ->
            newSession.loadUri(
                if (pending != null) "${LocalServer.ORIGIN}/__android/legacy.html?t=$token"
                else LocalServer.ENTRY,
            )
        }
    }

    /**
     * Points the engine's proxy at an unused local port and turns off its DNS and
     * background network features; the local server itself is exempt from the proxy.
     */
    private fun keepEngineOffTheNetwork() {
        val host = LocalServer.HOST
        val port = 9
        mapOf(
            "network.proxy.type" to 1,
            "network.proxy.http" to host,
            "network.proxy.http_port" to port,
            "network.proxy.ssl" to host,
            "network.proxy.ssl_port" to port,
            "network.proxy.no_proxies_on" to host,
            "network.proxy.allow_hijacking_localhost" to false,
            "network.proxy.failover_direct" to false,
            "network.trr.mode" to 5, // DNS over HTTPS off
            "network.dns.disablePrefetch" to true,
            "network.prefetch-next" to false,
            "network.captive-portal-service.enabled" to false,
            "network.connectivity-service.enabled" to false,
        ).forEach { (name, value) ->
            when (value) {
                is Boolean -> GeckoPreferenceController.setGeckoPref(name, value, 0)
                is Int -> GeckoPreferenceController.setGeckoPref(name, value, 0)
                else -> GeckoPreferenceController.setGeckoPref(name, value.toString(), 0)
            }
        }
    }

    /**
     * Shows a failure if the page has not reported ready 20 seconds after loading;
     * while in the background it keeps waiting.
     */
    private fun watchStartup(watched: GeckoSession) {
        // Example: if the page stops at t=0 and has not called "ready" by t=20s while in the
        // foreground, the failure screen appears. If the app is in the background at that moment,
        // the check repeats at t=40s and so on. Readiness or a newer session ends the chain.
        handler.postDelayed({
            if (watched === session && !pageReady) {
                if (foreground) showFailure(R.string.startup_failed) else watchStartup(watched)
            }
        }, 20_000)
    }

    private fun applyDisplay() {
        // The bars stay hidden; a swipe shows them briefly. This is reapplied on resume and on
        // focus gain because the system can bring the bars back.
        WindowInsetsControllerCompat(window, root).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        ViewCompat.requestApplyInsets(root)
    }

    private fun openExternal(uri: Uri) {
        // CATEGORY_BROWSABLE limits the handlers to activities that accept links from a browser.
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // With no app to open the link, the user gets a toast instead of a crash.
            Toast.makeText(this, R.string.browser_missing, Toast.LENGTH_LONG).show()
        }
    }

    private fun disposeGameView() {
        // session is cleared before the view is released and the old session closed, so callbacks
        // fired during close fail their identity checks.
        val oldSession = session
        session = null
        pageReady = false
        gameView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.releaseSession()
        }
        gameView = null
        oldSession?.close()
    }

    private fun showFailure(message: Int) {
        // Bumping generation stops a deferred start from onCreate from replacing this screen.
        generation++
        disposeGameView()
        root.removeAllViews()
        // 24 dp in pixels; at a density of 2.0 that is 48 px.
        val padding = (24 * resources.displayMetrics.density).toInt()
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                addView(TextView(this@MainActivity).apply {
                    text = getString(R.string.error_title)
                    textSize = 24f
                    setTextColor(Color.WHITE)
                })
                addView(TextView(this@MainActivity).apply {
                    text = getString(message)
                    textSize = 16f
                    setTextColor(Color.WHITE)
                    setPadding(0, padding, 0, padding)
                })
                addView(Button(this@MainActivity).apply {
                    text = getString(R.string.retry)
                    // Retry runs the full createGameView path again, including the server start
                    // that may have failed.
                    setOnClickListener { createGameView() }
                })
                addView(Button(this@MainActivity).apply {
                    text = getString(R.string.close)
                    setOnClickListener { finish() }
                })
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    override fun onResume() {
        super.onResume()
        // Volume keys adjust the media stream while the game is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC
        foreground = true
        session?.setActive(true)
        applyDisplay()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can change before onCreate has set root; the isInitialized check keeps
        // applyDisplay from reading an unset lateinit.
        if (hasFocus && ::root.isInitialized) applyDisplay()
    }

    override fun onPause() {
        foreground = false
        // Deactivating the session lets the engine suspend media, because the session was built
        // with suspendMediaWhenInactive.
        session?.setActive(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Bumping generation cancels a start still waiting on LegacyExport. Clearing the handler
        // drops pending watchdog checks, Escape releases and posted route actions.
        generation++
        handler.removeCallbacksAndMessages(null)
        disposeGameView()
        // The server is stopped only here, so it survives retries and failure screens.
        server?.stop()
        server = null
        super.onDestroy()
    }

    private companion object {
        const val PERMISSION_PERSISTENT_STORAGE = 2
        /**
         * Links are matched as exact strings against these entries.
         */
        val externalLinks = setOf(
            "https://ko-fi.com/examplestudio",
            "https://www.studio.example/",
            "https://github.com/ExampleStudio/example-game",
            "https://www.youtube.com/@Example_Studio",
        )

        /** One engine per process; it outlives recreated activities. */
        var runtime: GeckoRuntime? = null
    }
}
