/*
 * Runs a foreground service that polls each linked server's /api/app/incoming endpoint with that
 * server's WebView cookie and starts or stops the ringer from the reply. A background thread loops
 * while running is true and its captured generation still equals angkatan. startLoop resets all
 * polling state and bumps that generation, so any older thread exits at its next check.
 * checkIncoming merges the per-server results into one Hasil, and the loop turns that into the
 * next sleep. OK resets the sleep, a failure doubles it up to the cap, and two dead-session rounds
 * in a row end the session and stop the service.
 */
package id.garrito.keluarga.call

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat

import id.garrito.keluarga.R
import id.garrito.keluarga.ui.IncomingCallActivity
import id.garrito.keluarga.ui.MainActivity

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Layanan latar depan yang secara berkala menanyai setiap server tertaut apakah ada
 * panggilan masuk, memakai cookie WebView milik server tersebut.
 */
class RingService : Service() {

    /**
     * Generation counter: each startLoop increments it, and a thread keeps looping only while the
     * value it captured still matches.
     */
    @Volatile private var angkatan = 0
    @Volatile private var running = false
    /**
     * Counts consecutive rounds where checkIncoming returned SESI_MATI; any OK round resets it to
     * 0.
     */
    private var strike401 = 0

    /**
     * The 8-second connect and read timeouts bound how long one server can hold up the loop
     * thread, because execute blocks that thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Sleep between rounds in milliseconds; repeated failures go 5000, 10000, 20000, 40000, then
     * stay at 60000.
     */
    private var jeda = JEDA_NORMAL
    /**
     * Bases whose session was judged dead; they are skipped in polling until the next startLoop
     * clears this set.
     */
    private val sesiMati = HashSet<String>()
    /**
     * Consecutive 401/403 count per base; a successful poll of that base removes its entry.
     */
    private val strike401Per = HashMap<String, Int>()

    override fun onCreate() {
        super.onCreate()
        Ringer.createChannels(this)
        // A service launched through startForegroundService must call startForeground soon after,
        // so it happens here before any other work.
        startForeground(NOTIF_MONITOR, monitorNotif())
        Ringer.sapuDeringBasi(this)
        startLoop()
    }

