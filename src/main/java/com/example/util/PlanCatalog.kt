/*
 * Holds fixed plan data and display helpers: an offline list of PlanProduct entries, localized
 * plan names, and formatters for Toman amounts, byte sizes and Jalali dates. Each formatter takes
 * a fa flag; when it is true, separators become Persian ones and digits go through
 * toPersianDigits, otherwise US-locale text is returned.
 */
package com.example.util

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Static plan tiers and pricing used for display. */
object PlanCatalog {

    /**
     * Every product ID in fallbackProducts begins with this prefix.
     */
    const val SKU_PREFIX = "lumivox_"

    /** Offline fallback plan products. */
    val fallbackProducts: List<PlanProduct> = listOf(
        PlanProduct("lumivox_p5_3m", "p5", 3, 890_000, 900_000, 5, null, 20L * 1024 * 1024 * 1024),
        PlanProduct("lumivox_p5_6m", "p5", 6, 1_590_000, 1_800_000, 5, null, 20L * 1024 * 1024 * 1024),
        PlanProduct("lumivox_p5_12m", "p5", 12, 2_890_000, 3_600_000, 5, null, 20L * 1024 * 1024 * 1024),
        PlanProduct("lumivox_p15_6m", "p15", 6, 3_990_000, 4_500_000, 15, null, 60L * 1024 * 1024 * 1024),
        PlanProduct("lumivox_p15_12m", "p15", 12, 7_190_000, 9_000_000, 15, null, 60L * 1024 * 1024 * 1024),
        PlanProduct("lumivox_p25_6m", "p25", 6, 5_390_000, 6_000_000, 25, null, 120L * 1024 * 1024 * 1024),
        PlanProduct("lumivox_p25_12m", "p25", 12, 9_590_000, 12_000_000, 25, null, 120L * 1024 * 1024 * 1024)
    )

    /**
     * Unknown plan IDs fall through and are returned unchanged.
     */
    fun planName(planId: String, fa: Boolean): String = when (planId) {
        "p5" -> if (fa) "پلن ۵ نفره" else "5-seat plan"
        "p15" -> if (fa) "پلن ۱۵ نفره" else "15-seat plan"
        "p25" -> if (fa) "پلن ۲۵ نفره" else "25-seat plan"
        "free" -> if (fa) "پلن رایگان (آزمایشی ۷ روزه)" else "Free plan (7-day trial)"
        "unlimited" -> if (fa) "بدون محدودیت" else "Unlimited"
        else -> planId
    }

    /**
     * Seat plans get a short label; any other ID uses the full planName text.
     */
    fun shortName(planId: String, fa: Boolean): String = when (planId) {
        "p5" -> if (fa) "۵ نفره" else "5 seats"
        "p15" -> if (fa) "۱۵ نفره" else "15 seats"
        "p25" -> if (fa) "۲۵ نفره" else "25 seats"
        else -> planName(planId, fa)
    }

    /** Formats a Toman amount with thousands separators and Persian digits for fa. */
    fun toman(amount: Long, fa: Boolean): String {
        // Locale.US fixes comma grouping, e.g. 890000 becomes 890,000, before Persian separators
        // are swapped in.
        val formatted = String.format(Locale.US, "%,d", amount)
        return if (fa) {
            formatted.replace(',', '٬').toPersianDigits(true)
        } else formatted
    }

    fun bytes(b: Long, fa: Boolean): String {
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        val (value, unitFa, unitEn) = when {
            b >= gb -> Triple(b / gb, "گیگ", "GB")
            b >= mb -> Triple(b / mb, "مگ", "MB")
            b >= kb -> Triple(b / kb, "کیلوبایت", "KB")
            else -> Triple(b.toDouble(), "بایت", "B")
        }
        // Whole values and values of 100 or more drop decimals: 1536 bytes gives 1.5 KB, and 20
        // GiB gives 20 GB.
        val numStr = if (value >= 100 || value == Math.floor(value)) {
            String.format(Locale.US, "%.0f", value)
        } else {
            String.format(Locale.US, "%.1f", value)
        }
        // For fa, the decimal point becomes the Persian decimal separator before digits are
        // converted.
        return if (fa) "${numStr.replace('.', '٫').toPersianDigits(true)} $unitFa"
        else "$numStr $unitEn"
    }

    fun jalaliDate(millis: Long, fa: Boolean): String {
        // The Gregorian date is read in Tehran time, so the result does not depend on the device's
        // zone.
        val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"))
        c.timeInMillis = millis
        // Calendar.MONTH is zero-based, hence the +1 before conversion.
        val j = JalaliCalendarHelper.convertModernGregorianToJalali(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
        )
        return if (fa) {
            "${j.day.toPersianDigits(true)} ${JalaliCalendarHelper.getJalaliMonthName(j.month)} ${j.year.toPersianDigits(true)}"
        } else {
            // English output is the zero-padded Jalali year/month/day.
            String.format(Locale.US, "%04d/%02d/%02d", j.year, j.month, j.day)
        }
    }
}
