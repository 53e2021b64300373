package com.example.util

/**
 * Client-side check of the workspace name format, plus the user-facing messages for
 * workspace creation failure reasons.
 */
object WorkspaceNames {

    /** Lowercase letters, digits and hyphen; 4–30 chars; no hyphen at start/end. */
    private val FORMAT = Regex("^[a-z0-9][a-z0-9-]{2,28}[a-z0-9]$")

    /**
     * Trims and lowercases [code], then checks its format. Returns the failure `reason`
     * ("format") to map to a message, or null when the format is acceptable.
     */
    fun formatProblem(code: String): String? {
        // Normalizing first means " My-Team " is checked as "my-team"; the caller's original
        // string is left unchanged.
        val v = code.trim().lowercase()
        // Anchored pattern: one letter or digit, 2 to 28 middle characters, then one letter or
        // digit, giving lengths 4 to 30.
        if (!FORMAT.matches(v)) return "format"
        // The pattern alone accepts runs of hyphens such as "ab--cd", so those are rejected here
        // under the same "format" reason.
        if ("--" in v) return "format"
        return null
    }

    /** User-facing message for a failure `reason`; unknown or null reasons get a generic message. */
    fun message(reason: String?, fa: Boolean): String = when (reason) {
        "name_taken" -> if (fa) "این نام قبلاً گرفته شده است. نام دیگری انتخاب کنید."
                        else "This name is already taken. Pick another one."
        "taken" -> if (fa) "این نام قبلاً گرفته شده است. نام دیگری انتخاب کنید."
                   else "This name is already taken. Pick another one."
        "invalid_name" -> if (fa) "فقط حروف انگلیسی کوچک، عدد و خط تیره؛ ۴ تا ۳۰ کاراکتر (بدون خط تیره در ابتدا و انتها)."
                          else "Only lowercase English letters, digits and '-'; 4–30 characters (no '-' at the start or end)."
        "format" -> if (fa) "فقط حروف انگلیسی کوچک، عدد و خط تیره؛ ۴ تا ۳۰ کاراکتر (بدون خط تیره در ابتدا و انتها)."
                    else "Only lowercase English letters, digits and '-'; 4–30 characters (no '-' at the start or end)."
        "reserved" -> if (fa) "این نام رزرو شده و قابل استفاده نیست." else "This name is reserved."
        "already_member" -> if (fa) "این حساب از قبل عضو یک فضای کاری است. هر حساب فقط یک فضای کاری دارد."
                            else "This account already belongs to a workspace. Each account has one workspace."
        "network_error" -> if (fa) "بررسی نام ممکن نشد. اتصال اینترنت را بررسی کنید."
                            else "Couldn't check the name. Check your connection."
        else -> if (fa) "ساخت فضای کاری انجام نشد." else "Couldn't create the workspace."
    }
}
