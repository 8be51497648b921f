// Pengganti (stand-in) RemoteMessage dari Firebase Cloud Messaging: hanya isi data pesannya.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
