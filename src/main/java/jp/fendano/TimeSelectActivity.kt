/*
 * Lets the user pick a date and time, starting from values passed in the launching intent's
 * extras, and returns the choice as extras with RESULT_OK. Each picker listener updates its own
 * fields and then rebuilds the label text from all five fields through the shared Calendar. The
 * save button and the back key both leave through backPreviousActivity. The fields must be filled
 * in onCreate before any listener or save runs, because every use unwraps them with !!.
 */
package jp.fendano

import android.content.res.Resources
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import java.text.SimpleDateFormat
import java.util.Calendar

class TimeSelectActivity : AppCompatActivity() {
    private var year: Int? = null
    /**
     * Zero-based, as Calendar and DatePicker use it, so 0 means January.
     */
    private var month: Int? = null
    private var day: Int? = null
    private var hour: Int? = null
    private var minute: Int? = null

    private lateinit var calendar: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_select)
        supportActionBar!!.title = "時間選択"

        calendar = Calendar.getInstance()
        // Bundle.getInt yields 0 for a missing key, so absent extras become 0 rather than null.
        year = intent.extras.getInt("year")
        month = intent.extras.getInt("month")
        day = intent.extras.getInt("day")
        hour = intent.extras.getInt("hour")
        minute = intent.extras.getInt("minute")
        var s = formatDate(year!!, month!!, day!!, hour!!, minute!!, "yyyy年M月d日(E) HH:mm")
        val dateLabel = findViewById<TextView>(R.id.date_label)
        dateLabel.text = s

        findViewById<DatePicker>(R.id.date_picker)!!.init(year!!, month!!, day!!) { view, year, month, day ->
            this.year = findViewById<DatePicker>(R.id.date_picker).year
            this.month = findViewById<DatePicker>(R.id.date_picker).month
            this.day = findViewById<DatePicker>(R.id.date_picker).dayOfMonth
            s = formatDate(this.year!!, this.month!!, this.day!!, hour!!, minute!!, "yyyy年M月d日(E) HH:mm")
            val label = findViewById<TextView>(R.id.date_label)
            label.text = s
        }
        // Hide the year field of the system date picker
        val yearResId = Resources.getSystem().getIdentifier("year", "id", "android")
        findViewById<DatePicker>(R.id.date_picker).findViewById<View>(yearResId).visibility = View.GONE

        // This must run before the listener is attached so that setting the initial time does not
        // trigger it.
        findViewById<TimePicker>(R.id.time_picker)!!.hour = hour!!
        findViewById<TimePicker>(R.id.time_picker)!!.minute = minute!!
        findViewById<TimePicker>(R.id.time_picker)!!.setIs24HourView(true)
        findViewById<TimePicker>(R.id.time_picker)!!.setOnTimeChangedListener { view, hourOfDay, minute ->
            this.hour = hourOfDay
            this.minute = minute
            s = formatDate(this.year!!, this.month!!, this.day!!, this.hour!!, this.minute!!, "yyyy年M月d日(E) HH:mm")
            val label = findViewById<TextView>(R.id.date_label)
            label.text = s
        }

        val saveButton = findViewById<Button>(R.id.saveTimeButton)
        saveButton.setOnClickListener { backPreviousActivity() }
    }

    /**
     * Seconds are forced to 0 and the one Calendar is reused; month 0, hour 9 and minute 3 format
     * as 1月 and 09:03.
     */
    private fun formatDate(year: Int, month: Int, day: Int, hour: Int, minute: Int, pattern: String): String {
        calendar.set(year, month, day, hour, minute, 0)
        val format = SimpleDateFormat(pattern)
        return format.format(calendar.time)
    }

    /**
     * Back returns the selection the same way the save button does, instead of cancelling.
     */
    override fun onBackPressed() {
        backPreviousActivity()
    }

    private fun backPreviousActivity() {
        // Writes into the intent that started this activity and hands that same intent back as the
        // result.
        intent.putExtra("year", this.year!!)
        intent.putExtra("month", this.month!!)
        intent.putExtra("day", this.day!!)
        intent.putExtra("hour", this.hour!!)
        intent.putExtra("minute", this.minute!!)
        setResult(RESULT_OK, intent)
        finish()
    }
}
