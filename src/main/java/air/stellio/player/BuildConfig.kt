package air.stellio.player

/**
 * Build flags of this flavour: the Google Play build, sold in the app (so not the free build).
 */
object BuildConfig {
    const val APPLICATION_ID = "air.stellio.player"
    const val GOOGLE_PLAY_VERSION = true
    const val isFree = false
}
