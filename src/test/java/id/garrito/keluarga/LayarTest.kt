/*
 * Robolectric UI tests: MainActivity loading the base server and linking a second origin, the call
 * screen launched from the ring's full-screen intent and answered, closeIfActive matching by id,
 * the Periksa Dering dialog offered once across resumes and again via the menu, and
 * re-registration sending the stored token.
 */
package id.garrito.keluarga

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.ViewGroup

import id.garrito.keluarga.call.PeriksaDering
import id.garrito.keluarga.call.RingService
import id.garrito.keluarga.call.Ringer
import id.garrito.keluarga.server.ServerLembaga
import id.garrito.keluarga.ui.IncomingCallActivity
import id.garrito.keluarga.ui.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LayarTest : UjiDenganServer() {

    @Test
    fun mainActivityMemuatServerDanMenautkanAsal() {
        ServerLembaga().use { lain ->
            android.webkit.CookieManager.getInstance().setCookie(lain.baseUrl, "wv2_fam=${lain.masuk()}")
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val web = webView(a)
            assertEquals(server.baseUrl, shadowOf(web).lastLoadedUrl)
            assertEquals(RingService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)

            // Simulates a finished page with a path; only the origin is linked, so the list reads
            // base, then the other server.
            web.webViewClient.onPageFinished(web, lain.baseUrl + "/beranda")
            assertEquals(listOf(server.baseUrl, lain.baseUrl), MainActivity.urlTertaut(ctx))
        }
    }

    @Test
    fun layarPanggilanDariDeringLaluAngkat() {
        Ringer.ring(ctx, "Ibu", 7, server = server.baseUrl)
        // Exactly one notification on the ring channel is expected; its full-screen intent is used
        // to start the screen as the system would.
        val dering = nm.activeNotifications.single { it.notification.channelId == "ring_v2" }.notification
        val a = Robolectric.buildActivity(
            IncomingCallActivity::class.java, shadowOf(dering.fullScreenIntent).savedIntent,
        ).setup().get()
        assertSame(a, IncomingCallActivity.active)
        teks(a.window.decorView, "Ibu")

        teks(a.window.decorView, "Angkat").performClick()
        // Angkat must have stopped the ring for call 7 and opened MainActivity with the call's
        // server.
        assertFalse(Ringer.sedangDering(ctx))
        val buka = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, buka.component?.className)
        assertEquals(server.baseUrl, buka.getStringExtra("url"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun closeIfActiveHanyaUntukPanggilannya() {
        val a = Robolectric.buildActivity(
            IncomingCallActivity::class.java, Intent(ctx, IncomingCallActivity::class.java).putExtra("call_id", 7),
        ).setup().get()
        // Call 8 is not this screen's call, so it must stay open; call 7 closes it.
        IncomingCallActivity.closeIfActive(8)
        assertFalse(a.isFinishing)
        IncomingCallActivity.closeIfActive(7)
        assertTrue(a.isFinishing)
    }

    @Test
    fun periksaDeringDitawarkanSekaliSehariDanLewatMenu() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val isi = ShadowDialog.getLatestDialog().window!!.decorView
        teks(isi, "Periksa Dering")
        teks(isi, "Bebas dari hemat baterai")

        c.pause().resume()
        // A pause and resume must not show the dialog again, while menu item 0 shows a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        shadowOf(c.get()).clickMenuItem(0)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun benahiPendaftaranMengirimTokenUlang() {
        // Adds an enabled package entry named com.google.android.gms to the shadow package manager
        // before the dialog is built.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        // The token is written straight to preferences, so the test does not depend on FCM.
        pref.edit().putString("fcm_token", "token-2").commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PeriksaDering.tampilkan(a)
        semuaTeks(ShadowDialog.getLatestDialog().window!!.decorView)
            .first { it.text == "Perangkat terdaftar di server lembaga" }.let { (it.parent as ViewGroup).performClick() }
        tunggu {
            // The main looper is drained on each poll so the UI callback from daftarUlangToken and
            // its toast can run.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == "✓ Terdaftar di 1 server."
        }
        // The server must hold the token for this test's session, proving the cookie was
        // forwarded.
        assertEquals("token-2", server.token(sesi))
    }
}
