/*
 * Formats notification dates for display, naming today and yesterday and otherwise using the
 * device's date and time formats.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.text.format.DateFormat

import java.util.Calendar
import java.util.Date

object FormatUtils {

    /**
     * "Today", "Yesterday", else the date in the device's format.
     */
    fun formatDateRelative(context: Context, date: Date): String {
        // Calendar.getInstance uses the default time zone, so Today means today where the device
        // is.
        val day = Calendar.getInstance()
        day.time = date
        val today = Calendar.getInstance()
        if (sameDay(day, today)) {
            return "Today"
        }
        // add carries into the year, so on a year's first day the previous year's last day still
        // reads as Yesterday; a future date matches neither check.
        today.add(Calendar.DAY_OF_YEAR, -1)
        if (sameDay(day, today)) {
            return "Yesterday"
        }
        return DateFormat.getDateFormat(context).format(date)
    }

    /**
     * The time in the device's format (12 or 24 hours).
     */
    fun formatTimeRelative(context: Context, date: Date): String {
        return DateFormat.getTimeFormat(context).format(date)
    }

    /**
     * Both fields are compared because DAY_OF_YEAR alone repeats every year.
     */
    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
