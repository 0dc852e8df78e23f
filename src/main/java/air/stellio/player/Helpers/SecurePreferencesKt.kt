/*
 * One shared instance, built on first access from App.instance.
 */
package air.stellio.player.Helpers

import air.stellio.player.App

val securePreferences: SecurePreferences by lazy {
    SecurePreferences(App.instance)
}
