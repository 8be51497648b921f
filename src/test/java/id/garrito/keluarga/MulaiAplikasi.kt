/*
 * Prints what a user would see at startup rather than asserting anything: the loaded page, the
 * Periksa Dering dialog text, and the active notifications after the service started by
 * MainActivity has run for 2 s.
 */
package id.garrito.keluarga

import android.app.Notification

import id.garrito.keluarga.call.RingService
import id.garrito.keluarga.ui.MainActivity

import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Contoh mulai (README): server pengganti, keluarga masuk, aplikasi dibuka dan layanan pemantau
 * yang dimulainya dijalankan; lalu yang tampil bagi pengguna dicetak.
 */
class MulaiAplikasi : UjiDenganServer() {

    @Test
    fun mulai() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = webView(a)
        println("Halaman dimuat: ${shadowOf(web).lastLoadedUrl}")
        // The dialog may be absent, in which case nothing is printed for it.
        ShadowDialog.getLatestDialog()?.let { dlg ->
            println("Popup Periksa Dering:")
            semuaTeks(dlg.window!!.decorView).filter { it.text.isNotBlank() }.forEach { println("  ${it.text}") }
        }
        // Builds the service from the exact intent MainActivity started; startCommand passes flags
        // 0 and start id 1.
        val layanan = Robolectric.buildService(RingService::class.java, shadowOf(ctx).nextStartedService)
            .create().startCommand(0, 1)
        // A fixed 2 s pause lets background work post its notifications before they are listed.
        Thread.sleep(2_000L)
        nm.activeNotifications.forEach {
            val e = it.notification.extras
            println("Notifikasi [${it.notification.channelId}] ${e.getString(Notification.EXTRA_TITLE)}: ${e.getString(Notification.EXTRA_TEXT)}")
        }
        layanan.destroy()
    }
}
