/*
 * Tells the user, through the view model's access-denied message, that their session expired.
 */
package com.example.ui

class SessionExpiredNotifier(private val model: MainViewModel) {
    suspend operator fun invoke() {
        // Any language value other than "FA" gets the English text.
        val msg = if (model._appLanguage.value == "FA") {
            "نشست شما منقضی شده است. لطفاً دوباره وارد شوید تا همگام‌سازی از سر گرفته شود."
        } else {
            "Your session has expired. Please sign in again to resume syncing."
        }
        model.showAccessDenied(msg)
    }
}
