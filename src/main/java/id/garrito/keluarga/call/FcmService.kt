package id.garrito.keluarga.call

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import id.garrito.keluarga.ui.IncomingCallActivity
import id.garrito.keluarga.ui.MainActivity

/**
 * Penerima pesan Firebase Cloud Messaging untuk panggilan, obrolan, dan info.
 *
 * Setiap pesan dapat membawa `server` (asal peladen); asal itu hanya dipakai bila
 * termasuk server yang tertaut di aplikasi.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Ringer.uploadFcmToken(this, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        // A missing or non-numeric call_id becomes 0, which is still passed to stop and
        // closeIfActive.
        val callId = d["call_id"]?.toIntOrNull() ?: 0
        // A trailing slash is trimmed so the origin matches the linked-server entries compared on
        // the next line.
        val server = (d["server"] ?: "").trimEnd('/')
        // Asal yang bukan server tertaut diabaikan (jatuh ke string kosong).
        val asal = server.takeIf { it.isNotEmpty() && it in MainActivity.urlTertaut(this) }.orEmpty()

        // Pastikan layanan pemantau berjalan, lalu bersihkan dering yang sudah basi.
        RingService.start(this)
        // These two steps run for every message type, including unknown ones that end up showing
        // nothing.
        Ringer.sapuDeringBasi(this)

        when (d["type"]) {
            "call" -> {
                // The caller-supplied origin is passed as asal, so an unlinked server rings with
                // an empty origin instead of its own.
                Ringer.ring(this, d["dari"] ?: "Keluarga Anda", callId, server = asal)
                return
            }
            "chat" -> {
                Ringer.chat(this, d["dari"] ?: "Keluarga Anda", asal, d["isi"] ?: "")
                return
            }
            "missed" -> {
                // Panggilan tak dijawab: hentikan dering di perangkat ini, tutup jendela
                // masuk bila masih terbuka, lalu tampilkan notifikasi tak terjawab.
                Ringer.stop(this, callId); IncomingCallActivity.closeIfActive(callId)
                Ringer.takTerjawab(this, d["dari"] ?: "Keluarga Anda")
                return
            }
            "answered" -> {
                // Sudah dijawab di perangkat lain: hentikan dering di perangkat ini juga.
                Ringer.stop(this, callId)
                IncomingCallActivity.closeIfActive(callId)
                return
            }
            "ended" -> {
                // Panggilan berakhir: hentikan dering dan tutup jendela masuk.
                Ringer.stop(this, callId)
                IncomingCallActivity.closeIfActive(callId)
                return
            }
            "stop" -> {
                // Panggilan dibatalkan: hentikan dering di perangkat ini.
                Ringer.stop(this, callId); IncomingCallActivity.closeIfActive(callId)
                return
            }
            "info" -> {
                Ringer.info(this, d["judul"] ?: "Rindu Rumah", d["isi"] ?: "")
                return
            }
        }

        // Tanpa type yang dikenal: tampilkan sebagai info bila ada judul atau isi.
        val judul = d["judul"]
        val isi = d["isi"]
        // A message with neither a title nor a body is dropped silently.
        if (judul.isNullOrBlank() && isi.isNullOrBlank()) return
        Ringer.info(this, judul?.takeIf { it.isNotBlank() } ?: "Rindu Rumah", isi ?: "")
    }
}
