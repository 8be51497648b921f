/*
 * Base for the Robolectric tests. Each test gets a fresh ServerLembaga on a free localhost port,
 * set as base_url and logged into, with the session placed in the WebView cookie store as wv2_fam,
 * so linking, polling and token upload reach it. The server is closed after each test. The helpers
 * poll for conditions, find text views, locate MainActivity's WebView and list notification
 * titles.
 */
package id.garrito.keluarga

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView

import id.garrito.keluarga.server.ServerLembaga

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Server pengganti di mesin ini sebagai server bawaan, dan keluarga sudah masuk ke sana. */
@RunWith(RobolectricTestRunner::class)
abstract class UjiDenganServer {

    /**
     * JUnit creates a new instance per test, so each test gets its own server and port.
     */
    val server = ServerLembaga()
    val ctx get() = RuntimeEnvironment.getApplication()
    val pref get() = ctx.getSharedPreferences("rindu", 0)
    val nm get() = ctx.getSystemService(NotificationManager::class.java)!!
    lateinit var sesi: String

    @Before
    fun masuk() {
        // commit writes synchronously, so the app code started next already reads this base_url.
        pref.edit().putString("base_url", server.baseUrl).commit()
        sesi = server.masuk()
        // Seperti cookie yang dipasang halaman masuk di WebView.
        CookieManager.getInstance().setCookie(server.baseUrl, "wv2_fam=$sesi")
    }

    @After
    fun tutup() = server.close()

    /** Tunggu paling lama [batasMs] sampai [syarat] terpenuhi. */
    fun tunggu(batasMs: Long = 15_000L, syarat: () -> Boolean) {
        val akhir = System.currentTimeMillis() + batasMs
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once; otherwise it polls every 100 ms and throws IllegalStateException "waktu habis"
        // after batasMs.
        while (!syarat()) {
            check(System.currentTimeMillis() < akhir) { "waktu habis" }
            Thread.sleep(100)
        }
    }

    /**
     * Depth-first over the view tree, with TextView tested before ViewGroup; TextView subclasses
     * are included.
     */
    fun semuaTeks(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { semuaTeks(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first exact text match and throws NoSuchElementException when there is none.
     */
    fun teks(v: View, t: String): TextView = semuaTeks(v).first { it.text.toString() == t }

    /**
     * Relies on MainActivity having set the WebView itself as its content view.
     */
    fun webView(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Titles of the notifications still active; an entry can be null when a notification has no
     * title.
     */
    fun judulNotifikasi() = nm.activeNotifications.map { it.notification.extras.getString(Notification.EXTRA_TITLE) }
}
