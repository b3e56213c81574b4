/*
 * Schedules a single wake-up alarm that broadcasts to ExpiredBroadCast at an hour and minute taken
 * from AppConstants. The alarm is set for today if that time is still ahead, otherwise one
 * ONE_DAY_MILLIS later. The service cannot be bound and returns START_NOT_STICKY, so it is not
 * restarted after being killed.
 */
package co.sybera.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import app.util.AppConstants
import app.util.AppUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class StarterAlarmService : Service() {
    override fun onBind(arg0: Intent?): IBinder? {
        return null
    }



    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val myIntent = Intent(this, ExpiredBroadCast::class.java)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code plus FLAG_UPDATE_CURRENT reuse one PendingIntent. Each start
        // therefore replaces the previously set alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            AppConstants.maxSmallValue,
            myIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val hour = AppConstants.patternMinDots
        val minute = AppConstants.defaultIndex

        val calendar = Calendar.getInstance()

        // Starts from the current moment, then overwrites hour, minute and second. Milliseconds
        // keep their current value.
        calendar.setTimeInMillis(System.currentTimeMillis())
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)

        val nowTime = Date()
        val toBeFireDate = calendar.time

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val format = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US)
        // The logged time is today's target, even when the alarm is then pushed one ONE_DAY_MILLIS
        // later.
        AppUtils.instance.logMessage(Log.ERROR, "Alarm set for : " + format.format(toBeFireDate))

        // For example, if the target time is earlier than now, the alarm fires at
        // calendar.timeInMillis + ONE_DAY_MILLIS. Otherwise it fires at the target itself.
        if (nowTime.after(toBeFireDate)){
            //time already passed today
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis + AppConstants.ONE_DAY_MILLIS, pendingIntent)
        }else{
            //not yet reached
            alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.timeInMillis,pendingIntent)
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
    }
}
