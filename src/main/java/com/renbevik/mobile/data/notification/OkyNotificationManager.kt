/*
 * Builds and posts the app's Android notifications and makes sure their channels exist first. The
 * constructor creates three high-importance channels: one for input requests, one for completion
 * and one for server alerts. All later posts go through the same NotificationManager. Most posts
 * are logged before and after notify() with the permission state and channel importance.
 * Input-request notifications use either one fixed id or one id per tab, and the per-tab one
 * carries an inline reply action. The completion and server-alert posts also drive the vibrator
 * directly through a lazily created handle.
 */
package com.renbevik.mobile.data.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.renbevik.mobile.MainActivity

class OkyNotificationManager(
    private val context: Context,
) {
    private val manager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Created on first use only, so instances that never vibrate never look up the service. From
     * API 31 (S) the default vibrator comes from VibratorManager; older versions use the
     * deprecated single service.
     */
    private val vibrator: Vibrator by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * Channels must exist before any post, so they are created here. Android ignores later changes
     * to an existing channel's sound or vibration, which is why those settings are tied to the
     * versioned ids in the companion.
     */
    init {
        createChannels()
    }

    /**
     * Every post taps back into MainActivity. Because request code 0 and the intent are always the
     * same, all notifications share one PendingIntent, and FLAG_UPDATE_CURRENT simply refreshes
     * it.
     */
    private fun mainActivityPendingIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun createChannels() {
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val asking = NotificationChannel(
            CHANNEL_ASKING,
            "입력 대기",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Claude가 입력을 기다릴 때 알림"
            setSound(soundUri, audioAttrs)
        }
        val allDone = NotificationChannel(
            CHANNEL_ALL_DONE,
            "작업 완료",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "모든 작업이 완료됐을 때 알림"
            setSound(soundUri, audioAttrs)
            vibrationPattern = COMPLETION_VIBRATION_PATTERN
            enableVibration(true)
        }
        val ops = NotificationChannel(
            CHANNEL_OPS_ALERT,
            "운영 알림",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "서버 운영·모니터링 알림 (디스크/서비스/백업 등)"
            setSound(soundUri, audioAttrs)
            vibrationPattern = OPS_ALERT_VIBRATION_PATTERN
            enableVibration(true)
        }
        manager.createNotificationChannel(asking)
        manager.createNotificationChannel(allDone)
        manager.createNotificationChannel(ops)
    }

    /**
     * Logs whether the app may post at all and the channel's current importance, which the user
     * can lower. getNotificationChannel returns null for a channel that does not exist, so -1
     * marks that case.
     */
    private fun logNotifyRequest(channelId: String, id: Int, label: String) {
        val compat = NotificationManagerCompat.from(context)
        val enabled = compat.areNotificationsEnabled()
        val channel = manager.getNotificationChannel(channelId)
        val importance = channel?.importance ?: -1
        Log.i(
            TAG,
            "notify request label=$label id=$id channel=$channelId " +
                "notificationsEnabled=$enabled channelImportance=$importance " +
                "at=${System.currentTimeMillis()}",
        )
    }

    /**
     * The count only appears when it is above 1. Zero or negative counts get the plain single-item
     * wording. The post uses NOTIF_ID_ASKING, so it replaces any earlier batch or legacy asking
     * notification.
     */
    fun sendBatchAskingNotification(count: Int) {
        val title = if (count > 1) "Claude 입력 대기 중 · ${count}개" else "Claude 입력 대기 중"
        val text = if (count > 1) "${count}개 터미널이 입력을 기다리고 있습니다" else "입력을 기다리고 있습니다"
        val notification = NotificationCompat.Builder(context, CHANNEL_ASKING)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(mainActivityPendingIntent())
            .setAutoCancel(true)
            .build()
        logNotifyRequest(CHANNEL_ASKING, NOTIF_ID_ASKING, "asking")
        manager.notify(NOTIF_ID_ASKING, notification)
        Log.i(TAG, "notify posted label=asking id=$NOTIF_ID_ASKING at=${System.currentTimeMillis()}")
    }

    /**
     * Posts one notification per tab. Its "reply" action sends typed text to ReplyReceiver
     * together with the ids needed to route and later update it.
     */
    fun sendRemoteAskingNotification(
        title: String,
        question: String,
        tabId: String,
        askingId: String,
        terminalInstanceId: String,
    ) {
        // One notification slot per tab, derived from the tab id
        val notifId = NOTIF_ID_ASKING_BASE + (tabId.hashCode() and 0xFFF)

        val remoteInput = RemoteInput.Builder(ReplyReceiver.KEY_REPLY_TEXT)
            .setLabel("Claude에게 답장…")
            .build()

        val replyIntent = Intent(context, ReplyReceiver::class.java).apply {
            action = ReplyReceiver.ACTION_REPLY
            putExtra(ReplyReceiver.EXTRA_TAB_ID, tabId)
            putExtra(ReplyReceiver.EXTRA_ASKING_ID, askingId)
            putExtra(ReplyReceiver.EXTRA_INSTANCE_ID, terminalInstanceId)
            putExtra(ReplyReceiver.EXTRA_NOTIF_ID, notifId)
        }
        // Using notifId as the request code gives each tab its own PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the newest askingId and instance id. The intent must be
        // mutable so the system can attach the RemoteInput text.
        val replyPending = PendingIntent.getBroadcast(
            context,
            notifId,
            replyIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Generated smart replies are turned off, so only text the user types is sent.
        val replyAction = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            "답장",
            replyPending,
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(false)
            .build()

        // A blank question falls back to a generic body. BigTextStyle lets a long question expand
        // instead of being cut off.
        val body = question.ifBlank { "Claude가 응답을 기다립니다" }
        val notification = NotificationCompat.Builder(context, CHANNEL_ASKING)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title.ifBlank { "Claude 입력 대기 중" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(mainActivityPendingIntent())
            .addAction(replyAction)
            .setAutoCancel(true)
            .build()

        logNotifyRequest(CHANNEL_ASKING, notifId, "asking-remote")
        manager.notify(notifId, notification)
        Log.i(TAG, "notify posted label=asking-remote id=$notifId tab=$tabId at=${System.currentTimeMillis()}")
    }

    /**
     * Replaces the tab's asking notification with the reply and its delivery status, which drops
     * the reply action. A negative notifId recomputes the id with the same formula as
     * sendRemoteAskingNotification, so the two must stay in step.
     */
    fun updateReplySent(notifId: Int, tabId: String, text: String, status: String) {
        val id = if (notifId >= 0) notifId
        else NOTIF_ID_ASKING_BASE + (tabId.hashCode() and 0xFFF)
        // Any status not listed here, including unknown ones, shows the failure text.
        val statusText = when (status) {
            "injected" -> "주입됨 ✓"
            "delivered", "accepted" -> "전송됨 · 주입 대기"
            "rejected" -> "거부됨 (터미널 상태 변경)"
            "expired" -> "만료됨"
            else -> "전송 실패"
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ASKING)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("답장: $text")
            .setContentText(statusText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setContentIntent(mainActivityPendingIntent())
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
        Log.i(TAG, "reply status updated id=$id status=$status")
    }

    /**
     * Builds "project · device" when both are set, for example "api · laptop". With only one set,
     * that one is shown alone, and with both blank a fallback text is used. It shares
     * NOTIF_ID_ASKING with the batch variant.
     */
    fun sendAskingNotification(deviceName: String, project: String) {
        val label = buildString {
            if (project.isNotBlank()) append(project)
            if (deviceName.isNotBlank()) {
                if (isNotEmpty()) append(" · ")
                append(deviceName)
            }
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ASKING)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Claude 입력 대기 중")
            .setContentText(label.ifBlank { "입력을 기다리고 있습니다" })
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(mainActivityPendingIntent())
            .setAutoCancel(true)
            .build()
        logNotifyRequest(CHANNEL_ASKING, NOTIF_ID_ASKING, "asking-legacy")
        manager.notify(NOTIF_ID_ASKING, notification)
        Log.i(TAG, "notify posted label=asking-legacy id=$NOTIF_ID_ASKING at=${System.currentTimeMillis()}")
    }

    /**
     * Each pair is (tab name, project name). countHint sets the title count and the "more" suffix,
     * while the list sets the inbox lines.
     */
    fun sendAllDoneNotification(
        completedTerminals: List<Pair<String, String>>,
        countHint: Int = completedTerminals.size,
    ) {
        // countHint may differ from the list size; an empty list gives the generic text.
        val title = if (countHint > 1) "Oky 작업 완료 · ${countHint}개" else "Oky 작업 완료"
        // With an empty list no expanded style is set.
        val style = if (completedTerminals.isEmpty()) null else {
            NotificationCompat.InboxStyle().setBigContentTitle(title).also { inbox ->
                completedTerminals.forEach { (tabName, projectName) ->
                    val line = if (projectName.isNotBlank()) {
                        "• $projectName · $tabName"
                    } else {
                        "• $tabName"
                    }
                    inbox.addLine(line)
                }
            }
        }
        // With a non-empty list, a countHint of 0 or below reaches the else branch. A countHint of
        // 1 with a longer list shows only the first entry.
        val contentText = when {
            completedTerminals.isEmpty() -> "작업이 완료됐습니다"
            countHint == 1 -> completedTerminals.first().let { (tabName, project) ->
                if (project.isNotBlank()) "$project · $tabName" else tabName
            }
            // For example, countHint 3 with a first entry of ("tab", "proj") gives "proj · tab 외 2개".
            countHint > 1 -> completedTerminals.first().let { (tabName, project) ->
                val head = if (project.isNotBlank()) "$project · $tabName" else tabName
                "$head 외 ${countHint - 1}개"
            }
            else -> "작업이 완료됐습니다"
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ALL_DONE)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVibrate(COMPLETION_VIBRATION_PATTERN)
            .setContentIntent(mainActivityPendingIntent())
            .setAutoCancel(true)
        if (style != null) {
            builder.setStyle(style)
        }
        val notification = builder.build()
        logNotifyRequest(CHANNEL_ALL_DONE, NOTIF_ID_ALL_DONE, "all_done")
        // The fixed id means each completion replaces the previous completion notification.
        manager.notify(NOTIF_ID_ALL_DONE, notification)
        Log.i(
            TAG,
            "notify posted label=all_done id=$NOTIF_ID_ALL_DONE count=$countHint at=${System.currentTimeMillis()}",
        )
        triggerCompletionVibration()
    }

    /**
     * Skips devices without a vibrator. A repeat index of -1 plays the pattern once. With a 0 ms
     * start it buzzes 150, pauses 100, buzzes 150, pauses 100, then buzzes 300, about 800 ms in
     * all.
     */
    private fun triggerCompletionVibration() {
        if (!vibrator.hasVibrator()) return
        val effect = VibrationEffect.createWaveform(COMPLETION_VIBRATION_PATTERN, -1)
        vibrator.vibrate(effect)
    }

    /**
     * The title falls back when blank, but the message has no fallback. The single fixed id means
     * a newer alert replaces the older one. The alarm category and max priority mark it as the
     * most urgent of the three channels.
     */
    fun sendOpsAlertNotification(title: String, message: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_OPS_ALERT)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title.ifBlank { "RenbeVik 운영 알림" })
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVibrate(OPS_ALERT_VIBRATION_PATTERN)
            .setContentIntent(mainActivityPendingIntent())
            .setAutoCancel(true)
            .build()
        logNotifyRequest(CHANNEL_OPS_ALERT, NOTIF_ID_OPS_ALERT, "ops_alert")
        manager.notify(NOTIF_ID_OPS_ALERT, notification)
        Log.i(
            TAG,
            "notify posted label=ops_alert id=$NOTIF_ID_OPS_ALERT at=${System.currentTimeMillis()}",
        )
        triggerOpsAlertVibration()
    }

    /**
     * Plays 300 on, 150 off, 300 on once, about 750 ms, and returns early without a vibrator.
     */
    private fun triggerOpsAlertVibration() {
        if (!vibrator.hasVibrator()) return
        val effect = VibrationEffect.createWaveform(OPS_ALERT_VIBRATION_PATTERN, -1)
        vibrator.vibrate(effect)
    }

    /**
     * Runs the real completion path with two sample entries, so the title shows a count of 2 and
     * the inbox lists both lines.
     */
    fun sendTestNotification() {
        sendAllDoneNotification(
            listOf(
                "Implement TODO inline add" to "Oky",
                "Fix desktop dots navigator" to "cellbox-editor",
            ),
        )
    }

    /**
     * Notification ids 1001 to 1003 are fixed slots, and 2000 is the base of the per-tab range.
     * Vibration patterns alternate off and on durations in milliseconds, starting with an off
     * delay.
     */
    companion object {
        private const val TAG = "OkyNotify"
        /**
         * Android keeps a channel's sound and vibration once it is created. Changing those
         * settings for an existing channel means creating it under a new id.
         */
        private const val CHANNEL_ASKING = "oky_asking_v2"
        private const val CHANNEL_ALL_DONE = "oky_all_done_v2"
        private const val CHANNEL_OPS_ALERT = "oky_ops_alert_v1"
        private const val NOTIF_ID_ASKING = 1001
        private const val NOTIF_ID_ALL_DONE = 1002
        private const val NOTIF_ID_ASKING_BASE = 2000
        private const val NOTIF_ID_OPS_ALERT = 1003
        private val COMPLETION_VIBRATION_PATTERN = longArrayOf(0, 150, 100, 150, 100, 300)

        private val OPS_ALERT_VIBRATION_PATTERN = longArrayOf(0, 300, 150, 300)
    }
}
