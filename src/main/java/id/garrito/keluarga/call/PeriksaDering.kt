/*
 * Builds a one-screen dialog that checks whether this device will ring for incoming calls, with a
 * repair action for each check that fails. daftarSyarat evaluates every condition at call time and
 * pairs it with a handler that opens the matching system settings page or explains the problem.
 * tampilkan draws that list, brand tips and a test-call button into a rounded card dialog, and
 * tawarkanOtomatis decides whether to open it unprompted. Each repair dismisses the dialog before
 * it runs, and settings intents go through coba so a missing screen falls back to the app's
 * details page. State sits in the shared "rindu" preferences: two timestamps are only read here,
 * while the auto-offer writes its own last-shown time and version code.
 */
package id.garrito.keluarga.call

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat

/**
 * DIAGNOSTIK DERING — versi UI (branding ungu-putih aplikasi).
 *
 * Satu layar terpusat untuk hal-hal yang perlu beres supaya panggilan berdering
 * di sisi keluarga:
 *   - notifikasi diizinkan, kanal "Panggilan masuk" (ring_v2) prioritas tinggi
 *   - izin "notifikasi layar penuh" (Android 14+)
 *   - izin "muncul di atas aplikasi lain" → panggilan langsung layar penuh (opsional)
 *   - bebas dari hemat baterai
 *   - HP punya layanan Google
 *   - perangkat terdaftar di server
 *   - tips khusus merek HP yang suka mematikan aplikasi diam-diam (Xiaomi/Oppo/
 *     vivo/Samsung/Huawei + Tecno/Infinix/itel)
 *
 * tawarkanOtomatis() menampilkannya paling banyak sekali sehari bila ada syarat wajib
 * yang belum beres.
 */
object PeriksaDering {

    /**
     * KEY_TERAKHIR stores the epoch millis of the last automatic showing, and KEY_VERSI stores the
     * version code that timestamp belongs to, so an app update clears the daily throttle.
     */
    private const val KEY_TERAKHIR = "periksa_dering_terakhir"
    private const val KEY_VERSI = "periksa_dering_versi"

    /**
     * One check row. beres is the live result when the list is built, and perbaiki runs with the
     * hosting activity when the row or its button is tapped. A row with wajib=false still shows
     * red, but it never triggers tawarkanOtomatis.
     */
    data class Syarat(
        val judul: String,
        val beres: Boolean,
        val perbaiki: (Activity) -> Unit,
        val wajib: Boolean = true
    )

    // Warna branding.
    internal const val W_PUTIH = 0xFFFFFFFF.toInt()
    private const val W_BG2 = 0xFFF4F3FF.toInt()
    private const val W_LINE = 0xFFE5E2F7.toInt()
    private const val W_TEKS = 0xFF17151F.toInt()
    private const val W_MUTED = 0xFF6E6A85.toInt()
    internal const val W_OK = 0xFF0CBA63.toInt()
    internal const val W_BAD = 0xFFE11D48.toInt()
    internal const val W_UNGU = 0xFF5643FF.toInt()

    /**
     * Falls back to "?" both when versionName is null and when the package lookup throws, so the
     * subtitle always has text.
     */
    private fun versiApp(c: Context): String = runCatching {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "?"
    }.getOrDefault("?")

    private fun notifAktif(c: Context) = NotificationManagerCompat.from(c).areNotificationsEnabled()

    /**
     * Returns true when the system service or the "ring_v2" channel is absent, so a channel that
     * does not exist yet gives no red row. Otherwise the channel passes only at IMPORTANCE_HIGH or
     * above.
     */
    private fun kanalRingSehat(c: Context): Boolean {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return true
        val ch = nm.getNotificationChannel("ring_v2") ?: return true
        return ch.importance >= NotificationManager.IMPORTANCE_HIGH
    }

