package com.example.util

/**
 * Replaces ASCII digits 0-9 with Persian digits ۰-۹ when [enabled] is true.
 * When [enabled] is false, returns the string unchanged (English digits).
 */
fun String.toPersianDigits(enabled: Boolean = true): String {
    // A disabled call returns the same string untouched, so callers can pass a locale flag
    // straight through.
    if (!enabled) return this
    val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
    val sb = StringBuilder(length)
    for (ch in this) {
        if (ch in '0'..'9') {
            // The range check keeps ch - '0' within 0..9; digits from other scripts pass through
            // unchanged.
            sb.append(persianDigits[ch - '0'])
        } else {
            sb.append(ch)
        }
    }
    return sb.toString()
}

fun Int.toPersianDigits(enabled: Boolean = true): String = toString().toPersianDigits(enabled)
fun Long.toPersianDigits(enabled: Boolean = true): String = toString().toPersianDigits(enabled)
/**
 * Only digits are converted, so '.', '-' and any 'E' exponent from toString stay ASCII.
 */
fun Double.toPersianDigits(enabled: Boolean = true): String = toString().toPersianDigits(enabled)
fun Float.toPersianDigits(enabled: Boolean = true): String = toString().toPersianDigits(enabled)
