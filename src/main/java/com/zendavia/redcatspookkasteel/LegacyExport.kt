package com.zendavia.redcatspookkasteel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

/**
 * One-time export of the saves an older install kept on the
 * https://appassets.androidplatform.net origin ("redcat." localStorage
 * entries and the "redcat-recovery-saves" IndexedDB history/rolling).
 * A headless WebView on that origin reads both and hands them over
 * through a JavaScript interface; the result is written to
 * legacy-export.json. Any failure or the timeout simply goes on.
 */
class LegacyExport(private val context: Context) {

    private val exported = File(context.filesDir, "legacy-export.json")
    /**
     * Once this marker exists, pending() and needed() both stop, so the export never runs or
     * imports twice.
     */
    private val settled = File(context.filesDir, "legacy-export.done")

    /** Export present but not yet settled. */
    fun pending(): ByteArray? =
        if (settled.exists() || !exported.isFile) null else runCatching { exported.readBytes() }.getOrNull()

    /**
     * The marker is written before the export is deleted, so even a stop in between leaves nothing
     * pending.
     */
    fun settle(note: String) {
        runCatching { settled.writeText(note) }
        runCatching { exported.delete() }
    }

    /** True while nothing is settled or exported yet and WebView storage exists. */
    fun needed(): Boolean =
        !settled.exists() && !exported.isFile &&
            File(context.applicationInfo.dataDir, "app_webview").isDirectory

    /**
     * Runs [then] once, after the WebView export if one is needed.
     * The timeout and every failure path finish too, so [then] is
     * never blocked indefinitely.
     */
    fun run(then: () -> Unit) {
        if (!needed()) {
            // Nothing old to read: settle so the check is not repeated.
            if (!settled.exists() && !exported.isFile) settle("nothing: no WebView storage on this installation")
            then()
            return
        }
        val handler = Handler(Looper.getMainLooper())
        var webView: WebView? = null
        var finished = false
        // finish can be reached from done(), the timeout and the catch; the flag lets then run
        // exactly once.
        fun finish(data: String?) {
            if (finished) return
            finished = true
            // Drops the pending timeout so it cannot fire after a result.
            handler.removeCallbacksAndMessages(null)
            if (data != null) runCatching {
                // Writing to a side file and renaming keeps pending() from ever reading a
                // half-written export.
                val part = File(context.filesDir, "legacy-export.json.part")
                part.writeText(data)
                part.renameTo(exported)
            }
            webView?.run { stopLoading(); destroy() }
            webView = null
            then()
        }
        try {
            val view = WebView(context)
            webView = view
            view.settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
            }
            view.webViewClient = object : WebViewClient() {
                // Only the export page is served; every other request is refused.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                    if (request.url.toString() == PAGE_URL) {
                        WebResourceResponse(
                            "text/html", "UTF-8", PAGE.toByteArray().inputStream()
                        )
                    } else {
                        WebResourceResponse(
                            "text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArray(0).inputStream()
                        )
                    }
            }
            view.addJavascriptInterface(object {
                @JavascriptInterface
                fun done(text: String) {
                    // JavaScript interface calls arrive off the main thread; posting puts finish
                    // on the main looper with the timeout.
                    handler.post { finish(text) }
                }
            }, "RedCatLegacy")
            // On timeout nothing is settled or exported, so needed() stays true and the export is
            // tried again at the next start.
            handler.postDelayed({ finish(null) }, TIMEOUT_MS)
            view.loadUrl(PAGE_URL)
        } catch (e: RuntimeException) {
            // WebView unavailable: go on without the export.
            finish(null)
        }
    }

    companion object {
        const val OLD_ORIGIN = "https://appassets.androidplatform.net" // the old install's origin
        private const val PAGE_URL = "$OLD_ORIGIN/assets/www/legacy-export.html"
        private const val TIMEOUT_MS = 15_000L

        /**
         * The page only reads: an upgrade request means the database did not exist, and aborting
         * it keeps open() from creating one. If the history is not JSON it is dropped and the
         * localStorage entries still go through.
         */
        private val PAGE = """
            <!doctype html><meta charset="utf-8"><title>export</title><script>
            (async () => {
              const out = { format: 'redcat-android-legacy', version: 1, origin: location.origin, local: {}, databases: {}, errors: [] };
              try {
                for (let i = 0; i < localStorage.length; i++) { const k = localStorage.key(i); if (k && k.startsWith('redcat.')) out.local[k] = localStorage.getItem(k); }
              } catch (e) { out.errors.push('localStorage: ' + e.message); }
              try {
                const list = indexedDB.databases ? await indexedDB.databases() : [];
                for (const d of list) {
                  if (!d.name || !d.name.startsWith('redcat-recovery-saves')) continue;
                  try {
                    const value = await new Promise((resolve, reject) => {
                      const r = indexedDB.open(d.name);
                      r.onerror = () => reject(r.error);
                      r.onupgradeneeded = () => { r.transaction.abort(); };
                      r.onsuccess = () => {
                        const db = r.result;
                        if (!db.objectStoreNames.contains('history')) { db.close(); resolve(undefined); return; }
                        const g = db.transaction('history', 'readonly').objectStore('history').get('rolling');
                        g.onsuccess = () => { db.close(); resolve(g.result); };
                        g.onerror = () => { db.close(); reject(g.error); };
                      };
                    });
                    if (value !== undefined) out.databases[d.name] = { version: d.version || 1, rolling: value };
                  } catch (e) { out.errors.push(d.name + ': ' + (e && e.message)); }
                }
              } catch (e) { out.errors.push('indexedDB: ' + e.message); }
              let text;
              try { text = JSON.stringify(out); } catch (e) { out.databases = {}; out.errors.push('history not JSON: ' + e.message); text = JSON.stringify(out); }
              RedCatLegacy.done(text);
            })();
            </script>
        """.trimIndent()
    }
}
