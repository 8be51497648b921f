// Pengganti (stand-in) FirebaseMessagingService dari Firebase Cloud Messaging, yang tidak
// disediakan registri mana pun di sini: Service biasa yang panggilan baliknya tidak berbuat apa-apa.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(msg: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
