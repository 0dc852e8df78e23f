package io.marketing.dialogs

/**
 * Default period between two runs of a recurring check: one day.
 */
object DialogTimings {
    fun defaultInterval(): Long = DialogUtils.ONE_DAY
}
