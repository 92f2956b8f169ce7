/*
 * Counts down a video chat's remaining seconds, shows the last ten in large red text, and closes
 * the activity at zero. The first call turns endTIme minus the current time into countDownTime,
 * and each later call takes one second off. All state lives on the activity: endTIme, nowDate and
 * countDownTime.
 */
package jp.fendano

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import jp.fendano.girls.R

/**
 * Each invoke is one tick that removes one second, so the caller must run it once per second for
 * the display to match real time.
 */
internal class RemainTimeUpdater(private val activity: VideoChatViewActivity) : () -> Unit {

    override fun invoke() {
        if (activity.countDownTime == null) {
            // The parser is set to UTC, so endTIme is read as UTC and not in the device's zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val timeZone = TimeZone.getTimeZone("UTC")
            sdf.timeZone = timeZone

            var endTimeForParse: Date? = null
            try {
                endTimeForParse = sdf.parse(activity.endTIme)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            val endTimeForCalc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val nowTimeForCalc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

            endTimeForCalc.time = endTimeForParse

            // The first countdown value is taken from the CDN's clock, falling back to the device clock
            if (activity.nowDate == null) {
                val date = activity.getNowDateFromCDN()
                activity.nowDate = date ?: Date()
                nowTimeForCalc.time = activity.nowDate
                // Integer division drops partial seconds, e.g. end 12:00:00 and now 11:58:30.5
                // give 89.
                // An end time already passed counts as zero, so the talk ends at once.
                activity.countDownTime = ((endTimeForCalc.timeInMillis - nowTimeForCalc.timeInMillis) / 1000).toInt().coerceAtLeast(0)
            }
        } else {
            // Later ticks only decrement and do not recheck the clock.
            activity.countDownTime = activity.countDownTime!! - 1
        }

        println("残り秒数 : " + activity.countDownTime + "!!")
        // For example, 3725 seconds gives hour 1, min 2 and sec 5, shown as "1: 2 : 5".
        val hour = activity.countDownTime!! / 3600
        val min = activity.countDownTime!! % 3600 / 60
        val sec = activity.countDownTime!! % 60
        var remainingtime = "" + hour + ": " + min + " : " + sec
        // Leading zero parts are dropped and nothing is zero-padded: 75 shows "1 : 15" and 9 shows
        // "9".
        if (hour == 0 && min == 0) {
            remainingtime = sec.toString()
        } else if (hour == 0) {
            remainingtime = "" + min + " : " + sec
        }
        val remaining_time_text_view = activity.findViewById<TextView>(R.id.remaining_time_text_view)
        activity.runOnUiThread {
            // The view is shown and updated only from ten seconds down.
            if (activity.countDownTime!! <= 10) {
                remaining_time_text_view.visibility = View.VISIBLE
                remaining_time_text_view.text = remainingtime
                remaining_time_text_view.setTextColor(Color.RED)
                remaining_time_text_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            }
        }
        if (activity.countDownTime!! == 0) {
            activity.finish()
        }
    }
}
