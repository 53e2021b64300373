/*
 * Checks the conversion from Gregorian to Jalali against known dates at the new-year, leap-Esfand,
 * mid-year and Gregorian-year boundaries. It also checks that PlanCatalog.jalaliDate formats an
 * instant by Tehran's clock, in Latin or Persian form.
 */
package com.example.util

import android.app.Application
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JalaliCalendarHelperTest {
    /**
     * Compares on toString, which gives zero-padded year/month/day with slashes, so both a wrong
     * day and wrong padding fail.
     */
    private fun jalali(y: Int, m: Int, d: Int) = JalaliCalendarHelper.convertModernGregorianToJalali(y, m, d).toString()

    @Test
    fun knownDatesIncludingYearAndMonthEdges() {
        assertEquals("1403/01/01", jalali(2024, 3, 20))
        // The day before the Jalali new year belongs to the previous year's last month, so both
        // sides of the boundary are pinned.
        assertEquals("1402/12/29", jalali(2024, 3, 19))
        assertEquals("1402/01/01", jalali(2023, 3, 21))
        assertEquals("1357/11/22", jalali(1979, 2, 11))
        // 1399 and 1403 are leap years: Esfand has 30 days.
        assertEquals("1399/12/30", jalali(2021, 3, 20))
        assertEquals("1403/12/30", jalali(2025, 3, 20))
        assertEquals("1404/01/01", jalali(2025, 3, 21))
        // Month 6 runs to day 31 here, and the next Gregorian day starts month 7.
        assertEquals("1403/06/31", jalali(2024, 9, 21))
        assertEquals("1403/07/01", jalali(2024, 9, 22))
        assertEquals("1403/10/11", jalali(2024, 12, 31))
        assertEquals("1403/10/12", jalali(2025, 1, 1))
    }

    @Test
    fun planCatalogFormatsTheDateInTehran() {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2024, Calendar.MARCH, 19, 21, 0) }
        // 21:00 UTC is already 00:30 the next day in Tehran.
        assertEquals("1403/01/01", PlanCatalog.jalaliDate(c.timeInMillis, fa = false))
        // With fa = true the same instant gives the day, the month name and the year in Persian
        // digits, unpadded.
        assertEquals("۱ فروردین ۱۴۰۳", PlanCatalog.jalaliDate(c.timeInMillis, fa = true))
        assertEquals("اسفند", JalaliCalendarHelper.getJalaliMonthName(12))
    }
}
