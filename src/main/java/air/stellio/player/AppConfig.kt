package air.stellio.player

/**
 * Build-time switches of the app shell. Plugins (the VK panel) are part of this build.
 */
object AppConfig {
    const val pluginsDisabled = false
}
