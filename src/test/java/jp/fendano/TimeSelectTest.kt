/*
 * Checks the time-picking screen. It reads year, month, day, hour and minute from its launch
 * intent and shows them in its label. The label updates as the date and time pickers change. On
 * save the screen finishes with RESULT_OK and returns the chosen fields as extras.
 */
package jp.fendano

import android.app.Activity
import android.content.Intent
import android.widget.DatePicker
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeSelectTest {
    @Before
    fun setUp() = freshServer()

    // 2024-03-05 09:07; months count from 0.
    private fun timeSelect() = launch(TimeSelectActivity::class.java, Intent()
        .putExtra("year", 2024).putExtra("month", 2).putExtra("day", 5).putExtra("hour", 9).putExtra("minute", 7)).get()

    @Test
    fun labelShowsTheGivenTime() {
        // The label shows the month one-based (extra 2 becomes 3), the weekday in English and hour
        // and minute zero-padded.
        assertEquals("2024年3月5日(Tue) 09:07", timeSelect().text(R.id.date_label))
    }

    @Test
    fun editedTimeIsShownAndReturnedOnSave() {
        val activity = timeSelect()
        // updateDate also takes a zero-based month: 11 is December, shown as 12 in the label.
        activity.findViewById<DatePicker>(R.id.date_picker).updateDate(2025, 11, 31)
        assertEquals("2025年12月31日(Wed) 09:07", activity.text(R.id.date_label))
        activity.findViewById<TimePicker>(R.id.time_picker).apply { hour = 18; minute = 45 }
        assertEquals("2025年12月31日(Wed) 18:45", activity.text(R.id.date_label))

        activity.click(R.id.saveTimeButton)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // The result keeps the zero-based month, so 11 comes back rather than 12; the default of
        // -1 makes any missing extra fail.
        assertEquals(listOf(2025, 11, 31, 18, 45), listOf("year", "month", "day", "hour", "minute").map { result.getIntExtra(it, -1) })
    }
}
