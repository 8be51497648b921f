/*
 * Keeps the ringing state of one incoming call in the "rindu" preferences, posts call and message
 * notifications, and sends the stored FCM token to linked servers. ring writes the call id, start
 * time and server, posts an insistent full-screen notification and, with overlay permission, also
 * starts the call screen directly. stop clears that state and remembers the stopped id, so a later
 * ring for the same nonzero id is ignored. The query methods read the start time, where any value
 * above 0 means ringing. uploadFcmToken, pastikanTokenSegar and daftarUlangToken all send through
 * kirimToken, each on its own kind of thread.
 */
package id.garrito.keluarga.call

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat

import id.garrito.keluarga.R
import id.garrito.keluarga.ui.IncomingCallActivity
import id.garrito.keluarga.ui.MainActivity

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Dering panggilan, notifikasi pesan, dan pendaftaran token FCM ke server tertaut.
 * Status dering disimpan di SharedPreferences "rindu".
 */
object Ringer {

    /**
     * Channel sound is set once in createChannels, and Android keeps a channel's sound after the
     * channel is created, so a different sound would need a different channel id.
     */
    private const val KANAL_RING = "ring_v2"
    private const val KANAL_PESAN = "pesan"
    /**
     * NOTIF_RING is also the request code of the ring PendingIntent; every message notification
     * shares NOTIF_PESAN and differs only by tag.
     */
    private const val NOTIF_RING = 2
    private const val NOTIF_PESAN = 3
    /**
     * A fixed tag, so sesiBerakhir replaces its own earlier notice and sesiPulih can cancel
     * exactly that notice.
     */
    private const val TAG_SESI = "sesi"

    /**
     * K_ID, K_MULAI and K_SERVER describe the current ring and are removed together by stop;
     * K_BERHENTI outlives them and holds the last stopped call id.
     */
    private const val K_ID = "dering_id"
    private const val K_MULAI = "dering_mulai"
    private const val K_SERVER = "dering_server"
    private const val K_BERHENTI = "dering_berhenti"
    /**
     * K_TOKEN is written before any upload, so a send that fails can be repeated later from the
     * stored value.
     */
    private const val K_TOKEN = "fcm_token"
    /**
     * Time of the last send that at least one server accepted; pastikanTokenSegar compares it
     * against HARI.
     */
    private const val K_TOKEN_OK = "fcm_token_ok_at"

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private const val HARI = 24 * 3600_000L

    /**
     * One shared client. The 8-second connect and read limits bound how long one unreachable
     * server holds up the loop in kirimToken, which can run on the caller's own thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /** Kapan pastikanTokenSegar terakhir mencoba mengirim. */
    @Volatile private var segarDicobaAt = 0L

