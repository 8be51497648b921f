/*
 * Builds a call screen in code that shows over the lock screen. It reads the caller name, call id
 * and server that Ringer.ring put into the intent. Tolak hands the call to RingService.cancelRing;
 * Angkat stops the ring for this call id and opens MainActivity at that server. The companion
 * field active points to the shown instance, so Ringer's 5-second check and closeIfActive can find
 * it from any thread; onCreate sets it and onDestroy clears it.
 */
package id.garrito.keluarga.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import id.garrito.keluarga.call.PeriksaDering
import id.garrito.keluarga.call.PeriksaDering.W_BAD
import id.garrito.keluarga.call.PeriksaDering.W_OK
import id.garrito.keluarga.call.PeriksaDering.W_PUTIH
import id.garrito.keluarga.call.PeriksaDering.W_UNGU
import id.garrito.keluarga.call.Ringer
import id.garrito.keluarga.call.RingService

/** Layar panggilan masuk, juga di atas layar kunci: Tolak atau Angkat. */
class IncomingCallActivity : Activity() {

    /**
     * Kept so closeIfActive can compare ids; 0 when the intent has no call_id.
     */
    private var callId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the layout is built, so the delayed check in Ringer.ring sees the screen as
        // soon as it exists.
        active = this
        // API 27 and later use the activity methods; older versions use the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        val dari = intent.getStringExtra("dari") ?: "Keluarga Anda"
        callId = intent.getIntExtra("call_id", 0)
        val server = intent.getStringExtra("server").orEmpty()
        // Converts dp to pixels, for example 24 dp at density 2.0 gives 48 px of side padding.
        val dp = resources.displayMetrics.density

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(W_UNGU)
            setPadding((24 * dp).toInt(), 0, (24 * dp).toInt(), 0)
            addView(TextView(context).apply {
                text = "Panggilan masuk"; gravity = Gravity.CENTER; setTextColor(W_PUTIH); textSize = 16f
            })
            addView(TextView(context).apply {
                text = dari; gravity = Gravity.CENTER; setTextColor(W_PUTIH); textSize = 30f
                typeface = Typeface.DEFAULT_BOLD; setPadding(0, (8 * dp).toInt(), 0, (48 * dp).toInt())
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(tombol("Tolak", W_BAD) {
                    RingService.cancelRing(this@IncomingCallActivity)
                    finish()
                }, lpTombol(dp))
                addView(tombol("Angkat", W_OK) {
                    // Stopping with this screen's id means that, if a different call is now
                    // ringing, stop leaves that ring alone, while this screen still opens
                    // MainActivity.
                    Ringer.stop(this@IncomingCallActivity, callId)
                    // With NEW_TASK and CLEAR_TOP on a standard activity, an existing MainActivity
                    // is replaced by a new one, whose onCreate reads the url extra; an empty
                    // server makes it load baseUrl.
                    startActivity(
                        Intent(this@IncomingCallActivity, MainActivity::class.java).putExtra("url", server)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    )
                    finish()
                }, lpTombol(dp))
            })
        })
    }

    /**
     * A clickable TextView serves as the button; aksi runs on each click.
     */
    private fun tombol(teks: String, warna: Int, aksi: () -> Unit) = TextView(this).apply {
        text = teks; gravity = Gravity.CENTER; setTextColor(W_PUTIH); textSize = 17f
        typeface = Typeface.DEFAULT_BOLD
        background = PeriksaDering.bulat(this@IncomingCallActivity, warna, 99)
        setOnClickListener { aksi() }
    }

    /**
     * Width 0 with weight 1 splits the row equally between the two buttons; height 64 dp, with 12
     * dp margins on both sides.
     */
    private fun lpTombol(dp: Float) = LinearLayout.LayoutParams(0, (64 * dp).toInt(), 1f).apply {
        marginStart = (12 * dp).toInt(); marginEnd = (12 * dp).toInt()
    }

    override fun onDestroy() {
        // Compares by identity, so a newer screen that set active before this one is destroyed
        // keeps its reference.
        if (active === this) active = null
        super.onDestroy()
    }

    companion object {
        /** Layar yang sedang tampil, atau null. */
        @Volatile var active: IncomingCallActivity? = null

        /** Tutup layar bila callId 0 atau sama dengan panggilannya; aman dari utas mana pun. */
        fun closeIfActive(callId: Int = 0) {
            // active is read once into a local, so a concurrent onDestroy setting it to null
            // cannot cause a null access here.
            val a = active ?: return
            // Id 0 closes any screen. Example: the screen shows call 7, so closeIfActive(8) does
            // nothing and closeIfActive(7) posts finish to the UI thread.
            if (callId == 0 || callId == a.callId) a.runOnUiThread { a.finish() }
        }
    }
}
