// Pengganti (stand-in) server lembaga, tempat WebView aplikasi memasukkan keluarga dan yang
// ditanyai RingService dan Ringer. Hanya untuk uji dan contoh mulai; mendengar di 127.0.0.1.
// Sisi petugas berupa panggilan Kotlin biasa: masuk, keluar, panggil, jawab, akhiri, token.
package id.garrito.keluarga.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.UUID

import org.json.JSONObject

class ServerLembaga : AutoCloseable {

    private class Panggilan(val id: Int, val dari: String) {
        var dijawab = false
        var berakhir = false
    }

    /** Sesi hidup → token FCM yang didaftarkannya (null bila belum). */
    private val sesi = HashMap<String, String?>()
    private val panggilan = ArrayList<Panggilan>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/app/incoming") { ex -> layani(ex) { incoming() } }
        http.createContext("/api/app/fcm-token") { ex ->
            layani(ex) { s -> simpanToken(s, JSONObject(ex.requestBody.reader().readText()).getString("token")) }
        }
        http.start()
    }

    /** Sesi baru, seperti yang dipasang saat keluarga masuk: nilai cookie `wv2_fam`. */
    @Synchronized
    fun masuk(): String = UUID.randomUUID().toString().also { sesi[it] = null }

    @Synchronized
    fun keluar(s: String) {
        sesi.remove(s)
    }

    /** Panggilan masuk baru dari petugas; hasilnya id panggilan. */
    @Synchronized
    fun panggil(dari: String): Int = Panggilan(panggilan.size + 1, dari).also { panggilan += it }.id

    @Synchronized
    fun jawab(id: Int) {
        panggilan.first { it.id == id }.dijawab = true
    }

    @Synchronized
    fun akhiri(id: Int) {
        panggilan.first { it.id == id }.berakhir = true
    }

    @Synchronized
    fun token(s: String): String? = sesi[s]

    override fun close() = http.stop(0)

    @Synchronized
    private fun incoming(): String {
        val p = panggilan.lastOrNull()
        return JSONObject()
            .put("incoming", p != null && !p.berakhir)
            .put("answered", p?.dijawab ?: false)
            .put("call_id", p?.id ?: 0)
            .put("dari", p?.dari ?: "")
            .toString()
    }

    @Synchronized
    private fun simpanToken(s: String, token: String): String {
        sesi[s] = token
        return "{}"
    }

    private fun sesiHidup(ex: HttpExchange): String? {
        val s = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("wv2_fam=") }?.substringAfter('=')
        return synchronized(this) { s?.takeIf { it in sesi } }
    }

    /** Tanpa sesi hidup 401; selain itu jawaban JSON dari [isi]. */
    private fun layani(ex: HttpExchange, isi: (String) -> String) {
        try {
            val s = sesiHidup(ex)
            if (s == null) {
                ex.sendResponseHeaders(401, -1)
                return
            }
            val b = isi(s).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.write(b)
        } finally {
            ex.close()
        }
    }
}