    /**
     * Below Android 14 there is no separate full-screen-intent permission, so the check counts as
     * granted there. A null NotificationManager also counts as granted.
     */
    private fun layarPenuhBoleh(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            (c.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: true)

    private fun overlayBoleh(c: Context): Boolean = Settings.canDrawOverlays(c)

    /**
     * A null PowerManager is treated as exempt, in line with the other checks that pass when a
     * service is unavailable.
     */
    private fun bateraiBebas(c: Context): Boolean =
        c.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(c.packageName) ?: true

    /**
     * Any lookup failure, including a package that is not installed, means absent. An installed
     * but disabled package also fails through the enabled flag.
     */
    private fun gmsAda(c: Context): Boolean = try {
        c.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
    } catch (e: Exception) { false }

    /**
     * Registered means a positive timestamp under fcm_token_ok_at, and the default 0 means never
     * confirmed. This object only reads that key and never writes it.
     */
    private fun tokenTerdaftar(c: Context): Boolean =
        c.getSharedPreferences("rindu", Context.MODE_PRIVATE).getLong("fcm_token_ok_at", 0L) > 0

    /**
     * Login is inferred from the WebView cookie string for Ringer.baseUrl containing "wv2_fam". A
     * null cookie becomes an empty string and fails, and any exception also counts as not logged
     * in.
     */
    private fun sudahLogin(c: Context): Boolean = try {
        CookieManager.getInstance().getCookie(Ringer.baseUrl(c)).orEmpty().contains("wv2_fam")
    } catch (e: Exception) { false }

    // ── perbaikan: semua aksi lewat try agar tak pernah crash di merek aneh ───
    private fun coba(a: Activity, utama: Intent) {
        // Tries the specific settings screen first. If launching it throws, for example because no
        // activity handles it, this app's details page opens instead. If that also fails, the tap
        // does nothing.
        try { a.startActivity(utama) } catch (e: Exception) {
            try {
                a.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:${a.packageName}"))
                )
            } catch (e2: Exception) { /* ya sudahlah */ }
        }
    }

    private fun bukaNotifApp(a: Activity) = coba(
        a, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
    )

