/*
 * Decides when the one-time rating dialog is due and builds it. isFeedbackDue checks the day
 * threshold against the app's first install time and a shown flag in a private preferences file.
 * FeedbackDialog.build sets that flag as soon as it runs, so the dialog is offered at most once. A
 * high rating opens the store page, and a low rating goes to the listener.
 */
package io.marketing.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar

/**
 * The rating and feedback dialog offered when no marketing dialog is due.
 */
object FeedbackHelper {
    /**
     * A preferences file separate from the app's main preferences.
     */
    private const val PREFS = "marketing_feedback"
    private const val KEY_SHOWN = "feedback_dialog_shown"

    /**
     * feedbackMode is the number of days since installation after which the dialog is offered
     * once; 0 turns it off.
     */
    fun isFeedbackDue(feedbackMode: Int, context: Context): Boolean {
        // 0 or a negative value turns the dialog off.
        if (feedbackMode <= 0) return false
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHOWN, false)) return false
        // Uses the package manager's first install time, not "time_on_first_open".
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        // feedbackMode is multiplied by a Long, so there is no Int overflow. For example, 7 is due
        // from 604,800,000 ms after install.
        return System.currentTimeMillis() - installed >= feedbackMode * DialogUtils.ONE_DAY
    }

    /**
     * A rating of at least minRating opens the app's store page; a lower one hands the text, the
     * optional contact and the rating to the feedback listener.
     */
    class FeedbackDialog(private val activity: Activity) {
        /**
         * The default sends only a full 5-star rating to the store.
         */
        private var minRating = 5f
        private var listener: ((String, String?, Float) -> Unit)? = null

        fun setMinRating(rating: Float) {
            minRating = rating
        }

        fun setOnFeedbackListener(listener: (feedback: String, contact: String?, rating: Float) -> Unit) {
            this.listener = listener
        }

        fun build(): AlertDialog {
            val ratingBar = RatingBar(activity).apply {
                numStars = 5
                stepSize = 1f
            }
            val feedback = EditText(activity).apply { hint = "Feedback" }
            val contact = EditText(activity).apply {
                hint = "E-mail"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(ratingBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(feedback)
                addView(contact)
            }
            // The flag is set when the dialog is built, not when it is answered, so a cancelled
            // dialog still counts as shown.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, true).apply()
            return AlertDialog.Builder(activity)
                    .setView(layout)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        val rating = ratingBar.rating
                        // For example, with minRating 4, a rating of 4 or 5 opens the store page.
                        if (rating >= minRating) {
                            try {
                                // The package name has dots and no ':' or '/', so createLinkIntent
                                // turns it into a market link. If nothing can open that link, the
                                // exception is caught and nothing happens.
                                activity.startActivity(AppUtils.createLinkIntent(activity.packageName))
                            } catch (e: ActivityNotFoundException) {
                            }
                        } else if (rating > 0f || feedback.text.isNotBlank()) {
                            // A blank contact is passed as null. A rating of 0 with empty feedback
                            // sends nothing.
                            listener?.invoke(feedback.text.toString(), contact.text.toString().takeIf { it.isNotBlank() }, rating)
                        }
                    }
                    .create()
        }
    }
}