    /**
     * The same file name is used by MainActivity.pref and by the tests, so all of them share these
     * keys.
     */
    private fun pref(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("rindu", Context.MODE_PRIVATE)

    /**
     * May return null; every caller uses ?. so a missing manager silently skips the notification.
     */
    private fun nm(ctx: Context): NotificationManager? = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Called before every ring and message notification, so the channels exist even when no screen
     * has run yet; creating an existing channel again leaves its user-changed settings in place.
     */
    fun createChannels(ctx: Context) {
        val ring = NotificationChannel(KANAL_RING, "Panggilan masuk", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        nm(ctx)?.createNotificationChannels(
            listOf(
                ring,
                NotificationChannel("monitor", "Pemantau panggilan", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(KANAL_PESAN, "Pesan dan info", NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }

    /** Asal server bawaan tanpa garis miring di akhir. */
    fun baseUrl(ctx: Context): String =
        (pref(ctx).getString("base_url", null) ?: ctx.getString(R.string.base_url)).trimEnd('/')

    // ── Dering ────────────────────────────────────────────────────────────────
    fun ring(ctx: Context, dari: String, callId: Int, server: String = "") {
        // All later reads use this same preferences instance, including the delayed check posted
        // at the end.
        val p = pref(ctx)
        // Panggilan yang sedang berdering tidak diulang; yang sudah dihentikan tidak berdering lagi.
        if (sedangDering(ctx) && p.getInt(K_ID, 0) == callId) return
        // Call id 0 (the test call from ujiLayar) is never blocked. Example: ring(7), then
        // stop(ctx, 7) stores 7 as stopped; a repeated ring(7) returns here, while ring(8) still
        // rings.
        if (callId != 0 && p.getInt(K_BERHENTI, 0) == callId) return
        createChannels(ctx)
        // The start time serves both as the ringing flag and as the identity of this particular
        // ring for the 5-second check below.
        val mulai = System.currentTimeMillis()
        // State is written before the notification is posted, so sedangDering is already true even
        // if notify later throws.
        p.edit().putInt(K_ID, callId).putLong(K_MULAI, mulai).putString(K_SERVER, server).apply()

        // The same intent serves the full-screen notification and the direct start;
        // IncomingCallActivity.onCreate reads these three extras.
        val layar = Intent(ctx, IncomingCallActivity::class.java)
            .putExtra("dari", dari).putExtra("call_id", callId).putExtra("server", server)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT makes a new call replace the extras held by an earlier PendingIntent
        // with the same request code.
        val pi = PendingIntent.getActivity(
            ctx, NOTIF_RING, layar,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, KANAL_RING)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(dari)
            .setContentText("Panggilan masuk")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .build()
        // Insistent: nada dering berulang sampai notifikasi dibatalkan.
        n.flags = n.flags or Notification.FLAG_INSISTENT
        try {
            nm(ctx)?.notify(NOTIF_RING, n)
        } catch (e: Exception) {
        }

        // Without overlay permission no background start is tried, and only the full-screen
        // notification can show the screen.
        if (!Settings.canDrawOverlays(ctx)) return
        try {
            ctx.startActivity(layar)
        } catch (e: Exception) {
        }
        // Layar belum juga tampil padahal dering yang sama masih berbunyi: diblokir merek HP.
        Handler(Looper.getMainLooper()).postDelayed({
            // After 5 s this only records launch_diblokir_at when no call screen exists and
            // K_MULAI still equals this ring's start, meaning the ring was neither stopped nor
            // replaced meanwhile.
            if (IncomingCallActivity.active == null && p.getLong(K_MULAI, 0L) == mulai) {
                p.edit().putLong("launch_diblokir_at", System.currentTimeMillis()).apply()
            }
        }, 5_000L)
    }

    /** Hentikan dering; callId bukan 0 yang bukan panggilan berdering dibiarkan. */
    fun stop(ctx: Context, callId: Int = 0) {
        val p = pref(ctx)
        val id = p.getInt(K_ID, 0)
        // While ringing, a stop for a different nonzero id is ignored, so "ended" for call 8
        // leaves call 7 ringing. When nothing rings, a nonzero id still gets recorded, so a late
        // push for that call will not ring.
        if (sedangDering(ctx) && callId != 0 && callId != id) return
        // Id 0 means "whatever is ringing": with call 7 ringing, stop(ctx) records 7. If nothing
        // rings and the id is 0, henti is 0 and the previous K_BERHENTI stays.
        val henti = if (callId != 0) callId else id
        val e = p.edit().remove(K_ID).remove(K_MULAI).remove(K_SERVER)
        if (henti != 0) e.putInt(K_BERHENTI, henti)
        e.apply()
        try {
            // The cancel runs even when the early return did not apply and nothing was posted.
            nm(ctx)?.cancel(NOTIF_RING)
        } catch (e: Exception) {
        }
    }

    fun sedangDering(ctx: Context): Boolean = pref(ctx).getLong(K_MULAI, 0L) > 0

    /**
     * Always false when nothing rings, because the stored 0 is not greater than any t of 0 or
     * more.
     */
    fun deringMulaiSetelah(ctx: Context, t: Long): Boolean = pref(ctx).getLong(K_MULAI, 0L) > t

    /**
     * Empty string when no ring is stored.
     */
    fun deringServer(ctx: Context): String = pref(ctx).getString(K_SERVER, null).orEmpty()

    /** Dering lebih dari 60 detik dianggap basi. */
    fun sapuDeringBasi(ctx: Context) {
        val mulai = pref(ctx).getLong(K_MULAI, 0L)
        // Example: a ring started 61,000 ms ago exceeds 60,000, so it is stopped with id 0
        // (recording its id as stopped) and any call screen is closed, whichever call that screen
        // shows.
        if (mulai > 0 && System.currentTimeMillis() - mulai > 60_000L) {
            stop(ctx)
            IncomingCallActivity.closeIfActive()
        }
    }

    /** Uji layar panggilan 6 detik lagi, dari server yang bukan server tertaut. */
    fun ujiLayar(ctx: Context) {
        val app = ctx.applicationContext
        // Uses the application context so the delay does not keep an activity alive. Id 0 never
        // counts as stopped, and server "uji" is not in urlTertaut, so answering opens the base
        // URL.
        Handler(Looper.getMainLooper()).postDelayed({ ring(app, "Panggilan uji", 0, server = "uji") }, 6_000L)
    }

    // ── Notifikasi pesan: satu per pengirim/judul ────────────────────────────
    private fun pesan(ctx: Context, tag: String, judul: String, isi: String, url: String = "") {
        createChannels(ctx)
        // An empty url is not in urlTertaut, so MainActivity falls back to baseUrl.
        val buka = Intent(ctx, MainActivity::class.java).putExtra("url", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // tag.hashCode() gives each tag its own request code, so FLAG_UPDATE_CURRENT does not
        // overwrite the url of another tag's pending intent.
        val pi = PendingIntent.getActivity(
            ctx, tag.hashCode(), buka,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, KANAL_PESAN)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(judul)
            .setContentText(isi)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            // Notifying with the same tag and id replaces the earlier notification, which gives
            // one notification per sender or title.
            nm(ctx)?.notify(tag, NOTIF_PESAN, n)
        } catch (e: Exception) {
        }
    }

    /**
     * Tapping opens the sender's origin asal in MainActivity, provided that origin is linked.
     */
    fun chat(ctx: Context, dari: String, asal: String, isi: String) = pesan(ctx, "chat:$dari", dari, isi, asal)

    /**
     * The "tak:" prefix keeps missed-call notices apart from chat notices from the same sender.
     */
    fun takTerjawab(ctx: Context, dari: String) =
        pesan(ctx, "tak:$dari", "Panggilan tak terjawab", "Dari $dari")

    fun info(ctx: Context, judul: String, isi: String) = pesan(ctx, "info:$judul", judul, isi)

    fun sesiBerakhir(ctx: Context) = pesan(
        ctx, TAG_SESI, "Sesi Rindu Rumah berakhir",
        "Buka aplikasi lalu masuk lagi supaya panggilan keluarga tetap berdering.",
    )

    fun sesiPulih(ctx: Context) {
        try {
            nm(ctx)?.cancel(TAG_SESI, NOTIF_PESAN)
        } catch (e: Exception) {
        }
    }

    // ── Token FCM ─────────────────────────────────────────────────────────────
    fun uploadFcmToken(ctx: Context, token: String) {
        // The token is stored first, so pastikanTokenSegar and daftarUlangToken can resend it if
        // this attempt fails.
        pref(ctx).edit().putString(K_TOKEN, token).apply()
        val app = ctx.applicationContext
        // The network call runs on a new thread because kirimToken blocks on HTTP.
        Thread { kirimToken(app) }.start()
    }

    /** Dipanggil di utas pemantau: kirim ulang bila belum/sudah sehari, paling sering 10 menit sekali. */
    fun pastikanTokenSegar(ctx: Context) {
        val sekarang = System.currentTimeMillis()
        val okAt = pref(ctx).getLong(K_TOKEN_OK, 0L)
        // Skips when a send succeeded less than a day ago; okAt 0 means never sent, so the check
        // falls through.
        if (okAt > 0 && sekarang - okAt < HARI) return
        // At most one attempt per 10 minutes (600,000 ms), counted from the last attempt, failed
        // ones included. Example: last success 25 h ago and last attempt 3 min ago returns here.
        // segarDicobaAt lives only in memory and starts at 0, so the first call after a process
        // start always tries.
        if (sekarang - segarDicobaAt < 10 * 60_000L) return
        segarDicobaAt = sekarang
        // Runs on the caller's thread, which therefore blocks for up to the HTTP timeouts for each
        // server.
        kirimToken(ctx)
    }

    fun daftarUlangToken(act: Activity, cb: (Boolean, String) -> Unit) {
        val app = act.applicationContext
        Thread {
            val (ok, pesan) = kirimToken(app)
            // The callback runs on the UI thread with kirimToken's result pair; the activity
            // reference is held until the send ends.
            act.runOnUiThread { cb(ok, pesan) }
        }.start()
    }

    /** Kirim token tersimpan ke tiap server tertaut yang punya cookie keluarga. */
    private fun kirimToken(ctx: Context): Pair<Boolean, String> {
        val token = pref(ctx).getString(K_TOKEN, null)
        // Without a stored token nothing is sent and K_TOKEN_OK is left unchanged.
        if (token.isNullOrEmpty()) {
            return false to "HP ini belum mendapat token dari Google. Nyalakan internet, buka ulang aplikasi, lalu coba lagi."
        }
        // masuk counts servers with a family cookie, ok counts 2xx answers, and sebab keeps only
        // the last failure message.
        var masuk = 0
        var ok = 0
        var sebab = ""
        for (server in MainActivity.urlTertaut(ctx)) {
            val cookie = try {
                CookieManager.getInstance().getCookie(server)
            } catch (e: Exception) {
                null
            }
            // A substring test on the whole cookie header; servers without the family cookie are
            // skipped and not counted.
            if (cookie.isNullOrBlank() || !cookie.contains("wv2_fam")) continue
            masuk++
            try {
                val body = JSONObject().put("token", token).toString()
                    .toRequestBody("application/json".toMediaType())
                // The WebView cookie header is forwarded as is, so the server sees the logged-in
                // session; use closes the response.
                http.newCall(
                    Request.Builder().url("$server/api/app/fcm-token").header("Cookie", cookie).post(body).build(),
                ).execute().use {
                    if (it.isSuccessful) ok++ else sebab = "Server $server menjawab HTTP ${it.code}."
                }
            } catch (e: Exception) {
                // One failing server is recorded and the loop goes on, so an unreachable base
                // server does not stop sends to later servers.
                sebab = "Tidak bisa menghubungi $server: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        if (masuk == 0) return false to "Belum masuk ke server lembaga mana pun. Buka aplikasi lalu masuk dulu."
        // Every cookie-holding server failed, so the message is the last failure seen.
        if (ok == 0) return false to sebab
        pref(ctx).edit().putLong(K_TOKEN_OK, System.currentTimeMillis()).apply()
        // One accepted server is enough to count as success. Example: two linked servers, one
        // answering 401 and one 200, saves the time and returns "Terdaftar di 1 server."
        return true to "Terdaftar di $ok server."
    }
}