    /**
     * Opens the settings of the "ring_v2" channel only. This is the same id that kanalRingSehat
     * checks, so the two strings must change together.
     */
    private fun bukaKanalRing(a: Activity) = coba(
        a, Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, "ring_v2")
    )

    /**
     * This guard mirrors daftarSyarat, which adds this row only on Android 14+. The action is
     * given as a raw string together with the package URI.
     */
    private fun bukaIzinLayarPenuh(a: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        coba(
            a, Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                .setData(Uri.parse("package:${a.packageName}"))
        )
    }

    private fun bukaOverlay(a: Activity) = coba(
        a, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            .setData(Uri.parse("package:${a.packageName}"))
    )

    /**
     * Opens the general battery-optimization list rather than a per-app request, so the user has
     * to find the app in it.
     */
    private fun bukaBaterai(a: Activity) = coba(
        a, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    )

    /** Daftar syarat. Dipakai halaman ini dan popup otomatis. */
    fun daftarSyarat(a: Activity): List<Syarat> {
        // The list is rebuilt from live state on every call, so a second call after a repair shows
        // the new status. Rows come in order: notifications, channel, full-screen (Android 14+
        // only), optional overlay, battery, then either the Play services row or the registration
        // row. Example: on Android 13 without Play services the list has five rows, the last
        // always red.
        val c: Context = a
        val l = mutableListOf(
            Syarat("Notifikasi diizinkan", notifAktif(c), ::bukaNotifApp),
            Syarat("Kanal \"Panggilan masuk\" berprioritas tinggi", kanalRingSehat(c), ::bukaKanalRing),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            l += Syarat("Izin notifikasi layar penuh (Android 14+)", layarPenuhBoleh(c), ::bukaIzinLayarPenuh)
        }
        l += Syarat(
            "Muncul di atas aplikasi lain — opsional, panggilan langsung layar penuh",
            overlayBoleh(c), ::bukaOverlay, wajib = false
        )
        l += Syarat("Bebas dari hemat baterai", bateraiBebas(c), ::bukaBaterai)
        // Without Play services the function returns here, so the registration row never appears.
        // The fix for this row only explains, because nothing can be changed from the app.
        if (!gmsAda(c)) {
            l += Syarat(
                "Google Play services tidak ada/dimatikan — panggilan hanya masuk saat aplikasi dibuka",
                false, ::bukaInfoGms
            )
            return l
        }
        // Registrasi token: bisa langsung diobati dari sini.
        if (sudahLogin(c)) {
            // This row exists only when the login cookie is present, and its fix re-registers the
            // token instead of opening a settings screen.
            l += Syarat("Perangkat terdaftar di server lembaga", tokenTerdaftar(c), { act ->
                Toast.makeText(act, "Mendaftarkan ulang ke server…", Toast.LENGTH_SHORT).show()
                // The callback stops if the activity is finishing or destroyed, because no toast
                // or dialog should be attached to an activity that is going away. On success
                // tampilkan rebuilds the whole screen so the row turns green. On failure the
                // returned message is shown in an info dialog.
                Ringer.daftarUlangToken(act) { ok, pesan ->
                    if (act.isFinishing || act.isDestroyed) return@daftarUlangToken
                    if (ok) {
                        // Sukses — buka lagi agar status terlihat beres.
                        Toast.makeText(act, "✓ $pesan", Toast.LENGTH_LONG).show()
                        tampilkan(act)
                    } else {
                        // Gagal: tampilkan sebabnya supaya petugas bisa membantu.
                        dialogInfo(
                            act, "Pendaftaran dering GAGAL",
                            "Penyebabnya:\n\n$pesan\n\nFotokan layar ini lalu kirimkan ke petugas " +
                                "supaya bisa dibantu. Coba juga: nyalakan data seluler/WiFi, " +
                                "lalu ketuk Benahi sekali lagi."
                        )
                    }
                }
            })
        }
        return l
    }

    /**
     * Serves as the fix for the Play services row. It only explains the problem and offers no
     * action button.
     */
    private fun bukaInfoGms(a: Activity) {
        dialogInfo(
            a, "HP ini tidak punya Google Play services",
            "Dering panggilan memakai layanan Google yang tidak tersedia di HP ini, jadi panggilan " +
                "hanya akan terlihat selagi aplikasi Rindu Rumah sedang DIBUKA.\n\nSaran: pakai HP lain " +
                "yang ada Play Store-nya, atau biarkan aplikasi ini tetap terbuka pada jam-jam keluarga " +
                "Anda biasa menelepon."
        )
    }

    /**
     * The title, message, optional action and close button are stacked in one column. dlg is
     * declared before the views because the click lambdas capture it, and it is assigned after
     * dialogKartu builds the dialog, which happens before show, so a click never sees it unset.
     */
    private fun dialogInfo(
        a: Activity, judul: String, pesan: String,
        aksi: Pair<String, (Activity) -> Unit>? = null
    ) {
        val dp = dp(a, 20)
        var dlg: AlertDialog? = null
        val isi = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp, dp, dp(a, 16))
            addView(TextView(a).apply {
                text = judul
                setTextColor(W_TEKS); textSize = 18.5f; typeface = Typeface.DEFAULT_BOLD
            })
            addView(TextView(a).apply {
                text = pesan
                setTextColor(W_MUTED); textSize = 13.5f; setLineSpacing(0f, 1.2f)
                setPadding(0, dp(a, 8), 0, dp(a, 16))
            })
            if (aksi != null) {
                // The action dismisses this dialog first and then runs with the same activity, so
                // whatever it opens replaces the dialog.
                addView(tombolGaris(a, aksi.first) { dlg?.dismiss(); aksi.second(a) }, lpKolom(a))
            }
            addView(tombolUngu(a, "Mengerti") { dlg?.dismiss() }, lpKolom(a, 0, 0))
        }
        dlg = dialogKartu(a, isi)
        dlg.show()
    }

    /**
     * Matches keywords against the lowercased manufacturer and brand joined by a space, tests the
     * groups in order and returns the first match. A device that matches none returns null, which
     * hides the tips button and makes tampilkanTipsMerek open app details instead. Order decides
     * ties: a string that hits two groups gets the earlier group's text.
     */
    private fun saranMerek(): Pair<String, String>? {
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return when {
            listOf("xiaomi", "redmi", "poco").any { it in m } -> "Xiaomi/Redmi/POCO" to
                "Setelan → Aplikasi → Kelola aplikasi → Rindu Rumah:\n" +
                "1. Nyalakan \"Mulai otomatis\" (Autostart).\n" +
                "2. Penghemat baterai → pilih \"Tanpa batasan\".\n" +
                "3. Izin lainnya → \"Tampilkan jendela pop-up saat berjalan di latar belakang\": IZINKAN — tanpa ini layar panggilan TIDAK bisa tampil langsung.\n" +
                "4. Izin lainnya → \"Tampilkan di layar kunci\": IZINKAN — tanpa ini HP yang terkunci menuntut PIN dulu sebelum panggilan bisa dijawab."
            listOf("oppo", "realme", "oneplus").any { it in m } -> "OPPO/realme/OnePlus" to
                "Setelan → Aplikasi → Manajemen aplikasi → Rindu Rumah:\n" +
                "1. \"Kelola peluncuran\"/\"Mulai otomatis\": NYALAKAN SEMUA (termasuk \"diluncurkan aplikasi lain\") — tanpa ini layar panggilan DIBLOKIR diam-diam.\n" +
                "2. Izin → \"Tampilkan di layar kunci\": IZINKAN (utk HP terkunci).\n" +
                "3. Baterai → \"Izinkan aktivitas latar belakang\" / matikan optimasi."
            listOf("vivo", "iqoo").any { it in m } -> "vivo/iQOO" to
                "iManager atau Setelan → Baterai:\n" +
                "1. Izin konsumsi daya latar tinggi utk Rindu Rumah.\n" +
                "2. Autostart / Mulai otomatis: NYALAKAN."
            listOf("tecno", "infinix", "itel", "transsion").any { it in m } -> "Tecno/Infinix/itel" to
                "1. Phone Master → Penghemat baterai → KELUARKAN Rindu Rumah dari daftar.\n" +
                "2. Setelan → Aplikasi → Rindu Rumah → izinkan \"Mulai otomatis\".\n" +
                "3. Bila ada izin \"pop-up latar belakang\"/\"tampil di atas\": IZINKAN — supaya layar panggilan langsung tampil."
            "samsung" in m -> "Samsung" to
                "Setelan → Perawatan perangkat → Baterai → Batas penggunaan latar:\n" +
                "1. Pastikan Rindu Rumah TIDAK ada di \"Aplikasi tidur/tidur nyenyak\".\n" +
                "2. Masukkan ke \"Aplikasi yang tidak ditidurkan\"."
            listOf("huawei", "honor").any { it in m } -> "Huawei/HONOR" to
                "Setelan → Baterai → Peluncuran aplikasi → Rindu Rumah:\n" +
                "matikan \"Kelola otomatis\", lalu NYALAKAN ketiga opsi manual."
            else -> null
        }
    }

    /** Peluncuran dering diblokir merek dalam dua hari terakhir? Dipakai untuk menyorot tips merek. */
    private fun peluncuranDiblokir(c: Context): Boolean {
        // A warning counts as recent for 2 * 24 * 3600_000 = 172,800,000 ms. The default 0,
        // meaning never set, is excluded by warn > 0.
        val warn = c.getSharedPreferences("rindu", Context.MODE_PRIVATE).getLong("launch_diblokir_at", 0L)
        return warn > 0 && System.currentTimeMillis() - warn < 2 * 24 * 3600_000L
    }

    /**
     * Uses the same lowercased string as saranMerek. Only the first keyword group gets a vendor
     * permission editor, addressed by explicit package and class, and if that component is missing
     * coba falls back to app details. Every other device opens app details directly.
     */
    private fun bukaIzinMerek(a: Activity) {
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        if (listOf("xiaomi", "redmi", "poco").any { it in m }) {
            coba(
                a, Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity"
                    )
                    .putExtra("extra_pkgname", a.packageName)
            )
        } else {
            // Merek lain: buka Info Aplikasi.
            coba(a, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${a.packageName}")))
        }
    }

    /** Tips khusus merek HP yang suka mematikan aplikasi diam-diam. */
    private fun tampilkanTipsMerek(a: Activity) {
        // When no brand matches, the dialog is skipped and app details open straight away.
        val (nama, langkah) = saranMerek() ?: run {
            coba(a, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${a.packageName}")))
            return
        }
        // The dialog's extra button runs bukaIzinMerek, so the user can jump from the written
        // steps to the matching settings.
        dialogInfo(
            a, nama,
            "HP merek ini punya penghemat baterai sendiri yang bisa mematikan aplikasi diam-diam " +
                "— dan itu TIDAK bisa dicek dari aplikasi. Lakukan sekali:\n\n$langkah",
            "Buka pengaturan izin" to ::bukaIzinMerek
        )
    }

    // ── Helper gaya branding ──────────────────────────────────────────────────
    private fun dp(a: Activity, v: Int): Int = (a.resources.displayMetrics.density * v).toInt()

    /**
     * radius is in dp and is converted to pixels here; callers pass 99 so small views come out as
     * pills or circles. garis, when given, adds a 2dp stroke.
     */
    internal fun bulat(a: Activity, warna: Int, radius: Int, garis: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(warna); cornerRadius = a.resources.displayMetrics.density * radius
            if (garis != null) setStroke(dp(a, 2), garis)
        }

    /**
     * Full-width column params with margins in dp. The default 8dp bottom margin spaces the
     * stacked rows and buttons.
     */
    private fun lpKolom(a: Activity, atas: Int = 0, bawah: Int = 8) =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(a, atas); bottomMargin = dp(a, bawah) }

    /**
     * A filled button, built as a TextView with a rounded background and a click listener.
     */
    private fun tombolUngu(a: Activity, teks: String, aksi: () -> Unit) =
        TextView(a).apply {
            text = teks; gravity = Gravity.CENTER; setTextColor(W_PUTIH)
            textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            background = bulat(a, W_UNGU, 16); setPadding(0, dp(a, 13), 0, dp(a, 13))
            setOnClickListener { aksi() }
        }

    /**
     * An outlined variant: white fill with a W_LINE stroke, for secondary actions.
     */
    private fun tombolGaris(a: Activity, teks: String, aksi: () -> Unit) =
        TextView(a).apply {
            text = teks; gravity = Gravity.CENTER; setTextColor(W_UNGU)
            textSize = 13.5f; typeface = Typeface.DEFAULT_BOLD
            background = bulat(a, W_PUTIH, 16, W_LINE); setPadding(dp(a, 12), dp(a, 11), dp(a, 12), dp(a, 11))
            setOnClickListener { aksi() }
        }

    /**
     * The content goes inside a ScrollView so a long list still fits small screens. The window
     * background becomes a white rounded card inset 14dp from the dialog edges.
     */
    private fun dialogKartu(a: Activity, isi: LinearLayout): AlertDialog {
        val sc = ScrollView(a).apply { addView(isi); overScrollMode = View.OVER_SCROLL_NEVER }
        val dlg = AlertDialog.Builder(a).setView(sc).create()
        dlg.window?.setBackgroundDrawable(InsetDrawable(bulat(a, W_PUTIH, 24), dp(a, 14)))
        return dlg
    }

    /** Halaman diagnostik utama, satu layar: semua syarat bercentang hijau/merah + aksi. */
    fun tampilkan(a: Activity) {
        // Works on a copy of daftarSyarat plus an optional row for a recent brand block. That
        // extra row is not in daftarSyarat, so it never affects tawarkanOtomatis.
        val c: Context = a
        val syarat = daftarSyarat(a).toMutableList()
        // Baris ekstra: dering pernah DIBLOKIR merek (launch diam-diam). Tampilkan bila
        // warning masih "baru" — supaya pengguna tahu mengapa rusak meski izin semua hijau.
        if (peluncuranDiblokir(c)) {
            syarat += Syarat(
                "Peluncuran layar panggilan DIBLOKIR merek HP — buka tipsnya",
                false, ::tampilkanTipsMerek
            )
        }
        // bolong counts every red row, optional ones included. For example, a missing overlay
        // permission alone shows "1 hal perlu dibenahi" here, while tawarkanOtomatis would stay
        // silent.
        val bolong = syarat.count { !it.beres }
        val dp12 = dp(a, 12); val dp20 = dp(a, 20)

        // lateinit because the click handlers built below capture dlg before the dialog exists.
        lateinit var dlg: AlertDialog

        val isi = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp20, dp20, dp20, dp(a, 16))
            addView(TextView(c).apply {
                text = "Periksa Dering"; setTextColor(W_TEKS); textSize = 21f
                typeface = Typeface.DEFAULT_BOLD
            })
            addView(TextView(c).apply {
                text = if (bolong == 0) "Semua beres — HP ini siap berdering  ·  v${versiApp(c)}"
                       else "$bolong hal perlu dibenahi supaya panggilan pasti masuk  ·  v${versiApp(c)}"
                setTextColor(if (bolong == 0) W_OK else W_MUTED); textSize = 13f
                setPadding(0, dp(a, 3), 0, dp(a, 14))
            })

            // Rincian tiap syarat: chip status + judul + tombol perbaiki.
            syarat.forEach { s ->
                addView(LinearLayout(c).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = bulat(a, W_BG2, 14)
                    setPadding(dp12, dp(a, 10), dp12, dp(a, 10))
                    addView(TextView(c).apply {
                        // A 24dp square with radius 99, so the status chip draws as a circle.
                        text = if (s.beres) "✓" else "!"
                        gravity = Gravity.CENTER; setTextColor(W_PUTIH); textSize = 13f
                        typeface = Typeface.DEFAULT_BOLD
                        background = bulat(a, if (s.beres) W_OK else W_BAD, 99)
                    }, LinearLayout.LayoutParams(dp(a, 24), dp(a, 24)).apply { marginEnd = dp(a, 10) })
                    addView(TextView(c).apply {
                        text = s.judul; setTextColor(W_TEKS); textSize = 13.5f
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    if (!s.beres) {
                        addView(TextView(c).apply {
                            text = "Benahi"; setTextColor(W_PUTIH); textSize = 13f
                            typeface = Typeface.DEFAULT_BOLD
                            background = bulat(a, W_UNGU, 99)
                            setPadding(dp(a, 15), dp(a, 7), dp(a, 15), dp(a, 7))
                            // Every fix dismisses first, so a fix that calls tampilkan again
                            // (registration success) opens a fresh dialog instead of stacking one
                            // on top.
                            setOnClickListener { dlg.dismiss(); s.perbaiki(a) }
                        }, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { marginStart = dp(a, 8) })
                    }
                    // Tapping anywhere on a failed row does the same as Benahi. A passed row only
                    // confirms with a toast.
                    setOnClickListener {
                        if (s.beres) Toast.makeText(a, "Sudah beres ✓", Toast.LENGTH_SHORT).show()
                        else { dlg.dismiss(); s.perbaiki(a) }
                    }
                }, lpKolom(a))
            }

            // Tips khusus merek HP yang suka mematikan dering diam-diam.
            saranMerek()?.let { (nama, _) ->
                addView(tombolGaris(a, "Tips khusus $nama") {
                    // The tips dialog replaces this one, and the user has to reopen the diagnostic
                    // afterwards.
                    dlg.dismiss(); tampilkanTipsMerek(a)
                }, lpKolom(a, atas = 4, bawah = 8))
            }

            // Uji layar panggilan tanpa harus ditelepon: layar uji muncul 6 detik kemudian.
            addView(tombolGaris(a, "Uji layar panggilan — tanpa harus ditelepon") {
                // This code adds no delay of its own before calling Ringer.ujiLayar. The top
                // margin below is 4dp when the tips button is absent and 0 when that button above
                // already gives the spacing.
                dlg.dismiss()
                Toast.makeText(
                    c,
                    "Kunci layar atau kembali ke beranda SEKARANG — layar panggilan uji muncul 6 detik lagi",
                    Toast.LENGTH_LONG
                ).show()
                Ringer.ujiLayar(c)
            }, lpKolom(a, atas = if (saranMerek() == null) 4 else 0, bawah = 8))

            addView(tombolUngu(a, "Tutup") { dlg.dismiss() }, lpKolom(a, atas = 4, bawah = 0))
        }

        // Assigning dlg here completes the lateinit before show, so no listener can fire while it
        // is unset.
        dlg = dialogKartu(a, isi)
        dlg.show()
    }

    /**
     * Diagnostik via popup otomatis: paling banyak sekali sehari, dan hanya bila ada
     * syarat wajib yang belum beres.
     */
    fun tawarkanOtomatis(a: Activity) {
        // Only mandatory failures count. A device where only the overlay check fails returns here
        // without touching preferences.
        if (daftarSyarat(a).none { !it.beres && it.wajib }) return  // semua beres → diam total
        val pref = a.getSharedPreferences("rindu", Context.MODE_PRIVATE)
        // Reset jeda otomatis bila aplikasi diperbarui.
        val versi = runCatching {
            // Uses longVersionCode on Android 9+ and the deprecated int code below that. A failed
            // lookup yields 0.
            val pi = a.packageManager.getPackageInfo(a.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        }.getOrDefault(0L)
        // On first run the default -1 differs from any stored version, so the version is saved and
        // the timestamp cleared. After an update the same path resets the throttle, letting the
        // popup appear at once.
        if (pref.getLong(KEY_VERSI, -1) != versi) {
            pref.edit().putLong(KEY_VERSI, versi).remove(KEY_TERAKHIR).apply()
        }
        val terakhir = pref.getLong(KEY_TERAKHIR, 0L)
        // Shows at most once per 86,400,000 ms. Example: last shown at 09:00, called at 20:00, 11
        // hours have passed, so it returns. Called the next day at 09:01, it shows. A cleared key
        // reads 0, so the gap is huge and the popup shows.
        if (System.currentTimeMillis() - terakhir < 24 * 3600_000L) return
        // The timestamp is saved before the dialog is built, so the day counts as used as soon as
        // the decision is made.
        pref.edit().putLong(KEY_TERAKHIR, System.currentTimeMillis()).apply()
        tampilkan(a)
    }
}
