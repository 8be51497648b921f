/*
 * Robolectric tests of ringing against the local server that UjiDenganServer sets up. They cover
 * push messages that start and stop a ring and refuse a stopped call, a new token reaching the
 * server, RingService ringing until the call is answered, an unreachable base server not blocking
 * the linked one, and the session-ended notice.
 */
package id.garrito.keluarga

import android.webkit.CookieManager

import com.google.firebase.messaging.RemoteMessage

import id.garrito.keluarga.call.FcmService
import id.garrito.keluarga.call.RingService
import id.garrito.keluarga.call.Ringer
import id.garrito.keluarga.server.ServerLembaga

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class DeringTest : UjiDenganServer() {

    private val fcm by lazy { Robolectric.buildService(FcmService::class.java).create().get() }

    /**
     * Wraps the given key-value pairs as the message data and delivers it directly to the service.
     */
    private fun pesan(vararg isi: Pair<String, String>) = fcm.onMessageReceived(RemoteMessage(mapOf(*isi)))

    @Test
    fun pushCallBerderingDanEndedMenghentikannya() {
        // The server is sent with a trailing slash, and the next assertion expects the stored
        // value without it.
        pesan("type" to "call", "call_id" to "7", "dari" to "Ibu", "server" to server.baseUrl + "/")
        assertTrue(Ringer.sedangDering(ctx))
        assertEquals(server.baseUrl, Ringer.deringServer(ctx))
        assertTrue("Ibu" in judulNotifikasi())

        // An "ended" push for another id must leave call 7 ringing, matching the early return in
        // Ringer.stop.
        pesan("type" to "ended", "call_id" to "8")
        assertTrue(Ringer.sedangDering(ctx))
        pesan("type" to "ended", "call_id" to "7")
        assertFalse(Ringer.sedangDering(ctx))
        assertFalse("Ibu" in judulNotifikasi())

        // Panggilan yang sudah dihentikan tidak berdering lagi.
        pesan("type" to "call", "call_id" to "7", "dari" to "Ibu")
        assertFalse(Ringer.sedangDering(ctx))
    }

    @Test
    fun tokenBaruSampaiKeServer() {
        fcm.onNewToken("token-1")
        // Polls because the upload runs on a background thread; it also requires fcm_token_ok_at,
        // which is written only after a server accepted the token.
        tunggu { server.token(sesi) == "token-1" && pref.getLong("fcm_token_ok_at", 0L) > 0 }
    }

    @Test
    fun ringServiceBerderingLaluBerhentiSetelahDijawab() {
        // Registers a call on the server; the test then waits up to 15 s for the service to ring,
        // marks the call answered, and waits for the ring to stop.
        val id = server.panggil("Bapak")
        val layanan = Robolectric.buildService(RingService::class.java).create()
        try {
            tunggu { Ringer.sedangDering(ctx) }
            assertTrue("Bapak" in judulNotifikasi())
            server.jawab(id)
            tunggu { !Ringer.sedangDering(ctx) }
        } finally {
            layanan.destroy()
        }
    }

    @Test
    fun serverTakTerjangkauTidakMenghalangiServerBerikutnya() {
        // Server bawaan tak terjangkau; server yang memanggil tertaut sesudahnya.
        val mati = ServerLembaga().use { it.baseUrl }
        pref.edit().putString("base_url", mati)
            .putStringSet("server_tertaut", setOf(server.baseUrl)).commit()
        // The dead server gets a family cookie too, so kirimToken-style loops and the service
        // really try it before reaching the live one.
        CookieManager.getInstance().setCookie(mati, "wv2_fam=$sesi")
        server.panggil("Kakak")
        val layanan = Robolectric.buildService(RingService::class.java).create()
        try {
            tunggu { Ringer.sedangDering(ctx) }
        } finally {
            layanan.destroy()
        }
    }

    @Test
    fun sesiBerakhirMemberiNotifikasi() {
        // Removing the session makes the server answer 401 to this cookie, and the test waits for
        // the session-ended title.
        server.keluar(sesi)
        val layanan = Robolectric.buildService(RingService::class.java).create()
        try {
            tunggu { "Sesi Rindu Rumah berakhir" in judulNotifikasi() }
        } finally {
            layanan.destroy()
        }
    }
}
