/*
 * Runs when its broadcast arrives. It asks NotificationRepository for unsent expiry entries,
 * passing the stored token and a cutoff at today's midnight. Each entry is copied into a
 * LockMessage, marked sent and saved, and then handed to postNotification. postNotification packs
 * the message as JSON into an intent for MainActivity and shows it on the "Reminder_Id" channel.
 * Nothing is kept between broadcasts; which entries have already been shown is tracked only
 * through the sent flag the repository stores.
 */
package co.sybera.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import app.lock.model.LockMessage
import app.lock.data.NotificationRepository
import app.util.AppConstants
import app.util.AppUtils
import app.util.PrefsUtils
import app.util.StringUtils
import com.google.gson.Gson
import java.util.Calendar

/**
 * Posts expiry reminders for unsent notification entries. It only runs when "notif_expired_state"
 * is on and a "token" preference is set.
 */
class ExpiredBroadCast : BroadcastReceiver() {


    //post notification
    fun postNotification(context: Context, message: LockMessage) {
        //push data to main activity via payload
        val gson = Gson()
        // Gson turns the whole LockMessage into one JSON string, so the activity receives every
        // field under the single "content" extra and can rebuild the object with Gson.
        val jsonString = gson.toJson(message)
        val mBundle = Bundle()

        mBundle.putString("content", jsonString)

        val intent = Intent(context, MainActivity::class.java)
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it instead
        // of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(mBundle)
        // keyId as request code gives each key its own PendingIntent, so one reminder's extras
        // don't overwrite another's. keyId!! throws if it is null.
        val pendingIntent = PendingIntent.getActivity(
            context,
            message.keyId!!,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from Android 8.0 (API 26) onward. Registering the same id
        // again on each post does not create a second channel. Older versions skip this block and
        // ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("Reminder_Id", "Reminder",
                NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Harborline Reminder"
            mNotificationManager.createNotificationChannel(channel)
        }
        // Uses the same "Reminder_Id" as the channel created above. On API 26 and later, the
        // channel's settings decide the sound rather than setSound.
        val mBuilder = NotificationCompat.Builder(context, "Reminder_Id")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Expiry Reminder")
            .setContentText(message.message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        // One notification per key. A later reminder for the same key replaces the earlier one.
        mNotificationManager.notify(message.keyId!!, mBuilder.build())

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        AppUtils.instance.logMessage(Log.ERROR, "Triggering Notification Broadcast")

        // Checked first so that, with reminders switched off, nothing is read from the repository.
        val allow_notif = PrefsUtils.getBooleanPref(context, "notif_expired_state")
        if (allow_notif) {
            val token = PrefsUtils.getStringPref(context, "token")
            // nullToEmpty makes a missing token fail the same check as an empty one.
            if (!StringUtils.nullToEmpty(token).isEmpty()) {
                AppUtils.instance.logMessage(Log.ERROR, "CHECK NOTIFICATION DATA")

                // Today at midnight, used as the cutoff. Milliseconds are not reset, e.g. at
                // 14:35:12.345 this gives 00:00:00.345.
                val calendartoday: Calendar = Calendar.getInstance()
                calendartoday.setTimeInMillis(System.currentTimeMillis())

                //remove exact time, keep only the date
                calendartoday.set(Calendar.HOUR_OF_DAY, 0);
                calendartoday.set(Calendar.MINUTE, 0);
                calendartoday.set(Calendar.SECOND, 0);

                // The token and the cutoff are the only filters passed here; which entries match
                // is decided inside the repository.
                val list = NotificationRepository
                    .listUnsentExpiryNotifications(token, calendartoday.timeInMillis)

                // A null result posts nothing, and an empty list runs the loop zero times.
                if (list != null) {
                    AppUtils.instance.logMessage(Log.ERROR, "DATA EXIST : " + list!!.size);
                    for (item in list) {

                        // The message copies content before the entry's content is overwritten, so
                        // the reminder still shows the original text.
                        val message = LockMessage()
                        message.messageType = LockMessage.STATE_SENT
                        message.keyId = item.keyId
                        message.lockId = item.lockId
                        message.lockAlias = item.content
                        message.date = item.date
                        message.sending = true
                        message.message = item.content

                        //update sent state
                        item.sent = true
                        // From here on the stored entry keeps none of its text; its content holds
                        // the AppConstants.isSentKey marker instead.
                        item.content = AppConstants.isSentKey

                        // Stored as sent before posting, so the entry is not shown again on the
                        // next run even if posting fails.
                        NotificationRepository.updateEntity(item)

                        // onReceive takes a nullable context, and !! throws if it is null.
                        postNotification(context!!, message)
                    }
                }
            }
        }
    }

}
