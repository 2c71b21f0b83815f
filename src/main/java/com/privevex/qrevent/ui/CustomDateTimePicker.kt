/*
 * Date and time picker dialog built in code: a DatePicker above a TimePicker, both starting at the
 * date given to setDate, and the buttons Set and Cancel. Set hands the picked moment, with seconds
 * zero, to the listener together with its parts and the month and weekday names of the default
 * locale; Cancel calls onCancel. Both buttons dismiss the dialog.
 */
package com.privevex.qrevent.ui

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CustomDateTimePicker(private val activity: Activity, private val listener: ICustomDateTimeListener) {

    private var is24Hour = false
    /**
     * The moment both pickers start at; the current time until setDate is called.
     */
    private var start: Calendar = Calendar.getInstance()

    fun set24HourFormat(is24HourFormat: Boolean) {
        is24Hour = is24HourFormat
    }

    fun setDate(calendar: Calendar) {
        start = calendar.clone() as Calendar
    }

    @Suppress("DEPRECATION")
    fun showDialog() {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val datePicker = DatePicker(activity)
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
        val timePicker = TimePicker(activity)
        timePicker.setIs24HourView(is24Hour)
        // currentHour and currentMinute, unlike hour and minute, exist before API 23.
        timePicker.currentHour = start.get(Calendar.HOUR_OF_DAY)
        timePicker.currentMinute = start.get(Calendar.MINUTE)

        val setBtn = Button(activity)
        setBtn.text = "Set"
        setBtn.tag = "set"
        setBtn.setOnClickListener {
            val cal = Calendar.getInstance()
            cal.set(datePicker.year, datePicker.month, datePicker.dayOfMonth,
                    timePicker.currentHour, timePicker.currentMinute, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val date = cal.time
            val hour12 = cal.get(Calendar.HOUR)
            listener.onSet(dialog, cal, date,
                    cal.get(Calendar.YEAR),
                    format("MMMM", date), format("MMM", date),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH),
                    format("EEEE", date), format("EEE", date),
                    cal.get(Calendar.HOUR_OF_DAY),
                    if (hour12 == 0) 12 else hour12,
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND),
                    if (cal.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM")
            dialog.dismiss()
        }
        val cancelBtn = Button(activity)
        cancelBtn.text = "Cancel"
        cancelBtn.tag = "cancel"
        cancelBtn.setOnClickListener {
            listener.onCancel()
            dialog.dismiss()
        }

        val buttons = LinearLayout(activity)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.addView(cancelBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(setBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.addView(datePicker)
        content.addView(timePicker)
        content.addView(buttons)
        // The two pickers together can be taller than a phone screen.
        val root = ScrollView(activity)
        root.addView(content)
        dialog.setContentView(root)
        dialog.show()
    }

    private fun format(pattern: String, date: Date): String =
            SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    interface ICustomDateTimeListener {
        fun onSet(
                dialog: Dialog,
                calendarSelected: Calendar,
                dateSelected: Date,
                year: Int,
                monthFullName: String,
                monthShortName: String,
                monthNumber: Int,
                date: Int,
                weekDayFullName: String,
                weekDayShortName: String,
                hour24: Int,
                hour12: Int,
                min: Int,
                sec: Int,
                AM_PM: String)

        fun onCancel()
    }
}
