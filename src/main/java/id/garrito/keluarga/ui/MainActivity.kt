/*
 * Hosts the institution's web app in a WebView and starts RingService on every create. After each
 * page finishes loading, tautkan records that page's origin in the "server_tertaut" set when a
 * wv2_fam cookie exists for it. urlTertaut merges that set with the base URL; Ringer.kirimToken
 * sends tokens to that list, and onCreate uses it to accept or reject the url extra. The menu and
 * onResume both lead to PeriksaDering.
 */
package id.garrito.keluarga.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import id.garrito.keluarga.call.PeriksaDering
import id.garrito.keluarga.call.Ringer
import id.garrito.keluarga.call.RingService

/**
 * Layar utama: aplikasi web lembaga dalam WebView. Server yang memasang cookie keluarga
 * `wv2_fam` menjadi server tertaut, yang dipantau RingService.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cookies must be kept, since both linking and token upload depend on the wv2_fam cookie
        // the login page sets.
        CookieManager.getInstance().setAcceptCookie(true)
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Dengan WebViewClient, tautan tetap dibuka di dalam WebView.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // Runs for each finished page load, including pages reached through links, so
                    // any origin the family logs into becomes linked.
                    if (url != null) tautkan(this@MainActivity, url)
                }
            }
        }
        setContentView(web)
        val url = intent.getStringExtra("url")
        web.loadUrl(if (url != null && url in urlTertaut(this)) url else Ringer.baseUrl(this))
        RingService.start(this)
    }

    override fun onResume() {
        super.onResume()
        PeriksaDering.tawarkanOtomatis(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu has a single item, so onOptionsItemSelected does not check which item was
        // chosen.
        menu.add("Periksa Dering")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        PeriksaDering.tampilkan(this)
        return true
    }

    companion object {
        private const val K_TERTAUT = "server_tertaut"

        private fun pref(ctx: Context) = ctx.getSharedPreferences("rindu", Context.MODE_PRIVATE)

        /** Server bawaan lebih dulu, lalu server tertaut lainnya, tanpa ganda. */
        fun urlTertaut(ctx: Context): List<String> =
            (listOf(Ringer.baseUrl(ctx)) + pref(ctx).getStringSet(K_TERTAUT, null).orEmpty().sorted()).distinct()

        /** Asal halaman (scheme://host[:port]) ditautkan bila cookie keluarganya ada. */
        private fun tautkan(ctx: Context, url: String) {
            val u = Uri.parse(url)
            val host = u.host ?: return
            val asal = "${u.scheme}://$host" + if (u.port != -1) ":${u.port}" else ""
            val cookie = try {
                CookieManager.getInstance().getCookie(asal)
            } catch (e: Exception) {
                null
            }
            // A null cookie or one without wv2_fam leaves the set unchanged; origins are only
            // added here, never removed.
            if (cookie?.contains("wv2_fam") != true) return
            val lama = pref(ctx).getStringSet(K_TERTAUT, null).orEmpty()
            // lama + asal builds a new set rather than changing the one returned by getStringSet.
            if (asal !in lama) pref(ctx).edit().putStringSet(K_TERTAUT, lama + asal).apply()
        }
    }
}
