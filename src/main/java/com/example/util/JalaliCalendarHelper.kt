package com.example.util

import java.util.Calendar

/**
 * Gregorian → Jalali (Solar Hijri) conversion on the 33-year arithmetic cycle, which agrees with
 * the official calendar for the modern era.
 */
object JalaliCalendarHelper {

    /** toString gives the zero-padded "yyyy/MM/dd" that tasks store, so dates compare as strings. */
    data class JalaliDate(val year: Int, val month: Int, val day: Int) {
        override fun toString(): String =
            "${year.toString().padStart(4, '0')}/${month.toString().padStart(2, '0')}/${day.toString().padStart(2, '0')}"
    }

    private val monthNames = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    )

    /** Day of the year before each Gregorian month starts, in a common year. */
    private val daysBeforeMonth = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    /** [month] is 1-based (1 = Farvardin). */
    fun getJalaliMonthName(month: Int): String = monthNames.getOrElse(month - 1) { "" }

    /** [month] is 1-based, as Calendar.MONTH + 1. */
    fun convertModernGregorianToJalali(year: Int, month: Int, day: Int): JalaliDate {
        // Leap days up to this date: the year counts as the next one from March on, so its own
        // 29 February is included only after it has passed.
        val y = if (month > 2) year + 1 else year
        var days = 355666 + 365 * year + (y + 3) / 4 - (y + 99) / 100 + (y + 399) / 400 +
            day + daysBeforeMonth[month - 1]
        // 12053 days make 33 Jalali years; 1461 days make 4.
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        // The first six months have 31 days, the next five 30, and Esfand 29 or 30.
        return if (days < 186) {
            JalaliDate(jy, 1 + days / 31, 1 + days % 31)
        } else {
            JalaliDate(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
        }
    }

    /** Today on the device clock and time zone. */
    fun getCurrentJalaliDate(): JalaliDate {
        val c = Calendar.getInstance()
        return convertModernGregorianToJalali(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
        )
    }

    // The JVM name keeps this getter apart from getCurrentJalaliDate().
    val currentJalaliDate: JalaliDate
        @JvmName("currentJalaliDate") get() = getCurrentJalaliDate()
}