    /**
     * Aksi [ACTION_STOP_RING] menghentikan dering; loop pemantau dinyalakan ulang
     * bila sedang tidak berjalan.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_RING) Ringer.stop(this)
        // If onCreate already started a loop, running is true and no second thread is spawned.
        if (!running) startLoop()
        return START_STICKY
    }

    private fun monitorNotif(): Notification =
        NotificationCompat.Builder(this, "monitor")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("Rindu Rumah aktif")
            .setContentText("Siap menerima panggilan dari keluarga Anda")
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

    private fun startLoop() {
        running = true
        jeda = JEDA_NORMAL
        strike401 = 0
        sesiMati.clear()
        strike401Per.clear()
        angkatan++
        // Loop lama berhenti sendiri begitu angkatan berganti.
        val angkatanIni = angkatan
        Thread {
            while (running && angkatanIni == angkatan) {
                val hasil = try {
                    checkIncoming()
                } catch (e: Exception) {
                    Hasil.GAGAL
                }
                when (hasil) {
                    // A healthy round restores the normal interval and clears the strike count; a
                    // failure to refresh the token is ignored so it cannot end the loop.
                    Hasil.OK -> {
                        jeda = JEDA_NORMAL
                        strike401 = 0
                        Ringer.sesiPulih(this)
                        try {
                            Ringer.pastikanTokenSegar(this)
                        } catch (e: Exception) {
                        }
                    }
                    Hasil.GAGAL -> jeda = minOf(jeda * 2, JEDA_MAKS)
                    Hasil.SESI_MATI -> {
                        // The first dead-session round retries at the normal interval; the second
                        // in a row marks the session ended and stops the service.
                        if (++strike401 < 2) {
                            jeda = JEDA_NORMAL
                        } else {
                            // Sesi mati dua kali berturut-turut: hentikan layanan.
                            running = false
                            try {
                                Ringer.sesiBerakhir(this)
                            } catch (e: Exception) {
                            }
                            stopSelf()
                            return@Thread
                        }
                    }
                }
                Thread.sleep(jeda)
            }
        }.start()
    }

    private fun checkIncoming(): Hasil {
        val daftar = MainActivity.urlTertaut(this).filter { it.isNotEmpty() && it !in sesiMati }
        if (daftar.isEmpty()) {
            // With nothing left to poll, the result is SESI_MATI only if servers were dropped as
            // dead; having no linked servers at all counts as OK.
            return if (sesiMati.isNotEmpty()) Hasil.SESI_MATI else Hasil.OK
        }
        var adaOk = false
        var adaGagal = false
        for (base in daftar) {
            // Server yang tak terjangkau atau menjawab rusak gagal sendiri; server berikutnya tetap
            // ditanyai.
            val hasil = try {
                pollSatu(base)
            } catch (e: Exception) {
                Hasil.GAGAL
            }
            when (hasil) {
                Hasil.OK -> {
                    strike401Per.remove(base)
                    adaOk = true
                }
                Hasil.GAGAL -> adaGagal = true
                Hasil.SESI_MATI -> {
                    // Server dianggap mati sesinya setelah dua kali 401/403.
                    val n = (strike401Per[base] ?: 0) + 1
                    strike401Per[base] = n
                    if (n >= 2) {
                        sesiMati.add(base)
                        try {
                            Ringer.sesiBerakhir(this)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
        // Any OK wins, then any failure. For example, server A failing to connect while B gets its
        // first 401 gives GAGAL. If every server has now reached two 401/403 replies, all are in
        // sesiMati and the result is SESI_MATI.
        return when {
            adaOk -> Hasil.OK
            adaGagal -> Hasil.GAGAL
            daftar.any { it !in sesiMati } -> Hasil.OK
            else -> Hasil.SESI_MATI
        }
    }

    private fun pollSatu(base: String): Hasil {
        val cookie = try {
            CookieManager.getInstance().getCookie(base)
        } catch (e: Exception) {
            null
        }
        // Tanpa cookie sesi keluarga tidak ada yang bisa ditanyakan.
        if (cookie.isNullOrBlank() || !cookie.contains("wv2_fam")) return Hasil.OK
        // Taken before the request so that a ring started while this request was in flight is not
        // stopped by this older reply.
        val mulai = System.currentTimeMillis()
        val resp = http.newCall(
            Request.Builder().url("$base/api/app/incoming").header("Cookie", cookie).build(),
        ).execute()
        val isi = try {
            // An early return here still runs the finally block, so the response is closed on
            // every path.
            if (resp.code == 401 || resp.code == 403) return Hasil.SESI_MATI
            if (!resp.isSuccessful) return Hasil.GAGAL
            resp.body?.string() ?: return Hasil.GAGAL
        } finally {
            try {
                resp.close()
            } catch (e: Exception) {
            }
        }
        // A malformed body makes JSONObject throw, and checkIncoming counts that as GAGAL for this
        // base.
        val json = JSONObject(isi)
        val incoming = json.optBoolean("incoming", false)
        val answered = json.optBoolean("answered", false)
        val callId = json.optInt("call_id", 0)
        // Otherwise the ring is stopped only if it did not start after this request began,
        // something is ringing or the incoming screen is open, and the ring belongs to this base.
        if (incoming && !answered) {
            Ringer.ring(this, json.optString("dari", "Keluarga Anda"), callId, server = base)
        } else if (!Ringer.deringMulaiSetelah(this, mulai) &&
            (Ringer.sedangDering(this) || IncomingCallActivity.active != null) &&
            deringMilik(base)
        ) {
            // Dering milik server ini tidak lagi aktif di sana: hentikan.
            Ringer.stop(this)
            IncomingCallActivity.closeIfActive()
        }
        return Hasil.OK
    }

    private fun deringMilik(base: String): Boolean {
        val server = Ringer.deringServer(this)
        // A ring with no recorded server is attributed to Ringer.baseUrl.
        if (server.isEmpty()) return base == Ringer.baseUrl(this)
        return server == base
    }

    /**
     * Called when the system's foreground-service time limit runs out; the loop flag is cleared so
     * the thread exits, and rings still arrive through FCM.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w("RingService", "jatah waktu layanan latar habis \u2014 berhenti sopan, dering tetap lewat FCM")
        running = false
        stopSelf(startId)
    }

    override fun onTimeout(startId: Int) {
        // This overload has no service type, so it forwards 0 to the two-argument version.
        onTimeout(startId, 0)
    }

    override fun onDestroy() {
        // Clearing the flag lets the loop thread exit after its current sleep.
        running = false
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null

    private enum class Hasil { OK, GAGAL, SESI_MATI }

    companion object {
        const val ACTION_STOP_RING = "stop_ring"
        private const val JEDA_MAKS = 60_000L
        private const val JEDA_NORMAL = 5_000L
        const val NOTIF_MONITOR = 1

        fun start(ctx: Context) {
            try {
                // Exceptions are swallowed, so a refused start leaves polling off without crashing
                // the caller.
                ctx.startForegroundService(Intent(ctx, RingService::class.java))
            } catch (e: Exception) {
            }
        }

        fun cancelRing(ctx: Context) {
            try {
                ctx.startService(Intent(ctx, RingService::class.java).setAction(ACTION_STOP_RING))
            } catch (e: Exception) {
                // If the service cannot be started, the ringer is stopped directly instead.
                Ringer.stop(ctx)
            }
        }
    }
}
