package com.zendavia.redcatspookkasteel

/**
 * HTML and script the local host serves alongside the game's pages.
 */
object HostPages {

    /**
     * Script for the game's pages. It tells the host (token-gated) when the
     * page is ready and when the start menu's quit finished, and opens the
     * quit dialog on Escape in the start menu unless the page's own handlers
     * already took the key. With [debug] the debug channel is appended.
     */
    fun hostScript(token: String, debug: Boolean): String =
        "<script>(() => {\n" +
        "  const say = (what) => fetch('/__android/' + what + '?t=$token', { method: 'POST', keepalive: true }).catch(() => {});\n" +
        "  const shown = (id) => { const el = document.getElementById(id); return !!el && !el.hidden; };\n" +
        "  window.addEventListener('keydown', (e) => {\n" +
        "    if (e.code !== 'Escape' || e.repeat || !shown('menu') || document.querySelector('dialog[open]')) return;\n" +
        "    // after the page's own handlers: they say (preventDefault) when the menu went a page back\n" +
        "    setTimeout(() => {\n" +
        "      if (e.defaultPrevented || !shown('menu') || document.querySelector('dialog[open]')) return;\n" +
        "      const quit = document.getElementById('open-quit');\n" +
        "      if (quit) quit.click();\n" +
        "    }, 0);\n" +
        "  }, true);\n" +
        "  document.addEventListener('DOMContentLoaded', () => {\n" +
        "    const done = document.getElementById('menu-quit-done');\n" +
        "    if (done) new MutationObserver(() => { if (!done.hidden) say('quit'); }).observe(done, { attributes: true, attributeFilter: ['hidden'] });\n" +
        "    say('ready');\n" +
        "  });\n" +
        "  " + (if (debug) DEBUG_CHANNEL else "") + "\n})();</script>"

    /**
     * The debug channel: pulls script jobs from the local server, runs them
     * and posts each result (or error) back as JSON.
     */
    private const val DEBUG_CHANNEL =
        "\n  const AsyncFunction = (async () => {}).constructor;\n" +
        "  (async () => {\n" +
        "    for (;;) {\n" +
        "      try {\n" +
        "        const job = await (await fetch('/__android/debug/next', { method: 'POST' })).json();\n" +
        "        if (!job || !job.id) continue;\n" +
        "        let result;\n" +
        "        try { result = { value: await new AsyncFunction(job.code)() }; } catch (e) { result = { error: String(e && e.stack || e) }; }\n" +
        "        let text; try { text = JSON.stringify(result); } catch (e) { text = JSON.stringify({ error: 'result is not JSON: ' + e.message }); }\n" +
        "        await fetch('/__android/debug/result?id=' + job.id, { method: 'POST', body: text === undefined ? '{}' : text });\n" +
        "      } catch (e) { await new Promise((r) => setTimeout(r, 1000)); }\n" +
        "    }\n" +
        "  })();"

    /**
     * Page that imports the exported legacy saves into this origin's
     * localStorage and IndexedDB without overwriting existing entries,
     * reports the outcome to the host and then opens the game.
     */
    fun legacyPage(token: String): String =
        "<!doctype html><html lang=\"nl\"><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width\">\n" +
        "<title>RedCat Spookkasteel</title><body style=\"margin:0;background:#000;" +
        "color:#9aa3b8;font:16px system-ui,sans-serif;display:grid;place-items:center;" +
        "height:100vh\">\n<p>Opgeslagen spellen overnemen…</p><script>\n" +
        "(async () => {\n" +
        "  const note = { local: 0, skipped: [], databases: 0, errors: [] };\n" +
        "  try {\n" +
        "    const data = await (await fetch('/__android/legacy-data?t=$token')).json();\n" +
        "    const keys = Object.keys(data.local || {})" +
        ".sort((a, b) => data.local[a].length - data.local[b].length);\n" +
        "    for (const k of keys) {\n" +
        "      try { if (localStorage.getItem(k) === null) localStorage.setItem(k, data.local[k]); note.local++; } catch (e) { note.skipped.push(k); }\n" +
        "    }\n" +
        "    for (const [name, d] of Object.entries(data.databases || {})) {\n" +
        "      try {\n" +
        "        await new Promise((resolve, reject) => {\n" +
        "          const r = indexedDB.open(name, 1);\n" +
        "          r.onupgradeneeded = () => { if (!r.result.objectStoreNames.contains('history')) r.result.createObjectStore('history'); };\n" +
        "          r.onerror = () => reject(r.error);\n" +
        "          r.onsuccess = () => {\n" +
        "            const db = r.result, t = db.transaction('history', 'readwrite'), s = t.objectStore('history');\n" +
        "            const g = s.get('rolling');\n" +
        "            g.onsuccess = () => { if (g.result === undefined) s.put(d.rolling, 'rolling'); };\n" +
        "            t.oncomplete = () => { db.close(); resolve(); };\n" +
        "            t.onerror = t.onabort = () => { db.close(); reject(t.error); };\n" +
        "          };\n" +
        "        });\n" +
        "        note.databases++;\n" +
        "      } catch (e) { note.errors.push(name + ': ' + (e && e.message)); }\n" +
        "    }\n" +
        "    note.exportErrors = data.errors || [];\n" +
        "    await fetch('/__android/legacy-done?t=$token', { method: 'POST', body: JSON.stringify(note) });\n" +
        "  } catch (e) { /* not settled: tried again at the next start */ }\n" +
        "  location.replace('/index.html');\n" +
        "})();\n</script></body></html>"
}
