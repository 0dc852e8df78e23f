package io.marketing.dialogs

/**
 * The shortest time between two dialogs shown by the app: two hours, as MarketingDialogManager
 * allows by default.
 */
object MarketingDialogsConfig {
    fun getDisplayInterval(): Long = 2 * 60 * 60 * 1000L
}
