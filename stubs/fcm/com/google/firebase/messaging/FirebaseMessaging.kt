// Stand-in for Firebase Cloud Messaging, which can't run here (it needs Google services and the
// network): only the members that the app calls. Not the real library.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /** This install's push token: made once, then kept for the life of the process. */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val installToken: String by lazy { "stub-fcm-" + UUID.randomUUID() }
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
