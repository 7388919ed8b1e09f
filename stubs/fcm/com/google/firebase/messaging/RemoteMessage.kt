// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging.kt): the data payload,
// sender and send time, built with Builder. Not the real library.
package com.google.firebase.messaging

class RemoteMessage private constructor(
    val data: Map<String, String>,
    val from: String?,
    val sentTime: Long,
) {
    class Builder(private val to: String) {
        private val data = linkedMapOf<String, String>()

        fun addData(key: String, value: String): Builder = apply { data[key] = value }

        fun build(): RemoteMessage = RemoteMessage(data.toMap(), to, System.currentTimeMillis())
    }
}
