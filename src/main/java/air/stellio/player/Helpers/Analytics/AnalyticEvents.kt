package air.stellio.player.Helpers.Analytics

/**
 * Names of the analytics events sent by the purchase screens, banners and menu.
 */
object AnalyticEvents {
    enum class EventType(val eventName: String) {
        BUY_CLICK("buy_click"),
        BANNER_SHOWN("banner_shown"),
        BUY_SCREEN_SHOWN("buy_screen_shown"),
        GOOGLE_PLAY_PURCHASE_CLICK("google_play_purchase_click"),
        SITE_PURCHASE_CLICK("site_purchase_click");

        companion object {
            /** The purchase screen was opened. */
            fun event(): String = BUY_SCREEN_SHOWN.eventName

            fun googlePlayPurchaseEvent(): String = GOOGLE_PLAY_PURCHASE_CLICK.eventName

            fun sitePurchaseEvent(): String = SITE_PURCHASE_CLICK.eventName
        }
    }

    enum class Event(val key: String) {
        PROMO_BANER_CLICK("promo_banner_click")
    }

    /** Frequent events that only Firebase receives. */
    object Excluded {
        const val ignoredEventName = "context_item_click"
        const val eventName = "eq_band_change"
        const val otherEventName = "widget_engagement"
    }
}
